/*
 * Receives the result of the install permission request that UpdateClickListener makes before O. A
 * grant shows a toast and starts downloading the listener's update; a denial only shows a toast.
 */
package com.meta.chat;

import android.widget.Toast;

import android.support.annotation.NonNull;

import com.meta.chat.app.UpdateService;

import permission.PermissionCallback;

/**
 * Result of the pre-O install permission request started from the update dialog.
 */
public class UpdatePermissionCallback implements PermissionCallback {
    public final UpdateClickListener listener;

    public UpdatePermissionCallback(final UpdateClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGranted(@NonNull String[] permission) {
        Toast.makeText(listener.activity, "权限被允许，你可以正常使用了", Toast.LENGTH_LONG).show();
        // Starts the download only once permission is granted. Denial just shows a toast.
        UpdateService.startDownload(listener.activity, listener.update);
    }

    @Override
    public void onDenied(@NonNull String[] permission) {
        // Only a toast appears, so no download starts on this path.
        Toast.makeText(listener.activity, "您拒绝了应用内安装软件权限，无法正常更新软件", Toast.LENGTH_LONG).show();
    }
}
