/*
 * A GoodsGiftDialog for one chat partner whose only added behaviour is the result hook. A status
 * of 3 starts the activity class that MsApplication returns from getPayActivityClass, using the
 * listener's context; any other status does nothing.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.Intent;

import app.base.GoodsGiftDialog;
import app.model.Product;

import com.meta.chat.app.MsApplication;

public class GiftDialog extends GoodsGiftDialog {
    public final GiftClickListener clickListener;

    public GiftDialog(final GiftClickListener listener, Context context, String nickname, String chatName) {
        super(context, nickname, chatName);
        clickListener=listener;
    }

    @Override
    public void onGiftResult(int status, Product product) {
        if (status == 3) {
            clickListener.context.startActivity(new Intent(clickListener.context, MsApplication.getInstance().getPayActivityClass()));
        }
    }
}
