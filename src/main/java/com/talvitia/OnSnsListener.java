/*
 * Callbacks for social-network registration and share results.
 */
package com.talvitia;

public interface OnSnsListener{
	public void onSnsRegister(String kind, String openid, String data);
	public void onSnsShared(String kind, String openid, String token, int status);
}
