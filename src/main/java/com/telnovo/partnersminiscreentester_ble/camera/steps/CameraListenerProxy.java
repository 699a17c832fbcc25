/*
 * Adapts the camera library's callback class to the app's own nested CameraListener interface.
 * Each of the ten library callbacks is overridden, calls super first, then passes the same
 * arguments to one interface method. Four are renamed on the way: exposure correction becomes
 * onExposureChanged, camera error becomes onError, and auto-focus start and end become
 * onFocusStart and onFocusEnd. The superclass is written fully qualified because the nested
 * interface shadows the simple name CameraListener.
 */
package com.telnovo.partnersminiscreentester_ble.camera.steps;

import android.graphics.PointF;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;

// Runs the default camera callback handling, then forwards each event to the listener
public class CameraListenerProxy extends com.otaliastudios.cameraview.CameraListener {
    /**
     * Set once by the constructor and used without a null check, so it must be non-null before the
     * camera reports any event.
     */
    private CameraListener listener;

    public CameraListenerProxy(CameraListener listener) {
        this.listener = listener;
    }


    @Override
    public void onCameraOpened(CameraOptions options) {
        super.onCameraOpened(options);
        listener.onCameraOpened(options);
    }

    @Override
    public void onExposureCorrectionChanged(float newValue, float[] bounds, PointF[] fingers) {
        super.onExposureCorrectionChanged(newValue, bounds, fingers);
        listener.onExposureChanged(newValue, bounds, fingers);

    }
    @Override
    public void onCameraClosed() {
        super.onCameraClosed();
        listener.onCameraClosed();
    }
    @Override
    public void onCameraError(CameraException exception) {
        super.onCameraError(exception);
        listener.onError(exception);
    }

    @Override
    public void onPictureTaken(PictureResult picture) {
        super.onPictureTaken(picture);
        listener.onPictureTaken(picture);
    }

    @Override
    public void onVideoTaken(VideoResult video) {
        super.onVideoTaken(video);
        listener.onVideoTaken(video);
    }

    /**
     * The library's rotation value reaches the interface unchanged, under the parameter name
     * orientation.
     */
    @Override
    public void onOrientationChanged(int rotation) {
        super.onOrientationChanged(rotation);
        listener.onOrientationChanged(rotation);
    }

    @Override
    public void onAutoFocusStart(PointF point) {
        super.onAutoFocusStart(point);
        listener.onFocusStart(point);
    }

    @Override
    public void onAutoFocusEnd(boolean successful, PointF point) {
        super.onAutoFocusEnd(successful, point);
        listener.onFocusEnd(successful, point);
    }

    @Override
    public void onZoomChanged(float newValue, float[] bounds, PointF[] fingers) {
        super.onZoomChanged(newValue, bounds, fingers);
        listener.onZoomChanged(newValue, bounds, fingers);

    }

    /**
     * Implementers must provide all ten methods, since none of them has a default body.
     */
    public interface CameraListener  {

        void onCameraClosed();

        void onZoomChanged(float newValue, float[] bounds, PointF[] fingers);

        void onExposureChanged(float newValue, float[] bounds, PointF[] fingers);

        void onOrientationChanged(int orientation);

        void onFocusStart(PointF point);

        void onFocusEnd(boolean successful, PointF point);

        void onCameraOpened(CameraOptions options);

        void onError(CameraException exception);

        /**
         * PictureResult and VideoResult here are the camera library's types, not the app's
         * models.PictureResult.
         */
        void onPictureTaken(PictureResult picture);

        void onVideoTaken(VideoResult video);
    }

}
