/*
 * Keeps the latest roll and pitch and redraws the whole surface synchronously on each update,
 * touch, pause change or resize. The outlined marker sits at the target reading and the filled
 * bubble at the current angles; both turn green while inside. destroy leaves the renderer paused,
 * so later calls draw nothing.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.level;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.SurfaceHolder;

/**
 * Draws the bubble and the marker of its reading on a SurfaceHolder, once per update. Angles map
 * to pixels so that 30 degrees reach from the centre to the nearest edge; the bubble moves away
 * from the side that dips, as in a spirit level.
 */
public class BubbleRenderer {

    /**
     * The number of degrees that fills half the shorter side of the surface; see scale in draw.
     */
    private static final float RANGE = 30f;
    /** Marker radius in degrees, about the box LevelView.isInsideMarker tests. */
    private static final float MARKER = 10f;

    private final SurfaceHolder holder;
    private final boolean showAngle;
    private final DisplayType displayType;
    private final boolean lock;
    private final LevelReading reading;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int width;
    private int height;
    /**
     * The last angles received, kept so that redraws after a touch, pause or resize show the same
     * spot.
     */
    private float x;
    private float y;
    private boolean inside;
    private boolean paused;
    private boolean locked;

    public BubbleRenderer(SurfaceHolder holder, Context context, Handler handler, int width, int height,
                          boolean showAngle, DisplayType displayType, Viscosity viscosity, boolean lock,
                          boolean economy, LevelSensorType sensorType, LevelReading reading) {
        this.holder = holder;
        this.width = width;
        this.height = height;
        this.showAngle = showAngle;
        this.displayType = displayType;
        this.lock = lock;
        this.reading = reading;
        // 14 density-independent pixels, converted to pixels with the display density.
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * @param x      roll in degrees
     * @param y      pitch in degrees
     * @param inside whether x, y lies inside the marker
     */
    public void update(LevelPosition position, float x, float y, boolean inside) {
        // While frozen, new angles are dropped, not queued; after unfreezing, the old spot stays
        // until the next update.
        if (locked) {
            return;
        }
        this.x = x;
        this.y = y;
        this.inside = inside;
        draw();
    }

    public LevelReading getReading() {
        return reading;
    }

    /**
     * With the lock preference on, a touch freezes the bubble where it is, the next one frees it.
     */
    public void onTouch(int x, int y) {
        if (lock) {
            locked = !locked;
            draw();
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        draw();
    }

    public void onSurfaceChanged(int width, int height) {
        this.width = width;
        this.height = height;
        draw();
    }

    public void destroy() {
        paused = true;
    }

    private void draw() {
        if (paused) {
            return;
        }
        // lockCanvas returns null when the surface is not available, and that frame is then
        // skipped.
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        // CLEAR wipes the previous frame so the surface stays transparent around the shapes.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        float cx = width / 2f;
        float cy = height / 2f;
        // Example: a 600 by 400 surface gives 400 / 2 / 30 ≈ 6.67 px per degree, so 30 degrees
        // reach the top and bottom edges and the bubble radius is 20 px.
        float scale = Math.min(width, height) / 2f / RANGE;
        float radius = 3 * scale;
        // Roll to the right moves the bubble left, pitch toward the top moves it down.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius / 4);
        paint.setColor(inside ? Color.GREEN : Color.WHITE);
        // The marker's radius is MARKER degrees in pixels (about 67 px in that example), outlined
        // with a quarter of the bubble radius.
        canvas.drawCircle(cx - reading.getX() * scale, cy + reading.getY() * scale, MARKER * scale, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(inside ? Color.GREEN : Color.YELLOW);
        canvas.drawCircle(cx - x * scale, cy + y * scale, radius, paint);
        if (showAngle) {
            paint.setColor(locked ? Color.RED : Color.WHITE);
            // The baseline sits one text height above the bottom edge, centred on cx by the CENTER
            // alignment.
            canvas.drawText(displayType.format(x, y), cx, height - paint.getTextSize(), paint);
        }
        holder.unlockCanvasAndPost(canvas);
    }
}
