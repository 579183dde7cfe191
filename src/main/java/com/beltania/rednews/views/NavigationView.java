package com.beltania.rednews.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain view; the screens only declare fields of this type.
 */
public class NavigationView extends View {

    public NavigationView(Context context) {
        super(context);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
