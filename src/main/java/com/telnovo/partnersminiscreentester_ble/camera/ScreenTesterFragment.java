/*
 * Runs a camera-based screen test: it opens the back camera in picture mode, shows prompts and a
 * level bubble, arms a countdown and then takes pictures, shows upload progress and ends in a
 * finish or fail dialog. ScanPresenter decides the steps and calls back through the TesterView
 * methods. Camera events reach the presenter through a CameraListenerProxy and through QR frame
 * processors added to the camera. The fragment shares one countdownTimer field: startCountdown and
 * resetState replace it, onInBounds starts it, and stopCountdown and resetChimeCooldown stop it.
 * Callbacks that may come from other threads switch to the UI thread with runOnUiThread.
 */
package com.telnovo.partnersminiscreentester_ble.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.telnovo.partnersminiscreentester_ble.App;
import com.telnovo.partnersminiscreentester_ble.R;
import com.telnovo.partnersminiscreentester_ble.fragments.BaseFragment;
import com.telnovo.partnersminiscreentester_ble.contracts.BasePresenter;
import com.telnovo.partnersminiscreentester_ble.activities.activity_splash.SplashActivity;
import com.telnovo.partnersminiscreentester_ble.camera.steps.CameraListenerProxy;
import com.telnovo.partnersminiscreentester_ble.camera.steps.ScanStep;
import com.telnovo.partnersminiscreentester_ble.models.BrokenScreenStatus;
import com.telnovo.partnersminiscreentester_ble.utilities.LoggingHelper;
import com.telnovo.partnersminiscreentester_ble.utilities.level_bubble_view.view.LevelView;
import com.telnovo.partnersminiscreentester_ble.utilities.ActivityUtils;
import com.telnovo.partnersminiscreentester_ble.utilities.AudioUtils;
import com.telnovo.partnersminiscreentester_ble.utilities.DialogUtils;
import com.telnovo.partnersminiscreentester_ble.utilities.FileHelper;
import com.telnovo.partnersminiscreentester_ble.utilities.FileRequestBody;
import com.telnovo.partnersminiscreentester_ble.utilities.CountdownTimer;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelSensorType;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelPosition;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelSensorManager;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelReading;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Screen-test capture screen. It drives the camera, the level bubble, the countdown and the upload
 * progress, and forwards each step to its ScanPresenter.
 */
public class ScreenTesterFragment extends BaseFragment implements TesterView {

    /**
     * The current countdown. It is null until startCountdown or resetState creates it, and each of
     * them replaces any earlier timer.
     */
    private CountdownTimer countdownTimer;
    private TextView countdownText;
    private TextView explanationText;

    private TextView uploadText;
    private View borderFrame;
    private View blackScreenView;
    private ProgressBar progressBar, horizontalProgressBar;
    private ScanPresenter presenter;

    private CameraView cameraView;
    private ConstraintLayout topLayout;

    /**
     * Disposed in stopAll when it is not null.
     */
    private Disposable subscription = null;
    /**
     * Its listener is cleared in stopAll, so progress callbacks stop reaching this fragment.
     */
    private FileRequestBody uploadRequestBody = new FileRequestBody();
    /**
     * The chime player. It is released and set back to null after it completes or fails to start,
     * and a player that is still playing blocks a second chime.
     */
    private MediaPlayer chimePlayer;
    /**
     * Chime gate. When it is true, the next onInBounds plays the chime and sets it to false.
     * resetChimeCooldown sets it back to true once 3500 ms have passed since lastStartMillis.
     */
    private boolean awaitingStart = true;
    /**
     * Time of the last chime, or of the last re-arm in resetChimeCooldown, for the 3500 ms
     * cooldown.
     */
    private long lastStartMillis = 0L;
    /**
     * Timestamp used to throttle prompts: 400 ms in onInBounds and 200 ms in updateFrame.
     */
    private long lastPromptMillis = 0L;

    private TextView percentsText;
    private LevelView levelView;
    private AppCompatActivity activity;
    private View borderSnapView;
    private LevelSensorManager levelSensor;

    /**
     * The one-second pause created by showRetryMessage. stopAll stops it.
     */
    private CountdownTimer resetTimer;
    /**
     * Fetched in playChime and read again later by that method's completion listener to restore
     * the audio state.
     */
    private AudioManager audioManager;


    /**
     * The layout resource whose views initViews looks up by id.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_screen_tester;
    }

    @Override
    protected void processArguments(Bundle arguments) {
        super.processArguments(arguments);
    }

    @Override
    protected void releaseData() {

    }

    @Override
    protected void releaseListeners() {

    }

    /**
     * Deletes the cached snapshots first, so both results leave no snap files behind. Only the
     * exact status "ok" shows the success dialog, and any other value shows the fail dialog.
     */
    @Override
    public void showFinishResult(BrokenScreenStatus status) {
        clearSnapCache();
        if (status.getStatus().equals("ok")) {
            showFinishDialog(activity,getTranslations().getBroken_screen_tester_finish_alert_title(), getTranslations().getBroken_screen_tester_finish_alert_subtitle());
        } else {
            showFinishDialog(activity,getTranslations().getBroken_screen_tester_finish_fail_title(), getTranslations().getBroken_screen_tester_finish_fail_msg());
        }
    }

    /**
     * Caches the host activity and every view that the other methods use. Those methods assume
     * this has already run, because most of them dereference these fields without a null check.
     */
    @Override
    protected void initViews() {
        activity = (AppCompatActivity) getActivity();

        cameraView = rootView.findViewById(R.id.cameraView);

        blackScreenView = rootView.findViewById(R.id.blackedScreen);
        progressBar = rootView.findViewById(R.id.progressBar);
        horizontalProgressBar = rootView.findViewById(R.id.horizontalProgressPb);
        uploadText = rootView.findViewById(R.id.uploadProcessTxt);
        borderFrame = rootView.findViewById(R.id.borderFrame);
        countdownText = rootView.findViewById(R.id.countDown);
        explanationText = rootView.findViewById(R.id.explanationText);
        topLayout = rootView.findViewById(R.id.topLayoutRl);
        levelView = rootView.findViewById(R.id.level);
        percentsText = rootView.findViewById(R.id.percents);
        borderSnapView = rootView.findViewById(R.id.borderSnap);

    }

    /**
     * Maps a tap back to autofocus, but only when a different action is mapped. When the fragment
     * is detached or the camera is null, it does nothing.
     */
    public void restoreTapToFocus() {
        if (isAdded()) {
            if (cameraView != null && cameraView.getGestureAction(Gesture.TAP) != GestureAction.AUTO_FOCUS) {
                setTapAction(GestureAction.AUTO_FOCUS);
            }
        }
    }

    /**
     * Maps a tap to no action. Each countdown tick calls this and then restoreTapToFocus, which
     * maps autofocus again.
     */
    public void clearFocusMode() {
        if (isAdded() && cameraView != null) {
            setTapAction(GestureAction.NONE);
        }

    }


    /**
     * Builds the presenter with a level sensor manager made from LevelView.DEFAULT_SENSOR for the
     * host activity. This manager is separate from the levelSensor field that onStart creates.
     * onStart calls this through a post, so each start gets a new presenter.
     */
    @Override
    public void initPresenter() {

        presenter = new ScanPresenter(this, LevelSensorType.valueOf(LevelView.DEFAULT_SENSOR).createManager((Activity) rootView.getContext()));

    }

    /**
     * Called when the device is in bounds. It marks that on the presenter, hides the black screen
     * and the upload text, then either starts the armed countdown or shows the centring prompt,
     * and always ends by trying the chime.
     */
    @Override
    public void onInBounds() {
        presenter.setInBounds(true);
        // Zeroing the prompt time makes the next throttle check pass at once, both here and in
        // updateFrame.
        lastPromptMillis = 0L;
        if (blackScreenView.getVisibility() == View.VISIBLE) {
            blackScreenView.setVisibility(View.GONE);
        }
        if (uploadText.getVisibility() == View.VISIBLE) {
            uploadText.setVisibility(View.GONE);
        }
        // Starts the countdown only when the presenter sees the object in frame and a timer exists
        // that is neither running nor finished. A timer that stopCountdown paused therefore starts
        // again here.
        if (presenter.isObjectInFrame() && countdownTimer != null && !countdownTimer.isRunning() && !countdownTimer.isFinished()) {
            LoggingHelper.d("ScanFlow", "countDownRx start");
            countdownTimer.start();
            // Text of more than one character, such as a two-digit value left from earlier, is
            // cleared so the first tick writes fresh.
            if (countdownText.getText().toString().length() > 1) {
                countdownText.setText("");
            }
        } else {
            // Because lastPromptMillis was zeroed above, now minus 0 is always more than 400, so
            // here the prompt depends only on the presenter's BLE flag.
            long now = System.currentTimeMillis();
            if (!presenter.isBleConnected() && now - lastPromptMillis > 400L) {
                lastPromptMillis = now;
                explanationText.setText(App.getInstance().getTranslations().getBst_take_pic_centered());
            }
        }
        // Runs on every call. beginCountdownChime plays only while awaitingStart is true.
        beginCountdownChime();
    }

    /**
     * Shows the tilt prompt and the level bubble, then arms a 6-second countdown. The countdown
     * starts later, from onInBounds.
     */
    @Override
    public void prepareCountdown() {
        explanationText.setText(getTranslations().getBst_tilt_center_ball());
        showLevelView();
        startDelayedCountdown(6);
    }

    /**
     * Does the same work as prepareCountdown: the tilt prompt, the level bubble and a new 6-second
     * countdown that replaces the old one.
     */
    @Override
    public void restartCountdown() {
        explanationText.setText(getTranslations().getBst_tilt_center_ball());
        showLevelView();
        startDelayedCountdown(6);
    }

    /**
     * Plays the chime once and closes the gate. resetChimeCooldown reopens it after 3500 ms.
     */
    private void beginCountdownChime() {
        if (awaitingStart) {
            lastStartMillis = System.currentTimeMillis();
            awaitingStart = false;

            playChime();
        }
    }

    /**
     * Shows the "be steady" message, which stays on screen while a picture is being taken.
     */
    private void showSteadyError() {
        explanationText.setText(getTranslations().getBst_be_steady_error());
    }

    /**
     * Removes the tap gesture and starts autofocus at the centre of the preview.
     */
    @Override
    public void focusCenter() {
        if (cameraView != null) {
            showDebugToast("focusing");
            cameraView.clearGesture(Gesture.TAP);
            cameraView.startAutoFocus(getCenterPoint().x, getCenterPoint().y);
        }
    }


    /**
     * Uses the view's current size. For example, 1080 by 1920 gives (540, 960), and a view not yet
     * laid out gives (0, 0).
     */
    private Point getCenterPoint() {
        int x = cameraView.getWidth() / 2;
        int y = cameraView.getHeight() / 2;
        Point point = new Point(x, y);
        return point;
    }

    @Override
    public boolean isBlackScreenVisible() {
        return (blackScreenView.getVisibility() == View.VISIBLE);
    }

    /**
     * Makes the explanation visible (0 equals View.VISIBLE) and adds the secondary QR processor.
     * onQrAccepted removes that processor.
     */
    @Override
    public void startReadingNewQr() {
        setExplanationVisibility(0);
        showCountdown(0);
        cameraView.addFrameProcessor(presenter.secondaryQrFrameProcessor);
    }

    public void setSoundEnabled(boolean enable) {

    }


    /**
     * Teardown order: stop the countdown and the retry pause, close the camera, notify the
     * presenter and stop detection, then dispose subscriptions. Last, the upload body's listener is dropped so later
     * progress callbacks no longer reach this fragment.
     */
    private void stopAll() {
        // Stopping the timers before closing the camera keeps any countdown or retry callback from
        // acting on a closed camera.
        stopCountdown();
        if (resetTimer != null) resetTimer.stop();
        closeCameraView();
        presenter.notifyExit();
        presenter.setObjectDetectionEnabled(false);
        if (presenter != null) {
            presenter.disposeAll();
        }

        if (subscription != null) {
            subscription.dispose();
        }
        uploadRequestBody.setListener(null);

    }

    @Override
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * A debug toast only, shown when App.analyticsDisabled is set. The scan state is left as it
     * is.
     */
    @Override
    public void onQrRejected() {
        showDebugToast("QrCode is wrong, please scan again");
    }

    /**
     * Removes the secondary QR processor before starting the scan, so frames stop reaching it.
     */
    @Override
    public void onQrAccepted() {
        cameraView.removeFrameProcessor(presenter.secondaryQrFrameProcessor);
        presenter.startScan();
    }

    @Override
    public void removeQrFrameProcessor() {
        // Removes the primary QR processor that showInstructions added.
        cameraView.removeFrameProcessor(presenter.qrFrameProcessor);
    }

    /**
     * runOnUiThread runs at once on the UI thread and posts from any other thread, so callers on
     * background threads can use this.
     */
    @Override
    public void rerunCurrentStep() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                presenter.runCurrentStep();
            }
        });
    }

    /**
     * Empties and hides the countdown label. The timer itself keeps running; stopCountdown is what
     * stops it.
     */
    @Override
    public void clearCountdown() {
        countdownText.setText("");
        setCountdownTextVisibility(View.GONE);
        LoggingHelper.d("ScanFlow", "gone7");
    }

    /**
     * Stops the countdown and closes the camera before showing the upload views, so no further
     * capture can start. A 500 ms vibration marks the switch. updateUploadProgress then fills
     * these views.
     */
    @Override
    public void showUploadProgress() {
        stopCountdown();
        cameraView.close();
        vibrate();
        percentsText.setVisibility(View.VISIBLE);
        horizontalProgressBar.setVisibility(View.VISIBLE);
        uploadText.setVisibility(View.VISIBLE);
    }


    @Override
    public void showNoAccelerometer() {
        showDebugToast("No Accelerometer detected");
    }

    @Override
    public void showNoPlayServices() {
        showDebugToast("No GooglePlay services detected");
    }

    /**
     * If the flow is still on the connection step, it moves on to the secondary no-flash step
     * before re-running. The level view is set to gone and then visible in the same UI-thread run
     * before the step starts again.
     */
    @Override
    public void restartTest() {
        if (presenter.getStep() == ScanStep.ON_CONNECTION_STEP) {
            presenter.setStep(ScanStep.ON_SECONDERY_STEP_NO_FLASH);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                levelView.setVisibility(View.GONE);
                levelView.setVisibility(View.VISIBLE);
                presenter.runCurrentStep();
            }
        });
    }

    /**
     * Shows a toast only when the fragment is attached and App.analyticsDisabled is true.
     * Otherwise the message is dropped.
     */
    private void showDebugToast(String message) {
        if (isAdded()) {
            App.getInstance();
            if (App.analyticsDisabled) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * onRetry enters here and rebuilds the session from the connection step.
     */
    private void restartFlow() {
        initSession();
    }

    /**
     * The order is: set the connection step and register the camera listener proxy, open the
     * camera, then start the level sensor with the presenter as its listener.
     */
    private void initSession() {
        startConnectionStep();
        openCameraSafely();
        levelSensor.start(presenter);
    }

    private void startConnectionStep() {
        // Any exception while setting the step or adding the listener becomes a toast, and the
        // flow goes on to open the camera.
        try {
            presenter.setStep(ScanStep.ON_CONNECTION_STEP);
            cameraView.addCameraListener(new CameraListenerProxy(presenter));
        } catch (Exception e) {
            showDebugToast("an Error occured please try again...");
        }
    }

    /**
     * openCameraView also catches its own exceptions. This outer catch adds a stack trace for
     * anything thrown outside that block.
     */
    private void openCameraSafely() {
        try {
            startCamera();
        } catch (Exception e) {
            e.printStackTrace();
            showDebugToast("an Error occured please try again...");
        }
    }

    private void startCamera() {
        openCameraView();
    }

    @Override
    public void showCountdown(int seconds) {
    }


    /**
     * A dialog that cannot be cancelled. OK restarts at SplashActivity in a new, cleared task and
     * then finishes this activity. Cancel only finishes this activity. The dialog is shown only
     * when the activity is alive and the fragment is attached.
     */
    @Override
    public void showInfoDialog(String title, String message, String ok, String cancel) {
        if (isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(ok, (dialog, which) -> {
                DialogUtils.dismissDialog(activity, dialog, "screenTester", () -> {
                    Intent intent = new Intent(rootView.getContext(), SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    exitApp();
                });
            });
            builder.setNegativeButton(cancel, (dialog, which) -> {
                DialogUtils.dismissDialog(activity, dialog, "screenTester", () -> {
                    if (isAdded()) {
                        dialog.dismiss();
                        exitApp();
                    }
                });
            });

            if (ActivityUtils.isActivityAlive(activity) && isAdded()) {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Logs the app close through the session, then finishes the host activity. requireActivity
     * throws if the fragment has no activity.
     */
    private void exitApp() {
        App.getInstance().getSession().logAppClosed();
        requireActivity().finish();
    }


    /**
     * A dialog that cannot be cancelled. OK passes 600 to presenter.requestDiscoverable, and
     * Cancel exits the app.
     */
    @Override
    public void showAlert(String title, String message, String ok, String cancel) {
        if (isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(ok, (dialog, which) -> {
                DialogUtils.dismissDialog(activity, dialog, "screenTester", () -> {
                    presenter.requestDiscoverable(600);
                });

            });
            builder.setNegativeButton(cancel, (dialog, which) -> {
                DialogUtils.dismissDialog(activity, dialog, "screenTester", () -> {
                    if (isAdded()) {
                        dialog.dismiss();
                        exitApp();
                    }

                });

            });

            if (ActivityUtils.isActivityAlive(activity) && isAdded()) {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * A dialog that cannot be cancelled. OK hands control to presenter.onGpsRequired, and Cancel
     * exits the app.
     */
    @Override
    public void showDialog(String title, String message, String ok, String cancel) {
        if (isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(ok, (dialog, which) -> {
                DialogUtils.dismissDialog(activity, dialog, "screenTester", () -> {
                    presenter.onGpsRequired();
                });

            });
            builder.setNegativeButton(cancel, (dialog, which) -> {
                DialogUtils.dismissDialog(activity, dialog, "screenTester", () -> {
                    if (isAdded()) {
                        dialog.dismiss();
                        exitApp();
                    }
                });
            });

            if (ActivityUtils.isActivityAlive(activity) && isAdded()) {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * The single Done button exits the app. Unlike the other dialogs, it takes any context and
     * builds the dialog without an isAdded check, but it still shows only when the activity is
     * alive and the fragment is attached.
     */
    public void showFinishDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getTranslations().getBroken_screen_tester_global_done_txt(), (dialog, which) -> {
            exitApp();
        });
        if (ActivityUtils.isActivityAlive(activity) && isAdded()) {
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    /**
     * OK opens the system location settings screen without exiting. Cancel exits the app.
     */
    @Override
    public void showConfirm(String title, String message, String ok, String cancel) {
        if (isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(ok, (dialog, which) -> {
                DialogUtils.dismissDialog(activity, dialog, "screenTester", () -> {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                });
            });
            builder.setNegativeButton(cancel, (dialog, which) -> {
                DialogUtils.dismissDialog(activity, dialog, "screenTester", () -> {
                    if (isAdded()) {
                        dialog.dismiss();
                        exitApp();
                    }
                });

            });

            if (ActivityUtils.isActivityAlive(activity) && isAdded()) {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Loads the drawable from the resource id and sets it as the border frame background, only
     * while the fragment is attached.
     */
    @Override
    public void setFrameBackground(int drawableRes) {
        if (isAdded()) {
            borderFrame.setBackground(ContextCompat.getDrawable(rootView.getContext(), drawableRes));
        }
    }

    /**
     * Sets the visibility of the countdown label and logs which way it went.
     */
    @Override
    public void setCountdownVisibility(int visibility) {
        setCountdownTextVisibility(visibility);
        if (visibility == View.GONE) {
            LoggingHelper.d("ScanFlow", "gone5");
        } else {
            LoggingHelper.d("ScanFlow", "visible3");
        }
    }

    @Override
    public void setExplanationVisibility(int visibility) {
        explanationText.setVisibility(visibility);
    }

    @Override
    public void setBlackScreenVisibility(int visibility) {
        blackScreenView.setVisibility(visibility);
    }

    /**
     * Always sets the level view to gone, whatever value is passed in.
     */
    @Override
    public void hideLevelView(int visibility) {
        levelView.setVisibility(View.GONE);
    }

    /**
     * Sets the explanation text only while the fragment is attached. showExplanation does the
     * same.
     */
    @Override
    public void showMessage(String message) {
        if (isAdded()) {
            explanationText.setText(message);
        }
    }

    @Override
    public void showExplanation(String text) {
        if (isAdded()) {
            explanationText.setText(text);
        }
    }

    /**
     * Sets the text without the isAdded check, so it needs initViews to have run.
     */
    public void setExplanationText(String text) {
        explanationText.setText(text);
    }

    /**
     * Passes the processor straight to the camera, so the presenter can detach frame processors it
     * supplied.
     */
    @Override
    public void removeFrameProcessor(FrameProcessor processor) {
        cameraView.removeFrameProcessor(processor);
    }

    @Override
    public void addFrameProcessor(FrameProcessor processor) {
        cameraView.addFrameProcessor(processor);
    }

    @Override
    public void setCountdownTextVisibility(int visibility) {
        countdownText.setVisibility(visibility);
    }

    @Override
    public void stopCountdown() {
        // Stops the countdown without discarding it. A stopped timer that is neither running nor
        // finished can be restarted by onInBounds.
        if (countdownTimer != null && countdownTimer.isRunning()) {
            LoggingHelper.d("ScanFlow", "stopCounter1");
            countdownTimer.stop();
        }
    }

    /**
     * Maps the tap gesture only when the fragment is attached and the camera exists. Otherwise the
     * call is ignored.
     */
    @Override
    public void setTapAction(GestureAction action) {
        if (isAdded()) {
            if (cameraView != null) {
                cameraView.mapGesture(Gesture.TAP, action);
            }
        }
    }

    /**
     * Accepts a null throwable, which logs "null". The snap cache is cleared and the fail dialog
     * is shown in both cases.
     */
    @Override
    public void showError(Throwable throwable) {
        if (throwable != null) {
            throwable.printStackTrace();
            Log.e("ScanFlow", String.valueOf(throwable.getMessage()));
        }
        clearSnapCache();
        showDebugToast("Error image: " + (throwable != null ? throwable.getMessage() : null));
        LoggingHelper.e("ScanDebug", " saveMyQrImage Error: " + (throwable != null ? throwable.getMessage() : null));
        showFinishDialog(activity, getTranslations().getBroken_screen_tester_finish_fail_title(), getTranslations().getBroken_screen_tester_finish_fail_msg());
    }

    @Override
    public void setIcon(int size) {

    }

    /**
     * Tears down timers, the camera, the presenter and the subscriptions, then finishes the host
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAll();
        exitApp();
    }

    /**
     * Restarts the session from the connection step.
     */
    @Override
    public void onRetry() {
        restartFlow();
    }

    /**
     * Exits when the translations are missing, because every prompt and dialog here reads its text
     * from them.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isAdded() && App.getInstance().getTranslations() == null) {
            exitApp();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }

    /**
     * Returns the current presenter. It is null until the post from onStart has run initPresenter.
     */
    @Override
    protected BasePresenter createController() {
        return presenter;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Sends the snap border's left, right, top and bottom, in that order and in parent
     * coordinates, plus the size of the top layout, so the presenter can compare frame positions
     * with the on-screen border.
     */
    @Override
    public void updateSnapBounds() {
        if (isAdded()) {
            presenter.setPreviewBounds(borderSnapView.getLeft(), borderSnapView.getRight(), borderSnapView.getTop(), borderSnapView.getBottom(), topLayout.getWidth(), topLayout.getHeight());
        }
    }

    /**
     * On the UI thread it disables detection, stops the countdown, hides the label, shows the
     * level bubble and shows the "keep on a flat surface" prompt.
     */
    @Override
    public void showKeepFlatMessage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                presenter.setObjectDetectionEnabled(false);
                stopCountdown();
                LoggingHelper.d("ScanFlow", "stopCounter3");
                setSoundEnabled(false);
                setCountdownTextVisibility(View.GONE);
                LoggingHelper.d("ScanFlow", "gone2");
                levelView.setVisibility(View.VISIBLE);
                LoggingHelper.d("ScanFlow", "gone3");
                countdownText.setText("");
                setExplanationVisibility(0);
                explanationText.setText(getTranslations().getBst_keep_on_flat_surface());
                showCountdown(8);
            }
        });
    }

    /**
     * Shows the first instruction and adds the primary QR processor. removeQrFrameProcessor takes
     * that processor off again.
     */
    @Override
    public void showInstructions() {
        setExplanationText(getTranslations().getBroken_screen_tester_running_0_instructions_txt());
        showCountdown(8);
        setExplanationVisibility(0);
        cameraView.addFrameProcessor(presenter.qrFrameProcessor);
    }

    /**
     * Writes the progress as a percentage, for example 42 gives "42%". Only a value of exactly 99
     * switches to the finishing state: the bar and the percentage are hidden and the spinner is
     * shown.
     */
    @Override
    public void updateUploadProgress(int progress, int uploaded, int total) {
        horizontalProgressBar.setProgress(progress);
        percentsText.setText(progress + "%");
        uploadText.setText(getTranslations().getBst_finish_uploading());
        if (progress == 99) {
            uploadText.setText(getTranslations().getBst_finish_title());
            horizontalProgressBar.setVisibility(View.GONE);
            percentsText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void takePictureIfReady() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Continue only if BLE is connected, the camera is focused and the device is in
                // bounds. Any other state shows the centring prompt and re-runs the current step
                // after one second.
                if (presenter.isBleConnected() && presenter.isFocused() && presenter.isInBounds()) {
                    // The light level is read from the sensor and recorded just before the
                    // capture.
                    presenter.recordLightLevel(levelSensor.getLightLevel());
                    showSteadyError();

                    // Calibration is passed on only when the sensor is both started and
                    // calibrated.
                    if (levelSensor.isStarted()) {
                        if (levelSensor.isCalibrated()) {
                            presenter.applyCalibration(levelSensor.getCalibration());
                        }
                    }
                    LoggingHelper.d("ScanFlow", "stopCounter9");
                    // Stops the countdown so that no tick runs during the capture. CameraView
                    // delivers the picture later through its camera listener.
                    stopCountdown();
                    cameraView.takePicture();
                } else {
                    showRetryMessage(getTranslations().getBst_take_pic_centered());
                }

            }
        });
    }

    /**
     * Shows the countdown label when it is invisible or gone, so each tick makes the number
     * visible.
     */
    private void showCountdownIfHidden() {
        if (countdownText.getVisibility() == View.INVISIBLE || countdownText.getVisibility() == View.GONE) {
            setCountdownTextVisibility(View.VISIBLE);
        }
    }

    // Prepares the countdown; it is started later from onInBounds().
    private void startCountdown(long seconds, CountdownListener listener) {
        // Stops and drops any previous timer first, so only one countdown exists at a time.
        stopCountdown();
        countdownTimer = null;
        countdownTimer = new CountdownTimer(seconds, TimeUnit.SECONDS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The label shows one less than the tick argument. For example, an argument of 6
                // shows "5", and an argument of 5 shows "4". The listener gets the argument
                // unchanged.
                long secondsLeft = millisUntilFinished - 1L;
                countdownText.setText(secondsLeft + "");
                showCountdownIfHidden();
                listener.onCountdownTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // The listener decides what happens at the end. In startDelayedCountdown, that
                // means starting the scan if no capture is running.
                listener.onCountdownFinished();
            }
        };
    }

    @Override
    public void showRetryMessage(String title) {
        // Detection is turned off and the countdown stopped before the presenter is told to show
        // the QR again, so no capture starts while the message is on screen.
        presenter.setObjectDetectionEnabled(false);
        LoggingHelper.d("ScanFlow", "stopCounter2");
        stopCountdown();
        presenter.notifyReShowQr();
        countdownText.setText("");
        LoggingHelper.d("ScanFlow", "gone1");
        setCountdownTextVisibility(View.GONE);
        explanationText.setVisibility(View.VISIBLE);
        explanationText.setText(title);
        levelView.setVisibility(View.VISIBLE);
        // One-second pause so the retry message stays readable before the current step runs again.
        // A pause still pending is dropped, so the step runs once.
        if (resetTimer != null) resetTimer.stop();
        resetTimer = new CountdownTimer(1L, TimeUnit.SECONDS) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                presenter.runCurrentStep();
            }
        };
        resetTimer.start();
    }

    /**
     * Also receives request 9000 from startIntentSender. Each result is forwarded to the
     * presenter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Detection stays off until startDelayedCountdown turns it on.
        presenter.setObjectDetectionEnabled(false);

        // A new level sensor manager is created on each start. takePictureIfReady,
        // takeNoFlashPicture, calibrateLevel and initSession read it.
        levelSensor = LevelSensorType.valueOf(LevelView.DEFAULT_SENSOR).createManager(activity);
        // Posting to topLayout runs the presenter setup later on the UI thread, after onStart has
        // returned.
        topLayout.post(() -> {
            initPresenter();
            presenter.startDiscoveryFlow();
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart makes a new manager, so the started one is stopped here.
        levelSensor.stop();
    }


    /**
     * Recursively deletes the ScreenSnap folder under the app cache. It does nothing when the
     * folder is missing or is not a directory.
     */
    private void clearSnapCache() {
        String path = App.instance().getCacheDir().getAbsolutePath() + "/ScreenSnap";
        File snapsDir = new File(path);
        if (snapsDir.exists() && snapsDir.isDirectory()) {
            FileHelper.deleteDirectory(snapsDir);
        }
    }

    /**
     * Turns the flash off and hides the countdown before the capture. Calibration is applied after
     * the request, only when the sensor is started and calibrated.
     */
    @Override
    public void takeNoFlashPicture(ScanStep step) {
        showSteadyError();
        cameraView.setFlash(Flash.OFF);
        LoggingHelper.d("ScanFlow","visible1");
        setCountdownTextVisibility(View.GONE);
        showSteadyError();
        cameraView.takePicture();


        if (levelSensor.isStarted()) {
            if (levelSensor.isCalibrated()) {
                presenter.applyCalibration(levelSensor.getCalibration());
            }
        }

    }

    @Override
    public void setFlash(Flash flash) {
        // Sets the camera's flash mode directly.
        cameraView.setFlash(flash);
    }

    /**
     * Stores the reading's pitch and roll as the level sensor's calibration. takePictureIfReady
     * and takeNoFlashPicture read it later.
     */
    @Override
    public void calibrateLevel(LevelReading reading) {
        levelSensor.setCalibration(reading.getPitch(), reading.getRoll());
    }


    /**
     * Binds the camera to the activity lifecycle, uses the back lens without shutter sounds in
     * picture mode, and then opens it. A failure becomes a toast.
     */
    private void openCameraView() {
        try {
            cameraView.setVisibility(View.VISIBLE);
            cameraView.setLifecycleOwner(activity);
            cameraView.setFacing(Facing.BACK);
            cameraView.setPlaySounds(false);
            cameraView.setMode(Mode.PICTURE);
            cameraView.open();
        } catch (Exception e) {
            showDebugToast("an Error occured please try again...");
        }
    }


    /**
     * Plays the raw "chime" resource loudly by switching to MODE_IN_CALL with the speakerphone on.
     * Every exit path puts back the saved mode and speaker state. For example, if the mode was
     * normal with the speaker off, the chime plays in call mode on the speaker, and completion
     * restores normal mode with the speaker off.
     */
    private void playChime() {
        if (chimePlayer != null && chimePlayer.isPlaying()) {
            return;
        }
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getMode();
        boolean wasSpeakerOn = audioManager.isSpeakerphoneOn();
        AudioUtils.setAudioMode(audioManager, AudioManager.MODE_IN_CALL);
        AudioUtils.setSpeakerphoneOn(audioManager, true);

        // Releases any idle earlier player before a new one is created.
        if (chimePlayer != null) {
            chimePlayer.reset();
            chimePlayer.release();
        }
        int resId = App.instance().getResources().getIdentifier("chime", "raw", App.instance().getPackageName());
        if (resId > -1) {
            chimePlayer = AudioUtils.createMediaPlayer(resId);
            // If no player could be created, the saved audio state is restored right away and
            // nothing plays.
            if (chimePlayer == null) {
                if (audioManager != null) {
                    AudioUtils.setAudioMode(audioManager, ringerMode);
                    LoggingHelper.d("ringerMode", "mode: " + ringerMode);
                    AudioUtils.setSpeakerphoneOn(audioManager, wasSpeakerOn);
                }
                return;
            }
            chimePlayer.setLooping(false);
            // On completion it restores the audio state and releases the player, and nulls the
            // field so the next chime creates a fresh one.
            chimePlayer.setOnCompletionListener(mp -> {
                AudioUtils.setAudioMode(audioManager, ringerMode);
                AudioUtils.setSpeakerphoneOn(audioManager, wasSpeakerOn);
                if (chimePlayer != null) {
                    chimePlayer.reset();
                    chimePlayer.release();
                    chimePlayer = null;
                }
            });
            try {
                chimePlayer.start();
            } catch (Exception ignored) {
                AudioUtils.setAudioMode(audioManager, ringerMode);
                AudioUtils.setSpeakerphoneOn(audioManager, wasSpeakerOn);
                if (chimePlayer != null) {
                    chimePlayer.reset();
                    chimePlayer.release();
                    chimePlayer = null;
                }
            }
        } else {
            // Branch where no resource id is found: the audio state is restored without playing
            // anything.
            AudioUtils.setAudioMode(audioManager, ringerMode);
            AudioUtils.setSpeakerphoneOn(audioManager, wasSpeakerOn);
        }
    }

    /**
     * Closes the camera and logs any exception instead of throwing, so teardown can go on.
     */
    private void closeCameraView() {
        try {
            if (cameraView != null) {
                cameraView.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Vibrates once for 500 ms, using VibrationEffect on API 26 and above and the older call below
     * that.
     */
    private void vibrate() {
        Vibrator v = (Vibrator) rootView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(500);
        }
    }

    @Override
    public void resetState() {
        // Shows the level bubble and the tilt prompt before the one-second timer replaces the
        // countdown.
        levelView.setVisibility(View.VISIBLE);
        stopCountdown();
        if (explanationText.getVisibility() == View.GONE) {
            explanationText.setVisibility(View.VISIBLE);
        }
        explanationText.setText(getTranslations().getBst_tilt_center_ball());
        // Overwrites the shared countdownTimer with a one-second timer, so stopCountdown and
        // onInBounds now act on this timer. When it finishes, the scan is marked in progress.
        countdownTimer = new CountdownTimer(1L, TimeUnit.SECONDS) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                presenter.setScanInProgress(true);
            }
        };
        countdownTimer.start();
    }

    /**
     * Clears the given gesture only when the fragment is attached and the camera exists.
     */
    @Override
    public void clearGesture(Gesture gesture) {
        if (isAdded()) {
            if (cameraView != null) {
                cameraView.clearGesture(gesture);
            }
        }
    }

    /**
     * Always passes LANDING to the level view, whatever position is given, and leaves azimuth
     * unused.
     */
    @Override
    public void updateTilt(LevelPosition position, float roll, float pitch, float azimuth) {
        levelView.update(LevelPosition.LANDING, roll, pitch);
    }

    @Override
    public void updateFrame(boolean ready, float hDiff, float vDiff, boolean resultQr, float distance) {
        // Clears the BLE, focus and capture flags, stops the countdown and shows the level bubble,
        // so the next onInBounds has to rebuild the ready state.
        long now = System.currentTimeMillis();
        LoggingHelper.d("ScanFlow", "stopCounter5");
        presenter.setBleConnected(false);
        presenter.setFocused(false);
        presenter.setCaptureActive(false);
        stopCountdown();
        if (countdownText.getVisibility() == View.VISIBLE) {
            setCountdownTextVisibility(View.GONE);
        }
        if (levelView.getVisibility() != View.VISIBLE) {
            levelView.setVisibility(View.VISIBLE);
            Log.e("ScanDebug", "level isVisible: " + (levelView.getVisibility() == View.VISIBLE));
        }
        // Throttled to at most one reset per 200 ms. For example, calls at 0, 150 and 250 ms reset
        // at 0 and 250. onInBounds zeroes this timestamp, so the next call after it always resets.
        if (now - lastPromptMillis > 200L) {
            lastPromptMillis = now;
            resetChimeCooldown();
        }
    }

    /**
     * Shows the level view when it is gone or invisible.
     */
    private void showLevelView() {
        if (levelView.getVisibility() == View.GONE || levelView.getVisibility() == View.INVISIBLE) {
            levelView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops a running countdown, then reopens the chime gate once 3500 ms have passed since the
     * last start. For example, a chime at 10000 ms is not re-armed by a call at 12000 ms, but a
     * call at 13600 ms re-arms it and records 13600.
     */
    private void resetChimeCooldown() {
        if (countdownTimer != null && countdownTimer.isRunning()) {
            LoggingHelper.d("ScanFlow", "stopCounter6");
            countdownTimer.stop();
        }
        long now = System.currentTimeMillis();
        if (now - lastStartMillis >= 3500L) {
            lastStartMillis = now;
            awaitingStart = true;
        }
    }

    /**
     * Arms a countdown of the given length whose ticks hide the level bubble, show the "don't
     * move" prompt and start the scan.
     */
    private void startDelayedCountdown(long seconds) {
        // Detection and the BLE flag are enabled before the countdown is prepared, so onInBounds
        // can find the object in frame and start it.
        presenter.setObjectDetectionEnabled(true);
        presenter.setBleConnected(true);
        startCountdown(seconds, new CountdownListener() {
            @Override
            public void onCountdownTick(long remainingMillis) {
                // Clearing the tap mapping and then restoring autofocus on each tick leaves
                // tap-to-focus mapped while the countdown runs.
                clearFocusMode();
                if (levelView.getVisibility() == View.VISIBLE) {
                    levelView.setVisibility(View.INVISIBLE);
                }

                presenter.setBleConnected(true);
                explanationText.setText(App.getInstance().getTranslations().getBst_dont_move_instruction());
                restoreTapToFocus();
                // The scan starts on the tick whose argument is 5. If that tick never comes, it
                // starts at finish instead, and isCapturing keeps it from starting twice.
                if (remainingMillis == 5) {
                    presenter.startScan();
                }
            }

            @Override
            public void onCountdownFinished() {
                // Starts the scan only when no capture is running, and then hides the countdown
                // label.
                if (!presenter.isCapturing()) {
                    presenter.startScan();
                }
                countdownText.setText("");
                setCountdownTextVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks the level view whether the point lies inside its marker.
     */
    @Override
    public boolean isInBounds(float x, float y) {
        return levelView.isInsideMarker(x, y);
    }

    /**
     * Uses request code 9000, so the result comes back through onActivityResult to the presenter.
     * A failure to send is only logged.
     */
    @Override
    public void startIntentSender(IntentSender intentSender) {
        try {
            startIntentSenderForResult(intentSender, 9000, null, 0, 0, 0, null);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startIntent(Intent intent, int requestCode) {
        // The result comes back through onActivityResult, which forwards it to the presenter with
        // the same request code.
        startActivityForResult(intent, requestCode);
    }

    /**
     * Hooks for the timers built in startCountdown. The tick callback receives the timer's tick
     * argument unchanged.
     */
    interface CountdownListener {
        void onCountdownTick(long remainingMillis);

        void onCountdownFinished();
    }
}
