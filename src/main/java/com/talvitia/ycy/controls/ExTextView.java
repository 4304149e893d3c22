package com.talvitia.ycy.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView of the grid items' names and prices.
 */
public class ExTextView extends TextView {

	/**
	 * Only the inflation constructor exists, so the view is created from layout XML.
	 */
	public ExTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
