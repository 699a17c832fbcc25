/*
 * Runs the picture steps end to end. link starts the shadowed phone camera and creates an
 * OtherPhone that shows the QR code. It makes every still shot render the other phone's current
 * screen, then starts the flow. hold then loops until its condition holds: it sets the tilt,
 * re-advertises over Bluetooth LE if needed, feeds a preview frame of the screen and triggers
 * focus. The tests check the result dialog text, the uploaded files, the progress views and the
 * backend's audit log.
 */
package com.telnovo.partnersminiscreentester_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ProgressBar;

import com.otaliastudios.cameraview.CameraFeed;
import com.telnovo.otherphone.OtherPhone;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The picture steps as a user runs them, with the other phone answering over Bluetooth LE. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraFeed.ShadowPhoneCamera.class)
public class PictureStepsTest extends TesterScreenTestBase {

    /**
     * The message the other phone receives once a picture has been taken; its value is empty.
     */
    private static final String TOOK_IMAGE = "{\"msg\":\"didTakeImage\",\"value\":\"\"}";

    /**
     * Set by link, so link must run before hold.
     */
    private OtherPhone phone;

    /** The other phone shows the link code of url; this phone's camera opens and sees its screen. */
    private void link(String url) {
        CameraFeed.phoneCamera();
        phone = new OtherPhone("00:11:22:33:44:55", "OtherPhone", "0000feed-0000-1000-8000-00805f9b34fb");
        phone.showQr(url);
        // The scene is evaluated at shot time. A still picture therefore shows whatever the other
        // phone displays at that moment, for example whether its QR code is still visible.
        CameraFeed.ShadowPhoneCamera.scene = () -> unchecked(() -> picture(phone.screen(), 800));
        // Set before startFlow, so the flow finds the adapter connectable and discoverable.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        startFlow();
        CameraFeed.surface(camera);
    }

    /** Holds the phone at the pitch, its camera on the other phone's screen, until done. */
    private void hold(double pitch, BooleanSupplier done) {
        // Gravity split over y and z for a forward pitch. At 10° this gives y ≈ -1.70 and z ≈
        // 9.66. At 0° it gives (0, 0, 9.81), the level reading the other tests use.
        float y = (float) (-9.81 * Math.sin(Math.toRadians(pitch)));
        float z = (float) (9.81 * Math.cos(Math.toRadians(pitch)));
        await(() -> {
            tilt(0f, y, z);
            // Advertises again whenever the other phone is not notifying, so the connection can be
            // re-established on any round.
            if (!phone.notifying()) {
                phone.advertise();
            }
            unchecked(() -> {
                // A fresh 640x480 frame is built from the screen each round, so changes on the
                // other phone, such as the QR code being hidden, reach the scanner.
                CameraFeed.frame(camera, frame(phone.screen(), 640, 480), 640, 480);
                return null;
            });
            CameraFeed.focus(camera);
            return done.getAsBoolean();
        });
    }

    /** Flat for the picture of the secondary step, then tilted to the top for the last pair. */
    private String takePictures(String url) {
        link(url);
        // Held flat until the other phone reports a picture taken, then tilted 10° until the
        // result dialog appears. That dialog's text is returned.
        hold(0, () -> phone.received().contains(TOOK_IMAGE));
        hold(10, () -> dialog() != null);
        return dialog();
    }

    /**
     * With a null key, any entry with the event name matches and value is never read.
     */
    private boolean logged(String event, String key, String value) {
        for (Map<String, String> e : backend.auditLog()) {
            if (event.equals(e.get("event")) && (key == null || value.equals(e.get(key)))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void threePicturesAreTakenUploadedAndTheTestCompletes() throws Exception {
        // The dialog is returned as title and message joined by a bar.
        assertEquals("Test completed|The pictures were sent successfully.", takePictures(URL));
        List<Path> uploads = backend.uploads();
        assertEquals(3, uploads.size());
        for (Path upload : uploads) {
            // All three uploads must match the same reference bytes.
            assertArrayEquals(picture(null, 800), Files.readAllBytes(upload));
        }
        ProgressBar bar = activity.findViewById(R.id.horizontalProgressPb);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The percent label must mirror the bar's current progress.
        assertEquals(bar.getProgress() + "%", text(R.id.percents));
        assertEquals("Uploading pictures...", text(R.id.uploadProcessTxt));
        // Audit entries arrive asynchronously. pictureCount is logged as the string "3".
        await(() -> logged("companion_pic_taken", null, null) && logged("companion_upload_start", "pictureCount", "3")
                && logged("companion_upload_done", null, null));
        // Confirming the success dialog must finish the activity.
        clickPositive();
        await(() -> activity.isFinishing());
    }

    @Test
    public void anUnknownCompanyInTheQrCodeFailsTheTest() throws Exception {
        // Replacing 551 in the URL gives a company the test backend does not know. The test fails
        // and nothing is uploaded.
        assertEquals("Test failed|The pictures could not be sent. Please run the test again.", takePictures(URL.replace("551", "999")));
        assertTrue(backend.uploads().isEmpty());
    }

    @Test
    public void aShotThatStillShowsTheQrCodeIsRejected() {
        link(URL);
        // The other phone keeps its QR code on screen even after being asked to hide it. The shot
        // still shows the code, so it is rejected.
        phone.keepQrShown();
        hold(0, () -> "The QR code could not be verified. Please try again.".equals(text(R.id.explanationText)));
        // The hide request was sent, but no picture was reported taken.
        assertTrue(phone.received().contains("{\"msg\":\"shouldHideQR\",\"value\":\"\"}"));
        assertFalse(phone.received().contains(TOOK_IMAGE));
    }

    private interface Action<T> {
        T run() throws Exception;
    }

    /**
     * Wraps checked exceptions in an AssertionError. Lambdas used as scenes or BooleanSupplier
     * conditions can then call throwing helpers, and a failure still fails the test.
     */
    private static <T> T unchecked(Action<T> action) {
        try {
            return action.run();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
