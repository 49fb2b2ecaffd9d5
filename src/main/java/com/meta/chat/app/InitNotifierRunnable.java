/*
 * Replaces the service's notifier with a new DownloadNotification and refreshes it on the handler
 * thread; it is posted at both the start and the finish of a download.
 */
package com.meta.chat.app;

import app.net.DownloadNotification;

public class InitNotifierRunnable implements Runnable {
    public final DownloadCallback callback;

    public InitNotifierRunnable(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.service.notifier = new DownloadNotification(callback.service);
        callback.service.notifier.refresh();
    }
}
