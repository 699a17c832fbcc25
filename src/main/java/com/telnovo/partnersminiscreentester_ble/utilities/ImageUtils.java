/*
 * Provides two bitmap helpers. One reads barcode text from a bitmap with ZXing. The other cuts a
 * square out of a camera frame, inset by a margin taken from a PercentRect, and returns it as a
 * JPEG-decoded Bitmap.
 */
package com.telnovo.partnersminiscreentester_ble.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.otaliastudios.cameraview.frame.Frame;
import com.telnovo.partnersminiscreentester_ble.models.e.PercentRect;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

    /**
     * Always returns true.
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * Copies every pixel as an ARGB int and builds a luminance source with a hybrid binarizer.
     * MultiFormatReader then tries every format it supports, not only QR. Any failure, including
     * no code found or a null bitmap, returns an empty string.
     */
    public String decodeQrCode(Bitmap bm)
    {
        String result = "";
        try {
            int width = bm.getWidth();
            int height = bm.getHeight();
            int[] pixels = new int[width * height];
            bm.getPixels(pixels, 0, width, 0, 0, width, height);
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);

            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

            MultiFormatReader reader = new MultiFormatReader();

            result = reader.decode(bitmap).getText();
        }catch (Exception e)
        {
            result = "";
        }

        return result;
    }

     public Bitmap cropToJpeg(Frame frame, PercentRect percentRect){
         byte [] bytes;
         // The YuvImage constructor accepts only the formats YuvImage supports, such as NV21, so
         // the frame must be in one of them.
         YuvImage result = new YuvImage(frame.getData(), frame.getFormat(), frame.getSize().getWidth(), frame.getSize().getHeight(), null);
         ByteArrayOutputStream bo = new ByteArrayOutputStream();
         int min = Math.min(frame.getSize().getWidth(), frame.getSize().getHeight());
         // Only the left edge of the PercentRect is used, truncated to an int and reduced by 3
         // percentage points. For example, 20.7 becomes 17.
         int left = ((int)percentRect.getPercentRect().left - 3);

         float margin = ((float)left);
         // The margin is that percentage of the shorter frame side. For 1280x720 and 17, it is 720
         // * 17 / 100 = 122.
         int marginPixels = (int) ((min * margin) / 100);
         int centerLeft = frame.getSize().getWidth() / 2;
         int centerTop = 0;
         int halfSize = min / 2;
         // The square of side min is centred horizontally and starts at the top. For 1280x720 the
         // rectangle is 402, 122, 878, 598, a 476-pixel square. A left value under 3 gives a
         // negative margin, which enlarges the rectangle beyond that square.
         int newLeft =centerLeft - halfSize + marginPixels;
         int newTop = centerTop + marginPixels;
         int newRight = centerLeft + halfSize - marginPixels;
         int newBottom = centerTop + min - marginPixels;
         // Compresses at JPEG quality 85, then decodes the bytes back into a Bitmap.
         result.compressToJpeg(new Rect(newLeft, newTop, newRight, newBottom), 85, bo);
         bytes = bo.toByteArray();
         return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
     }

}
