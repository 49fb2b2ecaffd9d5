/*
 * Starts the app update download when the update dialog is confirmed, but only if the app is
 * allowed to install packages. Without that right, on O and later it opens the system
 * unknown-sources page for this app, and earlier versions make a permission request. The fields
 * are public so UpdatePermissionCallback can finish the pre-O path with the same activity and
 * update.
 */
package com.meta.chat;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.UpdateService;

import app.model.VersionInfo;

import permission.PermissionUtils;

/**
 * Handles the update dialog's confirm button. It checks install permission before downloading.
 */
public class UpdateClickListener implements DialogInterface.OnClickListener
{
    public final BeachActivity activity;
    public final VersionInfo update;
    public UpdateClickListener(BeachActivity activity, final VersionInfo update) {
        this.activity = activity;
        this.update = update;
    }
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Both branches below overwrite this value; the initial false is never used.
        boolean hasInstallPermission = false;
        // From O on, installing requires the per-app unknown-sources grant, checked with
        // canRequestPackageInstalls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hasInstallPermission = activity.getPackageManager().canRequestPackageInstalls();
        } else {
            // Before O, the right is checked as an ordinary permission through PermissionUtils.
            hasInstallPermission = PermissionUtils.hasPermission(activity, Manifest.permission.REQUEST_INSTALL_PACKAGES);
        }
        if (hasInstallPermission) {
            // When installing is already allowed, the download starts at once, with no prompt.
            UpdateService.startDownload(activity, update);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.showToast("安装应用需要打开未知来源权限");
                // onActivityResult downloads the update kept by the application.
                ((MsApplication) activity.getApplication()).setUpdater(update);
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                // The user returns through onActivityResult with code 10086, which starts the
                // download on RESULT_OK.
                activity.startActivityForResult(intent, 10086);
            } else {
                // Before O, a runtime request is made. Its outcome goes to
                // UpdatePermissionCallback.
                PermissionUtils.PermissionRequest permission =
                        new PermissionUtils.PermissionRequest("提示:",
                                "需要打开应用内安装软件权限",
                                "退出", "打开权限");
                // The callback holds this listener, so a grant can start the download for the same
                // activity and update.
                PermissionUtils.requestPermission(activity,
                        new UpdatePermissionCallback(this),
                        new String[] {Manifest.permission.REQUEST_INSTALL_PACKAGES}, true, permission);
            }
        }
    }
}
