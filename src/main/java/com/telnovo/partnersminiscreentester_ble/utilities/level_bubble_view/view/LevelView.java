/*
 * Draws a bubble level on a transparent surface above the window and forwards sensor positions and
 * taps to a BubbleRenderer. The renderer exists only between surfaceCreated and surfaceDestroyed,
 * so update, touch and focus changes do nothing outside that span. Its settings are read from the
 * default shared preferences when the surface is created. update also tells the renderer whether
 * the point x, y lies in a square around the current reading's coordinates.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.level_bubble_view.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.telnovo.partnersminiscreentester_ble.utilities.level.DisplayType;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelSensorType;
import com.telnovo.partnersminiscreentester_ble.utilities.level.Viscosity;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelPosition;
import com.telnovo.partnersminiscreentester_ble.utilities.level.BubbleRenderer;
import com.telnovo.partnersminiscreentester_ble.utilities.level.LevelReading;

public class LevelView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

    /**
     * Used as the preference default so that LevelSensorType.valueOf can parse it back.
     */
    public static final String DEFAULT_SENSOR = LevelSensorType.ACCELEROMETER.toString();

    private BubbleRenderer renderer;


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (renderer != null) {

                // Only the press coordinates, truncated to int, reach the renderer.
                renderer.onTouch((int)event.getX(), (int)event.getY());


            }
        }
        // Returning true consumes every touch event, including those ignored above.
        return true;
    }

    public LevelView(Context context, AttributeSet attrs) {

        super(context, attrs);

        // Placing the surface on top with a transparent pixel format lets the window behind show
        // through undrawn areas.
        setZOrderOnTop(true);
        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        setFocusable(true);
        setOnTouchListener(this);
    }


    public void update(LevelPosition position, float x, float y) {

        if (renderer != null) {
            renderer.update(position, x, y, isInsideMarker(x, y));
        }
    }

    public LevelReading getMarkerEnum() {
        // With no renderer, MIDDLE is reported, and isInsideMarker measures against it.
        if (renderer!=null) {
          return renderer.getReading();
        } else
            return LevelReading.MIDDLE;

    }

    public void setMarkerEnum(LevelReading markerEnum) {
    }

    /**
     * Pauses the renderer while the window has no focus.
     *
     * @param hasFocus  Whether the window now has focus or not
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (renderer != null) {
            renderer.setPaused(!hasFocus);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (renderer != null) {
            renderer.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each enum preference must hold an exact constant name; any other stored string makes
        // valueOf throw IllegalArgumentException.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // An existing renderer is reused; a new one is built only after surfaceDestroyed has
        // cleared it.
        if (renderer == null) {
            renderer = new BubbleRenderer(holder, getContext(), new Handler(), getWidth(), getHeight(),
                    prefs.getBoolean("preference_show_angle", true),
                    DisplayType.valueOf(prefs.getString("preference_display_type", "ANGLE")),
                    Viscosity.valueOf(prefs.getString("preference_viscosity", "MEDIUM")),
                    prefs.getBoolean("preference_lock", false),
                    prefs.getBoolean("preference_economy", false),
                    LevelSensorType.valueOf(prefs.getString("preference_sensor", DEFAULT_SENSOR)),
                    LevelReading.MIDDLE
            );
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (renderer != null) {
            renderer.setPaused(true);
            renderer.destroy();
            // Setting the renderer to null lets the next surfaceCreated build a fresh one with the
            // current preferences.
            renderer = null;
        }
        System.gc();
    }

    public boolean isInsideMarker(float x, float y) {
        // Checks a box of plus or minus 9.7 (fieldSize times halfMarkerSize) around the reading's
        // X and Y. With X at 0, x passes from -9.7 to 9.7 inclusive, while y must lie strictly
        // inside its range.
        float fieldSize = 9.7F;
        float halfMarkerSize = 1;
        return (x >= getMarkerEnum().getX() + (-fieldSize * halfMarkerSize) && x <= getMarkerEnum().getX() + (fieldSize * halfMarkerSize)
                && y > getMarkerEnum().getY() + (-fieldSize * halfMarkerSize)
                && y < getMarkerEnum().getY() + (fieldSize * halfMarkerSize));

    }

}
