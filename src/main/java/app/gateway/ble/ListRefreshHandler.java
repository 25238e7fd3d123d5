/*
 * Handles a swipe-to-refresh on the device list: it asks the service to drop the devices it has
 * found, empties the local list, and redraws it straight away.
 */
package app.gateway.ble;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.crossinter.powergateway.ListActivity;

public final class ListRefreshHandler implements SwipeRefreshLayout.OnRefreshListener {
    public final ListActivity listActivity;
    public final SwipeRefreshLayout swipeRefresh;

    public ListRefreshHandler(ListActivity listActivity, SwipeRefreshLayout swipeLayout) {
        this.listActivity = listActivity;
        this.swipeRefresh = swipeLayout;
    }

    // 5 makes the service drop its devices; the next poll (6 -> 7) fills the list again.
    @Override
    public final void onRefresh() {
        listActivity.sendMessage(5, null);
        listActivity.devices.clear();
        listActivity.deviceAdapter.notifyDataSetChanged();
        // The spinner is stopped right away, because nothing here waits for the list to be
        // refilled.
        swipeRefresh.setRefreshing(false);
    }
}
