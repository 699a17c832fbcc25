package com.telnovo.partnersminiscreentester_ble.camera;

import android.content.Intent;
import android.content.IntentSender;

import com.otaliastudios.cameraview.j.f_2;
import com.otaliastudios.cameraview.m.c_2;
import com.otaliastudios.cameraview.n.a;
import com.telnovo.partnersminiscreentester_ble.camera.steps.ScanStep;
import com.telnovo.partnersminiscreentester_ble.contracts.BaseView;
import com.telnovo.partnersminiscreentester_ble.models.BrokenScreenStatus;
import com.telnovo.partnersminiscreentester_ble.utilities.level.state.LevelState;
import com.telnovo.partnersminiscreentester_ble.utilities.level.position.TiltPosition;

/**
 * Display-side operations for the screen tester. Every member is abstract, so each implementation
 * must supply all of them, including the ones it does not use.
 */
public interface TesterView extends BaseView {

    void showLoading();

    void hideLoading();

    void startIntent(Intent intent, int requestCode);

    void startIntentSender(IntentSender intentSender);

    void setController(a controller);

    void setPreviewMode(com.otaliastudios.cameraview.n.b previewMode);

    void setFlashMode(f_2 flashMode);

    void openAppSettings(c_2 captureMode);

    void setStep(ScanStep step);

    void setColor(int color);

    void setDuration(int duration);

    /**
     * Tilt arrives in two forms. This one carries a LevelState with min, max and accuracy, while
     * updateLevel carries only a TiltPosition.
     */
    void updateTilt(LevelState lastPosition, float min, float max, float accuracy);

    void setVisibility(int visible);

    /**
     * Position and progress come together with flags, so a single call can move the frame and also
     * choose whether the move is animated.
     */
    void updateFrame(boolean active, float x, float y, boolean animated, float progress);

    void setIcon(int iconRes);

    void enableFlash();

    /**
     * Reports whether the point (x, y) falls inside the view's bounds.
     */
    boolean isInBounds(float x, float y);

    void showMessage(String message);

    void showDialog(String title, String message, String positiveText, String negativeText);

    void showError(Throwable e);

    void setProgress(int progress);

    void showCapture(c_2 capture);

    void showTitle(String title);

    void showAlert(String title, String message, String positiveButtonText, String negativeButtonText);

    void hideDialog();

    void showToast(String text);

    void showConfirm(String title, String message, String positiveButtonText, String negativeButtonText);

    void showMessageRes(int messageResId);

    void goBack();

    void showCountdown(int countdown);

    void releaseCamera();

    void takePicture();

    void closeCamera();

    void saveImage();

    void setStatus(BrokenScreenStatus status);

    void startScan();

    void showErrorRes(int errorResId);

    void finishTest();

    void resetState();

    void onCameraStarted();

    void updateSensor(int xData, int yData, int zData);

    void restartTest();

    void updateLevel(TiltPosition lastPosition);

    void onRetry();

    void dismiss();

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
