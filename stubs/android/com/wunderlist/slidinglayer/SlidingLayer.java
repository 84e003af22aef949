// Stand-in for com.wunderlist:sliding-layer, which no repository serves: a plain layer that is
// shown when open and gone when closed, with only the members the app calls.
package com.wunderlist.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

    // Used by the layout inflater. The layer starts closed.
    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    public boolean isClosed() {
        return getVisibility() != View.VISIBLE;
    }

    // smoothAnimation is accepted but the layer opens and closes at once.
    public void openLayer(boolean smoothAnimation) {
        setVisibility(View.VISIBLE);
    }

    public void closeLayer(boolean smoothAnimation) {
        setVisibility(View.GONE);
    }
}
