/*
 * Checks, with Robolectric's native graphics, that AutoSizeTextView measured at exactly 200 by 100
 * settles in one pass on a text size between its limits. That size must fit "23.375 °C", while a
 * size 3 larger must not.
 */
package app.sensor;

import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoSizeTextViewTest {
    /**
     * Measures the sample text at the given size with a copy of the view's paint, so the view
     * itself is left unchanged. The bounds must fall strictly inside both the width and the
     * height.
     */
    private static boolean fits(AutoSizeTextView view, float size, int width, int height) {
        Paint paint = new Paint(view.getPaint());
        paint.setTextSize(size);
        Rect bounds = new Rect();
        // 9 is the length of the sample string, so the bounds cover all of its characters.
        paint.getTextBounds("23.375 °C", 0, 9, bounds);
        return bounds.width() < width && bounds.height() < height;
    }

    @Test
    public void picksTheLargestSizeThatFitsOnTheFirstPass() {
        AutoSizeTextView view = new AutoSizeTextView(RuntimeEnvironment.getApplication());
        view.setMaxTextSize(72);
        view.setText("23.375 °C");
        int width = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        // the first pass, with no earlier measurement, already fits the text
        view.measure(width, height);
        float size = view.getTextSize();
        assertTrue("size " + size, size > view.getMinTextSize() && size < view.getMaxTextSize());
        assertTrue(fits(view, size, 200, 100 - view.extra_p));
        assertTrue(!fits(view, size + 3, 200, 100 - view.extra_p));
    }
}
