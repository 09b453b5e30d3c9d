/*
 * Downloads one URL to a local file on an AsyncTask background thread, then calls the listener
 * with the given filename on the main thread. Bytes are written to dest plus ".tmp", and that file
 * is renamed to dest only after the stream ends. The listener is read when the task finishes, and
 * it is called whether the download succeeded or failed.
 */
package com.ralronia.aegis.core.download;

import android.os.AsyncTask;
import android.util.Log;

import com.ralronia.aegis.core.media.VdoUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

public class FileDownloader {
    /**
     * Read in onPostExecute, so it only needs to be set before the task completes.
     */
    private Callback listener;

    public interface Callback {
        void onDownloaded(String filename);
    }

    /**
     * Not static, so it can reach the outer listener when it finishes.
     */
    public class DownloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * dest is the final file path; filename is only passed back through the callback.
         */
        private final String url, filename, dest;

        public DownloadTask(String url, String dest, String filename) {
            this.url = url;
            this.dest = dest;
            this.filename = filename;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            URL url;
            try {
                url = new URL(this.url);
            } catch (MalformedURLException e) {
                Log.e("FileDownloadHelper", "malformed url error", e);
                return null;
            }

            try (InputStream inputStream = url.openStream();
                    DataInputStream dataInputStream = new DataInputStream(inputStream)) {
                
                byte[] buffer = new byte[1024];
                int length;

                // written to a temporary file first, renamed once complete
                File file = new File(this.dest+".tmp");
                if (!Objects.requireNonNull(file.getParentFile()).exists() && !file.getParentFile().mkdirs()) {
                    VdoUtils.logError("FileDownloadHelper", "Failed to create parent directories");
                }

                // createNewFile returns false when the file already exists; writing still goes
                // ahead, and FileOutputStream overwrites the old content.
                if (!file.createNewFile()) {
                    VdoUtils.logError("FileDownloadHelper", "Failed to create file");
                }

                try(FileOutputStream fileOutputStream = new FileOutputStream(file)) {

                    // read returns -1 at end of stream, which ends the loop.
                    while ((length = dataInputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, length);
                    }
                }

                String fileCompletePath = file.getAbsolutePath();
                // Removes the ".tmp" suffix to get the final path: for example "/d/sub.vtt.tmp"
                // becomes "/d/sub.vtt".
                String tempFilePath = fileCompletePath.subSequence(0, fileCompletePath.lastIndexOf(".tmp")).toString();
                // The rename result is only logged; if the rename fails, the data stays under the
                // ".tmp" name.
                boolean isRenamed = new File(fileCompletePath).renameTo(new File(tempFilePath));
                VdoUtils.logDebug("FileDownloadHelper", "file renamed: " + isRenamed);

            } catch (IOException ioException) {
                Log.e("FileDownloadHelper", "io error" + ioException.getMessage(), ioException);
                return null;
            } catch (SecurityException se) {
                Log.e("FileDownloadHelper", "security error", se);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // Runs after success and after failure alike, so the callback gets no sign of which
            // happened.
            if (listener != null) {
                listener.onDownloaded(filename);
                return;
            }
        }
    }

    public void download(String url, String dest, String filename) {
        // execute() uses AsyncTask's serial executor, so downloads started here run one after
        // another.
        new DownloadTask(url, dest, filename).execute();
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }
}
