// Stands in for Android-PullToRefresh's ILoadingLayout: the row shown while refreshing.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
	void setLastUpdatedLabel(CharSequence label);
}
