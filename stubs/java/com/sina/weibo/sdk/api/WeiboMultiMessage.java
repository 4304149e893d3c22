// Stands in for the Weibo share SDK's WeiboMultiMessage: the text and picture of a post.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
}
