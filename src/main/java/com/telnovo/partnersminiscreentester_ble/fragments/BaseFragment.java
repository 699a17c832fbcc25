/*
 * Base fragment that builds its view and controller in a fixed order, ties the back key to a
 * subclass hook, and repeats the activity's permission handling for fragments. onCreateView
 * inflates the layout, then calls initViews, initPresenter, createController and processArguments;
 * onDestroy releases the listeners, the data and the controller. Permission results with request
 * code 11336 reach the permission hooks. A permanent denial opens a store or settings dialog built
 * on the root view's context, and only its buttons close that dialog.
 */
package com.telnovo.partnersminiscreentester_ble.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.wrappers.InstantApps;
import com.telnovo.partnersminiscreentester_ble.App;
import com.telnovo.partnersminiscreentester_ble.R;
import com.telnovo.partnersminiscreentester_ble.activities.main_activity.MainActivity;
import com.telnovo.partnersminiscreentester_ble.contracts.BasePresenter;
import com.telnovo.partnersminiscreentester_ble.contracts.BaseView;
import com.telnovo.partnersminiscreentester_ble.models.TranslationModel;
import com.telnovo.partnersminiscreentester_ble.utilities.ActivityUtils;
import com.telnovo.partnersminiscreentester_ble.utilities.LoggingHelper;

public abstract class BaseFragment extends Fragment implements BaseView {

    protected abstract BasePresenter createController();

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract boolean onBackPressed();

    protected abstract void releaseData();

    protected abstract void releaseListeners();

    /**
     * Owned here: disposed and cleared in onDestroy, and also disposed in onDetach if still set.
     */
    private BasePresenter controller;

    /**
     * Inflated layout, set in onCreateView; it is kept for subclasses and serves as the context
     * for dialogs and intents.
     */
    protected View rootView;


    /**
     * A null from createController leaves any previous controller in place.
     */
    private void setController(BasePresenter controller) {
        if (controller != null) {
            this.controller = controller;
        }
    }

    private void releaseController() {
        if (controller != null) {
            controller.dispose();
        }
    }

    private void clearController() {
        controller = null;
    }

    /**
     * Receives getArguments(), which may be null; the default does nothing.
     */
    protected void processArguments(Bundle arguments) {
        // override in sub classes
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);

        initViews();

        initPresenter();

        // createController runs after initViews and initPresenter, so the views already exist.
        setController(createController());

        processArguments(getArguments());

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; the controller is disposed before its reference is dropped,
        // so it is never lost while still undisposed.
        releaseListeners();
        releaseData();
        releaseController();
        clearController();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onDetach follows onDestroy in the fragment lifecycle, and onDestroy clears the
        // controller, so this dispose acts only if a controller is still set at that point.
        if (controller != null) {
            controller.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hook runs first, then the back-key listener is installed again on each resume.
        onResumeHook();
        setupBackKey();
    }

    protected void onResumeHook() {

    }

    /**
     * Makes the root view focusable in touch mode and gives it focus so that it receives key
     * events. Back is reported on key release, where onBackPressed decides and a true result
     * consumes the event. A false result, any other key, or the back-key press itself goes on to
     * normal handling.
     */
    private void setupBackKey() {

        // With no view yet, or a view already destroyed, there is nothing to hook.
        if (getView() == null) return;

        getView().setFocusableInTouchMode(true);

        getView().requestFocus();

        getView().setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                return onBackPressed();
            }
            return false;
        });
    }

    public TranslationModel getTranslations() {
        return App.getInstance().getTranslations();
    }

    /**
     * Non-cancelable dialog whose cancel button only dismisses it and does not close the fragment.
     * The store opens only if the fragment is still added when the button is tapped.
     */
    public void showStoreDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                rootView.getContext(), R.style.AlertDialogCustom);
        builder.setMessage(App.getInstance().getTranslations()
                .getBst_denied_permenant_text_msg());
        builder.setPositiveButton(App.getInstance().getTranslations().getGlobal_go_to_store_text(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (isAdded()) {
                            openStore();
                        }
                    }
                });
        builder.setNegativeButton(
                App.getInstance().getTranslations().getGlobal_btn_cancel_txt(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Kept local, so nothing dismisses it when the fragment goes away.
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Opens the app's page in the store app, falling back to the web store.
     */
    private void openStore() {
        // Goes on only while the fragment is attached, the root view has a context, and that
        // context, the hosting MainActivity, is alive; otherwise nothing happens.
        if (isAdded()) {
            if (null == rootView || null == rootView.getContext()) {
                return;
            }
            if (ActivityUtils.isActivityAlive((MainActivity) rootView.getContext())) {
                final String appPackageName = rootView.getContext().getPackageName();
                // Falls back to the web store page when no app handles the market scheme.
                try {
                    rootView.getContext().startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)
                    ));
                } catch (android.content.ActivityNotFoundException anfe) {
                    rootView.getContext().startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)
                    ));
                }
            }
        }
    }

    /**
     * Show settings dialog.
     */
    public void showSettingsDialog() {
        // Same layout as the store dialog; the positive button opens this app's system settings
        // page, and the negative button only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                rootView.getContext(), R.style.AlertDialogCustom);
        builder.setMessage(
                App.getInstance().getTranslations().getBst_must_allow_permission_msg());
        builder.setPositiveButton(App.getInstance().getTranslations().getGlobal_go_to_settings_text(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (isAdded()) {
                            openAppSettings((MainActivity) rootView.getContext());
                        }
                    }
                });
        builder.setNegativeButton(
                App.getInstance().getTranslations().getGlobal_btn_cancel_txt(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void onPermissionDenied(String permission) {
        LoggingHelper.d("", "");
    }

    public void onPermissionDeniedPermanently(String permission) {
        // A detached fragment skips the instant-app check and gets the settings dialog.
        if (isAdded() && InstantApps.isInstantApp(rootView.getContext())) {
            showStoreDialog();
        } else {
            showSettingsDialog();
        }
    }

    public void onPermissionGranted(String permission) {
        LoggingHelper.d("", "");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only 11336 is handled, a code distinct from the activity's 11335. As in the activity,
        // only the first permission counts, and empty arrays produce no callback.
        switch (requestCode) {
            case 11336: {
                if (grantResults.length > 0
                        && permissions.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted!
                    onPermissionGranted(permissions[0]);
                } else if (permissions.length > 0) {
                    // False after a denial means the user chose not to be asked again, which is
                    // handled as permanent.
                    if (shouldShowRequestPermissionRationale(
                            permissions[0])) {
                        onPermissionDenied(permissions[0]);
                    } else {
                        // no permission granted, permanently! stop asking
                        onPermissionDeniedPermanently(permissions[0]);
                    }
                }
                return;
            }
        }
    }

    /**
     * Starts the settings intent from the root view's context, after the same attachment and
     * liveness checks as openStore; the package name comes from the argument.
     */
    public void openAppSettings(AppCompatActivity appCompatActivity) {
        if (isAdded()) {
            if (null == rootView || null == rootView.getContext()) {
                return;
            }
            if (ActivityUtils.isActivityAlive((MainActivity) rootView.getContext())) {
                Intent intent = new Intent(android.provider.Settings
                        .ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", appCompatActivity.getPackageName(), null);
                intent.setData(uri);
                rootView.getContext().startActivity(intent);
            }
        }
    }
}
