/*
 * Receives JSON call messages from JavaScript, turns them into JsMessage calls, and runs them on
 * the main thread, replying through the MessageChannel. dispatch parses the text, handleCall
 * validates it and hands a CallRunnable to runOnMainThread, and process acts on the message.
 * sendCallback reports an error code to the client id the call arrived with. A toast call also
 * gets a later callback from ToastCallbackTask.
 */
package jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript 消息处理
 */
public class JsBridge {

    private Context context;
    private MessageChannel channel;

    public JsBridge(Context context, MessageChannel channel) {
        this.context = context;
        this.channel = channel;
    }

    /**
     * 解析 JS 调用消息并分发
     */
    public void dispatch(String text) {
        String clientId = null;
        try {
            JSONObject json = new JSONObject(text);


            // clientId, param, func and bundleName are all required; a missing one throws
            // JSONException, which is caught below.
            clientId = json.getString("clientId");

            if(TextUtils.isEmpty(clientId)){
                return ;
            }

            JSONObject params = json.getJSONObject("param");
            params = params instanceof JSONObject ? params : null;

            String functionName = json.getString("func");
            String bundleName = json.getString("bundleName");

            JsMessage msg = new JsMessage("call");
            msg.setBundleName(bundleName);
            msg.setFunc(functionName);
            msg.setParams(params);
            msg.setClientId(clientId);
            handleCall(msg);
        } catch (Exception ex) {
            //解析失败时回调运行错误
            if (!TextUtils.isEmpty(clientId)) {
                try {
                    sendCallback(clientId, JsMessage.ErrorCode.RUNTIME_ERROR, true);
                } catch (JSONException e) {
                }
            }
        }
    }

    public void handleCall(JsMessage msg) throws JSONException {
        if (msg == null) {
            return;
        }

        // An empty name is answered with INVALID_PARAMETER without reaching the main thread.
        if (TextUtils.isEmpty(msg.getName())) {
            sendCallback(msg.getClientId(), JsMessage.ErrorCode.INVALID_PARAMETER, true);
            return;
        }

        runOnMainThread(new CallRunnable(this, msg));
    }

    public static JsMessage.ErrorCode runProcess(JsBridge dispatch, JsMessage msg) {
        return dispatch.process(msg);
    }

    public static MessageChannel getChannel(JsBridge dispatch) {
        return dispatch.channel;
    }

    public static void notifyCallback(JsBridge dispatch, String clientId, JsMessage.ErrorCode errorCode, boolean isAsync) throws JSONException {
        dispatch.sendCallback(clientId, errorCode, isAsync);
    }

    private JsMessage.ErrorCode process(JsMessage msg) {
        if (msg != null && "toast".equals(msg.getName())) {
            showToast(msg);
        }

        return JsMessage.ErrorCode.NONE_ERROR;
    }

    private void showToast(JsMessage msg) {
        JSONObject param = msg.getParams();
        String message = param.optString("content");
        // optInt gives 0 when duration is absent, so the default is short; 2500 or more, e.g.
        // 3000, selects long.
        int duration = param.optInt("duration") < 2500
                ? Toast.LENGTH_SHORT
                : Toast.LENGTH_LONG;
        Toast.makeText(context, message, duration).show();
        // The callback waits as long as the toast shows: 2 s short, 3.5 s long.
        new Timer().schedule(new ToastCallbackTask(this, msg), duration == Toast.LENGTH_LONG ? 3500 : 2000);
    }

    /**
     * Runs the call inline when already on the main looper, so it finishes before handleCall
     * returns; otherwise it posts the call and returns at once.
     */
    private static void runOnMainThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        boolean isOnMainThread = Looper.getMainLooper() == Looper.myLooper();
        if (isOnMainThread) {
            runnable.run();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }

    private void sendCallback(String clientId, JsMessage.ErrorCode errorCode, boolean isAsync) throws JSONException {
        if (TextUtils.isEmpty(clientId)) {
            return;
        }

        JSONObject p = new JSONObject();
        // The ordinal is sent, so reordering ErrorCode changes the numbers clients receive.
        p.put("error", errorCode.ordinal());
        JsMessage cb = new JsMessage("callback");
        cb.setParams(p);
        cb.setClientId(clientId);

        // Async replies go out on the channel; otherwise the callback is fed back through
        // handleCall.
        if (isAsync) {
            channel.send(cb);
        } else {
            handleCall(cb);
        }
    }
}
