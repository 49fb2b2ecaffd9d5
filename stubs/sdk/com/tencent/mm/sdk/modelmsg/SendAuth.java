// Stand-in for the WeChat SDK's SendAuth (sign-in request and response), not the SDK: only the
// members the app calls.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return 1;
        }
    }

    public static class Resp extends BaseResp {
        public String state;
        public String code;

        @Override
        public int getType() {
            return 1;
        }
    }
}
