/*
 * Holds a detection outcome; its active flag is fixed by the constructor, read through isActive,
 * and has no setter.
 */
package com.telnovo.partnersminiscreentester_ble.models;

import android.graphics.RectF;

import com.telnovo.partnersminiscreentester_ble.models.e.FrameStatus;

public class DetectionResult {

    private RectF bounds;
    private boolean active;

    public DetectionResult(boolean detected, boolean active, boolean aligned, RectF bounds, FrameStatus frameStatus) {
        this.bounds = bounds;
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }


}
