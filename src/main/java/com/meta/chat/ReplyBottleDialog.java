/*
 * A dialog for a received bottle, opened from BeachActivity. Cancelling plays the throw animation.
 * Sending a reply opens and removes the bottle locally, then either returns to the beach for type
 * 3 or opens ChatActivity with the sender. Last, it posts setBottle, whose answer
 * ReplyBottleCallback handles by reading this dialog's name, username, activity and chatMessage
 * fields.
 */
package com.meta.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.base.BottleReceiveDialog;

import com.meta.chat.app.MsApplication;

import app.model.ChatMessage;

import app.net.ApiManager;
import app.net.ResponseHandler;

public class ReplyBottleDialog extends BottleReceiveDialog {
    public final String name;
    public final String username;
    public final BeachActivity activity;

    public ReplyBottleDialog(BeachActivity activity, Context context, ChatMessage chat, final String username, final String name) {
        super(context, chat);
        this.activity = activity;
        this.username = username;
        this.name = name;
    }

    @Override
    public void onCancel() {
        activity.playThrowAnimation();
    }

    @Override
    public void onSend(final String msg) {
        // The bottle is opened and removed locally before the request, so it is gone even if the
        // request fails.
        MsApplication.getInstance().getConfig().openBottle(activity, chatMessage, 1);
        MsApplication.getInstance().getConfig().removeMessage(chatMessage);
        if (chatMessage .getBottleType() ==  3) {
            // Type 3 bottles are answered inside the beach; every other type continues as an
            // ordinary chat.
            activity.playThrowAnimation();
        } else {
            Intent intent = new Intent(activity, ChatActivity.class);
            // Fields are crossed by the constructor: "name" gets the chat's name and "user" its
            // username.
            intent.putExtra("name", username);
            intent.putExtra("user", name);
            activity.startActivity(intent);
        }

        String id = chatMessage .getBottleId();
        if (!TextUtils.isEmpty(id)) {
            // A leading "B" is stripped before sending, so "B123" becomes "123". An empty id sends
            // no request.
            if (id.startsWith("B")) {
                id = id.substring(1);
            }
            // The callback keeps msg, so a successful reply is stored with this text. It runs
            // after the animation or the chat screen has already started.
            ResponseHandler handler = new ResponseHandler(activity, new ReplyBottleCallback(this, msg), "setBottle");
            handler.putHeader("id", id);
            // The reply text is sent only for type 3 bottles.
            if (chatMessage .getBottleType() ==  3) {
                handler.putHeader("msg", msg);
            }
            ApiManager.getInstance().dispatch(handler);
        }
    }
}
