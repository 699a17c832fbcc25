/*
 * Converts a rectangle given in absolute coordinates into percentages of a reference width and
 * height. The constructor computes the result once and getPercentRect returns that stored RectF.
 * Horizontal edges are divided by the width and vertical edges by the height.
 */
package com.telnovo.partnersminiscreentester_ble.models.e;

import android.graphics.RectF;

public class PercentRect {

    private float referenceWidth;
    private float referenceHeight;
    private RectF source;
    private RectF percentRect;

    public PercentRect(float referenceWidth, float referenceHeight, RectF source) {
        this.referenceWidth = referenceWidth;
        this.referenceHeight = referenceHeight;
        this.source = source;
        // The percentages are computed once here, so later changes to the RectF passed as source
        // do not show up in getPercentRect.
        this.percentRect = computePercentRect();
    }

    private RectF computePercentRect() {
        RectF percentRect = new RectF();
        // Left and right scale against the width and top and bottom against the height, so a
        // non-square reference gives different factors per axis.
        percentRect.left = toPercentWidth(source.left, referenceWidth);
        percentRect.right = toPercentWidth(source.right, referenceWidth);
        percentRect.top = toPercentHeight(source.top, referenceHeight);
        percentRect.bottom = toPercentHeight(source.bottom, referenceHeight);
        return percentRect;
    }

    public RectF getPercentRect() {
        return percentRect;
    }

    private float toPercentWidth(float value, float total) {
        // For example, 540 over a total of 1080 gives 50. This is float division, so a total of 0
        // gives Infinity or NaN rather than an exception.
        return (value / total) * 100;
    }

    private float toPercentHeight(float value, float total) {
        return (value / total) * 100;
    }
}
