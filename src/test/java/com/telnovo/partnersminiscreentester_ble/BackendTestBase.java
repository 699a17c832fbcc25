/*
 * Before each test, a fresh backend starts, ApiClient is pointed at it and the app component is
 * rebuilt; after the test, the backend stops. await waits on background work while pumping the
 * main looper.
 */
package com.telnovo.partnersminiscreentester_ble;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telnovo.partnersbackend.PartnersBackend;
import com.telnovo.partnersminiscreentester_ble.utilities.api.ApiClient;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/** Runs the backend stand-in on loopback and points the app's API at it. */
public abstract class BackendTestBase {

    protected PartnersBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = PartnersBackend.start(0, PartnersBackend.DATA_DIR);
        ApiClient.BASE_URL = backend.baseUrl();
        // Rebuilt after BASE_URL changes, so what the component creates uses the new address.
        App.getInstance().initComponent();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds; the app's requests run on real threads. */
    protected static void await(BooleanSupplier condition) {
        // Ten seconds in all. Each round idles, checks, then sleeps 10 ms, so a condition that is
        // already true returns after one idle.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
