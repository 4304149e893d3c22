// Stands in for Android-PullToRefresh's PullToRefreshBase: holds a scrolling view and calls onRefresh
// when the user drags it down from its start, or up from its end in Mode.BOTH, by 64dp or more.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Unlike the library, no header is dragged into view with the finger here: a refresh starts only
 * when the finger lifts after a drag of 64dp or more.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {
	public enum Mode {
		PULL_FROM_START, BOTH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	/** Shown, with the last-updated label, while a refresh runs. */
	protected final TextView mLabel;
	private final T mRefreshableView;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mListener;
	private float mDownY;
	private boolean mAtStart, mAtEnd;
	/** 1 while a pull from the start refreshes, 2 from the end, else 0. */
	private int mShown;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLabel = new TextView(context);
		mLabel.setGravity(Gravity.CENTER);
		mLabel.setVisibility(GONE);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return new ILoadingLayout() {
			public void setLastUpdatedLabel(CharSequence label) {
				mLabel.setText(label);
			}
		};
	}

	public final boolean isHeaderShown() {
		return mShown == 1;
	}

	public final boolean isFooterShown() {
		return mShown == 2;
	}

	/**
	 * Hides the label at once, where the library animates the header back out.
	 */
	public final void onRefreshComplete() {
		mShown = 0;
		mLabel.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = e.getY();
			mAtStart = isReadyForPullStart();
			mAtEnd = mMode == Mode.BOTH && isReadyForPullEnd();
		} else if (e.getActionMasked() == MotionEvent.ACTION_UP && mShown == 0) {
			float dy = (e.getY() - mDownY) / getResources().getDisplayMetrics().density;
			mShown = mAtStart && dy >= 64 ? 1 : mAtEnd && dy <= -64 ? 2 : 0;
			if (mShown == 1)
				mLabel.setVisibility(VISIBLE);
			if (mShown != 0)
				mListener.onRefresh(this);
		}
		return super.dispatchTouchEvent(e);
	}
}
