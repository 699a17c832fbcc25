/*
 * Receives upload progress as a percentage together with two counters; FileRequestBody calls it on
 * the main thread.
 */
package com.telnovo.partnersminiscreentester_ble.utilities;

public interface UploadListener {
    public void onProgress(int progress, int writeCount, int sentCount);

}
