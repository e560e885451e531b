/*
 * An image view that draws a red arc over its image. The arc starts at the top and sweeps
 * clockwise in proportion to a progress value. setProgress stores the value and schedules a
 * redraw, and onDraw turns it into a sweep angle.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

public class ChrProgress extends androidx.appcompat.widget.AppCompatImageView {

    /**
     * The default of 100 gives a sweep of 360*100/60 = 600 degrees, so the full oval is drawn
     * until setProgress is called.
     */
    private int progress = 100;

    private Paint arcPaint;
    private Paint textPaint;

    public void setProgress(int progress) {
        this.progress = progress;
        // postInvalidate only schedules a redraw, so this setter may also be called off the UI
        // thread.
        postInvalidate();
    }

    public ChrProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initPaints(context);
    }

    private void initPaints(Context context) {
        arcPaint = new Paint();
        arcPaint.setColor(Color.parseColor("#b80e0e"));
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(8);
        arcPaint.setStyle(Paint.Style.STROKE);


        float textFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                getResources().getDimension(R.dimen.text_button_small_x), getResources().getDisplayMetrics());

        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#b80e0e"));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textFontSize);
        textPaint.setTypeface(G.secondaryTypeface);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The 8 px inset on every side matches the stroke width, which keeps the stroke inside the
        // view. Integer math applies here, so a progress of 15 gives 360*15/60 = 90 degrees, a
        // quarter arc from 12 to 3 o'clock.
        RectF oval = new RectF();
        oval.left = 8;
        oval.right = getWidth() - 8;
        oval.top = 8;
        oval.bottom = getHeight() - 8;
        // a progress of 60 draws the full circle
        canvas.drawArc(oval, -90, (360 * progress) / 60, false, arcPaint);
    }
}
