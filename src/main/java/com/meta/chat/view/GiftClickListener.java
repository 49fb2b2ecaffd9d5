/*
 * Opens a GiftDialog for the menu's current chat username and chat name on each click, keeping the
 * menu and context so the dialog can start activities later.
 */
package com.meta.chat.view;

import android.content.Context;
import android.view.View;

public class GiftClickListener implements  View.OnClickListener {
    public final SendExtraViewFloatingMenu menu;
    public final Context context;
    public GiftClickListener(final SendExtraViewFloatingMenu FloatingMenu,final Context ctx){
       menu=FloatingMenu;
       context=ctx;
    }
    @Override
    public void onClick(View v) {
        new GiftDialog(this,context, menu.chatUsername, menu.chatName).show();
    }
}
