// Stand-in for ActionBar-PullToRefresh 0.9's listener (not served); called by PullToRefreshLayout when a pull starts a refresh.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
