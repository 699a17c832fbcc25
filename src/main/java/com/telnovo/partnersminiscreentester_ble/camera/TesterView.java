package com.telnovo.partnersminiscreentester_ble.camera;

import android.content.Intent;
import android.content.IntentSender;

import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.telnovo.partnersminiscreentester_ble.camera.steps.ScanStep;
import com.telnovo.partnersminiscreentester_ble.contracts.BaseView;
import com.telnovo.partnersminiscreentester_ble.models.BrokenScreenStatus;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelPosition;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelReading;

/**
 * Display-side operations for the screen tester. Every member is abstract, so each implementation
 * must supply all of them, including the ones it does not use.
 */
public interface TesterView extends BaseView {

    void showLoading();

    void showRetryMessage(String title);

    void startIntent(Intent intent, int requestCode);

    void startIntentSender(IntentSender intentSender);

    void setGestureAction(Gesture controller);

    void setTapAction(com.otaliastudios.cameraview.gesture.GestureAction previewMode);

    void setFlash(Flash flashMode);

    void attachCapture(FrameProcessor captureMode);

    void setStep(ScanStep step);

    void hideLevelView(int visibility);

    void setDuration(int duration);

    /**
     * Tilt arrives in two forms. This one carries a LevelPosition with the angles, while
     * onLevelReading carries only the LevelReading a step asks for.
     */
    void updateTilt(LevelPosition lastPosition, float min, float max, float accuracy);

    void setCountdownVisibility(int visible);

    /**
     * Position and progress come together with flags, so a single call can move the frame and also
     * choose whether the move is animated.
     */
    void updateFrame(boolean active, float x, float y, boolean animated, float progress);

    void setIcon(int iconRes);

    void restartCountdown();

    /**
     * Reports whether the point (x, y) falls inside the view's bounds.
     */
    boolean isInBounds(float x, float y);

    void showMessage(String message);

    void showDialog(String title, String message, String positiveText, String negativeText);

    void showError(Throwable e);

    void setProgress(int progress);

    void showCapture(FrameProcessor capture);

    void showInstructions();

    void showAlert(String title, String message, String positiveButtonText, String negativeButtonText);

    void showProgressBar();

    void showToast(String text);

    void showConfirm(String title, String message, String positiveButtonText, String negativeButtonText);

    void updateUploadProgress(int progress, int uploaded, int total);

    void updateSnapBounds();

    void showCountdown(int countdown);

    void releaseCamera();

    void takePicture();

    void closeCamera();

    void saveImage();

    void showFinishResult(BrokenScreenStatus status);

    void startScan();

    void showErrorRes(int errorResId);

    void finishTest();

    void resetState();

    void onCameraStarted();

    void showKeepFlatMessage();

    void restartTest();

    void onLevelReading(LevelReading lastPosition);

    void onRetry();

    void setBlackScreenVisibility(int visibility);

    void openCamera();

    void switchCamera();

    boolean isReady();

    void stopScan();

    void showInfoDialog(String title, String message, String positiveButtonText, String negativeButtonText);

    void uploadImage();

    void requestPermission();

    void finishActivity();

    void showPermissionDenied();
}
