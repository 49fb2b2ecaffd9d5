// Stand-in for the WeChat SDK's WXWebpageObject, not the SDK: only the members the app calls.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;
}
