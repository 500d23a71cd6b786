/*
 * A RelativeLayout that hands its rounded drawing to a RoundViewDelegate. Each layout pass gives
 * the delegate the new size, and each draw lets the delegate prepare the canvas before super.draw,
 * then restores it.
 */
package com.calvoria.ij.h.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RoundRelativeLayout extends RelativeLayout {

    private RoundViewDelegate delegate;

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The field has no initializer, so this check always passes and each constructor creates
        // the delegate after super().
        if (delegate == null) {
            delegate = new RoundViewDelegate(this, getContext());
        }
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (delegate == null) {
            delegate = new RoundViewDelegate(this, getContext());
        }
    }

    public RoundRelativeLayout(Context context) {
        super(context);
        if (delegate == null) {
            delegate = new RoundViewDelegate(this, getContext());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        delegate.roundRectSet(getWidth(), getHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        delegate.canvasSetLayer(canvas);

        super.draw(canvas);

        // Pops the latest saved canvas state, so the state from before draw returns only if
        // canvasSetLayer pushed exactly one save.
        canvas.restore();
    }
}
