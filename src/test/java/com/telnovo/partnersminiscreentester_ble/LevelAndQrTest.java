/*
 * Drives the level-then-QR part of the tester screen. The LevelView gets a fake surface holder, so
 * every frame it draws lands on a Canvas the test can read back. The tilt helper from the base
 * class feeds sensor readings, and CameraFeed delivers camera frames. The test finds the bubble
 * from the last circle drawn and checks that the black overlay stays up while the phone is tilted
 * and goes away once it is level. It then checks that the QR URL is reported only from the third
 * identical frame, not the second.
 */
package com.telnovo.partnersminiscreentester_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.otaliastudios.cameraview.CameraFeed;
import com.telnovo.partnersminiscreentester_ble.utilities.level_bubble_view.view.LevelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class LevelAndQrTest extends TesterScreenTestBase {

    /**
     * Replaced on every lockCanvas call, so it only ever holds the drawing of the latest frame.
     */
    private Canvas drawn;

    private float bubbleX() {
        ShadowCanvas canvas = shadowOf(drawn);
        // Using the circle count minus one picks the most recently drawn circle on that canvas.
        return canvas.getDrawnCircle(canvas.getCirclePaintHistoryCount() - 1).centerX;
    }

    @Test
    public void bubbleFollowsTiltThenCentredShowsInstructionsAndReadsQr() throws Exception {
        startFlow();
        LevelView level = activity.findViewById(R.id.level);
        level.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return drawn = new Canvas();
            }
        });
        View blackScreen = activity.findViewById(R.id.blackedScreen);
        float centre = level.getWidth() / 2f;
        // Re-applies the tilt every 20 ms for 1.5 s and idles the main looper each time. The
        // overlay must therefore stay visible for the whole period, not just at one moment.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            tilt(-5f, 0f, 8.5f);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, blackScreen.getVisibility());
        }
        // A negative x reading must push the bubble more than 50 px left of the view's centre.
        assertTrue(bubbleX() < centre - 50);
        assertTrue(shadowOf(drawn).getDrawnTextEvent(0).text.startsWith("30.5°"));

        // Level means gravity only on z at 9.81. The reading is repeated until the overlay is
        // GONE, because the view reacts asynchronously.
        await(() -> {
            tilt(0f, 0f, 9.81f);
            return blackScreen.getVisibility() == View.GONE;
        });
        assertEquals(centre, bubbleX(), 0.01f);
        assertEquals("Point the camera at the QR code on the other phone's screen.", text(R.id.explanationText));

        byte[] qrFrame = frame(URL, 640, 480);
        CameraFeed.frame(camera, qrFrame, 640, 480);
        CameraFeed.frame(camera, qrFrame, 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        // Two identical frames are not yet enough for the presenter to report the URL.
        assertNull(presenter().getQrUrl());
        CameraFeed.frame(camera, qrFrame, 640, 480);
        await(() -> URL.equals(presenter().getQrUrl()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}
