/*
 * Shrinks single-line text until it fits the width and height the view is given. onMeasure first
 * sizes a throwaway one-line view at the current text size to learn how much taller than the text
 * size a line renders (extra_p). It then turns any non-exact height into an exact one, taken from
 * a plain view holding the same text, and records that size. Last, it calls fitTextToWidth, which
 * binary-searches a pixel size between minSize and maxSize using a private Paint copy. Width
 * changes and text edits rerun the same search.
 */
package app.sensor;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public final class AutoSizeTextView extends AppCompatTextView {
    public Paint mTextPaint;
    public int maxSize, minSize, extra_p;

    public AutoSizeTextView(Context cnt) {
        super(cnt, null);
        setSingleLine();
        // The starting text size in pixels becomes the upper bound of the search; setMaxTextSize
        // can replace it later.
        this.maxSize = (int) getTextSize();
        this.minSize = 10;
        // Keeps the search range from inverting when the default size is below the 10 px floor.
        if (this.maxSize < this.minSize) this.maxSize = this.minSize;
        this.mTextPaint = new Paint();
        setIncludeFontPadding(false);
    }

    private void getAdditionalPadding()
    {
        // Example: at 40 px, a one-line label measuring 47 px tall sets extra_p to 7; a difference
        // of zero or less leaves the previous value untouched.
        float orig_size = this.getTextSize();
        AppCompatTextView label = new AppCompatTextView(getContext(), null);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, orig_size);
        label.setLines(1);
        int unspec = MeasureSpec.UNSPECIFIED;
        label.measure(unspec, unspec);
        int l = label. getMeasuredHeight();
        float diff = l - orig_size;
        if (diff > 0) this.extra_p = (int) diff;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspec = MeasureSpec.UNSPECIFIED;
        this.getAdditionalPadding();
        // Without an exact height, the view takes the height a plain view needs for this text at
        // this width, minus extra_p, plus its own padding, and forces it as EXACTLY so
        // super.onMeasure keeps it.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width, height;
            String text = this.getText().toString();
            float orig_size = this.getTextSize();
            AppCompatTextView label = new AppCompatTextView(getContext(), null);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, orig_size);
            label.setText(text);
            label.measure(widthMeasureSpec, unspec);
            height = label. getMeasuredHeight() - this.extra_p;
            height += getPaddingTop();
            height += getPaddingBottom();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        String text = this.getText().toString();
        // fitTextToWidth reads the height that this pass measures, not the one before it
        setMeasuredDimension(parentWidth, parentHeight);
        this.fitTextToWidth(text, parentWidth);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public float getMaxTextSize() {
        return this.maxSize;
    }

    public float getMinTextSize() {
        return this.minSize;
    }

    public final void fitTextToWidth(String text, int viewWidth) {
        // A zero width, as before the first layout, returns before mTextPaint is used.
        if (viewWidth <= 0) return;
        int availableWidth = viewWidth - this.getPaddingLeft() - this.getPaddingRight();
        Rect bounds = new Rect();
        // Text bounds must stay strictly below this height, which excludes the padding and the
        // extra line height.
        int myHeight = this.getMeasuredHeight() - this.getPaddingTop() - this.getPaddingBottom() - this.extra_p;
        int hi = this.maxSize;
        int lo = this.minSize;
        this.mTextPaint.set(this.getPaint());
        this.mTextPaint.setTypeface(this.getTypeface());
        // lo holds a size that fit (or minSize) and hi one that did not (or maxSize). Example with
        // 10 and 72 where sizes up to 50 fit: 41 fits, 56 fails, 48 fits, 52 fails, 50 fits, and
        // the gap of 2 ends the loop at 50.
        while ((hi - lo) > 2.0f)
        {
            int size = (hi+lo)/2;
            this.mTextPaint.setTextSize(size);
            this.mTextPaint.getTextBounds(text, 0, text.length(), bounds);
            if ((bounds.width() < availableWidth) && (bounds.height() < myHeight)){
                lo = size;
            } else {
                hi = size;
            }
        }
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
    }
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(w != oldw) {
            // Height-only changes keep the current size.
            this.fitTextToWidth(this.getText().toString(), w);
        }
    }
    @Override
    public final void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        // getWidth() is 0 until the view is laid out, so earlier text changes only set text
        // without fitting.
        this.fitTextToWidth(text.toString(), this.getWidth());
    }

    public void setMaxTextSize(int size)
    {
        // Takes effect on the next fit; it is not checked against minSize.
        this.maxSize = size;
    }
    public void setMinTextSize(int size)
    {
        this.minSize = size;
    }
}
