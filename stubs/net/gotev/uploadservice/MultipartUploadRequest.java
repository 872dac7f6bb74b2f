// Stand-in for android-upload-service's MultipartUploadRequest (net.gotev.uploadservice), written
// for this project's callers. startUpload() sends one multipart/form-data POST with the added
// files on a background thread, retrying failed attempts up to the retry limit, and tells the
// delegate the outcome on the main thread: onCompleted for a 2xx/3xx answer, onError otherwise.
package net.gotev.uploadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import trikita.log.Log;

public class MultipartUploadRequest {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final URL url;
    private final List<String[]> files = new ArrayList<String[]>();
    private UploadStatusDelegate delegate;
    private int maxRetries;

    /**
     * The context is ignored in this stub, which uploads on a plain thread started by startUpload;
     * the library uses the context to start its UploadService instead.
     */
    public MultipartUploadRequest(Context context, String serverUrl) throws MalformedURLException {
        this.url = new URL(serverUrl);
    }

    /**
     * Adds the file at path as the form field parameterName.
     */
    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        files.add(new String[]{path, parameterName});
        return this;
    }

    /**
     * The config is ignored in this stub, so no progress notification is ever shown, unlike the
     * library.
     */
    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        return this;
    }

    public MultipartUploadRequest setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    /**
     * The number of further attempts after a failed one.
     */
    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    /**
     * Returns the upload id at once; the upload itself runs on a background thread.
     */
    public String startUpload() {
        final String uploadId = UUID.randomUUID().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(new UploadInfo(uploadId));
            }
        }, "upload-" + uploadId).start();
        return uploadId;
    }

    /**
     * This stub only ever calls onCompleted or onError, whereas the library also calls onProgress
     * while the upload runs.
     */
    private void upload(final UploadInfo info) {
        Exception lastError = null;
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                final ServerResponse response = post();
                if (response.getHttpCode() < 400) {
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (delegate != null) {
                                delegate.onCompleted(info, response);
                            }
                        }
                    });
                    return;
                }
                lastError = new IOException("Server answered HTTP " + response.getHttpCode() + ": " + response.getBodyAsString());
            } catch (IOException e) {
                lastError = e;
            }
            Log.w("MultipartUploadRequest", "Upload attempt " + (attempt + 1) + " failed: " + lastError);
        }
        final Exception error = lastError;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onError(info, error);
                }
            }
        });
    }

    private ServerResponse post() throws IOException {
        String boundary = "-------" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream out = connection.getOutputStream();
            try {
                for (String[] file : files) {
                    File source = new File(file[0]);
                    String contentType = URLConnection.guessContentTypeFromName(source.getName());
                    if (contentType == null) {
                        contentType = "application/octet-stream";
                    }
                    out.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + file[1] + "\"; filename=\"" + source.getName() + "\"\r\n"
                            + "Content-Type: " + contentType + "\r\n\r\n").getBytes(UTF8));
                    InputStream in = new FileInputStream(source);
                    try {
                        copy(in, out);
                    } finally {
                        in.close();
                    }
                    out.write("\r\n".getBytes(UTF8));
                }
                out.write(("--" + boundary + "--\r\n").getBytes(UTF8));
            } finally {
                out.close();
            }

            int code = connection.getResponseCode();
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (body != null) {
                try {
                    copy(body, bytes);
                } finally {
                    body.close();
                }
            }
            return new ServerResponse(code, bytes.toByteArray());
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
