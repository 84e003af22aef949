/*
 * Measures a ListView at the full height of all its rows instead of a scrollable window, so the
 * whole list can sit inside another scrolling container.
 */
package jp.braretix.android.kpku.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NonScrollListView extends ListView {

    public NonScrollListView(Context context) {
        super(context);
    }
    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public NonScrollListView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits, so the largest size that fits is
        // MAX_VALUE >> 2. With AT_MOST the list measures every row up to that bound.
        int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightSpec);
        // Writes the measured height into the layout params, so the view must already have layout
        // params from a parent.
        getLayoutParams().height = getMeasuredHeight();
    }
}
