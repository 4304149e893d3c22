/*
 * Hosts three editable fragments behind a tab bar, with one Edit/Cancel button that switches the
 * current fragment in and out of edit mode. Tab clicks, creation and every resume all go through
 * onTabClick. It creates each fragment once, puts it into R.id.fragments and resets the button.
 * The selected index is saved and restored across recreation.
 */
package com.talvitia.ycy.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.ycy.controls.ContentNavBar;
import com.talvitia.ycy.fragments.EditableFragment;
import com.talvitia.ycy.fragments.MyCustomizationsFragment;
import com.talvitia.ycy.fragments.MyEmotionsFragment;
import com.talvitia.ycy.fragments.MyHanddrawnsFragment;

/**
 * 我的内容类
 * 
 */
public class MyContentsActivity extends FragmentActivity {
	private ContentNavBar navBar;
	private TextView editText;

	/**
	 * Indexed by tab position 0–2; each fragment is created on first selection and reused
	 * afterwards.
	 */
	private EditableFragment[] fragments;
	private EditableFragment currFragment;
	/**
	 * -1 means no tab chosen yet. Calling onTabClick with -1 as the new index matches no case and
	 * does nothing.
	 */
	private int currIndex = -1;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycontents);

		View backView = findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		editText = (TextView) findViewById(R.id.editText);
		// Tag 0 means not editing and the button reads Edit; tag 1 means editing and it reads
		// Cancel.
		editText.setTag(0);
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int tag = (Integer) v.getTag();
				if (tag == 0) {
					// Edit mode is entered only when the fragment returns 1 from changeMode(1).
					// The listener lets the fragment reset the button when it leaves edit mode by
					// itself.
					if (currFragment != null && 1 == currFragment.changeMode(1)) {
						currFragment.setOnEditListener(editListener);
						editText.setTag(1);
						editText.setText(getString(R.string.text_cancel));
					}
				} else {
					currFragment.changeMode(0);
					editText.setTag(0);
					editText.setText(getString(R.string.text_edit));
				}
			}
		});

		navBar = (ContentNavBar) findViewById(R.id.navbar);
		navBar.setOnTabClickListener(new ContentNavBar.OnTabClickListener() {
			public void onClick(View v, int oldIndex, int newIndex) {
				onTabClick(oldIndex, newIndex);
			}
		});

		if (savedInstanceState != null) {
			// oldIndex -1 never equals a valid index, so this always loads the tab rather than
			// refreshing it.
			onTabClick(-1, savedInstanceState.getInt("index"));
		} else
			onTabClick(-1, 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("index", currIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		currIndex = savedInstanceState.getInt("index");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-shows the current tab on every resume. After first creation currIndex is already 0,
		// so this passes -1 and 0, finds the fragment equal to currFragment, and detaches and
		// reattaches it.
		onTabClick(-1, currIndex);
	}

	private void onTabClick(int oldIndex, int newIndex) {
		if (fragments == null)
			fragments = new EditableFragment[3];

		// Clicking the tab that is already selected only refreshes its content.
		if (oldIndex == newIndex) {
			if (currFragment != null) {
				currFragment.refresh();
			}
		} else {
			EditableFragment fragment = null;
			switch (newIndex) {
			case 0:
				if (fragments[0] == null)
					fragments[0] = new MyEmotionsFragment();
				fragment = fragments[0];
				break;
			case 1:
				if (fragments[1] == null)
					fragments[1] = new MyHanddrawnsFragment();
				fragment = fragments[1];
				break;
			case 2:
				if (fragments[2] == null)
					fragments[2] = new MyCustomizationsFragment();
				fragment = fragments[2];
				break;
			}
			if (fragment != null) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// support-v4 r7 loses the container of a fragment replaced by itself: detach and attach it
				// to rebuild its view.
				if (fragment == currFragment)
					ft.detach(fragment).attach(fragment);
				else
					ft.replace(R.id.fragments, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();

				currFragment = fragment;
				currIndex = newIndex;

				// Any switch returns the button to the not-editing state.
				editText.setTag(0);
				editText.setText(this.getString(R.string.text_edit));
			}
		}
	}

	/**
	 * Called by the current fragment when editing finishes, returning the button to Edit.
	 */
	private EditableFragment.OnEditListener editListener = new EditableFragment.OnEditListener() {
		@Override
		public void onComplete() {
			editText.setTag(0);
			editText.setText(MyContentsActivity.this.getString(R.string.text_edit));
		}
	};
}
