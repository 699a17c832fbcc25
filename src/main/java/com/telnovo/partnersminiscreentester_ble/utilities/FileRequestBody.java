/*
 * Streams a file as an OkHttp request body with type image/jpg, in 2048-byte chunks. For each
 * chunk it posts a progress update to the main thread. The listener receives a percentage, the
 * number of times writeTo has run, and sentCount.
 */
package com.telnovo.partnersminiscreentester_ble.utilities;

import android.os.Handler;
import android.os.Looper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileRequestBody extends RequestBody {

    /**
     * Stays null with the no-argument constructor, and contentLength and writeTo both read it.
     */
    private File file = null;
    private UploadListener listener = null;
    /**
     * Incremented on each writeTo call, so it counts how many times the body was written.
     */
    private int writeCount = 0;
    private int sentCount = 0;
    /**
     * Captures the offset and total at posting time. It reads the listener field only when it runs
     * on the main thread, so setListener also affects updates that are already queued.
     */
    private class ProgressRunnable implements Runnable {
        private long offset;
        private long total;

        public ProgressRunnable(long offset, long total) {
            this.offset = offset;
            this.total = total;
        }

        @Override
        public void run() {

            if (listener != null) {
                // For example, an offset of 2048 in a 4096-byte file gives 50. The multiplication
                // is done in long, so large files do not overflow before the division.
                listener.onProgress((int) ((offset * 100) / total), writeCount, sentCount);
            }

        }
    }

    public FileRequestBody(File file, UploadListener listener) {
        this.file = file;
        this.listener = listener;
    }
    public FileRequestBody() {
    }
    public void setListener(UploadListener listener) {
        this.listener = listener;
    }
    @Override
    public MediaType contentType() {
        return MediaType.parse("image/jpg");
    }
    @Override
    public long contentLength() throws IOException {
        // File.length returns 0 for a missing file.
        return file.length();
    }
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        writeCount = writeCount + 1;
        long fileLength = file.length();
        byte[] buffer = new byte[2048];
        FileInputStream in = new FileInputStream(file);
        try {
            final Handler handler = new Handler(Looper.getMainLooper());

            long uploaded = 0;
            // An empty file skips the loop, so no progress update is posted.
            for (int read; (read = in.read(buffer)) != -1; ) {

                // The update is posted before uploaded grows, so each one reports the bytes
                // written before this chunk. A 4096-byte file posts 0 and then 50.
                handler.post(new ProgressRunnable(uploaded, fileLength));

                uploaded += read;
                sink.write(buffer, 0, read);

            }
        } finally {
            // The stream is closed even if the read or the sink write throws.
            in.close();
        }
    }
}
