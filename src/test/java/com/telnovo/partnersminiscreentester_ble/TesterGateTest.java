/*
 * Drives the tester screen's gate through its stages in order. With GPS off, a location dialog
 * appears and its positive button opens location settings. With GPS on, the screen asks for
 * Bluetooth discoverability, and a refusal brings a dialog whose button asks again. Once
 * discoverability is granted, the camera opens, the presenter reaches its connection step and the
 * level sensor listens. The test then stops and restarts the activity to check that the level
 * listener follows the activity's lifecycle.
 */
package com.telnovo.partnersminiscreentester_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.telnovo.partnersminiscreentester_ble.camera.steps.ScanStep;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelSensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TesterGateTest extends TesterScreenTestBase {

    @Test
    public void gpsThenDiscoverabilityThenConnectionStep() {
        gps(false);
        open();
        assertEquals("Location is off|Please turn on location to find the tested phone.", dialog());
        clickPositive();
        await(() -> dialog() == null);
        // After the dialog has gone, the next activity started must be the location settings
        // screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        gps(true);
        // A second open builds a new MainActivity, so the gate runs again from the start, this
        // time with GPS on, and activity and the other fields now refer to the new one.
        open();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE", ask.intent.getAction());
        // The request asks for 600 seconds of discoverability; 0 is only the fallback when the
        // extra is absent, so a missing extra fails this check.
        assertEquals(600, ask.intent.getIntExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 0));
        // Refusing the request must bring the Bluetooth dialog instead of moving on to the camera.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        await(() -> "Bluetooth required|Please allow Bluetooth discovery to connect to the tested phone.".equals(dialog()));

        clickPositive();
        await(() -> dialog() == null);
        // The dialog's button asks again, so a second request for result is waiting on the shadow.
        ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE", ask.intent.getAction());
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        await(() -> "Tilt the phone to center the ball.".equals(text(R.id.explanationText)));
        assertTrue(camera.isOpened());
        assertEquals(ScanStep.ON_CONNECTION_STEP, presenter().getStep());
        assertTrue(levelListening());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.level).getVisibility());

        // Stopping the screen stops the level; it starts again with the flow when the screen does.
        controller.pause().stop();
        assertFalse(levelListening());
        controller.start().resume();
        // Runs the work posted by the restart before the new result is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh Intent with the same action is matched to the earlier discoverability request,
        // and the level must listen again only after this result.
        shadowOf(activity).receiveResult(new Intent(ask.intent.getAction()), Activity.RESULT_OK, null);
        await(this::levelListening);
    }

    private boolean levelListening() {
        // The level counts as listening when any listener on the shadow SensorManager is a
        // LevelSensorManager.
        return shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).getListeners().stream().anyMatch(l -> l instanceof LevelSensorManager);
    }
}
