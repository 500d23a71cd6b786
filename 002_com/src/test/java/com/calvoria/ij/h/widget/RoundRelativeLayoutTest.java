/*
 * Draws a red 200 x 100 RoundRelativeLayout into a bitmap with native graphics and reads single
 * pixels. The top-left and bottom-right corners must be transparent, while the centre and the
 * midpoint of the top edge stay red.
 */
package com.calvoria.ij.h.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 23: RoundRelativeLayout draws its content inside rounded corners. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundRelativeLayoutTest {

    @Test
    public void cornersAreClipped() {
        RoundRelativeLayout layout = new RoundRelativeLayout(RuntimeEnvironment.getApplication());
        layout.setBackgroundColor(Color.RED);
        // Exact measure and layout give the view its full 200 x 100 size before it is drawn.
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 100);

        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        // Corner pixels lie outside the rounded outline and stay transparent.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(199, 99));
        assertEquals(Color.RED, bitmap.getPixel(100, 50));
        // The midpoint of the top edge stays red, so only the corner regions are cut away.
        assertEquals(Color.RED, bitmap.getPixel(100, 0));
    }
}
