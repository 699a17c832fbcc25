/*
 * Carries a capture outcome: success, flipped and flashed are fixed in the constructor, with
 * flashed taken from the flashSupported argument, and the file list is attached later through
 * setFiles.
 */
package com.telnovo.partnersminiscreentester_ble.models;

import com.otaliastudios.cameraview.controls.Flash;

import java.io.File;
import java.util.List;

public class PictureResult {

    private boolean success;
    private boolean flipped;
    private boolean flashed;
    private List<File> files;

    public List<File> getFiles() {
        return files;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public boolean isFlashed() {
        return flashed;
    }

    public PictureResult(boolean success, boolean flipped, Flash flash, boolean flashSupported) {
        this.success = success;
        this.flipped = flipped;
        this.flashed = flashSupported;
    }

    /**
     * Until this is called, getFiles returns null.
     */
    public void setFiles(List<File> files){
        this.files = files;
    }
}
