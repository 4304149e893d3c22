package com.talvitia.ycy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talvitia.mmx.R;

/**
 * Shows the page of the extra "url" in a WebView, under the title of the extra "title" if given.
 */
public class BrowserActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);

		findViewById(R.id.backView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The title is optional; without it, the layout's own title stays.
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			((TextView) findViewById(R.id.titleText)).setText(title);
		}

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// links open inside this view
		webView.setWebViewClient(new WebViewClient());
		// The url extra must be present; it is loaded as given.
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page history first, and closes the page only when there is none.
		// The back view does the same.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}
}
