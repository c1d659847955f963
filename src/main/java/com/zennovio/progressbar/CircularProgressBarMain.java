/*
 * Draws a light grey full ring, then an arc in subTitleColor from twelve o'clock clockwise for
 * progress out of max, with the title centred inside. Each setter stores its value or paint
 * setting and calls invalidate, so the next onDraw picks it up. subTitleSize is used only as the
 * lowest stroke width, not as a text size.
 */
package com.zennovio.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled progress/max, with the title in its middle.
 */
public class CircularProgressBarMain extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;
    private String title = "";
    private int subTitleColor = Color.GRAY;
    private int subTitleSize;

    public CircularProgressBarMain(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(30);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public void setTitleColor(int color) {
        titlePaint.setColor(color);
        invalidate();
    }

    public void setSubTitleColor(int color) {
        subTitleColor = color;
        invalidate();
    }

    public void setTitleSize(int size) {
        titlePaint.setTextSize(size);
        invalidate();
    }

    public void setSubTitleSize(int size) {
        subTitleSize = size;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the shorter side but never thinner than subTitleSize, e.g. a
        // 240x300 view with subTitleSize 0 gets a stroke of 20.
        float stroke = Math.max(subTitleSize, Math.min(getWidth(), getHeight()) / 12f);
        ringPaint.setStrokeWidth(stroke);
        // The stroke straddles the oval's edge, so insetting by a whole stroke keeps the full ring
        // inside the view.
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        ringPaint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        ringPaint.setColor(subTitleColor);
        // An angle of -90 is the top; progress 50 of max 100 sweeps 180 degrees. With max 0 the
        // arc is skipped instead of dividing by it.
        canvas.drawArc(oval, -90, max == 0 ? 0 : 360f * progress / max, false, ringPaint);
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // and centres the glyphs on the middle.
        canvas.drawText(title, getWidth() / 2f, getHeight() / 2f - (titlePaint.descent() + titlePaint.ascent()) / 2, titlePaint);
    }
}
