/*
 * Runs a multi-step camera scan of a second device and pairs with it over BLE, driven by camera,
 * tilt-sensor, upload and BLE callbacks that this class receives itself. Cropped preview frames
 * flow through three BehaviorSubjects into Rx decoding chains: the first confirmed QR code
 * supplies the BLE service and device name, and later codes are sent to the peer for approval.
 * Each picture goes from onPictureTaken through onFrame and evaluateFrame to handlePictureResult,
 * which advances, retries or uploads. A flash step must run before its no-flash partner, because
 * the no-flash branch reads the frame the flash step left in pendingFrame. Tilt updates made while
 * capturing fill boundsSamples, and a single false sample fails the capture.
 */
package com.telnovo.partnersminiscreentester_ble.camera;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.telnovo.partnersminiscreentester_ble.App;
import com.telnovo.partnersminiscreentester_ble.R;
import com.telnovo.partnersminiscreentester_ble.contracts.BasePresenter;
import com.telnovo.partnersminiscreentester_ble.models.PictureResult;
import com.telnovo.partnersminiscreentester_ble.models.DetectionResult;
import com.telnovo.partnersminiscreentester_ble.models.e.FrameStatus;
import com.telnovo.partnersminiscreentester_ble.models.e.PercentRect;
import com.telnovo.partnersminiscreentester_ble.camera.steps.CameraListenerProxy;
import com.telnovo.partnersminiscreentester_ble.camera.steps.ScanStep;
import com.telnovo.partnersminiscreentester_ble.utilities.LoggingHelper;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelListener;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelPosition;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelSensorManager;
import com.telnovo.partnersminiscreentester_ble.utilities.ImageUtils;
import com.telnovo.partnersminiscreentester_ble.utilities.FileRequestBody;
import com.telnovo.partnersminiscreentester_ble.utilities.UploadListener;
import com.telnovo.partnersminiscreentester_ble.utilities.ble.BleMessage;
import com.telnovo.partnersminiscreentester_ble.utilities.ble.connection.BleConnectionController;
import com.telnovo.partnersminiscreentester_ble.utilities.ble.connection.ConnectionListener;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Camera events, tilt readings, upload progress and BLE connection events all land on this one
 * object, so every handler reads and changes the same step state.
 */
@SuppressWarnings("deprecation")
public class ScanPresenter extends BasePresenter<TesterView> implements UploadListener, LevelListener, CameraListenerProxy.CameraListener, ConnectionListener {

    /**
     * Stays null until a scanned URL carries both serviceUUID and phoneName. sendMessage,
     * disposeAll and onActivityResult check for null before use.
     */
    private BleConnectionController bleClient;
    /**
     * Each Rx chain stores its Disposable here, so this field holds the chain assigned most
     * recently and disposeAll disposes that one.
     */
    private Disposable subscription;
    /**
     * Set by the first successful focus during a capture, so shouldHideQR is sent once per
     * capture. startScan and onPictureTaken clear it.
     */
    private boolean focused;
    /**
     * Holds the return value of sendMessage, so it is false when no BLE client existed and
     * onQrDetected then sends again on the next read.
     */
    private boolean qrSent;
    /**
     * The first URL accepted by startBleFromUrl. Once it is non-empty, later URLs are ignored. It
     * also travels as the upload hash and as qrRoom in step analytics.
     */
    private String qrUrl;
    private String companyId;
    /**
     * The code last sent with didDetectQR. It is cleared when the peer rejects it, so a new read
     * can be sent.
     */
    private String detectedQr;
    /**
     * Cleared when a picture is taken and when the peer reports userDidMove.
     */
    private boolean bleConnected;
    /**
     * Latest tilt check from handleAngles. addBoundsSample copies it into boundsSamples.
     */
    private boolean inBounds;
    /**
     * Set after a failed capture. It stops showCameraIfIdle and markStepStartTime until a
     * successful result clears it.
     */
    private boolean scanStopped;
    /**
     * Frames that contained no QR code and were taken with no out-of-bounds sample. They are
     * written to files at the last no-flash step.
     */
    private List<com.otaliastudios.cameraview.PictureResult> frameBuffer = new ArrayList<>();
    /**
     * One entry per orientation update taken while capturing. It is replaced with a new list at
     * each startScan.
     */
    private ArrayList<Boolean> boundsSamples = new ArrayList<>();
    /**
     * Replaced for each multipart part, with this presenter as its listener, so every part reports
     * to onProgress.
     */
    private FileRequestBody fileRequestBody = new FileRequestBody();
    private LevelSensorManager levelSensorManager;
    private boolean capturing;
    private boolean scanInProgress;
    private ScanStep step;
    /**
     * The string form of each recorded light level. It is uploaded as the list's toString, for
     * example "[12.0, 15.5]".
     */
    private List<String> lightSamples;
    /**
     * Each subject carries cropped preview bitmaps from one frame processor to its own decoding
     * chain. The constructor subscribes the chains before any frame can arrive.
     */
    private BehaviorSubject<Bitmap> qrSubject;
    private BehaviorSubject<Bitmap> frameSubject;
    private BehaviorSubject<Bitmap> secondaryQrSubject;
    private ImageUtils qrDecoder;
    private boolean objectInFrame;
    /**
     * Crop region applied by all three frame processors. setPreviewBounds sets it.
     */
    private PercentRect previewBounds;
    /**
     * While true, objectFrameProcessor drops frames and checkInFrame stops requiring a QR match.
     */
    private boolean captureActive;
    /**
     * Frame from a flash step, held until the paired no-flash frame arrives. evaluateFrame and the
     * result handlers set it back to null after use.
     */
    private com.otaliastudios.cameraview.PictureResult pendingFrame;
    /**
     * When true, orientation updates go to handleAngles instead of the connection-step check in
     * checkOrientation.
     */
    private boolean objectDetectionEnabled = false;
    /**
     * Last code emitted by either decoding chain. detectObjectInFrame compares each new read
     * against it.
     */
    private String lastQrText;
    /**
     * The code detectQrObservable is currently confirming. Both decoding chains share it.
     */
    private String lastDecodedCode;
    /**
     * Highest upload progress shown so far. It only ever increases, and no update is shown after
     * 99 has been stored.
     */
    private int progress;
    private long stepStartTime;

    /**
     * Crops each sized frame to previewBounds and feeds frameSubject for object detection. Frames
     * are skipped while captureActive is true.
     */
    public FrameProcessor objectFrameProcessor = frame -> {
        if (frame.getSize() != null && !captureActive) {
            Bitmap bitmap = qrDecoder.cropToJpeg(frame, previewBounds);
            frameSubject.onNext(bitmap);
        }
    };
    /**
     * Counts repeated reads of lastDecodedCode in detectQrObservable. It resets to 0 only when a
     * different code is read, and both decoding chains share it.
     */
    private int blankFrameCount = 0;

    /**
     * Feeds qrSubject, whose chain in listenForQrCodes ends in startBleFromUrl.
     */
    public FrameProcessor qrFrameProcessor = frame -> {
        if (frame.getSize() != null) {
            Bitmap bitmap = qrDecoder.cropToJpeg(frame, previewBounds);
            qrSubject.onNext(bitmap);
        }
    };

    /**
     * Feeds secondaryQrSubject, whose chain in listenForSecondaryCodes ends in onQrDetected.
     */
    public FrameProcessor secondaryQrFrameProcessor = frame -> {
        if (frame.getSize() != null) {
            Bitmap bitmap = qrDecoder.cropToJpeg(frame, previewBounds);
            secondaryQrSubject.onNext(bitmap);
        }
    };

    /**
     * Starts at the connection step and clears leftover snaps, so file numbering in createSnapFile
     * starts from an empty folder.
     */
    public ScanPresenter(TesterView view, LevelSensorManager levelSensorManager) {
        super(view);
        this.levelSensorManager = levelSensorManager;
        this.step = ScanStep.ON_CONNECTION_STEP;
        this.qrDecoder = new ImageUtils();
        this.lightSamples = new ArrayList<>();
        this.frameSubject = BehaviorSubject.create();
        this.qrSubject = BehaviorSubject.create();
        this.secondaryQrSubject = BehaviorSubject.create();
        App.getInstance().getTranslations();
        this.scanInProgress = false;
        this.focused = false;
        clearCacheFolder();
        // These subscribe to the subjects created above. Moving them before the subject
        // assignments would subscribe to null.
        listenForQrCodes();
        listenForSecondaryCodes();
        startObjectDetection();
    }

    private boolean isPlayServicesAvailable() {
        return getPlayServicesStatus() == ConnectionResult.SUCCESS;
    }

    /**
     * Picks the next snap file name from the number of files already in the folder. No file is
     * created until CameraUtils.writeToFile writes to it. With 0 files the name is
     * camera_test_pic0.jpg. With 1 file it is 1+1, so pic2. With 2 files it is pic3. Writing after
     * each call therefore keeps the names distinct.
     */
    private File createSnapFile() {
        String folder = App.getContext().getCacheDir().getAbsolutePath() + "/ScreenSnap"; //$NON-NLS-1$
        File cacheFolder = new File(folder);
        if (!cacheFolder.exists()) {
            cacheFolder.mkdir();
        }

        int existFilesCount = 0;
        // listFiles returns null when the path is not a readable directory, so the count then
        // stays 0.
        if (cacheFolder.listFiles() != null) {
            if (cacheFolder.listFiles().length > 0) {
                existFilesCount = existFilesCount + cacheFolder.listFiles().length;
                existFilesCount ++;
            }
        }

        File file = new File(cacheFolder,"camera_test_pic" + String.valueOf(existFilesCount) + ".jpg"); //$NON-NLS-1$ //$NON-NLS-2$
        return file;
    }

    private GoogleApiAvailability getApiAvailability() {
        return GoogleApiAvailability.getInstance();
    }

    /**
     * A default LocationRequest plus setNeedBle(true), so the settings check covers BLE as well as
     * location.
     */
    private LocationSettingsRequest.Builder buildLocationSettingsRequest() {
        LocationRequest request = LocationRequest.create();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(request);
        builder.setNeedBle(true);
        return builder;
    }

    /**
     * Rewinds a no-flash step to its paired flash step so a failed capture restarts the whole
     * pair. For example, ON_LAST_STEP_NO_FLASH becomes ON_LAST_STEP_FLASH. Any other step is
     * returned unchanged.
     */
    private ScanStep toFlashStep() {
        if (step == ScanStep.ON_INITIAL_STEP_NO_FLASH) {
            return ScanStep.ON_INITIAL_STEP_FLASH;
        } else if (step == ScanStep.ON_LAST_STEP_NO_FLASH) {
            return ScanStep.ON_LAST_STEP_FLASH;
        }
        return step;
    }

    private int getPlayServicesStatus() {
        return getApiAvailability().isGooglePlayServicesAvailable(App.getContext());
    }

    /**
     * Restores the tap-to-focus gesture that startScan clears, and hides the countdown.
     */
    private void resetCameraSettings() {
        view.clearCountdown();
        view.setTapAction(com.otaliastudios.cameraview.gesture.GestureAction.AUTO_FOCUS);
        view.setCountdownVisibility(View.GONE);
        view.showCountdown(View.GONE);
    }

    private boolean isFlashStep() {
        return step == ScanStep.ON_INITIAL_STEP_FLASH || step == ScanStep.ON_LAST_STEP_FLASH;
    }

    /**
     * Reports false when no LocationManager is available, which sends startDiscoveryFlow down the
     * GPS prompt path.
     */
    private boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @SuppressWarnings("unchecked")
    private void startObjectDetection() {
        // Object detection runs on the io scheduler, and objectInFrame is written on the main
        // thread. Errors are only logged.
        subscription = frameSubject.flatMap(bitmap -> detectObjectInFrame(bitmap)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            objectInFrame = result.isActive();
        }, e1 -> {
            Log.e("Morgan", "listenToObjectDetection: ERROR occured! ");
        });
    }

    /**
     * On success it moves straight on to the discoverable request with code 600.
     * RESOLUTION_REQUIRED hands the system resolution to the view, and SETTINGS_CHANGE_UNAVAILABLE
     * shows the settings dialog. Other status codes show nothing.
     */
    private void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = buildLocationSettingsRequest();
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(App.getContext()).checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    task.getResult(ApiException.class);
                    requestDiscoverable(600);
                } catch (ApiException e1) {
                    switch (e1.getStatusCode()) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // If the exception cannot be resolved, the cast fails and no
                                // dialog is shown.
                                ResolvableApiException e2 = (ResolvableApiException) e1;
                                view.startIntentSender(e2.getResolution().getIntentSender());
                            } catch (ClassCastException e2) {
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            showGpsOffDialog();
                            break;
                    }
                }
            }
        });
    }

    private void showDiscoverDeclinedDialog() {
        String title = getTranslationModel().getError_discover_declined_title();
        String msg = getTranslationModel().getError_discover_declined_msg();
        String okTxt = getTranslationModel().getGlobal_ok_confirm_text();
        String cancelTxt = getTranslationModel().getGlobal_btn_cancel_txt();
        view.showAlert(title, msg, okTxt, cancelTxt);
    }

    private void showGpsDeclinedDialog() {
        String title = getTranslationModel().getError_gps_declined_title();
        String msg = getTranslationModel().getError_gps_declined_msg();
        String okTxt = getTranslationModel().getGlobal_ok_confirm_text();
        String cancelTxt = getTranslationModel().getGlobal_btn_cancel_txt();
        view.showDialog(title, msg, okTxt, cancelTxt);
    }

    /**
     * Hides the spinner before moving step, so the next step starts with it hidden.
     */
    private void advanceStepAndHideSpinner() {
        view.showCountdown(View.GONE);
        advanceStep();
    }

    private void attachFrameListener() {
        view.addFrameProcessor(objectFrameProcessor);
    }

    /**
     * 0 is View.VISIBLE. The black screen is shown again only while no failed capture has stopped
     * the scan.
     */
    private void showCameraIfIdle() {
        if (!scanStopped) {
            view.setBlackScreenVisibility(0);
        }
    }

    /**
     * trackStep measures from this time. While the scan is stopped, the earlier start time is
     * kept.
     */
    private void markStepStartTime() {
        if (!scanStopped) {
            stepStartTime = System.currentTimeMillis();
        }
    }

    public boolean isObjectInFrame() {
        return objectInFrame;
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean isBleConnected() {
        return bleConnected;
    }

    public boolean isInBounds() {
        return inBounds;
    }

    /**
     * Each notify method sends a BLE message with an empty value. When no client exists, nothing
     * is sent.
     */
    public void notifyExit() {
        sendMessage(new BleMessage("didExit", ""));
    }

    public void notifyUploadStarted() {
        sendMessage(new BleMessage("didStartUpload", ""));
    }

    /**
     * Runs the current step's callback. It is called when the camera opens and after successful
     * capture results.
     */
    public void runCurrentStep() {
        handleStep(getStep(), new StepCallback() {
            @Override
            public void onConnectionStep() {
                // Clearing the snaps here makes a new run start its file numbering from an empty
                // folder.
                clearCacheFolder();
                view.setFrameBackground(R.drawable.step2);
                setScanInProgress(false);
                view.setFlash(getStep().getCameraFlash());
                view.calibrateLevel(getStep().getTiltPosition());
                markStepStartTime();
                view.resetState();
            }

            @Override
            public void onLastStepNoFlash() {
                // Attaches the object processor and takes the no-flash shot at once. evaluateFrame
                // pairs that frame with the pendingFrame left by the flash step.
                attachFrameListener();
                view.setIcon(View.GONE);
                view.setFlash(getStep().getCameraFlash());
                view.setFlash(getStep().getCameraFlash());
                view.takeNoFlashPicture(ScanStep.ON_LAST_STEP_NO_FLASH);
            }

            @Override
            public void onInitialStepFlash() {
            }

            @Override
            public void onSecondaryStep() {
                // Logs the time since the previous markStepStartTime before resetting it.
                // detachFrameListener also sets captureActive to false.
                trackStep("Right_side_scan"); //$NON-NLS-1$
                markStepStartTime();
                detachFrameListener();
                view.setFlash(getStep().getCameraFlash());
                view.prepareCountdown();
            }

            @Override
            public void onInitialStepNoFlash() {
            }

            @Override
            public void onLastStepFlash() {
                // Enables object detection so orientation updates reach handleAngles and record
                // bounds samples during this step.
                showCameraIfIdle();
                trackStep("Top_scan"); //$NON-NLS-1$
                markStepStartTime();
                view.setFrameBackground(R.drawable.step3);
                view.setIcon(View.GONE);
                setObjectDetectionEnabled(true);
                view.setFlash(getStep().getCameraFlash());
                view.setFlash(getStep().getCameraFlash());
                view.restartCountdown();
            }
        });
    }

    /**
     * Assigns a new list rather than clearing the old one.
     */
    public void resetBoundsSamples() {
        boundsSamples = new ArrayList<>();
    }

    public void notifyImageTaken() {
        sendMessage(new BleMessage("didTakeImage", ""));
    }

    /**
     * Moves to the step whose index is one higher, as ScanStep.fromIndex maps it.
     */
    public void advanceStep() {
        step = ScanStep.fromIndex(step.getIndex() + 1);
    }

    public boolean isCapturing() {
        return capturing;
    }

    public void notifyHideQr() {
        sendMessage(new BleMessage("shouldHideQR", ""));
    }

    public void notifyReShowQr() {
        sendMessage(new BleMessage("shouldReShowQr", ""));
    }

    /**
     * Without Play services the settings API cannot be used, so the user is sent to the system
     * settings dialog instead.
     */
    public void onGpsRequired() {
        if (isPlayServicesAvailable()) {
            checkLocationSettings();
        } else {
            showGpsOffDialog();
        }
    }

    public void showGpsOffDialog() {
        String title = getTranslationModel().getError_gps_off_title();
        String msg = getTranslationModel().getError_gps_off_msg();
        String goToSettingsTxt = getTranslationModel().getGlobal_go_to_settings_text();
        String cancelTxt = getTranslationModel().getGlobal_btn_cancel_txt();
        view.showConfirm(title, msg, goToSettingsTxt, cancelTxt);
    }

    public String getCompanyId() {
        return companyId;
    }

    public ScanStep getStep() {
        return step;
    }

    public List<String> getLightSamples() {
        return lightSamples;
    }

    public String getQrUrl() {
        return qrUrl;
    }

    /**
     * Resets bounds samples and focus before the focus request, so onFocusEnd and
     * hasOutOfBoundsSample see only this capture. captureActive set to true stops
     * objectFrameProcessor and relaxes checkInFrame.
     */
    public void startScan() {
        capturing = true;
        resetBoundsSamples();
        focused = false;
        setCaptureActive(true);
        setObjectInFrame(true);
        view.clearGesture(com.otaliastudios.cameraview.gesture.Gesture.TAP);
        view.focusCenter();
    }

    /**
     * Each confirmed code shows progress and tries to start BLE. startBleFromUrl ignores every
     * code after the first one that sets qrUrl.
     */
    public void listenForQrCodes() {
        subscription = qrSubject.flatMap(bitmap -> detectQrObservable(bitmap)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(m -> {
            Log.e("Morgan", "A1: " + m);
            lastQrText = m;
            view.showProgressBar();
            startBleFromUrl(m);
        });
    }

    /**
     * Every confirmed code also becomes lastQrText, which detectObjectInFrame matches against.
     */
    public void listenForSecondaryCodes() {
        subscription = secondaryQrSubject.flatMap(bitmap -> detectQrObservable(bitmap)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(m -> {
            Log.e("BLELOG", "initSeconderyListener: " + m);
            lastQrText = m;
            onQrDetected(m);
        });
    }

    private boolean isQrEmpty(Bitmap bitmap) {
        return qrDecoder.decodeQrCode(bitmap).isEmpty();
    }

    /**
     * Decodes with half the frame's width and height as the limit. A 4000x3000 frame has a limit
     * of 2000x1500.
     */
    private Bitmap toBitmap(com.otaliastudios.cameraview.PictureResult frame) {
        return decodeToBitmap(frame.getData(), frame.getSize().getWidth() / 2,
                frame.getSize().getHeight() / 2, new BitmapFactory.Options(), frame.getRotation());
    }

    /**
     * Splits a query such as "serviceUUID=abc&phoneName=x" into {serviceUUID=abc, phoneName=x}. A
     * repeated key keeps its last value. A part without "=" throws ArrayIndexOutOfBoundsException,
     * which startBleFromUrl catches.
     */
    private Map<String, String> parseQuery(String url) {
        String[] queryParts = url.split("&");
        Map<String, String> queryParams = new HashMap<String, String>();
        for (String queryPart : queryParts) {
            queryParams.put(queryPart.split("=")[0], queryPart.split("=")[1]);
        }
        return queryParams;
    }

    /**
     * False before any code has been read and after clearLastQr, so nothing can match then.
     */
    private boolean matchesLastQr(String text) {
        return lastQrText != null && !lastQrText.isEmpty() && lastQrText.equals(text);
    }

    private void displayMessage(String m) {
        view.showMessage(m);
    }

    /**
     * StepTime is the number of milliseconds since markStepStartTime. A start at 1000 and a call
     * at 4500 log "3500".
     */
    private void trackStep(String step) {
        long stepTime = System.currentTimeMillis() - stepStartTime;
        Bundle bundle = new Bundle();
        bundle.putString("qrRoom", qrUrl); //$NON-NLS-1$
        bundle.putString("TestStep", step); //$NON-NLS-1$
        bundle.putString("StepTime", String.valueOf(stepTime)); //$NON-NLS-1$
        App.logEvent("DidSetStep", bundle); //$NON-NLS-1$
    }

    /**
     * Any error while evaluating the frame resets the view, rewinds to the pair's flash step and
     * shows the step-issue message.
     */
    public void onFrame(com.otaliastudios.cameraview.PictureResult frame) {
        subscription = evaluateFrame(frame)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> handlePictureResult(result), e1 -> {
                    view.resetState();
                    step = toFlashStep();
                    displayMessage(App.getInstance().getTranslations().getBst_error_msg_step_issue());
                });
    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    /**
     * Samples are kept only while capturing. Readings taken before startScan or after capture ends
     * are dropped.
     */
    public void addBoundsSample() {
        if (isCapturing()) {
            boundsSamples.add(isInBounds());
        }
    }

    /**
     * GPS is checked first. If it is already on, the flow goes straight to the discoverable
     * request with code 600.
     */
    public void startDiscoveryFlow() {
        if (!isGpsEnabled()) {
            onGpsRequired();
        } else {
            requestDiscoverable(600);
        }
    }

    /**
     * Decoder availability is checked first, so a device missing both the decoder and the sensors
     * sees the no-Play-services message.
     */
    public void onDiscoverableGranted() {
        if (levelSensorManager.hasSensors() && qrDecoder.isAvailable()) {
            getView().onRetry();
        } else {
            if (!qrDecoder.isAvailable()) {
                getView().showNoPlayServices();
            } else {
                getView().showNoAccelerometer();
            }
        }
    }

    /**
     * Each sample holds the in-bounds state taken while capturing. One false sample marks the scan
     * as failed, and an empty list never does.
     */
    public boolean hasOutOfBoundsSample() {
        if (boundsSamples.size() > 0) {
            for (boolean sample : boundsSamples) {
                if (!sample) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clearing captureActive here also brings back the QR-match requirement in checkInFrame.
     */
    public void detachFrameListener() {
        setCaptureActive(false);
        view.removeFrameProcessor(objectFrameProcessor);
    }

    public void clearLastQr() {
        lastQrText = "";
    }

    /**
     * The folder is deleted only after its files, and only if it had any, so an empty existing
     * folder stays. Delete results are not checked.
     */
    public void clearCacheFolder() {
        String folder = App.getContext().getCacheDir().getAbsolutePath() + "/ScreenSnap"; //$NON-NLS-1$
        File cacheFolder = new File(folder);
        if (cacheFolder.exists()) {
            File[] cachedFiles = cacheFolder.listFiles();
            if (cachedFiles != null) {
                if (cachedFiles.length > 0) {
                    // A folder can only be deleted once it is empty.
                    for (File cachedFile : cachedFiles) {
                        cachedFile.delete();
                    }
                    cacheFolder.delete();
                }
            }
        }
    }

    /**
     * Disconnects BLE first, then disposes the subscription held last.
     */
    public void disposeAll() {
        if (bleClient != null) {
            bleClient.disconnect();
        }
        if (subscription != null) {
            subscription.dispose();
        }
    }

    public void setStep(ScanStep step) {
        this.step = step;
    }

    public void setCaptureActive(boolean captureActive) {
        this.captureActive = captureActive;
    }

    public void setInBounds(boolean inBounds) {
        this.inBounds = inBounds;
    }

    /**
     * On the secondary step a single frame must contain no QR code. On flash steps the frame is
     * only stored in pendingFrame and success is reported. The two no-flash steps need both the
     * pending and the new frame free of QR codes. Frames are buffered only when they pass and no
     * bounds sample was false. Only the last no-flash step writes the buffer to files and attaches
     * them, which the upload branch of handlePictureResult needs.
     */
    private Single<PictureResult> evaluateFrame(com.otaliastudios.cameraview.PictureResult frame) {
        return Single.create(emitter -> {
            if (getStep() == ScanStep.ON_SECONDERY_STEP_NO_FLASH) {
                boolean empty = isQrEmpty(toBitmap(frame));
                if (empty && !hasOutOfBoundsSample()) {
                    frameBuffer.add(frame);
                }
                emitter.onSuccess(new PictureResult(empty, false, Flash.ON, false));
            } else if (isFlashStep()) {
                pendingFrame = frame;
                emitter.onSuccess(new PictureResult(true, true, Flash.OFF, false));
            } else {
                boolean empty;
                if (getStep() == ScanStep.ON_INITIAL_STEP_NO_FLASH) {
                    // pendingFrame must already hold the frame from ON_INITIAL_STEP_FLASH.
                    Bitmap firstBitmap = toBitmap(pendingFrame);
                    Bitmap lastBitmap = toBitmap(frame);
                    empty = isQrEmpty(firstBitmap) && isQrEmpty(lastBitmap);
                    if (empty && !hasOutOfBoundsSample()) {
                        frameBuffer.add(pendingFrame);
                        frameBuffer.add(frame);
                    }
                    pendingFrame = null;
                    emitter.onSuccess(new PictureResult(empty, false, Flash.ON, false));
                } else if (getStep() == ScanStep.ON_LAST_STEP_NO_FLASH) {
                    Bitmap firstBitmap = toBitmap(pendingFrame);
                    Bitmap lastBitmap = toBitmap(frame);
                    empty = isQrEmpty(firstBitmap) && isQrEmpty(lastBitmap);
                    if (empty && !hasOutOfBoundsSample()) {
                        frameBuffer.add(pendingFrame);
                        frameBuffer.add(frame);
                    }
                    List<File> resolvedFrames = new ArrayList<>();
                    for (int i = 0; i < frameBuffer.size(); i++) {
                        // Each createSnapFile call counts the files written before it, so every
                        // buffered frame gets its own file.
                        File file = com.otaliastudios.cameraview.CameraUtils.writeToFile(frameBuffer.get(i).getData(), createSnapFile());
                        resolvedFrames.add(file);
                    }
                    pendingFrame = null;
                    PictureResult result = new PictureResult(empty, false, Flash.OFF, true);
                    result.setFiles(resolvedFrames);
                    emitter.onSuccess(result);
                }
            }
        });
    }

    /**
     * What each step does when it runs; handleStep calls the one for the current step.
     */
    interface StepCallback {
        void onConnectionStep();

        void onInitialStepFlash();

        void onInitialStepNoFlash();

        void onSecondaryStep();

        void onLastStepFlash();

        void onLastStepNoFlash();
    }

    /**
     * Maps each of the six ScanStep values to its callback. Values not listed call nothing.
     */
    protected void handleStep(ScanStep currentStep, StepCallback callback) {
        switch (currentStep) {
            case ON_CONNECTION_STEP:
                callback.onConnectionStep();
                break;
            case ON_INITIAL_STEP_FLASH:
                callback.onInitialStepFlash();
                break;
            case ON_INITIAL_STEP_NO_FLASH:
                callback.onInitialStepNoFlash();
                break;
            case ON_SECONDERY_STEP_NO_FLASH:
                callback.onSecondaryStep();
                break;
            case ON_LAST_STEP_FLASH:
                callback.onLastStepFlash();
                break;
            case ON_LAST_STEP_NO_FLASH:
                callback.onLastStepNoFlash();
                break;
        }
    }

    @Override
    public void onScanTimeout() {
        view.showExplanation(getTranslationModel().getTitle_scaning_for_device());
    }

    @Override
    public void onDeviceFound() {
        view.showMessage(getTranslationModel().getBroken_screen_tester_running_1_connection_event());
    }

    /**
     * checkInFrame always receives IN_FRAME here, so inFrame works out to captureActive ||
     * matchesQr.
     */
    @SuppressWarnings("unchecked")
    private Observable<DetectionResult> detectObjectInFrame(Bitmap bitmap) {
        return Observable.create((ObservableOnSubscribe<DetectionResult>) emitter -> {
            boolean matchesQr = matchesLastQr(qrDecoder.decodeQrCode(bitmap));
            boolean inFrame = checkInFrame(matchesQr, FrameStatus.IN_FRAME);
            emitter.onNext(new DetectionResult(matchesQr, inFrame, false, new RectF(), FrameStatus.IN_FRAME));
            emitter.onComplete();
        });
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public void onDisconnected() {
        view.showInfoDialog(getTranslationModel().getGatt_disconnect_error_title(),
                getTranslationModel().getGatt_disconnect_error_msg(),
                getTranslationModel().getGatt_disconnect_error_pos_btn(),
                getTranslationModel().getGlobal_btn_cancel_txt());
    }

    public void setBleConnected(boolean bleConnected) {
        this.bleConnected = bleConnected;
    }

    /**
     * Any false bounds sample fails every success branch. The first branch needs the files that
     * only the last no-flash step attaches, and it uploads. The second advances and runs the next
     * step at once. The third finishes a capture pair, recalibrates and tells the peer. Anything
     * else stops the scan and rewinds to the flash step.
     */
    private void handlePictureResult(PictureResult result) {
        view.setIcon(View.GONE);
        if (!hasOutOfBoundsSample() && result.isSuccess() && result.isFlashed() && result.getFiles() != null) {
            App.getInstance().getSession().logPictureTaken();
            trackStep("Front_scan"); //$NON-NLS-1$
            view.resetState();
            // Clearing capturing stops addBoundsSample before the step changes.
            capturing = false;
            resetCameraSettings();
            pendingFrame = null;
            view.setExplanationVisibility(View.GONE);
            view.setCountdownTextVisibility(View.GONE);
            view.hideLevelView(View.GONE);
            advanceStepAndHideSpinner();
            view.showUploadProgress();
            if (levelSensorManager != null) {
                // Stops tilt updates so nothing changes the state while the upload runs.
                levelSensorManager.stop();
            }
            // evaluateFrame builds this list as an ArrayList, so the cast holds.
            uploadImages(getQrUrl(), (ArrayList<File>) result.getFiles());
        } else if (!hasOutOfBoundsSample() && result.isSuccess() && result.isFlipped()) {
            setScanStopped(false);
            advanceStepAndHideSpinner();
            runCurrentStep();
        } else if (!hasOutOfBoundsSample() && result.isSuccess()) {
            setScanStopped(false);
            view.resetState();
            capturing = false;
            resetCameraSettings();
            view.stopCountdown();
            advanceStepAndHideSpinner();
            view.setFlash(getStep().getCameraFlash());
            view.calibrateLevel(getStep().getTiltPosition());
            // Clears the previous code so object detection on the next step cannot match it.
            clearLastQr();
            notifyImageTaken();
            runCurrentStep();
        } else {
            setScanStopped(true);
            pendingFrame = null;
            view.resetState();
            capturing = false;
            resetCameraSettings();
            view.stopCountdown();
            // Rewinding means the next capture repeats the flash shot, and pendingFrame was
            // cleared above to match.
            step = toFlashStep();
            view.calibrateLevel(getStep().getTiltPosition());
            displayMessage(App.getInstance().getTranslations().getBst_fraud_msg_img_qr_detect());
        }
    }

    @Override
    public void onConnectFailed() {
        view.showInfoDialog(getTranslationModel().getGatt_connect_fail_error_title(),
                getTranslationModel().getGatt_connect_fail_error_title(),
                getTranslationModel().getGatt_disconnect_error_pos_btn(),
                getTranslationModel().getGlobal_btn_cancel_txt());
    }

    public void setScanStopped(boolean scanStopped) {
        this.scanStopped = scanStopped;
    }

    /**
     * Returns true once a write has been started, not once it has succeeded. Write errors are
     * dropped.
     */
    @SuppressWarnings("unchecked")
    private boolean sendMessage(BleMessage message) {
        if (bleClient != null) {
            subscription = bleClient.writeMessage(message)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(written -> {
                        Log.e("MRG", "onNext: " + String.valueOf(written));
                    }, e1 -> {
                    });
            return true;
        }
        return false;
    }

    public void setObjectInFrame(boolean objectInFrame) {
        this.objectInFrame = objectInFrame;
    }

    @Override
    public void onCameraClosed() {

    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void onReady() {
        App.getInstance().getSession().logDevicesConnected();
        view.restartTest();
    }

    /**
     * A limit of 0 or less means unbounded, and rotation -1 means the rotation is read from EXIF.
     * With a limit, the bounds are decoded first to choose inSampleSize before the full decode. It
     * returns null on OutOfMemoryError.
     */
    private static Bitmap decodeToBitmap(byte[] data, int maxWidth, int maxHeight,
                                         BitmapFactory.Options options, int rotation) {
        if (maxWidth <= 0) {
            maxWidth = Integer.MAX_VALUE;
        }
        if (maxHeight <= 0) {
            maxHeight = Integer.MAX_VALUE;
        }
        boolean flip = false;
        // Read the rotation from the EXIF data when it is not known.
        if (rotation == -1) {
            ByteArrayInputStream ins = null;
            try {
                ins = new ByteArrayInputStream(data);
                int exifOrientation = new androidx.exifinterface.media.ExifInterface(ins).getAttributeInt("Orientation", 1);
                rotation = com.otaliastudios.cameraview.internal.ExifHelper.getOrientation(exifOrientation);
                // EXIF orientations 2, 4, 5 and 7 are the mirrored ones.
                flip = exifOrientation == 2 || exifOrientation == 4 || exifOrientation == 5 || exifOrientation == 7;
            } catch (IOException e1) {
                e1.printStackTrace();
                rotation = 0;
                flip = false;
            } finally {
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        try {
            Bitmap bmp;
            if (maxWidth < Integer.MAX_VALUE || maxHeight < Integer.MAX_VALUE) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                int outHeight = options.outHeight;
                int outWidth = options.outWidth;
                // For 90 or 270 degrees the sides are swapped before sampling. A raw 4000x3000
                // image is then measured as 3000 wide and 4000 high.
                if (rotation % 180 != 0) {
                    outHeight = options.outWidth;
                    outWidth = options.outHeight;
                }
                options.inSampleSize = calculateSampleSize(outWidth, outHeight, maxWidth, maxHeight);
                options.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } else {
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            if (rotation == 0 && !flip) return bmp;
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                    bmp.getHeight(), matrix, true);
            // The rotated copy replaces the original, so the original is recycled.
            bmp.recycle();
            return newBmp;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Observable<String> detectQrObservable(Bitmap bitmap) {
        // Emits at most one value per bitmap and then completes, so each frame yields either a
        // confirmed code or nothing.
        return Observable.create((ObservableOnSubscribe<String>) emitter -> {
            // Reading code A three times in a row: the first read stores A and raises the count to
            // 1, the second raises it to 2, and the third emits A. Further reads of A keep
            // emitting, because the count is reset only when a different code is read. Empty reads
            // leave it unchanged.
            String qrCode = qrDecoder.decodeQrCode(bitmap);
            if (!qrCode.isEmpty()) {
                if (lastDecodedCode == null) {
                    lastDecodedCode = qrCode;
                }
                if (!lastDecodedCode.equals(qrCode)) {
                    lastDecodedCode = qrCode;
                    blankFrameCount = 0;
                }
                // The same code has to be read a few times in a row before it is accepted.
                if (lastDecodedCode.equals(qrCode) && blankFrameCount < 2) {
                    blankFrameCount ++;
                    emitter.onComplete();
                    return;
                }
                if (lastDecodedCode.equals(qrCode)) {
                    LoggingHelper.e("Morgan", "Detected code: " + qrCode);
                    emitter.onNext(qrCode);
                }
            }
            emitter.onComplete();
        });
    }

    /**
     * Only the first URL is used. qrUrl is stored before parsing, so a URL that fails to parse
     * also blocks later ones. Every exception, such as a malformed URL or a missing query, is
     * logged. If the device is not discoverable, request code 700 is used, and onActivityResult
     * then starts the client.
     */
    public void startBleFromUrl(String url) {
        if (qrUrl == null || qrUrl.isEmpty()) {
            qrUrl = url;
            try {
                String queryString;
                String serviceUUID;
                String deviceName;
                URL parsedUrl = new URL(url);
                queryString = parsedUrl.getQuery();
                Map<String, String> queryMap = parseQuery(queryString);
                serviceUUID = queryMap.get("serviceUUID");
                deviceName = queryMap.get("phoneName");
                companyId = queryMap.get("companyID");
                if (queryMap.get("isAndroid") != null) {
                    queryMap.get("isAndroid").equalsIgnoreCase("true");
                }
                if (serviceUUID != null && deviceName != null) {
                    bleClient = new BleConnectionController(deviceName, serviceUUID);
                    if (bleClient.isDiscoverable()) {
                        bleClient.start(this);
                    } else {
                        requestDiscoverable(700);
                    }
                } else {
                    Log.e("BLELOG", "Exception 2: serviceUUID == null || deviceName == null");
                }
            } catch (Exception e1) {
                Log.e("BLELOG", "Exception 1: " + e1.getMessage());
            }
        }
    }

    /**
     * Doubles the sample size while either side is still at or above its limit. For 4000x3000 with
     * limits 2000x1500, sizes 1 and 2 fail because 3000 and 1500 are not below 1500, so 4 is
     * chosen and gives 1000x750.
     */
    private static int calculateSampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        if (height > maxHeight || width > maxWidth) {
            while (height / sampleSize >= maxHeight || width / sampleSize >= maxWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * An exact, case-sensitive comparison.
     */
    private boolean sameText(String actual, String expected) {
        return actual.equals(expected);
    }

    /**
     * Sends when no code is stored or the last send could not start. After a send is started,
     * later codes are ignored until a rejection clears detectedQr.
     */
    public void onQrDetected(String qr) {
        if (detectedQr == null || qrSent == false) {
            detectedQr = qr;
            qrSent = sendMessage(new BleMessage("didDetectQR", qr));
        }
    }

    /**
     * Stores the level passed in. The logged value is read from the sensor manager instead.
     */
    public void recordLightLevel(float level) {
        LoggingHelper.d("robinlee", "light: " + levelSensorManager.getLightLevel());
        lightSamples.add(String.valueOf(level));
    }

    private void handleAuthMessage(BleMessage message) {
        // Only a value equal to "true", ignoring case, counts as acceptance. Any other value
        // rejects the code and clears detectedQr so the next read is sent again.
        if (message.getMsg() != null && message.getValue().equalsIgnoreCase("true")) {
            getView().onQrAccepted();
        } else {
            getView().onQrRejected();
            detectedQr = null;
        }
    }

    /**
     * Registers this presenter as the body's UploadListener, so this part's progress reaches
     * onProgress.
     */
    public MultipartBody.Part createMultipartPart(String key, File file) {
        fileRequestBody = new FileRequestBody(file, this);
        return MultipartBody.Part.createFormData(key, file.getName(), fileRequestBody);
    }

    /**
     * Files under 1536 KB are returned as they are, so a 2048 KB file is compressed. A bounds-only
     * decode gives the size, and the factor then doubles while halving still leaves both sides at
     * 80 or more. A 4000x3000 image stops at 32, giving about 125x93. The result overwrites the
     * same path as JPEG at quality 80. Any exception returns null.
     */
    public File compressImage(File file) {
        try {
            double sizeInKb = file.length() / 1024f;
            if (sizeInKb < 1536) {
                return file;
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();

                // only the image bounds are needed to pick the sample size
                options.inJustDecodeBounds = true;
                options.inSampleSize = 10;

                FileInputStream fis = new FileInputStream(file);
                Bitmap bmp = BitmapFactory.decodeStream(fis, null, options);
                fis.close();

                int targetW = 80;
                int targetH = 80;
                int photoW = options.outWidth;
                int photoH = options.outHeight;
                int scaleFactor = 1;

                while (true) {
                    int tempW = photoW / scaleFactor;
                    int tempH = photoH / scaleFactor;
                    tempW /= 2;
                    tempH /= 2;

                    if (tempW < targetW || tempH < targetH) {
                        break;
                    }
                    scaleFactor *= 2;
                }
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inSampleSize = scaleFactor;
                fis = new FileInputStream(file);
                bmp = BitmapFactory.decodeStream(fis, null, bmOptions);
                fis.close();

                // write the reduced image back to the file
                File destFile = new File(file.getParent(), file.getName());
                FileOutputStream fos = new FileOutputStream(destFile);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();
                return destFile;
            }
        } catch (Exception e1) {
            return null;
        }
    }

    /**
     * Only existing files are sent, named by their list position as file_1, file_2 and so on, so a
     * skipped file leaves a gap. The compressed file is used when there is one, and the original
     * otherwise. A successful response is handled one second after it arrives.
     */
    @SuppressWarnings("unchecked")
    public void uploadImages(String qrHash, ArrayList<File> files) {
        RequestBody qrHashRequest = RequestBody.create(MultipartBody.FORM, qrHash);
        RequestBody companyIdRequest = RequestBody.create(MultipartBody.FORM, getCompanyId());
        RequestBody lightRequest = RequestBody.create(MultipartBody.FORM, String.valueOf(getLightSamples()));

        List<MultipartBody.Part> imageRequests = new ArrayList<>();

        for (int i = 0; i < files.size(); i++) {

            if (files.get(i) != null && files.get(i).exists()) {
                File compressFile = compressImage(files.get(i));

                Uri fileUri = Uri.parse(files.get(i).getAbsolutePath());

                if (fileUri != null) {

                    String partName = "file_" + (i + 1) + "";

                    if (compressFile != null) {
                        imageRequests.add(createMultipartPart(partName, compressFile));
                    } else {
                        imageRequests.add(createMultipartPart(partName, files.get(i)));
                    }

                }
            }
        }

        notifyUploadStarted();
        // Counts the parts actually built, not the files passed in.
        App.getInstance().getSession().logUploadStarted(imageRequests.size());
        subscription = App.getInstance().getComponent()
                .saveQrImage(qrHashRequest, companyIdRequest, lightRequest, imageRequests)
                .delay(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> {
                    App.getInstance().getSession().logUploadFinished();
                    view.showFinishResult(status);
                }, e1 -> view.showError(e1));
    }

    /**
     * While capturing, every frame counts as in frame. Otherwise the frame must also match the
     * last QR code.
     */
    private boolean checkInFrame(boolean isQr, FrameStatus frameStatus) {
        if (captureActive) {
            return frameStatus == FrameStatus.IN_FRAME;
        }
        return isQr && frameStatus == FrameStatus.IN_FRAME;
    }

    /**
     * Request 9000 goes on to the discoverable request 600 unless cancelled. Granting 600 starts
     * the test after the device checks. Cancelling 700 asks again, so BLE waits until it is
     * granted.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9000) {
            if (resultCode != Activity.RESULT_CANCELED) {
                requestDiscoverable(600);
            } else {
                showGpsDeclinedDialog();
            }
        }
        if (requestCode == 600) {
            if (resultCode != Activity.RESULT_CANCELED) {
                onDiscoverableGranted();
                view.updateSnapBounds();
            } else {
                showDiscoverDeclinedDialog();
            }
        }
        if (requestCode == 700) {
            if (resultCode != Activity.RESULT_CANCELED) {
                if (bleClient != null && !bleClient.isScanning()) {
                    bleClient.start(this);
                }
            } else {
                requestDiscoverable(700);
            }
        }
    }

    /**
     * Disables the default adapter and then asks the user for discoverability. The duration extra
     * is always 600 seconds, whatever the request code. If granted, the system turns Bluetooth
     * back on, and the answer comes back through onActivityResult with the given code.
     */
    public void requestDiscoverable(int requestCode) {
        BluetoothAdapter.getDefaultAdapter().disable();
        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
        intent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 600);
        view.startIntent(intent, requestCode);
    }

    @Override
    public void onScanFinished() {
        view.showInfoDialog(getTranslationModel().getScan_fail_error_title(),
                getTranslationModel().getScan_fail_error_msg(),
                getTranslationModel().getGatt_disconnect_error_pos_btn(),
                getTranslationModel().getGlobal_btn_cancel_txt());
    }

    @Override
    public void onError(CameraException exception) {

    }

    @Override
    public void onVideoTaken(VideoResult event) {

    }

    /**
     * Runs the current step every time the camera opens, so reopening the camera reruns that step.
     */
    @Override
    public void onCameraOpened(com.otaliastudios.cameraview.CameraOptions result) {
        runCurrentStep();
    }

    /**
     * After a flash shot the capture state stays on, because the paired no-flash shot belongs to
     * the same capture.
     */
    @Override
    public void onPictureTaken(com.otaliastudios.cameraview.PictureResult frame) {
        setBleConnected(false);
        setFocused(false);
        view.stopCountdown();
        if (!isFlashStep()) {
            view.hideProgressBar();
            resetCameraSettings();
            setCapturing(false);
            setObjectDetectionEnabled(false);
        }
        onFrame(frame);
    }

    @Override
    public void onFocusStart(PointF point) {

    }

    @Override
    public void onFocusEnd(boolean focused, PointF point) {
        Log.e("BLELOG", "isFocused " + this.focused);
        // The first successful focus during a capture asks the peer to hide its QR code, and the
        // peer's didHideQR then triggers the picture. A failed focus restarts startScan, which
        // focuses again.
        if (focused && !this.focused && capturing) {
            this.focused = true;
            notifyHideQr();
        } else if (!focused && !this.focused && capturing) {
            Log.e("BLELOG", "isFocused " + this.focused + " refocusing");
            startScan();
        }
    }

    @Override
    public void onZoomChanged(float newValue, float[] bounds, PointF[] fingers) {

    }

    @Override
    public void onExposureChanged(float newValue, float[] bounds, PointF[] fingers) {

    }

    @Override
    public void onOrientationChanged(int flashMode) {

    }

    @Override
    public void onProgress(int progress, int maxProgress, int nonProgress) {
        // Smaller values are ignored, so 40 followed by 30 shows only 40.
        if (this.progress < progress && this.progress != 99) {
            this.progress = progress;
            view.updateUploadProgress(progress, maxProgress, nonProgress);
        }
    }

    @Override
    public void onOrientationChanged(LevelPosition position, float roll, float pitch, float azimuth) {
        view.updateTilt(position, roll, pitch, azimuth);
        // The view always receives the tilt. The scan checks run only while a scan is in progress.
        if (scanInProgress) {
            checkOrientation(roll, pitch, azimuth);
        }
    }

    private void checkOrientation(float roll, float pitch, float azimuth) {
        if (objectDetectionEnabled) {
            handleAngles(roll, pitch, azimuth);
        } else if (step == ScanStep.ON_CONNECTION_STEP && (qrUrl == null ||
                qrUrl.isEmpty()) && view.isBlackScreenVisible() && view.isInBounds(roll, pitch)) {
            view.setBlackScreenVisibility(View.GONE);
            view.showInstructions();
            Log.e("Morgan", "checkAnglesFromOrientation: ");
            view.focusCenter();
        }
    }

    /**
     * Records whether the device is in bounds, which isInBounds() reads back. When it is, the
     * in-bounds handler runs; otherwise the frame is redrawn with false.
     */
    private void handleAngles(float roll, float pitch, float azimuth) {
        setInBounds(view.isInBounds(roll, pitch));
        // Adds a sample only while capturing.
        addBoundsSample();
        if (objectDetectionEnabled) {
            if (isInBounds()) {
                view.onInBounds();
            } else {
                view.updateFrame(isInBounds(), roll, pitch, true, azimuth);
            }
        }
    }

    /**
     * The two percent values and top and bottom go into a RectF, which is stored with the width
     * and height as the crop used by cropToJpeg.
     */
    public void setPreviewBounds(float leftPercent, float rightPercent, float top, float bottom, float width, float height) {
        RectF percentRectF = new RectF();
        percentRectF.left = leftPercent;
        percentRectF.right = rightPercent;
        percentRectF.top = top;
        percentRectF.bottom = bottom;
        previewBounds = new PercentRect(width, height, percentRectF);
    }

    public void setObjectDetectionEnabled(boolean objectDetectionEnabled) {
        this.objectDetectionEnabled = objectDetectionEnabled;
    }

    /**
     * Uses the first two entries. An array shorter than two throws ArrayIndexOutOfBoundsException.
     */
    public void applyCalibration(float[] calibration) {
        levelSensorManager.setCalibration(calibration[0], calibration[1]);
    }

    public void setScanInProgress(boolean scanInProgress) {
        this.scanInProgress = scanInProgress;
    }

    @Override
    public void onMessageReceived(BleMessage message) {
        // Dispatches on the message name, and unknown names are ignored. didHideQR answers the
        // shouldHideQR sent from onFocusEnd, authQR carries the verdict on a sent code, and
        // doneMoving reruns the step that userDidMove interrupted.
        if (sameText(message.getMsg(), "didHideQR")) {
            getView().takePictureIfReady();
        } else if (sameText(message.getMsg(), "didSetNewQR")) {
            getView().startReadingNewQr();
        } else if (sameText(message.getMsg(), "authQR")) {
            handleAuthMessage(message);
        } else if (sameText(message.getMsg(), "didExit")) {
            // nothing to do when the other side exits
        } else if (sameText(message.getMsg(), "userDidMove")) {
            setBleConnected(false);
            getView().showKeepFlatMessage();
        } else if (sameText(message.getMsg(), "doneMoving")) {
            getView().rerunCurrentStep();
        }
    }
}
