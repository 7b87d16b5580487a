/*
 * Keeps an ordered list of slices and redraws whenever a slice is added or the padding changes.
 * onDraw sums the values and, starting at the top, draws each slice clockwise as a wedge of the
 * largest square that fits inside the padding.
 */
package com.elnevik.web_monitor_pro.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * A pie chart: each slice takes its share of the circle in proportion to its value.
 */
public class PieGraph extends View {

    private final ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int padding = 0;

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSlice(PieSlice slice) {
        slices.add(slice);
        // The view is invalidated so the new slice shows on the next frame.
        invalidate();
    }

    /** Sets the space around the pie and redraws it with the slices' current values. */
    public void setPadding(int padding) {
        this.padding = padding;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = 0;
        for (PieSlice slice : slices) {
            total += slice.getValue();
        }
        // An empty list, or one whose values sum to zero or less, draws nothing and so avoids
        // dividing by zero.
        if (total <= 0) {
            return;
        }
        // In a 300 by 200 view with padding 10, size is 180, left is 60 and top is 10, so the pie
        // is centred.
        float size = Math.min(getWidth(), getHeight()) - 2 * padding;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        oval.set(left, top, left + size, top + size);
        // An angle of -90 degrees is the top of the circle, and positive sweeps go clockwise.
        float start = -90;
        for (PieSlice slice : slices) {
            // Values 1 and 3 give sweeps of 90 and 270 degrees.
            float sweep = 360 * slice.getValue() / total;
            paint.setColor(slice.getColor());
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
    }
}
