package com.ksyun.family.widget;

/**
 * Called by PullToRefreshListView when the list is pulled down past its header and let go.
 */
public interface RefreshCallback {

    void onRefresh();
}
