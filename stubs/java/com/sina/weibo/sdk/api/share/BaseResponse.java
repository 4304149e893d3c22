// Stands in for the Weibo share SDK's BaseResponse: the Weibo app's answer to a post (WBConstants.ErrorCode).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode;
}
