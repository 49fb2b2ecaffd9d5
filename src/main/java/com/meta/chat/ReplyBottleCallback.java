/*
 * Handles the setBottle response for a reply sent from ReplyBottleDialog. For type 3 bottles it
 * shows a toast on either failure id, and otherwise records the reply as a local sent message
 * through MsService, using msg, the text captured when the reply was sent.
 */
package com.meta.chat;

import com.meta.chat.app.MsApplication;

import app.net.ResponseHandler;

public class ReplyBottleCallback implements ResponseHandler.Callback {

    public final ReplyBottleDialog dialog;
    public final String msg;

    public ReplyBottleCallback(ReplyBottleDialog dialog, final String msg) {
        this.dialog = dialog;
        this.msg = msg;
    }

    @Override
    public void onResponse(int responseCode, Object json, String mode) {
        // Only type 3 bottles act on the response. Other types ignore it.
        if (mode.equals("setBottle")) {
            // Any other response code is ignored and shows no toast.
            if (responseCode == 1) {
                if (dialog.chatMessage .getBottleType() ==  3) {
                    // The server answers with the bottle id as text, and two fixed values mark
                    // failure.
                    String bottleId = json.toString();
                    if (bottleId.equals("B0")) {
                        dialog.activity.showToast("发送失败");
                    } else if (bottleId.equals("B-1")) {
                        dialog.activity.showToast("瓶子包含违规信息");
                    } else {
                        // Argument order is (chat username, chat name), because of the crossed
                        // fields in ReplyBottleDialog.
                        MsApplication.getInstance().getService().buildMessage(dialog.name, dialog.username, msg, 1, 0);
                    }
                }
            }
        }
    }
}
