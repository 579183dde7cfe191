package com.beltania.rednews.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Only declared: MyFr keeps a field of this type that nothing sets.
 */
public class ScrollSwipeRefreshLayout extends FrameLayout {

    public ScrollSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ScrollSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
