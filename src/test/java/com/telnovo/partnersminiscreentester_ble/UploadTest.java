package com.telnovo.partnersminiscreentester_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import com.otaliastudios.cameraview.CameraFeed;
import com.telnovo.partnersminiscreentester_ble.camera.ScanPresenter;
import com.telnovo.partnersminiscreentester_ble.camera.steps.ScanStep;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends TesterScreenTestBase {

    /** Runs the last step pair with blank shots for the QR code url and returns the finish dialog. */
    private String lastStep(String url) throws Exception {
        byte[] blank = picture(null, 800);
        startFlow();
        ScanPresenter p = presenter();
        p.startBleFromUrl(url);
        p.setStep(ScanStep.ON_LAST_STEP_FLASH);
        CameraFeed.picture(camera, blank, 800, 800);
        await(() -> p.getStep() == ScanStep.ON_LAST_STEP_NO_FLASH);
        CameraFeed.picture(camera, blank, 800, 800);
        await(() -> dialog() != null);
        return dialog();
    }

    private boolean logged(String event, String key, String value) {
        for (Map<String, String> e : backend.auditLog()) {
            if (event.equals(e.get("event")) && (key == null || value.equals(e.get(key)))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void picturesUploadWithProgressThenFinishDialogAndAuditEvents() throws Exception {
        assertEquals("Test completed|The pictures were sent successfully.", lastStep(URL));
        ProgressBar bar = activity.findViewById(R.id.horizontalProgressPb);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(bar.getProgress() > 0);
        assertEquals(bar.getProgress() + "%", text(R.id.percents));
        assertEquals("Uploading pictures...", text(R.id.uploadProcessTxt));
        await(() -> logged("companion_pic_taken", null, null) && logged("companion_upload_start", "pictureCount", "2")
                && logged("companion_upload_done", null, null));
        clickPositive();
        await(() -> activity.isFinishing());

        assertEquals("Test failed|The pictures could not be sent. Please run the test again.", lastStep(URL.replace("551", "999")));
    }
}
