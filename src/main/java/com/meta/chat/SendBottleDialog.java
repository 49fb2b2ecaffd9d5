/*
 * A send-bottle dialog for BeachActivity. It posts sendBottle with the text, the bottle type, args
 * and gold, unless the same text was sent less than 30 seconds earlier. The last text and its time
 * are kept on the activity, so the check covers every dialog that activity opens.
 * SendBottleCallback handles the answer.
 */
package com.meta.chat;

import android.content.Context;

import app.base.BottleSendDialog2;

import app.net.ApiManager;
import app.net.ResponseHandler;

public class SendBottleDialog extends BottleSendDialog2 {

    public final BeachActivity activity;
    public final int type;

    public SendBottleDialog( BeachActivity activity, Context context, int index, int type) {
        super(context, index);
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onSend(final String msg, int args, final int gold) {
        // The same text within 30 seconds is silently dropped; different text is always sent.
        // Example: "hi" at 0 s is sent, "hi" at 10 s is ignored, and "hi" at 30 s is sent.
        if (!activity.lastSentMsg.equals(msg) ||
                System.currentTimeMillis() - activity.lastSentTime >= 30 *1000l) {

            // Recorded before the request, so a failed send still blocks the same text for 30
            // seconds.
            activity.lastSentMsg = msg;
            activity.lastSentTime = System.currentTimeMillis();

            ResponseHandler handler = new ResponseHandler(activity, new SendBottleCallback(this, gold, msg), "sendBottle");
            handler.putHeader("msg", msg);
            // type is fixed when the dialog is built, and the callback reads it back to decide how
            // to store the bottle.
            handler.putHeader("type", type);
            handler.putHeader("args", args);
            handler.putHeader("gold", gold);
            handler.putHeader("v", "2");
            ApiManager.getInstance().dispatch(handler);
        }
    }

    @Override
    public void onCancelClick() {
    }
}
