/*
 * Declares the operations a tester screen must offer. These cover camera setup (gestures, tap
 * action, flash, frame processors, no-flash pictures per ScanStep), tilt display and level
 * calibration, the countdown, QR acceptance or rejection, dialogs and messages, upload progress
 * and the final BrokenScreenStatus. It extends BaseView, so an implementer must satisfy both
 * contracts. Only isInBounds and isBlackScreenVisible return a value; every other method here is a
 * void command.
 */
package com.telnovo.partnersminiscreentester_ble.camera;

import android.content.Intent;
import android.content.IntentSender;

import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.telnovo.partnersminiscreentester_ble.camera.steps.ScanStep;
import com.telnovo.partnersminiscreentester_ble.contracts.BaseView;
import com.telnovo.partnersminiscreentester_ble.models.BrokenScreenStatus;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelPosition;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelReading;

public interface TesterView extends BaseView {

    void stopCountdown();

    void showRetryMessage(String title);

    void startIntent(Intent intent, int requestCode);

    void startIntentSender(IntentSender intentSender);

    void clearGesture(Gesture gesture);

    void setTapAction(GestureAction action);

    void setFlash(Flash flashMode);

    void addFrameProcessor(FrameProcessor processor);

    /**
     * The ScanStep argument carries the step's Flash mode and its required LevelReading, readable
     * through getCameraFlash and getTiltPosition.
     */
    void takeNoFlashPicture(ScanStep step);

    void hideLevelView(int visibility);

    void setFrameBackground(int drawableRes);

    /**
     * Tilt arrives in two forms. This one carries a LevelPosition with the angles, while
     * calibrateLevel carries only the LevelReading a step asks for, as the level's reference.
     */
    void updateTilt(LevelPosition position, float roll, float pitch, float azimuth);

    void setCountdownVisibility(int visibility);

    /**
     * One call carries the whole frame state: whether it is active, its x and y position, whether
     * to animate, and a progress value.
     */
    void updateFrame(boolean active, float x, float y, boolean animated, float progress);

    void setIcon(int iconRes);

    void restartCountdown();

    /**
     * Answers a query for the point x, y; onInBounds is the separate notification, and it takes no
     * arguments.
     */
    boolean isInBounds(float x, float y);

    void showMessage(String message);

    void showDialog(String title, String message, String positiveText, String negativeText);

    void showError(Throwable e);

    void setExplanationVisibility(int visibility);

    void removeFrameProcessor(FrameProcessor processor);

    void showInstructions();

    void showAlert(String title, String message, String positiveButtonText, String negativeButtonText);

    void showProgressBar();

    void showExplanation(String text);

    void showConfirm(String title, String message, String positiveButtonText, String negativeButtonText);

    /**
     * Receives a progress value together with the raw uploaded and total counts, so an implementer
     * can show either form.
     */
    void updateUploadProgress(int progress, int uploaded, int total);

    void updateSnapBounds();

    void showCountdown(int countdown);

    void focusCenter();

    void startReadingNewQr();

    void onInBounds();

    void showUploadProgress();

    /**
     * The status object exposes only its status string and an untyped items list.
     */
    void showFinishResult(BrokenScreenStatus status);

    void onQrAccepted();

    void setCountdownTextVisibility(int visibility);

    void showNoPlayServices();

    void resetState();

    void takePictureIfReady();

    void showKeepFlatMessage();

    void restartTest();

    void calibrateLevel(LevelReading reading);

    void onRetry();

    void setBlackScreenVisibility(int visibility);

    void prepareCountdown();

    void hideProgressBar();

    boolean isBlackScreenVisible();

    void onQrRejected();

    void showInfoDialog(String title, String message, String positiveButtonText, String negativeButtonText);

    void clearCountdown();

    void rerunCurrentStep();

    void showNoAccelerometer();

    void removeQrFrameProcessor();
}
