/*
 * Draws a pointer bitmap over a horizontal BMI bar at a position proportional to a BMI from 15 to
 * 40. Both bitmaps are decoded once in the constructor. onFinishInflate then sizes the view from
 * them, which sets the suggested minimum width that calculatePointerPosition scales against.
 * setBmi stores the value, turns it into a pointer rectangle (or none when it is out of range) and
 * invalidates the view. onDraw then draws the pointer at that rectangle's top-left corner.
 */
package com.veldenia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.veldenia.R;

public class BMIResultView extends ImageView {

    private static final int MINIMUM_BMI = 15;
    private static final int MAXIMUM_BMI = 40;

    private static final int bmiBarWidth = 378;
    private static final int bmiBarWidthEnd = 387;
    private static final int bmiBarWidthOffset = 9;

    private Bitmap bmiBarImage;
    private Bitmap pointer;

    private Rect bmiImageRect;
    private Rect pointerRect;

    private float bmi;
    // Option to scale the image beyond 1
    private float scalingFactor = 1f;

    public BMIResultView(Context context) {
        this(context, null);
    }

    public BMIResultView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BMIResultView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(R.styleable.BMIBarView);
        bmiBarImage = BitmapFactory.decodeResource(getResources(), R.drawable.bmi_bar);
        pointer = BitmapFactory.decodeResource(getResources(), R.drawable.bmi_pointer);
        a.recycle();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        if (bmiBarImage != null && pointer != null) {
            // The minimum height stacks the pointer row above the bar, with both heights
            // multiplied by scalingFactor.
            setMinimumHeight((int) (bmiBarImage.getHeight() * scalingFactor + pointer.getHeight() * scalingFactor));
            setMinimumWidth((int) (bmiBarImage.getWidth() * scalingFactor));
        }

        int pointerHeight = 0;
        if (pointer != null)
            pointerHeight = pointer.getHeight();

        // The bar rectangle's top starts at the scaled pointer height, which leaves the top row
        // for the pointer.
        if (bmiBarImage != null)
            bmiImageRect = new Rect(0, (int) (pointerHeight * scalingFactor), (int) (bmiBarImage.getWidth() * scalingFactor), (int) (bmiBarImage.getHeight() * scalingFactor));

        calculatePointerPosition();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // pointerRect stays null until setBmi runs with an in-range value, so no pointer is drawn
        // before then.
        if (pointer != null && pointerRect != null) {
            Rect drawRect = new Rect(pointerRect.left, pointerRect.top, pointer.getWidth(), pointer.getHeight());
            canvas.drawBitmap(pointer, drawRect.left, drawRect.top, null);
        }
    }

    public float getBmi() {
        return bmi;
    }

    /**
     * BMI should be supplied between minimum BMI  and maximum  BMI
     *
     * @param value the BMI to show
     */
    public void setBmi(float value) {
        this.bmi = value;
        int x = calculatePointerPosition();
        // -1 marks an out-of-range BMI, and clearing pointerRect hides the pointer on the next
        // draw.
        if (x == -1) {
            this.pointerRect = null;
        } else
            this.pointerRect = new Rect(x, 0, pointer.getWidth(), pointer.getHeight());

        invalidate();
    }

    /**
     * BMI point along the x-axis
     *
     * @return the x position of the pointer, or -1 if the BMI is out of range
     */
    private int calculatePointerPosition() {
        int width = getSuggestedMinimumWidth();
        double bmi = getBmi();
        int pointerWidth = pointer.getWidth();

        // Integer division drops the remainder: a width of 387 gives 387 / 25 = 15, so BMIs under
        // 40 map below 15 * 25 = 375. A width under 25 gives 0, which maps every in-range BMI
        // below 40 to x = 0.
        int xPerBmi = width / (MAXIMUM_BMI - MINIMUM_BMI);
        int posX;

        // Both bounds are inclusive. At exactly 40 the pointer's right edge, not its left edge,
        // sits at the end of the bar.
        if (bmi < MINIMUM_BMI || bmi > MAXIMUM_BMI)
            posX = -1;
        else if (bmi == MINIMUM_BMI)
            posX = 0;
        else if (bmi == MAXIMUM_BMI)
            posX = width - pointerWidth;
        else {
            // With 15 px per unit, a BMI of 20 gives 15 * 5 = 75. The result is clamped so that
            // the pointer stays on the bar, as at the maximum.
            posX = (int) (xPerBmi * (bmi - MINIMUM_BMI));
            if (posX > width - pointerWidth)
                posX = width - pointerWidth;
        }

        return posX;
    }
}
