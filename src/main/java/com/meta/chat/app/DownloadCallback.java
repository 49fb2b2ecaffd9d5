/*
 * Forwards each FileDownloader event to the owning UpdateService by posting a Runnable onto the
 * service's handler, so notification updates and file handling run on that handler's thread.
 * Cancel is the one exception: it cancels the notifier and stops the service directly. An md5
 * mismatch deletes the downloaded file and is then reported as an ordinary error.
 */
package com.meta.chat.app;

import app.net.FileDownloader;
import app.util.Logger;

import java.io.File;

/**
 * Callback class used to notify it's owner about file download progress.
 */
public class DownloadCallback implements FileDownloader.ProgressListener {

    /**
     * Owning service; every posted runnable reaches the service's handler, notifier, updateInfo
     * and stopSelf through this field.
     */
    public final UpdateService service;

    public DownloadCallback(UpdateService service) {
        this.service = service;
    }

    @Override
    public void onError(final Throwable t) {
        Logger.error("UPDATE","download error", t);
        service.handler.post(new DownloadFailRunnable(this));
    }

    @Override
    public void onCancel() {
        service.notifier.cancel();
        service.stopSelf();
    }

    @Override
    public void onStart() {
        service.handler.post(new InitNotifierRunnable(this));
    }

    @Override
    public void onResume(final long currentSize, final long totalSize) {
        service.handler.post(new DownloadProgressRunnable(this,currentSize, totalSize));
    }

    @Override
    public void onProgress(long currentSize, final long totalSize) {
        service.handler.post(new UpdateProgressRunnable(this, currentSize, totalSize));
    }

    @Override
    public void onFinished() {
        // Start and finish both post InitNotifierRunnable, so each builds a fresh notification.
        service.handler.post(new InitNotifierRunnable(this));
    }

    @Override
    public void onComplete(Void result) {
        Logger.info("UPDATE", "download finish");
        service.handler.post(new DownloadFinishRunnable(this));
    }

    @Override
    public void onReset() {

    }

    public static void handleMd5Mismatch(DownloadCallback cb){
        cb.deleteCorruptFile();
    }

    /**
     * Uses the current static apk file name, which is still the $TEMP name when
     * DownloadFinishRunnable calls this, because the rename happens only after the hash check
     * passes. It then calls onError, so the usual failure path runs: failure notification, toast
     * and stopSelf.
     */
    private void deleteCorruptFile(){
        File destFile = new File(UpdateService.UPDATE_DIR, UpdateService.getApkFileName());
        destFile.delete();
        onError(new Throwable("md5 not match!"));
    }
}
