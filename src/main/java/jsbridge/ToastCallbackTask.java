/*
 * Runs on a Timer thread after a toast's display time and sends the original caller a callback
 * carrying a toastCallBack flag, under the same client id as the toast call.
 */
package jsbridge;

import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ToastCallbackTask extends TimerTask {

    public final JsBridge dispatcher;
    public final JsMessage message;

    public ToastCallbackTask(JsBridge dispatch, JsMessage msg) {
        this.dispatcher = dispatch;
        this.message = msg;
    }

    @Override
    public void run() {
        JSONObject p = new JSONObject();
        try {
            // Stored as the string "true", not as a boolean.
            p.put("toastCallBack", "true");
        } catch (JSONException e) {
        }
        JsMessage cb = new JsMessage("callback");
        cb.setClientId(message.getClientId());
        cb.setParams(p);
        JsBridge.getChannel(dispatcher).send(cb);
    }
}
