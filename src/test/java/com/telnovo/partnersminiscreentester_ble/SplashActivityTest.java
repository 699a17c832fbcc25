/*
 * Runs SplashActivity against a local PartnersBackend. It covers the offline dialog, resolving the
 * company from a link or from saved preferences, loading translations with one retry per request,
 * registering from a deep link, and the permission-denial dialogs. serve writes the backend's data
 * files and restarts it on those files. useBackend points ApiClient at a URL and rebuilds the app
 * component, so it must run before the activity is built. Preferences are cleared before each test
 * and RxJava hooks reset after it, because both are process-wide.
 */
package com.telnovo.partnersminiscreentester_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.wrappers.InstantApps;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.telnovo.partnersbackend.PartnersBackend;
import com.telnovo.partnersminiscreentester_ble.activities.activity_splash.SplashActivity;
import com.telnovo.partnersminiscreentester_ble.activities.activity_splash.SplashPresenter;
import com.telnovo.partnersminiscreentester_ble.activities.main_activity.MainActivity;
import com.telnovo.partnersminiscreentester_ble.utilities.api.ApiClient;
import com.telnovo.partnersminiscreentester_ble.utilities.prefs.PrefsHelper;

import io.reactivex.internal.operators.observable.ObservableSingleSingle;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends BackendTestBase {

    /**
     * A new folder for each test holds the data files that serve writes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void clearPrefs() {
        // A companyID left by an earlier test would change which company start-up resolves.
        PrefsHelper.getPreferences().edit().clear().commit();
    }

    @After
    public void resetRx() {
        // The assembly hooks installed by the retry test are global and would intercept every
        // later test's requests.
        RxJavaPlugins.reset();
    }

    @Test
    public void resolvesCompanyAndTranslationsThenAsksPermissionsAndOpensMain() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // The permission request marks the end of the asynchronous loading, so it is awaited
        // before checking the translations.
        await(() -> shadowOf(splash).getLastRequestedPermission() != null);
        assertEquals("Tilt the phone to center the ball.", App.getInstance().getTranslations().getBst_tilt_center_ball());
        shadowOf(splash).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Grant results are delivered by hand; 0 is PERMISSION_GRANTED for both permissions.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void offlineShowsNoInternetDialogWhoseRetryChecksAgainAndCancelFinishes() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog first = shownDialog(splash, R.string.no_internet_title, R.string.no_internet_body_broken_screen_tester);
        // Retrying while still offline must show a new dialog instance, not re-show the old one.
        click(first, DialogInterface.BUTTON_POSITIVE);
        AlertDialog second = shownDialog(splash, R.string.no_internet_title, R.string.no_internet_body_broken_screen_tester);
        assertNotSame(first, second);
        // Online again before the second retry, so start-up continues through to the permission
        // request.
        shadowOf(cm).setActiveNetworkInfo(online);
        click(second, DialogInterface.BUTTON_POSITIVE);
        await(() -> shadowOf(splash).getLastRequestedPermission() != null);

        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity other = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A second activity started offline. Cancelling its dialog must finish it.
        click(shownDialog(other, R.string.no_internet_title, R.string.no_internet_body_broken_screen_tester), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(other.isFinishing());
    }

    @Test
    public void linkAndTranslationRequestsAreEachRetriedOnce() throws IOException {
        // The link for the test client carries companyId 77.
        serve("{\"extra_data\": {\"companyId\": \"77\"}}");
        String up = backend.baseUrl();
        // Port 0 takes any free port. The backend is stopped at once, so its URL points at a
        // closed port.
        PartnersBackend closed = PartnersBackend.start(0, PartnersBackend.DATA_DIR);
        String down = closed.baseUrl();
        closed.stop();
        int[] calls = {0};
        // Every first request fails (the service points at a closed port), every retry reaches the backend.
        Runnable flip = () -> useBackend(calls[0]++ % 2 == 0 ? up : down);
        // Starts on the closed port, so the first request fails.
        useBackend(down);
        // Every Retrofit observable and every ObservableSingleSingle that is assembled calls flip.
        // This switches the target for the next assembly: count 0 selects the live backend, 1 the
        // closed port, 2 the live one, and so on.
        RxJavaPlugins.setOnObservableAssembly(o -> {
            if (o.getClass().getName().startsWith("retrofit2"))
                flip.run();
            return o;
        });
        RxJavaPlugins.setOnSingleAssembly(s -> {
            if (s instanceof ObservableSingleSingle)
                flip.run();
            return s;
        });
        // Only created, not fully set up.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        await(() -> shadowOf(splash).getLastRequestedPermission() != null);
        // Four switches: the link request and the translation request each failed once and were
        // retried once.
        assertEquals(4, calls[0]);
        // The company from the retried link was saved and its translations loaded.
        assertEquals("77", PrefsHelper.getString("companyID"));
        assertEquals("ball 77", App.getInstance().getTranslations().getBst_tilt_center_ball());
    }

    @Test
    public void withoutLinkUsesSavedCompanyShowsLoginErrorAfterSecondFailureThenDefaultCompany() throws IOException {
        // A link with no extra data gives no company, so the saved one is used.
        serve("{}");
        PrefsHelper.put("companyID", (Object) "999");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Saved company 999 is not in companies.json. Login fails, and the error dialog appears
        // before any permission request.
        AlertDialog error = shownDialog(splash, R.string.couldnt_connect_to_server_title, R.string.couldnt_connect_to_server_message);
        assertNull(shadowOf(splash).getLastRequestedPermission());
        // Removing the saved company before retrying makes the retry fall back to the default
        // company, 551.
        PrefsHelper.put("companyID", null);
        click(error, DialogInterface.BUTTON_POSITIVE);
        await(() -> shadowOf(splash).getLastRequestedPermission() != null);
        assertEquals("ball 551", App.getInstance().getTranslations().getBst_tilt_center_ball());
        // The default company is used without being written to preferences.
        assertFalse(PrefsHelper.contains("companyID"));
    }

    @Test
    public void linkWithEmptyCompanyIdIsNotValid() throws IOException {
        // An empty companyId makes the link invalid, so neither 77 nor an empty id is stored and
        // the default company's translations load.
        serve("{\"extra_data\": {\"companyId\": \"\", \"phoneID\": \"p1\", \"hash\": \"h1\"}}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(() -> shadowOf(splash).getLastRequestedPermission() != null);
        assertFalse(PrefsHelper.contains("companyID"));
        assertEquals("ball 551", App.getInstance().getTranslations().getBst_tilt_center_ball());
    }

    @Test
    public void deepLinkRegistersCompanionAndStoresItsCompany() throws IOException {
        serve("{}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(() -> shadowOf(splash).getLastRequestedPermission() != null);
        // A separate presenter on the same activity is handed the link data directly, after normal
        // start-up has finished.
        new SplashPresenter(splash).onDynamicLinkReceived(
                new PendingDynamicLinkData("https://partners.page.link/?companyID=77&phoneID=p9&hash=h9", 0, 0L, null) {
                });
        // Registration and storing the company happen asynchronously.
        await(() -> "77".equals(PrefsHelper.getString("companyID")));
        // The phone was registered before: a new phone gets the second user id, p9 keeps the first.
        assertEquals("2", App.getInstance().getComponent().fetchUserId("probe", "companion").blockingGet());
        assertEquals("1", App.getInstance().getComponent().fetchUserId("p9", "companion").blockingGet());
    }

    @Test
    public void deniedAsksAgainDeniedForGoodShowsSettingsOrStoreDialog() {
        PackageManager pm = App.getInstance().getPackageManager();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(() -> shadowOf(splash).getLastRequestedPermission() != null);
        PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        // When a rationale should be shown, a denial simply asks again and shows no dialog.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        deny(splash);
        assertNotSame(first, shadowOf(splash).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());

        // With no rationale, the denial counts as final, and a dialog offers the app's settings
        // screen.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        deny(splash);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The tester needs camera and location access to run.", message(settings));
        click(settings, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());

        // Marks the package as an instant app through its private flags.
        shadowOf(pm).getInternalMutablePackageInfo(splash.getPackageName()).applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
        // InstantApps caches its answer per application context: ask once for another context.
        InstantApps.isInstantApp(new ContextWrapper(splash) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
        // As an instant app, the final denial offers the store page instead of settings.
        deny(splash);
        AlertDialog store = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The permission was denied. Please allow it in the app settings.", message(store));
        click(store, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=" + splash.getPackageName()), shadowOf(splash).getNextStartedActivity().getData());
    }

    private void serve(String link) throws IOException {
        File dir = tmp.newFolder();
        Files.writeString(new File(dir, "links.json").toPath(), "{\"127.0.0.1\": " + link + "}");
        Files.writeString(new File(dir, "companies.json").toPath(), "{\"551\": {}, \"77\": {}}");
        Files.writeString(new File(dir, "translations.json").toPath(),
                "{\"551\": {\"en\": {\"bst_tilt_center_ball\": \"ball 551\"}}, \"77\": {\"en\": {\"bst_tilt_center_ball\": \"ball 77\"}}}");
        backend.stop();
        backend = PartnersBackend.start(0, dir);
        useBackend(backend.baseUrl());
    }

    private static void useBackend(String url) {
        // The base URL is static. initComponent rebuilds the component, so requests made after
        // this use the new URL.
        ApiClient.BASE_URL = url;
        App.getInstance().initComponent();
    }

    private static void deny(SplashActivity splash) {
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED for both requested permissions.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
    }

    private static AlertDialog shownDialog(SplashActivity splash, int title, int message) {
        // Waits until the latest dialog is showing. Its title and message are then compared with
        // the expected string resources.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(title), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(splash.getString(message), message(dialog));
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Waits for the dismissal, so a following shownDialog cannot pick up this same dialog
        // while it is still showing.
        await(() -> !dialog.isShowing());
    }
}
