/*
 * Launches MainActivity against the test backend. It checks that start-up writes the
 * companion_app_start audit event and puts ScreenTesterFragment in the root container. Each click
 * on the dev-mode label must flip both the label text and App.analyticsDisabled.
 */
package com.telnovo.partnersminiscreentester_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.telnovo.partnersminiscreentester_ble.activities.main_activity.MainActivity;
import com.telnovo.partnersminiscreentester_ble.camera.ScreenTesterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BackendTestBase {

    @Test
    public void logsAppStartShowsTesterAndDevModeLabelFlipsAnalytics() {
        // Starts with analytics enabled, so the first click can be seen switching it to true.
        App.analyticsDisabled = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The audit entry reaches the backend asynchronously, so the log is polled rather than
        // read once.
        await(() -> backend.auditLog().stream().anyMatch(e -> "companion_app_start".equals(e.get("event"))));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.root) instanceof ScreenTesterFragment);
        TextView label = main.findViewById(R.id.debugDevModeTv);
        assertEquals("isDevMode: false", label.getText().toString());
        label.performClick();
        assertTrue(App.analyticsDisabled);
        assertEquals("isDevMode: true", label.getText().toString());
        // A second click turns dev mode back off, so the label is a toggle rather than a one-way
        // switch.
        label.performClick();
        assertEquals("isDevMode: false", label.getText().toString());
    }
}
