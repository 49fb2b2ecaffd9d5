/*
 * Shows an alert titled "提示" with the given message, a "确定" button and, for some variants, a "取消"
 * button. The callback runs only when "确定" is pressed; "取消" just closes the dialog.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Simple alert dialogs; the callback runs when the positive button is pressed.
 */
public class DialogHelper {

    /** A message with one "确定" button. */
    public static void showMessage(Context context, String message, Handler.Callback onOk) {
        show(context, message, onOk, null);
    }

    /** A message with "确定" and "取消". */
    public static void showDialog(Context context, String message, Handler.Callback onOk) {
        show(context, message, onOk, "取消");
    }

    /**
     * Does the same as showDialog.
     */
    public static void showConfirm(Context context, String message, Handler.Callback onOk) {
        show(context, message, onOk, "取消");
    }

    /**
     * A null cancel gives a dialog with the "确定" button only.
     */
    private static void show(Context context, String message, final Handler.Callback onOk, String cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("提示").setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onOk != null)
                            onOk.handleMessage(null);
                    }
                });
        if (cancel != null)
            builder.setNegativeButton(cancel, null);
        // AlertDialog needs a context that can hold a window, normally an Activity, and must be
        // shown on the main thread.
        builder.show();
    }
}
