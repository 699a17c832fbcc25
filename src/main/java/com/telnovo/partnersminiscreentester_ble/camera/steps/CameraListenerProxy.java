package com.telnovo.partnersminiscreentester_ble.camera.steps;

import android.graphics.PointF;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.a;
import com.otaliastudios.cameraview.c_2;
import com.otaliastudios.cameraview.e_2;
import com.otaliastudios.cameraview.i;

// Runs the default camera callback handling, then forwards each event to the listener
public class CameraListenerProxy extends a {
    private CameraListener listener;

    /**
     * The listener is held for the life of the proxy and cannot be swapped afterwards.
     */
    public CameraListenerProxy(CameraListener listener) {
        this.listener = listener;
    }


    @Override
    public void a(c_2 options) {
        super.a(options);
        listener.onCameraOpened(options);
    }

    @Override
    public void b(float newValue, float[] bounds, PointF[] fingers) {
        super.b(newValue, bounds, fingers);
        listener.onExposureChanged(newValue, bounds, fingers);

    }
    @Override
    public void a() {
        super.a();
        listener.onCameraStarted();
    }
    @Override
    public void a(CameraException exception) {
        super.a(exception);
        listener.onError(exception);
    }

    @Override
    public void a(e_2 picture) {
        super.a(picture);
        listener.onPictureTaken(picture);
    }

    @Override
    public void a(i video) {
        super.a(video);
        listener.onVideoTaken(video);
    }

    @Override
    public void a(int rotation) {
        super.a(rotation);
        listener.onOrientationChanged(rotation);
    }

    @Override
    public void a(PointF point) {
        super.a(point);
        listener.onFocusStart(point);
    }

    @Override
    public void a(boolean successful, PointF point) {
        super.a(successful, point);
        listener.onFocusEnd(successful, point);
    }

    @Override
    public void a(float newValue, float[] bounds, PointF[] fingers) {
        super.a(newValue, bounds, fingers);
        listener.onZoomChanged(newValue, bounds, fingers);

    }

    /**
     * One callback for each forwarded camera event, named after the event it receives.
     */
    public interface CameraListener  {

        void onCameraStarted();

        void onZoomChanged(float newValue, float[] bounds, PointF[] fingers);

        void onExposureChanged(float newValue, float[] bounds, PointF[] fingers);

        void onOrientationChanged(int orientation);

        void onFocusStart(PointF point);

        void onFocusEnd(boolean successful, PointF point);

        void onCameraOpened(c_2 options);

        void onError(CameraException exception);

        void onPictureTaken(e_2 picture);

        void onVideoTaken(i video);
    }

}
