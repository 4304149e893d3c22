// Stands in for the Baidu push service, a host program outside this build: when the user taps one of
// its notifications, it hands the message's fields to the application, which is an OnPushListener.
package com.baidu.frontia;

import android.content.Context;

import com.talvitia.OnPushListener;

import java.util.Map;

public class PushService {
	public static void notificationClicked(Context context, Map<String, String> message) {
		((OnPushListener) context.getApplicationContext()).onNotification(message);
	}
}
