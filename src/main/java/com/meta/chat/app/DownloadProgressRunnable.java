/*
 * Carries one resume event's current and total byte counts to the service handler. There they go
 * to the notifier's updateProgress directly, not to the throttledUpdate used for ordinary
 * progress.
 */
package com.meta.chat.app;

public class DownloadProgressRunnable implements Runnable {
    public final DownloadCallback callback;
    public final long currentSize;
    public final long totalSize;

    public DownloadProgressRunnable(DownloadCallback callback, long currentSize, long totalSize) {
        this.callback = callback;
        this.currentSize = currentSize;
        this.totalSize = totalSize;
    }

    @Override
    public void run() {
        callback.service.notifier.updateProgress(currentSize,totalSize);
    }
}
