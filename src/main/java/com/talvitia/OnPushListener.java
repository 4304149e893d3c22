/*
 * Callback receiving a push notification's data as string pairs.
 */
package com.talvitia;

import java.util.Map;

public interface OnPushListener{
	public void onNotification(Map<String, String> data);
}
