package app.gateway.ble;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.crossinter.powergateway.ListActivity;

import refresh.RefreshCallback;

/**
 * Keeps the list screen and its swipe layout together for refresh handling.
 */
public final class ListRefreshHandler implements RefreshCallback {
    public final ListActivity listActivity;
    public final SwipeRefreshLayout swipeRefresh;

    public ListRefreshHandler(ListActivity listActivity, SwipeRefreshLayout swipeLayout) {
        this.listActivity = listActivity;
        this.swipeRefresh = swipeLayout;
    }
}
