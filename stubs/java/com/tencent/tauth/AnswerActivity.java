// Stands in for the QQ SDK's activity that receives QQ's answer, declared in the app's manifest: it
// starts QQ with the share and hands the answer to the share's IUiListener, onComplete when QQ
// answers RESULT_OK, onCancel otherwise.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AnswerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			startActivityForResult(new Intent(Intent.ACTION_SEND).setPackage(Tencent.QQ_PACKAGE).putExtras(getIntent()), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IUiListener listener = Tencent.listener;
		Tencent.listener = null;
		if (listener != null) {
			if (resultCode == RESULT_OK)
				listener.onComplete(data == null ? null : data.getExtras());
			else
				listener.onCancel();
		}
		finish();
	}
}
