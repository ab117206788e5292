/*
 * Lays out each child one full width apart and scrolls so one child shows at a time; currentPage
 * says which. onInterceptTouchEvent claims a gesture once its horizontal travel passes the touch
 * slop; onTouchEvent then drags the scroll offset and, on release, picks a page by fling velocity
 * or nearest position and hands it to setCurrentPage. setCurrentPage starts the Scroller, and
 * computeScroll steps it each frame. The moving flag links these so the listener hears
 * onScrollStart once when motion begins and onScrollEnd once when the animation ends with no
 * finger dragging.
 */
package com.ksyun.family.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Shows the adapter's pages side by side, one page wide; a swipe moves one page left or right.
 */
public class PagedView extends ViewGroup {

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private PagedListener listener;
    private int currentPage;
    private float downX;
    private float lastX;
    private boolean dragging;
    private boolean moving;

    public PagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    public void setOnPageChangeListener(PagedListener listener) {
        this.listener = listener;
    }

    /**
     * Adds one view per page and shows the first page.
     */
    public void setAdapter(PagedAdapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this));
        }
        int oldPage = currentPage;
        currentPage = 0;
        // Stops any running animation so computeScroll does not keep scrolling toward a page of
        // the old children.
        scroller.forceFinished(true);
        scrollTo(0, 0);
        if (listener != null) {
            // Unlike setCurrentPage, this tells the listener even when the old page was already 0.
            listener.onPageChanged(this, oldPage, 0);
        }
    }

    public int getActualCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int page) {
        // Clamps to [0, childCount-1]; with no children, min gives -1 and max turns it into 0.
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        int oldPage = currentPage;
        currentPage = page;
        startMoving();
        int dx = page * getWidth() - getScrollX();
        // With width 480, page 2 and scrollX 500: dx is 460 and the duration is min(560, 500) =
        // 500 ms; with dx 0 it is 100 ms.
        scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) + 100, 500));
        invalidate();
        if (oldPage != page && listener != null) {
            listener.onPageChanged(this, oldPage, page);
        }
    }

    private void startMoving() {
        if (!moving) {
            moving = true;
            if (listener != null) {
                listener.onScrollStart(this);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            // Requests another frame, so computeScroll runs again until the scroller finishes.
            postInvalidate();
        } else if (moving && !dragging) {
            moving = false;
            if (listener != null) {
                listener.onScrollEnd(this);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, b - t);
        }
        // After a size change, snaps to the current page at the new width unless an animation is
        // running: page 2 moves from scrollX 960 at width 480 to 1600 at width 800.
        if (changed && scroller.isFinished()) {
            scrollTo(currentPage * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = ev.getX();
            // A touch that lands during a page animation is intercepted at once, so the moving
            // page can be caught.
            dragging = !scroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                dragging = true;
                lastX = ev.getX();
                startMoving();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            scroller.abortAnimation();
            downX = lastX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!dragging && Math.abs(x - downX) > touchSlop) {
                dragging = true;
                startMoving();
            }
            if (dragging) {
                int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
                // Moving the finger left makes lastX - x positive and raises scrollX; the result
                // is clamped to [0, maxX], which is 960 for three pages 480 wide.
                int target = Math.max(0, Math.min(maxX, getScrollX() + (int) (lastX - x)));
                scrollTo(target, 0);
            }
            lastX = x;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            velocityTracker.computeCurrentVelocity(1000);
            float velocity = velocityTracker.getXVelocity();
            velocityTracker.recycle();
            velocityTracker = null;
            dragging = false;
            int width = Math.max(1, getWidth());
            // Positive velocity means the finger moved right, so the previous page is chosen, but
            // only if the scroll is already left of the current page's start.
            if (velocity > minFlingVelocity && getScrollX() < currentPage * width) {
                setCurrentPage(currentPage - 1);
            } else if (velocity < -minFlingVelocity && getScrollX() > currentPage * width) {
                setCurrentPage(currentPage + 1);
            } else {
                // Otherwise snaps to the nearest page: at width 480, scrollX 700 gives
                // (700+240)/480 = 1 and scrollX 730 gives 2.
                setCurrentPage((getScrollX() + width / 2) / width);
            }
            break;
        }
        return true;
    }
}
