/*
 * Handles the sendBottle response for a bottle thrown from SendBottleDialog. On success it charges
 * gold in BeachActivity, plays the throw animation and keeps a local copy. Code 3 sends the user
 * to the payment screen, and any other code shows a retry toast.
 */
package com.meta.chat;

import android.content.Intent;

import com.meta.chat.app.MsApplication;

import app.model.ChatMessage;

import app.net.ResponseHandler;

/**
 * Result of a sendBottle request. gold and msg are captured when sending so they apply to this
 * request.
 */
public class SendBottleCallback implements ResponseHandler.Callback {

    public final SendBottleDialog dialog;
    public final int gold;
    public final String msg;

    public SendBottleCallback(SendBottleDialog dialog, final int gold, final String msg) {
        this.dialog = dialog;
        this.gold = gold;
        this.msg = msg;
    }

    @Override
    public void onResponse(int responseCode, Object json, String path) {
        // Responses for any other path are ignored.
        if (path.equals("sendBottle")) {
            if (responseCode == 1) {
                String bottleId = json.toString();
                // "B0" and "B-1" are failure ids. Any other value is the new bottle's id.
                if (bottleId.equals("B0")) {
                    dialog.activity.showToast("发送失败");
                } else if (bottleId.equals("B-1")) {
                    dialog.activity.showToast("瓶子包含违规信息");
                } else {
                    // Gold is deducted locally only after the server accepts the bottle, and only
                    // if gold is positive.
                    if (gold > 0) {
                        // The activity receives the negative amount; for example, a 5-gold bottle
                        // passes -5.
                        dialog.activity.onGoldChanged(-gold);
                    }

                    dialog.activity.playThrowAnimation();
                    // Type 3 bottles are stored as local records with flag 1. Other types become a
                    // local sent message.
                    if (dialog.type == 3) {
                        ChatMessage bottle = new ChatMessage( bottleId, msg, msg);
                        bottle.setFlag(1);
                        // The gold spent is stored along with the record.
                        MsApplication.getInstance().getConfig().addBottleRecord(dialog.activity, bottle, gold, 0);
                    } else {
                        // The bottle id stands in as the username and a fixed label as the name,
                        // so the thrown bottle shows up as a sent conversation.
                        MsApplication.getInstance().getService().buildMessage(bottleId, "扔出的瓶子", msg, 1, 0);
                    }
                }
            } else if (responseCode == 3) {
                dialog.activity.showToast("金币不足");
                // The pay screen named by the application is started from the dialog's context.
                dialog.context.startActivity(new Intent(dialog.context, MsApplication.getInstance().getPayActivityClass()));
            } else {
                dialog.activity.showToast("发送失败，请重试");
            }
        }
    }
}
