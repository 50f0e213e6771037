// Stand-in for ActionBar-PullToRefresh 0.9's setup builder (not served): hands the listener to PullToRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static final class SetupWizard {
        private OnRefreshListener mOnRefreshListener;

        /** SwipeRefreshLayout pulls on its content, so every child is pullable already. */
        public SetupWizard allChildrenArePullable() {
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mOnRefreshListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout pullToRefreshLayout) {
            if (mOnRefreshListener != null) {
                pullToRefreshLayout.setOnRefreshStartedListener(mOnRefreshListener);
            }
        }
    }
}
