// Stand-in for the WeChat SDK's BaseReq, not the SDK: only the members the app calls.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public abstract int getType();
}
