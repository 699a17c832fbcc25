/*
 * Runs the splash screen: a looping loader plays while the presenter works out which company to
 * load, and once that succeeds, entry to MainActivity waits on permissions. On resume, unless a
 * dialog is open, presenter.proceed() checks connectivity and calls back restartLinkFetch. That
 * reads the Firebase dynamic link from the launching intent and hands the result to the presenter.
 * The presenter ends in onReadyToProceed, showLoginError or showNoInternetDialog, and both dialogs
 * share the one dialog field. Pausing stops the loader and disposes the presenter's current
 * request, so the chain restarts on the next resume.
 */
package com.telnovo.partnersminiscreentester_ble.activities.activity_splash;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.telnovo.partnersminiscreentester_ble.R;
import com.telnovo.partnersminiscreentester_ble.activities.main_activity.MainActivity;
import com.telnovo.partnersminiscreentester_ble.base.BaseActivity;
import com.telnovo.partnersminiscreentester_ble.utilities.ActivityUtils;
import com.telnovo.partnersminiscreentester_ble.utilities.DialogUtils;
import com.telnovo.partnersminiscreentester_ble.utilities.LottieUtils;

public class SplashActivity extends BaseActivity implements SplashView {

    private SplashPresenter presenter;
    private LottieAnimationView loader;

    /**
     * When shouldAllowPermission reports true for the camera, this asks for camera and fine
     * location together and leaves navigation to onPermissionGranted or onPermissionDenied.
     * Otherwise it opens MainActivity and finishes, so back does not return to the splash.
     */
    private void checkPermissionsAndProceed() {
        if (shouldAllowPermission(Manifest.permission.CAMERA)) {
            requestPermissionsCompat(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    }

    private void showLoginErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.couldnt_connect_to_server_title);
        builder.setMessage(R.string.couldnt_connect_to_server_message);
        builder.setCancelable(false);

        // Retry skips the connectivity check and goes straight back to reading the dynamic link,
        // with the loader running again.
        builder.setPositiveButton(R.string.retry_test, (iface, id) -> {
            DialogUtils.dismissDialog(SplashActivity.this, iface, "screenLoginError", () -> {
                        showLoader();
                        fetchDynamicLink();
                    }
            );
        });

        builder.setNegativeButton(R.string.cancel, (iface, id) -> {
            DialogUtils.dismissDialog(SplashActivity.this, iface, "screenLoginError", () -> {
                iface.dismiss();
                finish();
            });
        });
        // A new dialog is created only when none is showing, so a second error while one is open
        // is dropped rather than stacked. onResume reads the same field so it does not restart the
        // flow behind an open dialog.
        if (ActivityUtils.isActivityAlive(this)) {

            if (dialog == null|| !dialog.isShowing()) {
                dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Starts the looping animation when it is not running and otherwise resumes it.
     */
    private void showLoader() {
        if (loader != null && !loader.isAnimating()) {
            LottieUtils.playAnimation(loader, "splash_loader", true);
        } else {
            loader.resumeAnimation();
        }
    }

    private void hideLoader() {
        if (loader != null && loader.isAnimating()) {
            loader.pauseAnimation();
        }
    }

    @Override
    public void initPresenter() {
        presenter = new SplashPresenter(this);
    }

    @Override
    protected void releaseResources() {
        presenter.dispose();
    }

    @Override
    protected void preOnCreate() {
        setTheme(R.style.AppTheme_NoActionBar_No_Anim);
    }

    @Override
    protected void initViews() {
        loader = findViewById(R.id.loader);
    }

    /**
     * The listeners are bound to this activity, so results that arrive after it stops are not
     * delivered. A missing link arrives as success with null data, which the presenter handles.
     */
    public void fetchDynamicLink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(this.getIntent())
                .addOnSuccessListener(SplashActivity.this, pendingDynamicLinkData ->
                        presenter.onDynamicLinkReceived(pendingDynamicLinkData))
                .addOnFailureListener(this, e ->
                        presenter.onDynamicLinkFailure(e));
    }

    @Override
    protected void processIntentExtras(Bundle extras) {
        presenter.proceed();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public void onPermissionDenied(String permission) {
        super.onPermissionDenied(permission);
        // Re-runs the check, so a denial leads either to asking again or, once
        // shouldAllowPermission no longer reports true, to opening MainActivity.
        checkPermissionsAndProceed();
    }

    @Override
    public void onPermissionGranted(String permission) {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void showLoginError() {
        hideLoader();
        showLoginErrorDialog();
    }

    @Override
    public void onReadyToProceed() {

        // Disposes the finished translation request before leaving the splash.
        presenter.dispose();
        checkPermissionsAndProceed();

    }

    @Override
    public void showNoInternetDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.no_internet_title);
        builder.setMessage(R.string.no_internet_body_broken_screen_tester);
        builder.setCancelable(false);

        // Retry re-runs proceed(), so connectivity is checked again before any link fetch.
        builder.setPositiveButton(R.string.retry_test, (iface, id) -> {
            DialogUtils.dismissDialog(SplashActivity.this, iface, "screenNoInternet", () -> {
                presenter.proceed();
            });
        });

        builder.setNegativeButton(R.string.cancel, (iface, id) -> {
            DialogUtils.dismissDialog(SplashActivity.this, iface, "screenNoInternet", () -> {
                iface.dismiss();
                finish();
            });
        });

        if (ActivityUtils.isActivityAlive(this)) {
            if (dialog == null|| !dialog.isShowing()) {
                dialog = builder.create();
                dialog.show();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        hideLoader();
        // Disposing the current request stops an in-flight chain, and onResume restarts it from
        // proceed().
        if(presenter != null && presenter.getDisposable() != null){
            presenter.getDisposable().dispose();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showLoader();
        // Skipped while a dialog is open, so the user's retry or cancel choice decides what runs
        // next, not the resume.
        if(presenter != null && (dialog == null || !dialog.isShowing())){
            presenter.proceed();
        }
    }

    @Override
    public void restartLinkFetch() {

        showLoader();
        fetchDynamicLink();

    }
}
