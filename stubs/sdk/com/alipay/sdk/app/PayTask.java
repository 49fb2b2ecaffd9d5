// Stand-in for Alipay's PayTask, not the SDK. Alipay is an outside billing service, so this
// stand-in never takes a payment: payV2 answers at once with an unpaid result (a resultStatus that
// is not a success, an empty "result" and a memo saying so), which the app reads as a failed payment.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Ignores orderInfo and showLoading; Alipay's PayTask pays that order, blocking its thread.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "unpaid (stand-in: no payment is made)");
        return result;
    }
}
