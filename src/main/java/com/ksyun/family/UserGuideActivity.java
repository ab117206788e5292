/*
 * Shows a three-page swipeable guide with a row of page indicator icons. It leaves for
 * LoginSelectActivity once the user taps ok or presses back on the first page. onCreate builds one
 * icon per page and hands the pages to UserGuidePagerAdapter. UserGuidePageListener keeps
 * currentPage and the icons in step with swipes.
 */
package com.ksyun.family;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sybedor.android.utils.PreferenceStore;

import com.ksyun.family.transfer.TaskResult;
import com.ksyun.family.util.ViewState;
import com.ksyun.family.widget.PagedListener;
import com.ksyun.family.widget.PagedView;

public class UserGuideActivity extends BasicActivity {

	LinearLayout pageIconContainer;
	int currentPage;

	private PagedView pagedView;

	/**
	 * Each row holds a title string, a description string and a drawable, in that order; the pager
	 * takes index 2 for the image.
	 */
	static final int[][] PAGES = {
			{ R.string.tour_first_page, R.string.tour_first_page_des,
					R.drawable.user_guide_1 },
			{ R.string.tour_second_page, R.string.tour_second_page_des,
					R.drawable.user_guide_2 },
			{ R.string.tour_thrid_page, R.string.tour_thrid_page_des,
					R.drawable.user_guide_3 } };
	static final int PAGE_COUNT = PAGES.length;

	private PagedListener pageChangeListener = new UserGuidePageListener(this);

	/**
	 * Clears first_time_guide before leaving. FLAG_ACTIVITY_CLEAR_TOP drops any activities above
	 * an existing LoginSelectActivity in the task.
	 */
	private void finishGuide() {
		PreferenceStore pref = PreferenceStore
				.getInstance(getApplicationContext());
		pref.edit().putBoolean("first_time_guide", false).commit();
		Intent intent = new Intent(this, LoginSelectActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_tour;
	}

	@Override
	protected void onSuccess(TaskResult result, int requestCode) {
	}

	@Override
	protected ViewState getTitleMode() {
		return ViewState.GONE;
	}

	@Override
	protected int[] getClickIds() {
		return new int[] { R.id.ok };
	}

	@Override
	protected String getReferPage() {
		return "UserGuide";
	}

	@Override
	public void onBackPressed() {
		// Steps back one page from currentPage. On the first page, back runs finishGuide rather
		// than the default finish.
		if (pagedView.getActualCurrentPage() > 0) {
			pagedView.setCurrentPage(currentPage - 1);
		} else {
			finishGuide();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ok:
			finishGuide();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pagedView = (PagedView) findViewById(R.id.paged_view);
		pagedView.setOnPageChangeListener(pageChangeListener);

		pageIconContainer = (LinearLayout) findViewById(R.id.activity_tour_page_icon_container);
		int imgPadding = getResources().getDimensionPixelSize(
				R.dimen.padding_micro);
		for (int i = 0; i < PAGE_COUNT; i++) {
			ImageView imgView = new ImageView(this);
			// Only the first icon starts as current, matching the currentPage of 0 set below.
			if (i == 0) {
				imgView.setImageResource(R.drawable.tour_index_current);
			} else {
				imgView.setImageResource(R.drawable.tour_index_normal);
			}
			pageIconContainer.addView(imgView);
			imgView.setPadding(imgPadding, 0, imgPadding, 0);
		}

		currentPage = 0;
		pagedView.setAdapter(new UserGuidePagerAdapter(this));
	}
}
