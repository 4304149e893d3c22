/*
 * Hosts a tabbed favorites screen in which a FavoriteNavBar chooses which editable fragment fills
 * the fragments container, and a header text switches that fragment between view and edit mode.
 * Every tab change goes through onTabClick, which creates fragments lazily and caches them, swaps
 * them in with a fade transaction and resets the edit toggle; tapping the tab already shown only
 * refreshes it. The selected index is saved under "index" and applied again in onCreate and in
 * onResume. The toggle keeps its mode as an Integer tag on editText, and editListener sets it back
 * to 0 when the fragment reports that editing is done.
 */
package com.talvitia.ycy.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.ycy.controls.FavoriteNavBar;
import com.talvitia.ycy.fragments.EditableFragment;
import com.talvitia.ycy.fragments.MyFavEmotionPacksFragment;
import com.talvitia.ycy.fragments.MyFavEmotionsFragment;

public class MyFavoritesActivity extends FragmentActivity {
	/**
	 * Starts at -1 and only holds a real tab after onTabClick commits a fragment, so onResume
	 * re-applies whatever was last shown.
	 */
	private int		currIndex	= -1;
	private TextView editText;
	private FavoriteNavBar navBar;
	private EditableFragment[] fragments;
	private EditableFragment currFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myfavorites);
		
		View backView = findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		editText = (TextView) findViewById(R.id.editText);
		// Tag 0 means view mode and 1 means edit mode; the click handler unboxes it, so the tag
		// must always be an Integer.
		editText.setTag(0);
		editText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
					int mode = (Integer) view.getTag();
					if (mode == 0) {
						if (currFragment != null) {
							// Edit mode is entered only when the fragment's changeMode(1) returns
							// 1; for any other return the button keeps its edit label.
							int ret = currFragment.changeMode(1);
							if (1 == ret) {
								// Registered so that the fragment can put the button back to its
								// edit label through onComplete once editing finishes.
								currFragment.setOnEditListener(editListener);
								editText.setTag(1);
								editText.setText(getString(R.string.text_cancel));
							}
						}
					} else {
						currFragment.changeMode(0);
						editText.setTag(0);
						editText.setText(getString(R.string.text_edit));
					}
			}
		});
		
		navBar = (FavoriteNavBar) findViewById(R.id.navbar);
		navBar.setOnTabClickListener(new FavoriteNavBar.OnTabClickListener() {
			
			@Override
			public void onClick(View view, int oldIndex, int newIndex) {
				onTabClick(oldIndex, newIndex);
			}
		});
		
		// A restored index wins over the default first tab; the explicit -1 as oldIndex makes sure
		// the swap branch runs and not the refresh.
		if (savedInstanceState != null) {
			onTabClick(-1, savedInstanceState.getInt("index"));
		} else {
			onTabClick(-1, 0);
		}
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
		// Passing -1 forces the swap branch even for the current tab, e.g. after onCreate shows
		// tab 0, this call finds fragment == currFragment and runs the detach/attach path.
		onTabClick(-1, currIndex);
	}
	
	private EditableFragment.OnEditListener editListener = new EditableFragment.OnEditListener() {
		
		@Override
		public void onComplete() {
			editText.setTag(0);
			editText.setText(getString(R.string.text_edit));
		}
	};

	private void onTabClick(int oldIndex, int newIndex) {
		if (fragments == null) {
			// Three slots are allocated, but only indexes 0 and 1 are filled by the switch; any
			// other newIndex leaves fragment null and changes nothing.
			fragments = new EditableFragment[3];
		}
		if (oldIndex == newIndex) {
			if (currFragment != null) {
				currFragment.refresh();
			}
		} else {
			EditableFragment fragment = null;
			switch (newIndex) {
			case 0:
				if (fragments[0] == null) {
					fragments[0] = new MyFavEmotionsFragment();
				}
				fragment = fragments[0];
				break;
			case 1:
				if (fragments[1] == null) {
					fragments[1] = new MyFavEmotionPacksFragment();
				}
				fragment = fragments[1];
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
				
				// Each tab switch puts the toggle back into view mode, because the newly shown
				// fragment starts out in view mode.
				editText.setTag(0);
				editText.setText(getString(R.string.text_edit));
			}
		}
	}
}
