package com.talvitia.ycy.activity;

import com.talvitia.mmx.R;

/**
 * Shows the VIP service agreement, the text of R.raw.license2.
 */
public class License2Activity extends LicenseActivity {

	/**
	 * Set in the constructor, so LicenseActivity.onCreate already sees these ids.
	 */
	public License2Activity() {
		layoutId = R.layout.activity_license2;
		rawId = R.raw.license2;
	}
}
