// Stands in for the Weibo share SDK's SendMultiMessageToWeiboRequest: a post handed to the Weibo app.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {
	public String transaction;
	public WeiboMultiMessage multiMessage;
}
