package com.ksyun.family.widget;

/**
 * Told when a PagedView starts and ends moving, and when its current page changes.
 */
public interface PagedListener {

    void onScrollStart(PagedView pagedView);

    void onPageChanged(PagedView pagedView, int oldPageIndex, int newPageIndex);

    void onScrollEnd(PagedView pagedView);
}
