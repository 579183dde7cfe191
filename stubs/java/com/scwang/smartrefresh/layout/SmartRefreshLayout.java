/*
 * Stand-in for SmartRefreshLayout 1.0.x (not served by any registry), holding only the members this app
 * calls, written from the app's callers.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Wraps one content view. Pulled down while the content is at its top it refreshes, pulled up while
 * the content is at its end it loads more; while one runs, further pulls are ignored.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private final int touchSlop;
    private OnRefreshListener refreshListener;
    private OnLoadmoreListener loadmoreListener;
    private boolean refreshing;
    private boolean loading;
    private float downY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener) {
        loadmoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        refreshing = false;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh(int delayed) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshing = false;
            }
        }, delayed);
        return this;
    }

    @Override
    public RefreshLayout finishLoadmore() {
        loading = false;
        return this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(dy) > touchSlop && pull(dy) != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getChildAt(0);
        if (content == null) {
            return false;
        }
        float dy = ev.getY() - downY;
        int pull = pull(dy);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return refreshListener != null || loadmoreListener != null;
            case MotionEvent.ACTION_MOVE:
                content.setTranslationY(pull != 0 ? dy / 2 : 0);
                return true;
            case MotionEvent.ACTION_UP:
                content.setTranslationY(0);
                // The trigger distance is the larger of 60 px and a sixth of the height. The
                // library uses its header or footer height instead, and animates that view while
                // the call runs.
                if (Math.abs(dy) > Math.max(60, getHeight() / 6)) {
                    if (pull > 0) {
                        refreshing = true;
                        refreshListener.onRefresh(this);
                    } else if (pull < 0) {
                        loading = true;
                        loadmoreListener.onLoadmore(this);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                content.setTranslationY(0);
                return true;
            default:
                return true;
        }
    }

    // 1: this drag may refresh, -1: it may load more, 0: neither
    private int pull(float dy) {
        if (refreshing || loading || getChildCount() == 0) {
            return 0;
        }
        if (dy > 0 && refreshListener != null && !canScroll(getChildAt(0), -1)) {
            return 1;
        }
        // Load more starts only from a pull here; by default the library also starts it when the
        // list scrolls to its end.
        if (dy < 0 && loadmoreListener != null && !canScroll(getChildAt(0), 1)) {
            return -1;
        }
        return 0;
    }

    // Looks through single-child wrappers (such as another pull layout) to the list inside
    private static boolean canScroll(View v, int direction) {
        if (v instanceof AbsListView) {
            return ((AbsListView) v).canScrollList(direction);
        }
        if (v.canScrollVertically(direction)) {
            return true;
        }
        return v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 1
                && canScroll(((ViewGroup) v).getChildAt(0), direction);
    }
}
