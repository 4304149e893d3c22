/*
 * Click callback that also passes a typed value along with the clicked view.
 */
package com.talvitia.ycy.controls;

import android.view.View;

public interface OnClickListener2<T> {
	public void onClick(View view,T value);
}
