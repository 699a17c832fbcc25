/*
 * Base screen for activities: it runs a fixed startup sequence, shows the follow-up dialogs for
 * permissions, and routes runtime permission results. Subclasses supply the layout, views, intent
 * handling and cleanup through abstract hooks, which onCreate and onNewIntent call in a set order;
 * initPresenter comes from BaseView. requestPermissionsCompat and onRequestPermissionsResult share
 * request code 11335. A permanent denial leads to a store or settings dialog, which is kept in the
 * dialog field so that onDestroy can dismiss it.
 */
package com.telnovo.partnersminiscreentester_ble.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.wrappers.InstantApps;
import com.telnovo.partnersminiscreentester_ble.App;
import com.telnovo.partnersminiscreentester_ble.R;
import com.telnovo.partnersminiscreentester_ble.activities.activity_splash.SplashActivity;
import com.telnovo.partnersminiscreentester_ble.contracts.BaseView;
import com.telnovo.partnersminiscreentester_ble.utilities.ActivityUtils;
import com.telnovo.partnersminiscreentester_ble.utilities.LoggingHelper;

public abstract class BaseActivity extends AppCompatActivity implements BaseView {

    /**
     * Extras of the latest intent, replaced by readIntentExtras; null when the intent carries
     * none.
     */
    protected Bundle extras;

    /**
     * By default every permission group is allowed; subclasses may override this.
     */
    public boolean shouldAllowPermission(String permissionGroup) {
        return true;
    }

    protected abstract void processIntentExtras(Bundle savedInstanceState);

    protected abstract void releaseResources();

    protected abstract void initViews();

    protected abstract int getLayoutId();

    protected abstract void preOnCreate();

    /**
     * A null intent leaves the previous extras in place.
     */
    private void readIntentExtras(Intent intent) {
        if (intent != null) {
            this.extras = intent.getExtras();
        }
    }

    /**
     * Last dialog shown by either dialog method; a later call replaces the reference.
     */
    protected AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: preOnCreate runs before super.onCreate, the layout is set before
        // initViews, and extras are read and the presenter set up before processIntentExtras uses
        // them.
        preOnCreate();
        super.onCreate(savedInstanceState);
        this.dialog = null;
        setContentView(getLayoutId());
        readIntentExtras(getIntent());
        initViews();
        initPresenter();
        processIntentExtras(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntentExtras(intent);
        // Passes null because a delivered intent has no saved-state bundle; extras already hold
        // the new intent's values.
        processIntentExtras(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Clears the whole task, starts the splash screen as its new root, and then finishes this
     * activity.
     */
    public synchronized void restartSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before destruction so that the dialog window does not outlive the activity.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
        releaseResources();
    }

    /**
     * Non-cancelable dialog, so only its buttons close it: the positive button opens the store
     * page, and the negative button also finishes this activity. Both texts come from the current
     * translations.
     */
    public void showStoreDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setMessage(App.getInstance().getTranslations()
                .getBst_denied_permenant_text_msg());
        builder.setPositiveButton(App.getInstance().getTranslations().getGlobal_go_to_store_text(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openStore();
                    }
                });
        builder.setNegativeButton(
                App.getInstance().getTranslations().getGlobal_btn_cancel_txt(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Opens the app's page in the store app, falling back to the web store.
     */
    private void openStore() {
        final String appPackageName = getPackageName();
        // The market scheme needs a store app; without one an ActivityNotFoundException is thrown
        // and the web store page is opened instead.
        try {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)
            ));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)
            ));
        }
    }

    /**
     * Show settings dialog.
     */
    public void showSettingsDialog() {
        // Same pattern as the store dialog, except that the positive button opens this app's
        // system settings page, where the permission can be granted.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setMessage(
                App.getInstance().getTranslations().getBst_must_allow_permission_msg());
        builder.setPositiveButton(App.getInstance().getTranslations().getGlobal_go_to_settings_text(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openAppSettings(BaseActivity.this);
                    }
                });
        builder.setNegativeButton(
                App.getInstance().getTranslations().getGlobal_btn_cancel_txt(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void onPermissionDenied(String permission) {
        LoggingHelper.d("", "");
    }

    /**
     * Instant apps are sent to the store page and installed apps to the app settings.
     */
    public void onPermissionDeniedPermanently(String permission) {
        if (InstantApps.isInstantApp(this)) {
            showStoreDialog();
        } else {
            showSettingsDialog();
        }
    }

    public void onPermissionGranted(String permission) {
        LoggingHelper.d("", "");
    }

    /**
     * Uses the code that onRequestPermissionsResult checks; results with any other code are
     * ignored.
     */
    public void requestPermissionsCompat(@NonNull String... permissions) {
        requestPermissions(permissions, 11335);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first permission and its result are examined. Empty arrays, as when the request
        // is interrupted, fall through without any callback.
        switch (requestCode) {
            case 11335: {
                if (grantResults.length > 0
                        && permissions.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted!
                    onPermissionGranted(permissions[0]);
                } else {
                    if (permissions.length > 0) {
                        // Once the user has chosen not to be asked again, the system stops
                        // offering a rationale, so false here is treated as a permanent denial.
                        if (shouldShowRequestPermissionRationale(
                                permissions[0])) {
                            // no permission granted, but not permanently! can ask again
                            onPermissionDenied(permissions[0]);
                        } else {
                            // no permission granted, permanently! stop asking
                            onPermissionDeniedPermanently(permissions[0]);
                        }
                    }
                }
                return;
            }
        }
    }

    public void openAppSettings(AppCompatActivity appCompatActivity) {
        // Checks that this activity is alive, but builds the settings URI from the argument's
        // package name.
        if (ActivityUtils.isActivityAlive(this)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", appCompatActivity.getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }
}
