// Stand-in for the WeChat SDK's BaseResp, not the SDK: only the members the app calls. Type values
// the app relies on: 1 sign-in (SendAuth.Resp), 2 share, 5 payment. Serializable so that a test can
// put one into the intent it starts a WeChat callback activity with (see WXAPIFactory).
package com.tencent.mm.sdk.modelbase;

import java.io.Serializable;

public abstract class BaseResp implements Serializable {

    public int errCode;

    public abstract int getType();
}
