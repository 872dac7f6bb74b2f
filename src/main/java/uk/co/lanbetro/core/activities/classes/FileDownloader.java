/*
 * Downloads a list of zip archives one after another and unpacks each into a data folder on
 * external storage. downloadFiles pushes every file onto a shared stack and adds its size to a
 * static total. processNextFile pops one file and starts an AsyncTask, whose background step
 * streams the archive to a single temporary file and unzips it. Its completion callback then pops
 * the next file, so only one download runs at a time and the temp file is free before it is
 * overwritten.
 */
package uk.co.lanbetro.core.activities.classes;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Stack;

import trikita.log.Log;

public class FileDownloader extends Activity {

    private String extdir = Environment.getExternalStorageDirectory().getPath();
    private String TEMP_FILE = "/temparchive.dat";

    /**
     * Sum of the sizes of the queued files, used as the divisor for progress percentages across
     * the whole batch.
     */
    static private long totalSize;    // Total bytes to be downloaded
    /**
     * A stack, so files run last in, first out: the last file in the list is downloaded first.
     */
    static private Stack<FileInfo> _fl; // Stack for downloading files

    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    // Used to store progress for display
    private ProgressDialog mProgressDialog;

    public void downloadFiles(ArrayList<FileInfo> fileList) {

        Log.i("FileDownloader", "External Storage Dir:"+extdir);

        // Quick setup for the stack
        _fl = new Stack<>();

        // Iterate through input arraylist, adding each file to the stack
        for(FileInfo f : fileList) {
            FileDownloader.totalSize += f.getSize();
            _fl.push(f);
        }

        Log.i("FileDownloader", "Total size to be downloaded: " + FileDownloader.totalSize);

        processNextFile();
    }


    private void processNextFile() {
        // An empty stack ends the chain, so nothing further starts after the last file.
        if(_fl.size() > 0) {
            startDownload(_fl.pop().getPath());

        }
    }


    private void startDownload(String f) {
        new DownloadFileAsync().execute(f);

    }


    public class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... aurl) {
            int count;

            try {

                // Only the first argument is used, so each task handles one URL.
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                // download the file; both streams are closed when the block ends, also on error
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(extdir + TEMP_FILE)) {

                    byte data[] = new byte[1024];

                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        total += count;

                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress(""+(int)((total*100)/FileDownloader.totalSize));

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();
                }

                // Unzip the downloaded archive
                Decompressor d = new Decompressor(extdir + TEMP_FILE, extdir + "/.heartofteesdale.data/");
                d.unzip();

            } catch (Exception e) {
                // A failure is logged and the task still returns, so onPostExecute moves on to the
                // next file.
                Log.e("FileDownloader", "Download of " + aurl[0] + " failed", e);
            }

            return null;
        }


        @Override
        protected void onProgressUpdate(String... progress) {
            Log.i("Download Progress", progress[0]);
        }
        @Override
        protected void onPostExecute(String unused) {

            processNextFile();

        }
    }

// Handle download dialog
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Builds and shows a horizontal dialog that cannot be cancelled; any other id gets no
            // dialog.
            case DIALOG_DOWNLOAD_PROGRESS:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Downloading file..");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }
}
