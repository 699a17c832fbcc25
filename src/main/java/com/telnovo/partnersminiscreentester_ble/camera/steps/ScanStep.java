/*
 * Lists the six capture steps in order. Each step pairs an index with the LevelReading tilt the
 * phone must hold and the Flash mode to use. Steps 1 and 2 share a tilt, as do steps 4 and 5, and
 * each pair differs only in flash. fromIndex turns a stored number back into a step.
 */
package com.telnovo.partnersminiscreentester_ble.camera.steps;

import com.otaliastudios.cameraview.controls.Flash;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelReading;

public enum ScanStep {
    ON_CONNECTION_STEP(0, LevelReading.MIDDLE, Flash.OFF),
    ON_INITIAL_STEP_FLASH(1, LevelReading.RIGHT_TILT, Flash.ON),
    ON_INITIAL_STEP_NO_FLASH(2, LevelReading.RIGHT_TILT, Flash.OFF),
    ON_SECONDERY_STEP_NO_FLASH(3, LevelReading.MIDDLE, Flash.OFF),

    ON_LAST_STEP_FLASH(4, LevelReading.TOP_TILT, Flash.ON),
    ON_LAST_STEP_NO_FLASH(5, LevelReading.TOP_TILT, Flash.OFF),
    ;

    private int index;
    private LevelReading tiltPosition;
    private Flash cameraFlash;

    public Flash getCameraFlash() {
        return this.cameraFlash;
    }

    public LevelReading getTiltPosition() {
        return tiltPosition;
    }

    public int getIndex() {
        return index;
    }

    ScanStep(int index, LevelReading tiltPosition, Flash cameraFlash) {
        this.index = index;
        this.tiltPosition = tiltPosition;
        this.cameraFlash = cameraFlash;

    }

    /**
     * Hard-codes the numbers instead of reading getIndex, so changing an index needs matching
     * cases. Example: fromIndex(4) gives ON_LAST_STEP_FLASH, while 0, 9 or -1 all give
     * ON_CONNECTION_STEP.
     */
    public static ScanStep fromIndex(int step) {
        switch (step) {
            case 1:
                return ScanStep.ON_INITIAL_STEP_FLASH;
            case 2:
                return ScanStep.ON_INITIAL_STEP_NO_FLASH;

            case 3:
                return ScanStep.ON_SECONDERY_STEP_NO_FLASH;

            case 4:
                return ScanStep.ON_LAST_STEP_FLASH;
            case 5:
                return ScanStep.ON_LAST_STEP_NO_FLASH;
            case 0:
            default:
                return ScanStep.ON_CONNECTION_STEP;
        }
    }
}
