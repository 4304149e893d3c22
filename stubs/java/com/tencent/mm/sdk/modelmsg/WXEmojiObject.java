// Stands in for the WeChat SDK's WXEmojiObject: an emoji file shared to WeChat.
package com.tencent.mm.sdk.modelmsg;

public class WXEmojiObject implements WXMediaMessage.IMediaObject {
	public String emojiPath;
}
