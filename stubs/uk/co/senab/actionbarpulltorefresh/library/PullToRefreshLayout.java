// Stand-in for ActionBar-PullToRefresh 0.9's PullToRefreshLayout (not served): the served SwipeRefreshLayout does the pulling.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Extends SwipeRefreshLayout, so a pull shows its circular spinner, whereas the library's
 * PullToRefreshLayout is a FrameLayout that shows its progress in a header over the action bar.
 */
public class PullToRefreshLayout extends SwipeRefreshLayout {

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The original layout is a FrameLayout of any number of children; SwipeRefreshLayout shows one,
     * so several inflated children are moved into one FrameLayout.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ArrayList<View> children = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            if (!getChildAt(i).getClass().getName().endsWith("CircleImageView")) {
                children.add(getChildAt(i));
            }
        }
        if (children.size() > 1) {
            FrameLayout frame = new FrameLayout(getContext());
            for (View child : children) {
                removeView(child);
                frame.addView(child, new FrameLayout.LayoutParams(child.getLayoutParams()));
            }
            addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    void setOnRefreshStartedListener(final uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener listener) {
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The listener always gets this layout as its view, whereas the library passes the
                // child view the user pulled.
                listener.onRefreshStarted(PullToRefreshLayout.this);
            }
        });
    }
}
