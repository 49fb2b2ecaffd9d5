/*
 * Delivers an ordinary progress event's byte counts to the notifier's throttledUpdate on the
 * service handler. Resume events use updateProgress instead, through DownloadProgressRunnable.
 */
package com.meta.chat.app;

public class UpdateProgressRunnable implements Runnable {
    public final DownloadCallback callback;
    public final long currentSize;
    public final long totalSize;

    public UpdateProgressRunnable(DownloadCallback callback, long currentSize, long totalSize) {
        this.callback = callback;
        this.currentSize = currentSize;
        this.totalSize = totalSize;
    }

    @Override
    public void run() {
        callback.service.notifier.throttledUpdate(currentSize, totalSize);
    }
}
