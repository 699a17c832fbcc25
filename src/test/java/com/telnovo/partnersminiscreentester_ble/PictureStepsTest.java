package com.telnovo.partnersminiscreentester_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.otaliastudios.cameraview.CameraFeed;
import com.otaliastudios.cameraview.controls.Flash;
import com.telnovo.partnersminiscreentester_ble.camera.ScanPresenter;
import com.telnovo.partnersminiscreentester_ble.camera.steps.ScanStep;
import com.telnovo.partnersminiscreentester_ble.utilities.ble.BleMessage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class PictureStepsTest extends TesterScreenTestBase {

    private static final String FRAUD = "The QR code could not be verified. Please try again.";

    private ScanPresenter p;

    private void shoot(byte[] jpeg, ScanStep next, String message) {
        CameraFeed.picture(camera, jpeg, 800, 800);
        await(() -> p.getStep() == next && (message == null || message.equals(text(R.id.explanationText))));
    }

    @Test
    public void hiddenQrWhenReadySamplesTheLightBeforeThePicture() {
        startFlow();
        p = presenter();
        p.setBleConnected(true);
        p.setFocused(true);
        p.setUploadPending(false);
        SensorManager sensors = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{42f}).build(), light);
        p.onMessageReceived(new BleMessage("didHideQR", ""));
        await(() -> !p.getLightSamples().isEmpty());
        assertEquals("[42.0]", p.getLightSamples().toString());
    }

    @Test
    public void qrInAShotFailsThePairBlankShotsAdvanceAndLastStepWritesSnaps() throws Exception {
        byte[] blank = picture(null, 800);
        byte[] withQr = picture(URL, 800);
        startFlow();
        p = presenter();
        p.startBleFromUrl(URL);
        p.onReady();
        assertEquals(ScanStep.ON_SECONDERY_STEP_NO_FLASH, p.getStep());

        shoot(withQr, ScanStep.ON_SECONDERY_STEP_NO_FLASH, FRAUD);
        shoot(blank, ScanStep.ON_LAST_STEP_FLASH, "Tilt the phone to center the ball.");
        assertEquals(Flash.ON, camera.getFlash());
        shoot(withQr, ScanStep.ON_LAST_STEP_NO_FLASH, null);
        shoot(blank, ScanStep.ON_LAST_STEP_FLASH, FRAUD);
        shoot(blank, ScanStep.ON_LAST_STEP_NO_FLASH, null);
        assertEquals(Flash.OFF, camera.getFlash());

        File snaps = new File(App.getInstance().getCacheDir(), "ScreenSnap");
        CameraFeed.picture(camera, blank, 800, 800);
        // The rejected pair's evaluation already wrote the buffered first shot: 1 + 3 files.
        await(() -> p.getStep() == ScanStep.ON_CONNECTION_STEP && snaps.list() != null && snaps.list().length == 4);
        for (File snap : snaps.listFiles()) {
            assertArrayEquals(blank, Files.readAllBytes(snap.toPath()));
        }
    }
}
