/*
 * Builder.show puts the titles and outside flag in the fragment's arguments. It adds the fragment
 * to the back stack with no container. onCreateView builds the overlay in code, attaches it to the
 * window's decor view and returns null, so the fragment has no view of its own. Each button and
 * the dimmed frame carry an int tag that onClick reads. Every close goes through popBackStack.
 * onDestroyView detaches the overlay and tells the listener whether the sheet was cancelled.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talvitia.mmx.R;

/**
 * A sheet of buttons over the bottom of the screen, with a cancel button below them, styled by
 * the theme's ActionSheet attributes. It is a fragment on the back stack, so the back key
 * cancels it too.
 */
public class ActionSheet extends Fragment implements View.OnClickListener {

	/**
	 * Negative so they never clash with button indexes 0..n-1; onClick treats any tag of 0 or more
	 * as an index.
	 */
	private static final int CANCEL = -1, OUTSIDE = -2;

	private ActionSheetListener listener;
	/**
	 * Only a tap on an index button clears it, so the cancel button, the back key and an outside
	 * tap all report a cancel.
	 */
	private boolean isCancel = true;
	/**
	 * Kept so onDestroyView can detach the overlay from the decor view.
	 */
	private View layer;

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(fragmentManager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context ctx = getActivity();
		Bundle args = getArguments();
		// Never null when built by Builder, whose default is an empty array; with no titles, only
		// the cancel button appears.
		String[] titles = args.getStringArray("other");
		// Every read from this array, including those in addButton, must come before the recycle
		// call below.
		TypedArray a = ctx.getTheme().obtainStyledAttributes(null, R.styleable.ActionSheet, R.attr.actionSheetStyle, 0);

		FrameLayout frame = new FrameLayout(ctx);
		// Half-transparent black dims the screen behind the sheet.
		frame.setBackgroundColor(0x88000000);
		// A tap on the dimmed area reaches onClick with OUTSIDE.
		frame.setTag(OUTSIDE);
		frame.setOnClickListener(this);
		LinearLayout panel = new LinearLayout(ctx);
		panel.setOrientation(LinearLayout.VERTICAL);
		// The panel takes its own clicks, so a tap between buttons is not seen as an outside tap.
		panel.setClickable(true);
		setBackground(panel, a, R.styleable.ActionSheet_actionSheetBackground);
		int padding = a.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetPadding, 0);
		panel.setPadding(padding, padding, padding, padding);
		for (int i = 0; i < titles.length; i++) {
			// Three titles get top, middle and bottom backgrounds; a lone title gets the single
			// background.
			int bg = titles.length == 1 ? R.styleable.ActionSheet_otherButtonSingleBackground
					: i == 0 ? R.styleable.ActionSheet_otherButtonTopBackground
					: i == titles.length - 1 ? R.styleable.ActionSheet_otherButtonBottomBackground
					: R.styleable.ActionSheet_otherButtonMiddleBackground;
			// Spacing goes only above the second and later buttons.
			addButton(panel, a, titles[i], i, bg, R.styleable.ActionSheet_otherButtonTextColor,
					i == 0 ? 0 : a.getDimensionPixelSize(R.styleable.ActionSheet_otherButtonSpacing, 0));
		}
		addButton(panel, a, args.getString("cancel"), CANCEL, R.styleable.ActionSheet_cancelButtonBackground,
				R.styleable.ActionSheet_cancelButtonTextColor, a.getDimensionPixelSize(R.styleable.ActionSheet_cancelButtonMarginTop, 0));
		a.recycle();
		frame.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		// Added to the decor view, the overlay covers the whole window.
		layer = frame;
		((ViewGroup) getActivity().getWindow().getDecorView()).addView(layer);
		return null;
	}

	private void addButton(LinearLayout panel, TypedArray a, String title, int tag, int bg, int color, int marginTop) {
		Button button = new Button(getActivity());
		button.setText(title);
		button.setTag(tag);
		button.setOnClickListener(this);
		setBackground(button, a, bg);
		// When the theme lacks the color or size, the button keeps its own.
		button.setTextColor(a.getColor(color, button.getCurrentTextColor()));
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.ActionSheet_actionSheetTextSize, button.getTextSize()));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = marginTop;
		panel.addView(button, lp);
	}

	@SuppressWarnings("deprecation")
	private static void setBackground(View view, TypedArray a, int index) {
		// A missing drawable leaves the view's default background in place.
		Drawable d = a.getDrawable(index);
		if (d != null) {
			view.setBackgroundDrawable(d);
		}
	}

	@Override
	public void onClick(View v) {
		int tag = (Integer) v.getTag();
		// Outside taps do nothing unless setCancelableOnTouchOutside(true) was called.
		if (tag == OUTSIDE && !getArguments().getBoolean("outside")) {
			return;
		}
		// popBackStack is asynchronous, so onOtherButtonClick runs first, and onDismiss later sees
		// isCancel already cleared.
		dismiss();
		if (tag >= 0) {
			isCancel = false;
			if (listener != null) {
				listener.onOtherButtonClick(this, tag);
			}
		}
	}

	public void dismiss() {
		getFragmentManager().popBackStack();
	}

	@Override
	public void onDestroyView() {
		((ViewGroup) layer.getParent()).removeView(layer);
		// Called after the overlay is removed, whichever way the sheet closed.
		if (listener != null) {
			listener.onDismiss(this, isCancel);
		}
		super.onDestroyView();
	}

	public static interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	public static class Builder {
		private FragmentManager fragmentManager;
		private String cancelTitle;
		private String[] otherTitles = new String[0];
		private boolean cancelableOnTouchOutside;
		private ActionSheetListener listener;

		public Builder(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			cancelTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			otherTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			cancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			this.listener = listener;
			return this;
		}

		public ActionSheet show() {
			ActionSheet sheet = new ActionSheet();
			Bundle args = new Bundle();
			args.putString("cancel", cancelTitle);
			args.putStringArray("other", otherTitles);
			args.putBoolean("outside", cancelableOnTouchOutside);
			sheet.setArguments(args);
			sheet.listener = listener;
			// Added by tag, with no container; the back stack entry lets the back key close the
			// sheet through the same teardown.
			fragmentManager.beginTransaction().add(sheet, "actionSheet").addToBackStack(null).commit();
			return sheet;
		}
	}
}
