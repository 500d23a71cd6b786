/*
 * Clips a view's drawing to a rounded rectangle. The path is rebuilt from the laid-out size, and
 * each draw saves the canvas and then clips to that path.
 */
package com.calvoria.ij.h.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * 圆角布局的绘制代理：布局时生成圆角矩形路径，绘制前把画布裁剪成圆角
 */
public class RoundViewDelegate {
    // 默认圆角半径(dp)
    private static final float DEFAULT_RADIUS = 10f;

    private final View view;
    private final RectF roundRect = new RectF();
    private final Path clipPath = new Path();
    private float radius;

    public RoundViewDelegate(View view, Context context) {
        this.view = view;
        // The 10 dp default is turned into pixels once, using the density at construction; for
        // example, density 3 gives 30 px.
        this.radius = DEFAULT_RADIUS * context.getResources().getDisplayMetrics().density;
    }

    /**
     * 按布局后的宽高生成圆角矩形
     */
    public void roundRectSet(int width, int height) {
        roundRect.set(0, 0, width, height);
        // The path is reset first so the new outline replaces the old one instead of being added
        // to it.
        clipPath.reset();
        clipPath.addRoundRect(roundRect, radius, radius, Path.Direction.CW);
    }

    /**
     * 保存画布并裁剪为圆角，调用方绘制后 canvas.restore()
     */
    public void canvasSetLayer(Canvas canvas) {
        canvas.save();
        // If roundRectSet was never called, the rectangle is still empty, so the path is built
        // from the view's current size on the first draw.
        if (roundRect.isEmpty()) {
            roundRectSet(view.getWidth(), view.getHeight());
        }
        canvas.clipPath(clipPath);
    }
}
