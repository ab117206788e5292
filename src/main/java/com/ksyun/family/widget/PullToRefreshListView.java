package com.ksyun.family.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ksyun.family.R;

/**
 * A ListView with its own refresh header as its first header view. The header is hidden at the
 * top; pulling the list down from its top reveals it, and letting go once it is fully shown calls
 * the RefreshCallback. The header then shows "refreshing" until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {

    private static final int STATE_DONE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private final View headerView;
    private final TextView headerText;
    private final ProgressBar headerProgress;
    private final int headerHeight;

    private RefreshCallback refreshCallback;
    private int state = STATE_DONE;
    /**
     * Y of the touch from which the pull is measured, or -1 while the list is not at its top.
     */
    private float startY = -1;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerView = LayoutInflater.from(context).inflate(R.layout.layout_pull_refresh, this, false);
        headerText = (TextView) headerView.findViewById(R.id.pull_text);
        headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_progress);
        headerHeight = getResources().getDimensionPixelSize(R.dimen.row_height);
        setHeaderPadding(-headerHeight);
        addHeaderView(headerView, null, false);
    }

    public void setOnRefreshListener(RefreshCallback callback) {
        refreshCallback = callback;
    }

    /**
     * Hides the header again after a refresh.
     */
    public void onRefreshComplete() {
        setState(STATE_DONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            startY = isAtTop() ? ev.getY() : -1;
            break;
        case MotionEvent.ACTION_MOVE:
            if (state == STATE_REFRESHING) {
                break;
            }
            // The list may reach its top during the gesture; the pull is measured from there.
            if (startY < 0 && isAtTop()) {
                startY = ev.getY();
            }
            if (startY >= 0) {
                // Half the finger's way, so the header follows with some resistance.
                int distance = (int) ((ev.getY() - startY) / 2);
                if (distance > 0) {
                    setState(distance >= headerHeight ? STATE_RELEASE : STATE_PULL);
                    setHeaderPadding(distance - headerHeight);
                } else if (state != STATE_DONE) {
                    setState(STATE_DONE);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            if (state == STATE_RELEASE) {
                setState(STATE_REFRESHING);
                if (refreshCallback != null) {
                    refreshCallback.onRefresh();
                }
            } else if (state == STATE_PULL) {
                setState(STATE_DONE);
            }
            startY = -1;
            break;
        case MotionEvent.ACTION_CANCEL:
            if (state != STATE_REFRESHING) {
                setState(STATE_DONE);
            }
            startY = -1;
            break;
        default:
            break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * The first row shows from its top. The hidden header has no height, so the list may lay out
     * from the row after it.
     */
    private boolean isAtTop() {
        return getChildCount() == 0
                || (getFirstVisiblePosition() <= 1 && getChildAt(0).getTop() >= getListPaddingTop());
    }

    private void setState(int newState) {
        state = newState;
        switch (newState) {
        case STATE_RELEASE:
            headerText.setText(R.string.release_to_refresh);
            headerProgress.setVisibility(View.GONE);
            break;
        case STATE_REFRESHING:
            headerText.setText(R.string.refreshing);
            headerProgress.setVisibility(View.VISIBLE);
            setHeaderPadding(0);
            break;
        case STATE_PULL:
            headerText.setText(R.string.pull_to_refresh);
            headerProgress.setVisibility(View.GONE);
            break;
        case STATE_DONE:
        default:
            headerText.setText(R.string.pull_to_refresh);
            headerProgress.setVisibility(View.GONE);
            setHeaderPadding(-headerHeight);
            break;
        }
    }

    private void setHeaderPadding(int top) {
        headerView.setPadding(headerView.getPaddingLeft(), top, headerView.getPaddingRight(),
                headerView.getPaddingBottom());
    }
}
