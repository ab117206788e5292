/*
 * Keeps the guide's currentPage and indicator icons in step with the pager. On each page change it
 * stores the new index and marks only that icon current. For example, moving to page 2 sets icon 2
 * current and icons 0 and 1 normal. Scroll start and end do nothing.
 */
package com.ksyun.family;

import android.widget.ImageView;

import com.ksyun.family.widget.PagedListener;
import com.ksyun.family.widget.PagedView;

class UserGuidePageListener implements PagedListener {
	final UserGuideActivity activity;

	UserGuidePageListener(UserGuideActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScrollStart(PagedView pagedView) {
	}

	@Override
	public void onPageChanged(PagedView pagedView, int oldPageIndex,
			int newPageIndex) {
		activity.currentPage = newPageIndex;
		int childCount = activity.pageIconContainer.getChildCount();
		for (int i = 0; i < childCount; i++) {
			ImageView iconView = (ImageView) activity.pageIconContainer
					.getChildAt(i);
			if (newPageIndex == i) {
				iconView.setImageResource(R.drawable.tour_index_current);
			} else {
				iconView.setImageResource(R.drawable.tour_index_normal);
			}
		}
	}

	@Override
	public void onScrollEnd(PagedView pagedView) {
	}
}
