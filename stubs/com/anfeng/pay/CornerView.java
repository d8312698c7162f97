package com.anfeng.pay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.FrameLayout;

/**
 * Stand-in for the AnFeng SDK's CornerView: a FrameLayout that clips its children
 * to a rounded rectangle whose corner radius is given in dp.
 */
public class CornerView extends FrameLayout {

    private final Path clip = new Path();
    private float radius;

    public CornerView(Context context) {
        super(context);
    }

    public void setCorner(int dp) {
        radius = dp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        clip.reset();
        clip.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
