package com.talvitia.ycy.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment with an edit mode (0 = browse, 1 = select and delete) that its host switches.
 */
public abstract class EditableFragment extends BaseFragment {

	/**
	 * Written only by changeMode and onCreateView in this class.
	 */
	protected int mode = 0;
	protected OnEditListener onEditListener;

	/** Returns the mode now in effect; subclasses return 0 to refuse edit mode. */
	public int changeMode(int mode) {
		this.mode = mode;
		return this.mode;
	}

	/**
	 * One listener at a time; a later call replaces the earlier one, and null clears it.
	 */
	public void setOnEditListener(OnEditListener listener) {
		onEditListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// a new view starts in browse mode, as the hosts reset their edit button on every replace
		mode = 0;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public interface OnEditListener {
		void onComplete();
	}
}
