/*
 * Runs on the service handler after a download error: it shows the failure notification with the
 * download URL, shows a toast only when the app is not in the foreground, and stops the service.
 */
package com.meta.chat.app;

import android.widget.Toast;

public class DownloadFailRunnable implements Runnable {
    public final DownloadCallback callback;

    public DownloadFailRunnable(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.service.notifier.showFailure(UpdateService.getDownloadUrl(callback.service));
        if (!callback.service.isAppInForeground()) {
            Toast.makeText(callback.service, "下载更新失败", Toast.LENGTH_SHORT).show();
        }
        callback.service.stopSelf();
    }
}
