/*
 * Tests the BLE link of the tester screen: a QR link URL names the phone, the scan finds it, the
 * app connects to an OtherPhone peripheral, and JSON messages pass both ways. A trampoline io
 * scheduler and manual looper idling make each step finish before the next assertion. Private
 * state of the presenter and of CameraView is read by reflection.
 */
package com.telnovo.partnersminiscreentester_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.otaliastudios.cameraview.CameraView;
import com.telnovo.otherphone.OtherPhone;
import com.telnovo.partnersbackend.PartnersBackend;
import com.telnovo.partnersminiscreentester_ble.activities.main_activity.MainActivity;
import com.telnovo.partnersminiscreentester_ble.camera.ScanPresenter;
import com.telnovo.partnersminiscreentester_ble.camera.ScreenTesterFragment;
import com.telnovo.partnersminiscreentester_ble.camera.steps.ScanStep;
import com.telnovo.partnersminiscreentester_ble.models.TranslationModel;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelSensorType;
import com.telnovo.partnersminiscreentester_ble.utilities.level_bubble_view.view.LevelView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest extends BackendTestBase {

    /**
     * The service UUID put into every complete link and advertised by the phones that are meant to
     * connect.
     */
    private static final String SERVICE = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";

    private MainActivity activity;
    private ScreenTesterFragment fragment;

    @Before
    public void openTester() throws Exception {
        // Scan and connect work runs where it is subscribed, so the link plays out in order.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        try (FileReader reader = new FileReader(new File(PartnersBackend.DATA_DIR, "translations.json"))) {
            JsonObject all = new Gson().fromJson(reader, JsonObject.class);
            // Takes the "en" entry under "551" from the backend's translations file, so the texts
            // asserted below come from the same data.
            App.getInstance().setTranslations(new Gson().fromJson(all.getAsJsonObject("551").get("en"), TranslationModel.class));
        }
        App.analyticsDisabled = true;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The tester fragment is in R.id.root once the looper has run the first navigation.
        fragment = (ScreenTesterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    @After
    public void reset() {
        App.analyticsDisabled = false;
        // Restores the default schedulers so that later tests get real threads again.
        RxJavaPlugins.reset();
    }

    @Test
    public void qrLinkConnectsToTheNamedPhoneWhichChecksCodesAndMessagesFlowBothWays() throws Exception {
        ScanPresenter presenter = field(fragment, "presenter");
        OtherPhone phone = new OtherPhone("00:11:22:33:44:55", "Pixel-7", SERVICE);
        // Bonded first so the test can check that connecting to the named phone removes the bond,
        // while the neighbour keeps its own.
        phone.bond();
        presenter.startBleFromUrl(link("Pixel-7"));
        assertEquals("9", presenter.getCompanyId());
        OtherPhone neighbour = new OtherPhone("00:11:22:33:44:56", "Pixel-8", SERVICE);
        neighbour.bond();
        neighbour.advertise();
        // One scan runs, and the neighbour's advertisement under another name neither ends it nor
        // touches its bond.
        assertEquals(1, scans().size());
        assertTrue(neighbour.bonded());
        phone.advertise();
        // Idling lets the connection and notification setup finish, which ends at the secondary QR
        // step.
        idle();
        assertFalse(phone.bonded());
        assertTrue(phone.notifying());
        assertEquals(ScanStep.ON_SECONDERY_STEP_NO_FLASH, presenter.getStep());
        // The audit event reaches the backend from a background thread, so await polls its log
        // rather than idling once.
        await(() -> backend.auditLog().stream().anyMatch(e -> "companion_devices_connect".equals(e.get("event"))));
        assertTrue(processors().contains(presenter.secondaryQrFrameProcessor));

        // A code other than the phone's screen code is still reported to the phone, then refused
        // with a toast, and the QR processor stays attached.
        presenter.onQrDetected("QR-0");
        idle();
        assertEquals("{\"msg\":\"didDetectQR\",\"value\":\"QR-0\"}", last(phone));
        assertEquals("QrCode is wrong, please scan again", ShadowToast.getTextOfLatestToast());
        assertTrue(processors().contains(presenter.secondaryQrFrameProcessor));
        // The matching code removes the QR processor and starts capturing.
        presenter.onQrDetected(phone.screen());
        idle();
        assertFalse(processors().contains(presenter.secondaryQrFrameProcessor));
        assertTrue(presenter.isCapturing());

        // An empty notification is dropped; later messages still arrive.
        phone.notifyValue(new byte[0]);
        idle();
        // Each send is one JSON message, and the instruction text follows the messages in order.
        phone.send("userDidMove", "");
        idle();
        assertEquals("Keep the phone on a flat surface.", explanation());
        phone.send("doneMoving", "");
        idle();
        assertEquals("Tilt the phone to center the ball.", explanation());
        // The code is hidden before the camera has focused: the phone is asked to show it again.
        phone.send("didHideQR", "");
        idle();
        assertEquals("{\"msg\":\"shouldReShowQr\",\"value\":\"\"}", last(phone));
    }

    @Test
    public void scanFailureMissingServiceAndDisconnectShowTheirDialogs() {
        // Failing every registered scan ends the search with the not-found dialog.
        presenter().startBleFromUrl(link("A"));
        for (ScanCallback callback : scans()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        idle();
        assertEquals("The tested phone was not found nearby. Please try again.", dialogMessage());

        // Advertises a service other than the one in the link, so notifications are never enabled
        // and the connect-failure dialog shows.
        OtherPhone other = new OtherPhone("00:11:22:33:44:02", "B", "0000180F-0000-1000-8000-00805F9B34FB");
        presenter().startBleFromUrl(link("B"));
        other.advertise();
        idle();
        assertFalse(other.notifying());
        assertEquals("Could not connect to the tested phone", dialogMessage());

        OtherPhone phone = new OtherPhone("00:11:22:33:44:04", "C", SERVICE);
        presenter().startBleFromUrl(link("C"));
        phone.advertise();
        idle();
        assertTrue(phone.notifying());
        // Dropping the established link shows the lost-connection dialog.
        phone.disconnect();
        idle();
        assertEquals("The connection to the tested phone was lost.", dialogMessage());
    }

    @Test
    public void aBadQueryStartsNoLinkAndBlocksLaterUrls() {
        ScanPresenter p = presenter();
        // A URL without a query starts nothing, and the complete link after it is ignored too,
        // since this presenter stays blocked.
        p.startBleFromUrl("https://q.example/l");
        p.startBleFromUrl(link("A"));
        assertTrue(scans().isEmpty());
        p = presenter();
        // A phoneName with no value also counts as bad: no company id is kept and no scan runs.
        p.startBleFromUrl("https://q.example/l?serviceUUID=" + SERVICE + "&phoneName&companyID=9");
        p.startBleFromUrl(link("A"));
        assertNull(p.getCompanyId());
        assertTrue(scans().isEmpty());
        p = presenter();
        // Without phoneName the company id is still read, yet no scan starts.
        p.startBleFromUrl("https://q.example/l?serviceUUID=" + SERVICE + "&companyID=9");
        // A fresh presenter given no serviceUUID starts nothing either.
        presenter().startBleFromUrl("https://q.example/l?phoneName=A&companyID=9");
        assertEquals("9", p.getCompanyId());
        assertTrue(scans().isEmpty());
        // Only a new presenter given a complete link starts exactly one scan.
        presenter().startBleFromUrl(link("A"));
        assertEquals(1, scans().size());
    }

    private static String last(OtherPhone phone) {
        List<String> received = phone.received();
        // Throws while the phone has received nothing, since get(-1) is out of range.
        return received.get(received.size() - 1);
    }

    private static String link(String phoneName) {
        return "https://q.example/l?serviceUUID=" + SERVICE + "&phoneName=" + phoneName + "&companyID=9";
    }

    private ScanPresenter presenter() {
        // Each call makes a new presenter on the same fragment, with a sensor manager chosen by
        // the default sensor name.
        return new ScanPresenter(fragment, LevelSensorType.valueOf(LevelView.DEFAULT_SENSOR).createManager(activity));
    }

    private static Set<ScanCallback> scans() {
        // The scans that the shadow scanner currently records as running.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private List<?> processors() throws Exception {
        // CameraView's private mFrameProcessors, used to see which processors are attached.
        return field(activity.findViewById(R.id.cameraView), CameraView.class, "mFrameProcessors");
    }

    private String explanation() {
        return ((TextView) activity.findViewById(R.id.explanationText)).getText().toString();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static <T> T field(Object owner, String name) throws Exception {
        // Looks the field up on the object's runtime class only, not on its superclasses.
        return field(owner, owner.getClass(), name);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static void idle() {
        // Runs only what is already queued on the main looper; work on other threads needs await.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
