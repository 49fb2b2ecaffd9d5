/*
 * Runs a bridge call and, when processing yields any code other than NONE_ERROR, sends that code
 * back to the calling client as an asynchronous callback; a JSON failure while building that
 * callback is dropped.
 */
package jsbridge;

import org.json.JSONException;

public class CallRunnable implements Runnable {

    public final JsBridge dispatcher;
    public final JsMessage message;

    public CallRunnable(JsBridge dispatch, JsMessage msg) {
        this.dispatcher = dispatch;
        this.message = msg;
    }

    @Override
    public void run() {
        JsMessage.ErrorCode errorCode = JsBridge.runProcess(dispatcher, message);
        if (errorCode != JsMessage.ErrorCode.NONE_ERROR) {
            try {
                JsBridge.notifyCallback(dispatcher, message.getClientId(), errorCode, true);
            } catch (JSONException e) {
            }
        }
    }
}
