/*
 * Keeps the fragment's root layout padded in proportion to the view it listens to, recomputing the
 * padding on every layout change.
 */
package app.sensor;

import android.view.View;

public final class PaddingLayoutListener implements View.OnLayoutChangeListener
{
    public final TemperatureFragment mainFragment;

    public PaddingLayoutListener(TemperatureFragment fragment) {
        super();
        this.mainFragment = fragment;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // padding of the root layout follows the smaller side of the view
        int padding = Math.min(view.getWidth(), view.getHeight()) / 40;
        // Example: a 1080 by 1920 view gives 1080 / 40 = 27 px on all four sides. rootLayout stays
        // null until onCreateView builds it.
        View root = this.mainFragment.rootLayout;
        if (root != null) {
            root.setPadding(padding, padding, padding, padding);
        }
    }
}
