/*
 * Shows the about page with a back button and the app's version name prefixed with "V".
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvitia.mmx.R;

/**
 * The about page, showing the app's version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		findViewById(R.id.backView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		try {
			TextView versionText = (TextView) findViewById(R.id.versionText);
			// A versionName of 2.1, for example, is shown as "V2.1".
			versionText.setText("V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (NameNotFoundException e) {
			// the app's own package is always there
		}
	}
}
