/*
 * Checks the rules inside ScanPresenter and ImageUtils. It covers the ScanStep index round trip
 * and the order of steps, and falling back to a pair's flash step after a failed no-flash shot. It
 * checks that one out-of-range tilt sample between startScan and the shot fails it, and it calls
 * the sample-size calculation by reflection. It also checks the crop geometry of cropToJpeg on a
 * synthetic NV21 frame.
 */
package com.telnovo.partnersminiscreentester_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import com.otaliastudios.cameraview.CameraFeed;
import com.otaliastudios.cameraview.frame.Frame;
import com.telnovo.partnersminiscreentester_ble.camera.ScanPresenter;
import com.telnovo.partnersminiscreentester_ble.camera.steps.ScanStep;
import com.telnovo.partnersminiscreentester_ble.models.e.PercentRect;
import com.telnovo.partnersminiscreentester_ble.utilities.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest extends TesterScreenTestBase {

    @Test
    public void stepsRunInIndexOrderAndAFailedNoFlashShotRetriesItsFlashStep() throws Exception {
        for (ScanStep step : ScanStep.values()) {
            assertEquals(step, ScanStep.fromIndex(step.getIndex()));
        }
        // An unknown index such as -1 falls back to ON_CONNECTION_STEP.
        assertEquals(ScanStep.ON_CONNECTION_STEP, ScanStep.fromIndex(-1));
        startFlow();
        ScanPresenter p = presenter();
        List<ScanStep> order = new ArrayList<>();
        // Six advances pass through all five picture steps in order, and the sixth lands on
        // ON_CONNECTION_STEP.
        for (int i = 0; i < 6; i++) {
            p.advanceStep();
            order.add(p.getStep());
        }
        assertEquals(Arrays.asList(ScanStep.ON_INITIAL_STEP_FLASH, ScanStep.ON_INITIAL_STEP_NO_FLASH, ScanStep.ON_SECONDERY_STEP_NO_FLASH,
                ScanStep.ON_LAST_STEP_FLASH, ScanStep.ON_LAST_STEP_NO_FLASH, ScanStep.ON_CONNECTION_STEP), order);

        p.setStep(ScanStep.ON_INITIAL_STEP_NO_FLASH);
        // A failing shot taken in a no-flash step must put the presenter back on that pair's flash
        // step and show the retry message.
        CameraFeed.picture(camera, picture(null, 800), 800, 800);
        await(() -> p.getStep() == ScanStep.ON_INITIAL_STEP_FLASH
                && "Something went wrong in this step. Please try again.".equals(text(R.id.explanationText)));
    }

    @Test
    public void oneOutOfBoundsSampleWhileCapturingFailsTheShot() throws Exception {
        startFlow();
        ScanPresenter p = presenter();
        // Levels the phone first so the overlay is gone before the step is run.
        await(() -> {
            tilt(0f, 0f, 9.81f);
            return activity.findViewById(R.id.blackedScreen).getVisibility() == View.GONE;
        });
        p.setStep(ScanStep.ON_LAST_STEP_FLASH);
        p.runCurrentStep();
        // startScan clears the flag. A level sample does not set it, but a single tilted one does.
        p.startScan();
        assertFalse(p.hasOutOfBoundsSample());
        tilt(0f, 0f, 9.81f);
        assertFalse(p.hasOutOfBoundsSample());
        tilt(-5f, 0f, 8.5f);
        assertTrue(p.hasOutOfBoundsSample());
        // Restarting the scan clears the flag again.
        p.startScan();
        assertFalse(p.hasOutOfBoundsSample());
        // One tilted sample after the restart is enough to reject the next shot. The step stays on
        // ON_LAST_STEP_FLASH rather than moving to its retry.
        tilt(-5f, 0f, 8.5f);
        CameraFeed.picture(camera, picture(null, 800), 800, 800);
        await(() -> "The QR code could not be verified. Please try again.".equals(text(R.id.explanationText)));
        assertEquals(ScanStep.ON_LAST_STEP_FLASH, p.getStep());
    }

    private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        // Called by name through reflection, so renaming the method or changing its parameters
        // breaks this at run time, not at compile time.
        return ReflectionHelpers.callStaticMethod(ScanPresenter.class, "calculateSampleSize", ClassParameter.from(int.class, width),
                ClassParameter.from(int.class, height), ClassParameter.from(int.class, maxWidth), ClassParameter.from(int.class, maxHeight));
    }

    @Test
    public void sampleSizeDoublesUntilBothSidesFallBelowTheLimits() {
        // At 2 the width is 2000, still not below 2000, so the size doubles to 4, giving 1000x750.
        assertEquals(4, sampleSize(4000, 3000, 2000, 1500));
        // At 2 the width is 2000 (below 2001) and the height is 500, so 2 is enough.
        assertEquals(2, sampleSize(4001, 1000, 2001, 1500));
        // Sides already equal to the limits need no scaling.
        assertEquals(1, sampleSize(2000, 1500, 2000, 1500));
        // The height alone drives it: 4000 needs 16 to reach 250, below 500.
        assertEquals(16, sampleSize(1000, 4000, 2000, 500));
    }

    @Test
    public void cropIsATopAlignedCentredSquareLessTheMargin() throws Exception {
        byte[] nv21 = frame(null, 1280, 720);
        // Darkens a 20x20 patch in the luma plane at columns 352–371 and rows 72–91. In NV21 the
        // first width*height bytes are luma.
        for (int y = 72; y < 92; y++) {
            Arrays.fill(nv21, y * 1280 + 352, y * 1280 + 372, (byte) 0);
        }
        Frame frame = CameraFeed.newFrame(nv21, 1280, 720);
        Bitmap crop = new ImageUtils().cropToJpeg(frame, new PercentRect(1000, 1000, new RectF(137, 0, 863, 1000)));
        // The crop is a 720 square centred at x 280, less 72 on each side. That gives a 576 side
        // starting at (352, 72), so the dark patch sits at the crop's top-left corner.
        assertEquals(576, crop.getWidth());
        assertEquals(576, crop.getHeight());
        // Inside the patch, pixel (8, 8) must be dark, while (30, 30) lies outside it and must
        // stay light.
        assertTrue(Color.red(crop.getPixel(8, 8)) < 64);
        assertTrue(Color.red(crop.getPixel(30, 30)) > 192);
        // A rectangle reaching 20–980 across the width is rejected rather than cropped.
        assertThrows(IllegalArgumentException.class,
                () -> new ImageUtils().cropToJpeg(frame, new PercentRect(1000, 1000, new RectF(20, 0, 980, 1000))));
    }
}
