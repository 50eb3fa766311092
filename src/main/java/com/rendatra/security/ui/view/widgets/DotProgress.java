/*
 * Splits the width into DOTS equal cells and draws a circle centred in each. setStep redraws at
 * once.
 */
package com.rendatra.security.ui.view.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Three dots in a row; step n lights the first n + 1 of them, -1 none.
 */
public class DotProgress extends View {

    private static final int DOTS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int step = -1;

    public DotProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStep(int step) {
        this.step = step;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) DOTS;
        // The radius is a quarter of the smaller of cell width and view height. For example, a 300
        // by 40 view gives cells of 100 and a radius of 10.
        float radius = Math.min(cell, getHeight()) / 4;
        for (int i = 0; i < DOTS; i++) {
            // Step 2 or more lights all three dots; any negative step lights none.
            paint.setColor(i <= step ? Color.GREEN : Color.GRAY);
            canvas.drawCircle(cell * i + cell / 2, getHeight() / 2F, radius, paint);
        }
    }
}
