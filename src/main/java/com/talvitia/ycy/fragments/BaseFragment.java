package com.talvitia.ycy.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A tab fragment: inflates getLayoutResId() afresh on every onCreateView and hands it to
 * initView(); refresh() is called when its tab is tapped again.
 */
public abstract class BaseFragment extends Fragment {

	protected abstract int getLayoutResId();

	protected abstract void initView(View view);

	/**
	 * Empty by default, so tabs that need no refresh ignore the tap.
	 */
	public void refresh() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the FragmentManager adds the view to container itself;
		// attaching here would clash.
		View view = inflater.inflate(getLayoutResId(), container, false);
		initView(view);
		return view;
	}
}
