/*
 * Reads a raw text resource in full and shows it under a back button. A subclass picks the layout
 * and text by setting layoutId and rawId in its constructor, which runs before onCreate.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvitia.mmx.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the user agreement, the text of R.raw.license.
 */
public class LicenseActivity extends Activity {

	/**
	 * Protected so subclass constructors can replace them; these initializers run before the
	 * subclass constructor body.
	 */
	protected int layoutId = R.layout.activity_license;
	protected int rawId = R.raw.license;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);

		findViewById(R.id.backView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		try {
			InputStream in = getResources().openRawResource(rawId);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			// The bytes are decoded only after the whole file is read, so a UTF-8 character split
			// across two reads still decodes correctly.
			in.close();
			((TextView) findViewById(R.id.contentText)).setText(out.toString("UTF-8"));
		} catch (IOException e) {
			// the text stays empty
		}
	}
}
