// Stand-in for the WeChat SDK's text object (com.tencent.mm.sdk, not served by any registry here).
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;

	public WXTextObject(String text) {
		this.text = text;
	}

	@Override
	public String content() {
		return text;
	}
}
