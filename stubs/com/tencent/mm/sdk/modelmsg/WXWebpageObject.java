// Stand-in for the WeChat SDK's web page object (com.tencent.mm.sdk, not served by any registry here).
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;

	public WXWebpageObject(String webpageUrl) {
		this.webpageUrl = webpageUrl;
	}

	@Override
	public String content() {
		return webpageUrl;
	}
}
