/*
 * Draws a ring progress indicator with its percentage printed in the middle. setMax and
 * setProgress only store a value and invalidate, so onDraw recomputes the percent on every draw.
 */
package com.privoza.cafarov;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring filled to progress/max, with the percentage as text in its middle.
 */
public class RateTextCircularProgressBar extends View {

    /**
     * Defaults to 100, so progress reads directly as a percent until setMax is called.
     */
    private int max = 100;
    private int progress = 0;
    /**
     * Reused on every draw so that onDraw allocates nothing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public RateTextCircularProgressBar(Context context) {
        super(context);
    }

    public RateTextCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RateTextCircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the shorter side, and the oval is inset by it so the ring stays
        // inside the view. A 200x100 view gets a stroke of 10.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // Multiplies as a long so that progress*100 can't overflow an int. A max of zero or below
        // gives 0, and the result is capped at 100: 40/100 gives 40, 150/100 gives 100.
        int percent = max > 0 ? (int) Math.min(100, (long) progress * 100 / max) : 0;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(46, 160, 67));
        // Starts at -90, the top, and sweeps clockwise 360*percent/100 degrees, so 40% gives 144°.
        canvas.drawArc(oval, -90, 360f * percent / 100, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(getHeight() / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        // ascent is negative, so subtracting ascent and descent before halving puts the text's
        // visual centre on the view's centre.
        canvas.drawText(percent + "%", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
