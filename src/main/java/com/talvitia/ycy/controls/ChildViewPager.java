package com.talvitia.ycy.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A ViewPager inside a scrolling parent: keeps its horizontal swipes from the parent and reports
 * a tap through OnSingleTouchListener.
 */
public class ChildViewPager extends ViewPager {

	private OnSingleTouchListener onSingleTouchListener;
	private float downX, downY;
	private int touchSlop;

	public ChildViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnSingleTouchListener(OnSingleTouchListener listener) {
		onSingleTouchListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Distances from the last down point. On ACTION_DOWN they are stale and not used.
		float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// From the first touch the parent may not intercept, so the pager gets the moves.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// a mostly vertical move goes back to the scrolling parent
			getParent().requestDisallowInterceptTouchEvent(dx >= dy);
			break;
		case MotionEvent.ACTION_UP:
			// A tap is an up within touch slop of the down point in both directions.
			if (onSingleTouchListener != null && dx < touchSlop && dy < touchSlop) {
				onSingleTouchListener.onSingleTouch();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public interface OnSingleTouchListener {
		void onSingleTouch();
	}
}
