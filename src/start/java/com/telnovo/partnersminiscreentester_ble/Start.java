/*
 * Runs the app from a plain main. It starts a local backend and gives the device a back camera, an
 * accelerometer and GPS. It then launches the manifest's launcher activity, grants its permission
 * request, follows it to the next activity and answers that activity's request. The main looper
 * only advances when driven here, so every wait polls through run.
 */
package com.telnovo.partnersminiscreentester_ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnovo.partnersbackend.PartnersBackend;
import com.telnovo.partnersminiscreentester_ble.utilities.api.ApiClient;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the app the way Android would, with Robolectric as the host: the backend stand-in on
 * loopback, the launcher activity from the manifest, and the system's answers (permissions,
 * started activities). Prints what each screen shows until the tester screen is up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // JUnitCore runs the class under its RobolectricTestRunner, which supplies the Android
        // environment that a plain main lacks.
        Result result = new JUnitCore().run(Request.aClass(Start.class));
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit code is 0 only when the run passed, so scripts can check the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PartnersBackend backend = PartnersBackend.start(0, PartnersBackend.DATA_DIR);
        // ApiClient is pointed at the backend before initComponent, so the components built there
        // use its address.
        ApiClient.BASE_URL = backend.baseUrl();
        Application app = RuntimeEnvironment.getApplication();
        App.getInstance().initComponent();
        // The device: a back camera, an accelerometer, GPS on.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
        shadowOf((SensorManager) app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the manifest intent and loaded by name, so the first
        // screen is not fixed here.
        Activity splash = show(Class.forName(launch.getComponent().getClassName()), launch);
        // Drives the looper until the splash activity has asked for permissions.
        run(() -> shadowOf(splash).getLastRequestedPermission() != null);
        print(splash);
        System.out.println("  company: " + com.telnovo.partnersminiscreentester_ble.utilities.prefs.PrefsHelper.getString("companyID"));
        System.out.println("  asks for: " + String.join(", ", shadowOf(splash).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Each 0 equals PackageManager.PERMISSION_GRANTED, one for each permission granted just
        // above.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});

        // Robolectric only records activity starts, so the next screen is built here from the
        // recorded intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = show(Class.forName(next.getComponent().getClassName()), next);
        Intent[] asked = new Intent[1];
        // Each poll takes the next recorded start off the queue and passes over starts without an
        // action. The one-element array carries the match out of the lambda.
        run(() -> (asked[0] = shadowOf(main).getNextStartedActivity()) != null && asked[0].getAction() != null);
        System.out.println("  asks for: " + asked[0].getAction());
        // Delivers a result for that request, as the system would once the activity it asked for
        // returns.
        shadowOf(main).receiveResult(asked[0], 600, null);
        TextView instruction = main.findViewById(R.id.explanationText);
        // The instruction text being filled in marks the tester screen as ready.
        run(() -> instruction.getText().length() > 0);
        print(main);
        backend.stop();
    }

    private static Activity show(Class<?> type, Intent intent) {
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        System.out.println("== " + type.getSimpleName());
        return activity;
    }

    /** Prints the texts the screen shows, and the dialog on top of it. */
    private static void print(Activity activity) {
        printTexts(activity.getWindow().getDecorView());
        // The latest dialog may already have been dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        // isShown also requires every ancestor to be visible, so texts inside hidden parents are
        // left out.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Runs the main looper, as the system would, until the condition holds. */
    private static void run(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of about 10 ms each; on timeout it returns without failing and the
        // caller carries on.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads, such as network calls, time to post work for the
            // next idle.
            Thread.sleep(10);
        }
    }
}
