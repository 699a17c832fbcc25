/*
 * Feeds CameraView as if its camera engine produced the data: preview frames, taken pictures,
 * camera parameters, the preview surface and autofocus results. Two shadows complete the device:
 * takePicture returns a JPEG from a settable supplier, and YUV-to-JPEG encoding runs in plain
 * Java. CameraView's internals are reached through package access and reflection, so these helpers
 * rely on its field and method names.
 */
package com.otaliastudios.cameraview;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.engine.offset.Angles;
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.preview.CameraPreview;
import com.otaliastudios.cameraview.size.Size;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Plays the camera: preview frames and pictures enter CameraView the way its engine hands them over. */
public final class CameraFeed {

    /** An NV21 preview frame from a back camera. */
    public static Frame newFrame(byte[] nv21, int width, int height) {
        ByteBufferFrameManager manager = new ByteBufferFrameManager(1, null);
        Angles angles = new Angles();
        angles.setSensorOffset(Facing.BACK, 0);
        // setUp has to come before getFrame; it fixes the format, size and angles the frame
        // reports.
        manager.setUp(ImageFormat.NV21, new Size(width, height), angles);
        return manager.getFrame(nv21, System.currentTimeMillis());
    }

    /** Dispatches an NV21 preview frame to the view's frame processors and waits until they release it. */
    public static void frame(CameraView view, byte[] nv21, int width, int height) throws InterruptedException {
        Frame frame = newFrame(nv21, width, height);
        view.mCameraCallbacks.dispatchFrame(frame);
        // Polls every 5 ms for up to 10 s. getTime throws once the frame has been released, which
        // is the signal that processing ended.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            try {
                frame.getTime();
            } catch (RuntimeException released) {
                return;
            }
        }
        // Reached only if the frame stayed unreleased for the whole 10 s.
        throw new AssertionError("frame not processed");
    }

    /** Hands a JPEG picture to the view's camera listeners, as a taken picture. */
    public static void picture(CameraView view, byte[] jpeg, int width, int height) {
        // The Stub carries what the PictureResult is built from; fields not set here keep their
        // defaults.
        PictureResult.Stub stub = new PictureResult.Stub();
        stub.data = jpeg;
        stub.size = new Size(width, height);
        stub.facing = Facing.BACK;
        stub.format = PictureFormat.JPEG;
        view.mCameraCallbacks.dispatchOnPictureTaken(stub);
    }

    /** Gives camera 0 autofocus, flash and a phone's picture size; call it before the app opens the camera. */
    public static void phoneCamera() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Keys and comma-separated value lists, in the form Camera.Parameters stores them.
        parameters.set("focus-mode-values", "auto");
        parameters.set("flash-mode-values", "off,on,auto,torch");
        parameters.set("picture-size-values", "1920x1440");
        parameters.set("picture-size", "1920x1440");
        // Released at once so that the app can open camera 0 itself later.
        camera.release();
    }

    /** Hands the open camera's preview its surface, so the engine starts previewing. */
    public static void surface(CameraView view) {
        // Reflection reaches the private preview field and method; the surface is reported as 640
        // by 480 pixels.
        CameraPreview<?, ?> preview = ReflectionHelpers.getField(view, "mCameraPreview");
        ReflectionHelpers.callInstanceMethod(CameraPreview.class, preview, "dispatchOnSurfaceAvailable",
                ClassParameter.from(int.class, 640), ClassParameter.from(int.class, 480));
    }

    /** Lets a focus the engine asked for succeed. */
    public static void focus(CameraView view) {
        // Null while no camera is open, and then nothing happens.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mCameraEngine"), "mCamera");
        // Without a pending autoFocus request nothing is invoked, so this may run before the
        // engine asks.
        if (camera != null && shadowOf(camera).hasRequestedAutoFocus()) {
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
        }
    }

    /** The camera's shutter: the JPEG it hands over is a picture of what scene shows. */
    @Implements(Camera.class)
    public static class ShadowPhoneCamera extends ShadowCamera {
        /**
         * Set by a test before a picture is taken; each takePicture calls get once.
         */
        public static Supplier<byte[]> scene;

        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            if (shutter != null) {
                // The shutter fires before the JPEG arrives; the raw and postview callbacks are
                // never called.
                shutter.onShutter();
            }
            jpeg.onPictureTaken(scene.get(), camera);
        }
    }

    /** The device's JPEG encoder for preview frames: writes the luminance of the given crop. */
    @Implements(YuvImage.class)
    public static class ShadowYuvImage {
        @Implementation
        protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                                                      int[] strides, int quality, OutputStream stream, byte[] storage) {
            // The output is grey: only the Y plane is read, so the colour data is dropped.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // offsets[0] and strides[0] locate the Y plane, and & 0xff turns the signed
                    // byte into 0..255; for example, stride 640, offset 0 and pixel (3, 2) read
                    // yuv[1283].
                    image.getRaster().setSample(x, y, 0, yuv[offsets[0] + y * strides[0] + x] & 0xff);
                }
            }
            try {
                // ImageIO.write returns false when no writer handles the format, and that becomes
                // this method's result.
                return ImageIO.write(image, "jpg", stream);
            } catch (IOException e) {
                // The signature declares no IOException, so it is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        }
    }
}
