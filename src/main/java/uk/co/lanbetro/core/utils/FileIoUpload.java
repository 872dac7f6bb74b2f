/*
 * Uploads a byte array to a file-sharing service and reports the download link through a callback.
 * upload first writes the bytes to a new file in the app cache directory. It then builds a
 * multipart request that sends that file in the form field "file", with the library's default
 * notification config and at most two retries, and starts it. The request's delegate turns
 * completion into uploadCompleted with the "link" value parsed from the JSON response body, and
 * turns a missing link, an error or a cancellation into uploadError. showResultInNotification is
 * separate and can post a returned link as a notification.
 */
package uk.co.lanbetro.core.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.R;

public class FileIoUpload {
    /**
     * Set from the id that startUpload returns, on each upload call that gets as far as starting
     * the request.
     */
    private String mCurrentUploadId;
    private static final String FILE_IO_URL = "https://file.io";

    /**
     * uploadCompleted receives the link parsed from the server's JSON; uploadError receives a
     * readable message from any failing step, including writing the temporary file.
     */
    public interface OnUploadCompleteListener {
        public void uploadCompleted(String downloadLink);
        public void uploadError(String errorMessage);
    }

    /**
     * suffix becomes the temp-file suffix, so it should carry its own dot: ".txt" gives a name
     * like fileio123.txt, and null gives ".tmp" as File.createTempFile does. If the file cannot be
     * written, the listener is told synchronously and no request is made.
     */
    public void upload(final Context context, byte[] data, String suffix, final OnUploadCompleteListener listener) {
        File file = writeToTemporaryFile(context, data, suffix);

        if( file == null ) {
            listener.uploadError("Data could not be written to temporary file");
            return;
        }

        try {
            // An exception while building or starting the request is printed and reported to the
            // listener as an error.
            mCurrentUploadId = new MultipartUploadRequest(context, FILE_IO_URL)
                    .addFileToUpload(file.getAbsolutePath(), "file")
                    .setNotificationConfig(new UploadNotificationConfig())
                    .setDelegate(new UploadStatusDelegate() {
                        @Override
                        public void onProgress(UploadInfo uploadInfo) {
                        }

                        @Override
                        public void onError(UploadInfo uploadInfo, Exception exception) {
                            // The exception is appended through its toString, so the message
                            // carries both its class name and its message.
                            listener.uploadError("Error: " + exception);
                        }

                        @Override
                        public void onCompleted(UploadInfo uploadInfo, ServerResponse serverResponse) {
                            // A null link covers both a body that is not valid JSON and an object
                            // without a "link" key.
                            String link = linkFromServerResponse(serverResponse);
                            if( link == null ) {
                                listener.uploadError("Upload completed but no link in JSON body");
                            }
                            else {
                                listener.uploadCompleted(link);
                            }
                        }

                        @Override
                        public void onCancelled(UploadInfo uploadInfo) {
                            // A cancellation reaches the listener as an ordinary error, so the
                            // listener cannot tell it apart from a failure.
                            listener.uploadError("Upload cancelled");
                        }
                    })
                    .setMaxRetries(2)
                    .startUpload();
        } catch (Exception exc) {
            exc.printStackTrace();
            listener.uploadError("Error: " + exc);
        }

    }

    /**
     * The notification always uses id 1, so each later call replaces the previous result
     * notification rather than adding another.
     */
    public void showResultInNotification(Context context, String link) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_place_notification)
                        .setContentTitle("File.io upload complete")
                        .setContentText(link);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, builder.build());
    }

    private String linkFromServerResponse(ServerResponse serverResponse) {
        String jsonBody = serverResponse.getBodyAsString();

        try {
            JSONObject json = new JSONObject(jsonBody);
            // Expects a top-level object such as {"link": "..."}; a missing key makes getString
            // throw JSONException, which leads to the null return below.
            return json.getString("link");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the written file, or null if creating or writing it fails; upload treats null as an
     * error.
     */
    private File writeToTemporaryFile(Context context, byte[] data, String filenameExtension) {
        File cacheDir = context.getCacheDir();
        File tempFile = null;

        try {
            // createTempFile makes a new empty file in the cache directory with a unique name
            // starting with "fileio", so the file normally exists after this call.
            tempFile = File.createTempFile("fileio", filenameExtension, cacheDir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Fallback in case the file is absent after createTempFile; if creating it fails, null is
        // returned without printing.
        if( !tempFile.exists() ) {
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                return null;
            }
        }

        // FileOutputStream truncates the file and writes the whole array, and try-with-resources
        // closes the stream before the file is returned.
        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            // If write throws, the stream is closed and null is returned.
            fos.write(data);

            return tempFile;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
