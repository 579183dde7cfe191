/*
 * Stand-in for the jingchen PullToRefreshLayout (not served by any registry), holding only the members
 * this app calls, written from the app's callers.
 */
package com.jingchen.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

/**
 * Holds one pullable view. Pulled down at its top it asks the listener to refresh, pulled up at its
 * bottom to load more; until refreshFinish or loadmoreFinish ends that, pulls are ignored.
 */
public class PullToRefreshLayout extends RelativeLayout {
    private static final int IDLE = 0, REFRESHING = 1, LOADING = 2;

    public interface OnPullListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    private OnPullListener listener;
    private int state = IDLE;
    private float startY;
    private final int slop;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnPullListener(OnPullListener listener) {
        this.listener = listener;
    }

    public View getPullableView() {
        return getChildAt(0);
    }

    // One state, as in the library: either finish call ends the running pull
    public void refreshFinish(int result) {
        // The result argument is ignored and nothing is shown; the library shows the outcome in
        // its header before hiding it.
        state = IDLE;
    }

    public void loadmoreFinish(int result) {
        state = IDLE;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getY() - startY) > slop && canPull(ev.getY() - startY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View pullable = getPullableView();
        if (listener == null || pullable == null) {
            return false;
        }
        float dy = ev.getY() - startY;
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            // Only the content shifts, by half the drag; no header or footer view is drawn as the
            // library does.
            pullable.setTranslationY(canPull(dy) ? dy / 2 : 0);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pullable.setTranslationY(0);
            if (action == MotionEvent.ACTION_UP && canPull(dy) && Math.abs(dy) > Math.max(60, getHeight() / 6)) {
                state = dy > 0 ? REFRESHING : LOADING;
                if (dy > 0) {
                    listener.onRefresh(this);
                } else {
                    listener.onLoadMore(this);
                }
            }
        }
        return true;
    }

    /**
     * Decided by whether the child can still scroll, where the library asks the child's Pullable
     * methods.
     */
    private boolean canPull(float dy) {
        View pullable = getPullableView();
        return listener != null && state == IDLE && pullable != null && dy != 0
                && !scrollsOn(pullable, dy > 0 ? -1 : 1);
    }

    // True when v, or the one view it wraps, can still scroll that way
    private static boolean scrollsOn(View v, int direction) {
        if (v instanceof AbsListView) {
            return ((AbsListView) v).canScrollList(direction);
        }
        if (v.canScrollVertically(direction)) {
            return true;
        }
        return v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 1
                && scrollsOn(((ViewGroup) v).getChildAt(0), direction);
    }
}
