// Stands in for the Alipay SDK's PayTask, a billing service: without the Alipay app and an account
// nothing is paid, so pay answers resultStatus 6001 (not completed); only a test's own call to
// setPaid(true) makes it answer 9000 (paid).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile boolean paid;

	public static void setPaid(boolean paid) {
		PayTask.paid = paid;
	}

	public PayTask(Activity activity) {
	}

	/** Runs off the main thread; answers "resultStatus={..};memo={..};result={..}". */
	public String pay(String payInfo) {
		// Returns at once and shows no screen, while the SDK's pay blocks until its payment screen
		// closes.
		return paid ? "resultStatus={9000};memo={};result={" + payInfo + "&success=\"true\"}"
				: "resultStatus={6001};memo={};result={}";
	}
}
