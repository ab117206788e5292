/*
 * Feeds the guide pager one image page per PAGES row, reusing convertView when the pager supplies
 * one.
 */
package com.ksyun.family;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ksyun.family.widget.PagedAdapter;

class UserGuidePagerAdapter extends PagedAdapter {

	final UserGuideActivity activity;

	UserGuidePagerAdapter(UserGuideActivity activity) {
		this.activity = activity;
	}

	public int[] getPageEntry(int position) {
		return UserGuideActivity.PAGES[position];
	}

	@Override
	public int getCount() {
		return UserGuideActivity.PAGE_COUNT;
	}

	@Override
	public Object getItem(int position) {
		return getPageEntry(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the positions, 0 to PAGE_COUNT - 1.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.paged_view_item, parent, false);
		}
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.paged_view_item_image);
		imageView.setImageResource(getPageEntry(position)[2]);
		// Only the first page gets top padding. The else branch resets the padding because a
		// reused view may still carry page 0's padding.
		if (position == 0) {
			imageView.setPadding(0, activity.getResources()
					.getDimensionPixelSize(R.dimen.padding_medium), 0, 0);
		} else {
			imageView.setPadding(0, 0, 0, 0);
		}
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		return convertView;
	}
}
