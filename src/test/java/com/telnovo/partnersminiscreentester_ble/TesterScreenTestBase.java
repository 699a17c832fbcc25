/*
 * Sets up a Robolectric phone for tester screen tests and gives those tests helpers. Before each
 * test it grants camera and fine location permission, registers one back camera with low, high and
 * 480p camcorder profiles, adds an accelerometer and a light sensor, turns GPS on and loads the
 * English translations for company 551 into App. A test then calls open or startFlow, after which
 * controller, activity, fragment and camera refer to that run. The helpers dialog, clickPositive,
 * text and presenter read or drive the screen; tilt feeds accelerometer readings; frame and
 * picture build camera images that carry a QR code.
 */
package com.telnovo.partnersminiscreentester_ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.otaliastudios.cameraview.CameraFeed;
import com.otaliastudios.cameraview.CameraView;
import com.telnovo.partnersminiscreentester_ble.activities.main_activity.MainActivity;
import com.telnovo.partnersminiscreentester_ble.camera.ScanPresenter;
import com.telnovo.partnersminiscreentester_ble.camera.ScreenTesterFragment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity with the tester screen on a phone with a back camera, an accelerometer and GPS. */
@Config(shadows = CameraFeed.ShadowYuvImage.class)
public abstract class TesterScreenTestBase extends BackendTestBase {

    /**
     * The query carries serviceUUID, phoneName and companyID; companyID is the same 551 whose
     * translations setUpPhone loads.
     */
    protected static final String URL = "https://x.example/?serviceUUID=0000feed-0000-1000-8000-00805f9b34fb&phoneName=OtherPhone&companyID=551";

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ScreenTesterFragment fragment;
    protected CameraView camera;
    /**
     * Kept so that tilt sends events for the same Sensor object that was added to the
     * SensorManager; only listeners registered for that sensor receive them.
     */
    private Sensor accelerometer;

    @Before
    public void setUpPhone() {
        App app = App.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Each quality gets a 640x480 profile at 30 frames per second on camera 0.
        for (int quality : new int[]{CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P}) {
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(30, quality, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        }
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        gps(true);
        // blockingGet waits for the call, so the translations are set before any screen opens;
        // get(0) throws if the list comes back empty.
        app.setTranslations(app.getComponent().translate("551", "companion", "en").blockingGet().getTranslations().get(0));
    }

    /**
     * Switches only the GPS provider on the shadow LocationManager. The gate checks it when the
     * screen opens, so a test sets it before calling open.
     */
    protected static void gps(boolean on) {
        shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Starts MainActivity, which shows the tester screen and runs its gate. */
    protected void open() {
        // setup runs the activity through create, start, resume and visible. Each call makes a new
        // activity and leaves any earlier one as it was.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The cast fails if the fragment in R.id.root is not the tester fragment.
        fragment = (ScreenTesterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root);
        camera = activity.findViewById(R.id.cameraView);
        // Runs the main looper's pending tasks, so the gate's first dialog or request is in place
        // when open returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen with GPS on and grants discoverability, so the connection step runs. */
    protected void startFlow() {
        open();
        // With GPS on, the first activity started for result is the discoverability request, and
        // this grants it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        await(() -> camera.isOpened() && "Tilt the phone to center the ball.".equals(text(R.id.explanationText)));
    }

    protected ScanPresenter presenter() {
        // Reads the fragment's private field presenter by reflection, so renaming that field
        // breaks every caller.
        return ReflectionHelpers.getField(fragment, "presenter");
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Title and message of the dialog on screen. */
    protected static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so tests can wait for null after a button click.
        if (d == null || !d.isShowing()) {
            return null;
        }
        // Gives title and message joined by a bar, for example "Location is off|Please turn on
        // location to find the tested phone."
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + "|" + ((TextView) d.findViewById(android.R.id.message)).getText();
    }

    /**
     * Assumes the latest dialog is an AndroidX AlertDialog; any other dialog fails the cast.
     */
    protected static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** An accelerometer reading: the upward reaction to gravity on the device axes. */
    protected void tilt(float x, float y, float z) {
        SensorManager sensors = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
        // Values are in m/s², so tilt(0, 0, 9.81) is the phone lying flat with its face up.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, z}).build(), accelerometer);
    }

    private static BitMatrix qr(String text, int size) throws Exception {
        // The matrix is size by size, or larger when the code needs more modules than that.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    /** A white NV21 preview frame, with the QR code of text centred when text is not null. */
    protected static byte[] frame(String text, int width, int height) throws Exception {
        // NV21 holds a full-size Y plane followed by interleaved V and U samples at a quarter of
        // that size, so 640x480 takes 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Luma 255 is white, and chroma 128 is neutral, so the frame has no colour.
        Arrays.fill(nv21, 0, width * height, (byte) 255);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        if (text != null) {
            // The code is half the frame height and centred; for 640x480 it is 240 wide, at left
            // 200 and top 120.
            BitMatrix m = qr(text, height / 2);
            int left = (width - m.getWidth()) / 2, top = (height - m.getHeight()) / 2;
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    if (m.get(x, y)) {
                        // Dark modules set only the luma byte, row-major, to 0 (black); the chroma
                        // stays neutral.
                        nv21[(top + y) * width + left + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    /** A white JPEG picture, with the QR code of text in its top-left quarter when text is not null. */
    protected static byte[] picture(String text, int size) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_GRAY);
        // The code takes a quarter of the side; for 400 it is 100 by 100 at the top-left corner,
        // and the rest stays white.
        BitMatrix m = text == null ? new BitMatrix(1) : qr(text, size / 4);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // With no text every pixel is 255, because the condition tests text before reading
                // m.
                image.getRaster().setSample(x, y, 0, text != null && x < m.getWidth() && y < m.getHeight() && m.get(x, y) ? 0 : 255);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG is lossy, so pixels near module edges may not stay exactly 0 or 255.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
