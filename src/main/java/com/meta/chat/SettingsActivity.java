/*
 * Settings screen that routes taps on its rows to dialogs, other screens or network requests.
 * initData attaches this activity as the click listener for every row and creates the AccountStore
 * in prefs, which the notification dialogs, the account actions and the deletion flow all read or
 * write. An update check goes from onUpdateClicked to checkUpdate, which dispatches a "getUpdate"
 * request whose reply comes back to this activity's own onResponse, which then either offers a
 * download or says there is none. Account deletion is a chain of confirmations (confirmLogout,
 * plus showVipLogoutConfirm for VIP users) that ends in logoff. logoff sends a "logoff" request
 * with its own callback and, on success, wipes stored data and closes the app's tasks.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import app.storage.AccountStore;

import app.model.VersionInfo;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.UpdateService;
import com.ralsanix.app.R;

import app.util.AppUtils;
import app.util.DialogHelper;

import app.dialog.MessageDialog;

import app.base.MasterActivity;

import app.config.AppConfig;

import app.net.ApiManager;
import app.net.NetworkChecker;
import app.net.ResponseHandler;

/**
 * Settings page: feedback, updates, new message notification and ring options, policies and account actions.
 */
public class SettingsActivity extends MasterActivity implements View.OnClickListener, ResponseHandler.Callback2 {
    /**
     * Account store shared by every handler below; it is null until initData runs.
     */
    public AccountStore prefs;

    @Override
    public boolean interceptBack() {
        return false;
    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_settings);
    }

    @Override
    public void initData() {
        setTitleText("设置");
        findViewById(R.id.feedback).setOnClickListener(this);
        findViewById(R.id.update).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.switchAccount).setOnClickListener(this);
        findViewById(R.id.settingsAccount).setOnClickListener(this);
        findViewById(R.id.tipNotifyMode).setOnClickListener(this);
        findViewById(R.id.tipVoiceMode).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);
        findViewById(R.id.used_policy).setOnClickListener(this);
        findViewById(R.id.privacy_policy).setOnClickListener(this);
        findViewById(R.id.onlineService).setOnClickListener(this);
        findViewById(R.id.logoutAccount).setOnClickListener(this);
        // The store is built with this activity as its context, and the handlers that read prefs
        // depend on this assignment.
        prefs = new AccountStore(this);
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void onClick(View view) {
        // A fresh Intent is built on each click, so extras put by one case never carry over into a
        // later click.
        Intent intent = new Intent();
        MessageDialog dialog;
        switch (view.getId()) {
            case R.id.about:
                // The message is the app name, a newline and the version name, e.g. "…\n版本
                // V1.2.0".
                new MessageDialog(this).setTitleText("关于").setMessage(
                        getString(R.string.app_name) + "\n版本 V" + AppUtils.getVersionName(this))
                        .setPositiveButtonText("确定", null).show();
                break;
            case R.id.feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case R.id.update:
                onUpdateClicked();
                break;
            case R.id.switchAccount:
                dialog = new MessageDialog(this).setTitleText("提示");
                dialog.setMessage("是否退出？");
                dialog.setPositiveButtonLabel("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming leads to goToRegister, which opens registration, clears the
                        // stored credentials and calls the application's finishAll.
                        startRegisterFrom(SettingsActivity.this);
                    }
                });
                dialog.setNegativeButtonText("返回", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.show();

                break;
            case R.id.settingsAccount:
                intent.setClass(this, SettingsAccountActivity.class);
                startActivity(intent);
                break;
            case R.id.tipNotifyMode:
                showNewMsgDialog();
                break;
            case R.id.tipVoiceMode:
                showRingDialog();
                break;
            case R.id.help:
                intent.setClass(this, WebActivity.class);
                // The help page is the base URL plus a relative path, while the two policy pages
                // below use complete URL constants.
                intent.putExtra("url", AppConfig.BASE_URL + "web/help.html");
                intent.putExtra("title", "帮助");
                startActivity(intent);
                break;
            case R.id.used_policy:
                intent.setClass(this, WebActivity.class);
                intent.putExtra("url", AppConfig.USER_URL);
                intent.putExtra("title", "用户协议");
                startActivity(intent);
                break;
            case R.id.privacy_policy:
                intent.setClass(this, WebActivity.class);
                intent.putExtra("url", AppConfig.PRIVACY_URL);
                intent.putExtra("title", "隐私政策");
                startActivity(intent);
                break;
            case R.id.onlineService:
                intent.setClass(this, ChatActivity.class);
                // The online service is an ordinary chat screen opened with the fixed user "admin"
                // and a fixed display name.
                intent.putExtra("name", "恋爱漂流瓶");
                intent.putExtra("user", "admin");
                startActivity(intent);
                break;
            case R.id.logoutAccount:
                confirmLogout();
                break;
        }
    }

    /**
     * These static helpers each forward to one private instance method on the given activity; the
     * anonymous callbacks use them to reach the outer instance.
     */
    public static void startRegisterFrom(SettingsActivity activity) {
        activity.goToRegister();
    }

    public static void showVipLogoutFrom(SettingsActivity activity) {
        activity.showVipLogoutConfirm();
    }

    public static void logoffFrom(SettingsActivity activity) {
        activity.logoff();
    }

    public static void clearTasksFrom(SettingsActivity activity) {
        activity.clearAllTasks();
    }

    /**
     * getAppTasks requires API 21. Calling finishAndRemoveTask on each of the app's tasks closes
     * every one of them and removes it from recents, so nothing of the app stays open after
     * logoff.
     */
    @TargetApi(21)
    private void clearAllTasks() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTaskList = activityManager.getAppTasks();
        for (ActivityManager.AppTask appTask : appTaskList)
            appTask.finishAndRemoveTask();
    }

    private void confirmLogout() {
        DialogHelper.showConfirm(this, "确定注销账号吗？\n注销后将清除所有用户数据。",
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // VIP accounts get a second warning that the VIP rights are lost before
                        // the request is sent. Other accounts go straight to logoff.
                        if (prefs.getUser().isVip())
                            showVipLogoutFrom(SettingsActivity.this);
                        else
                            logoffFrom(SettingsActivity.this);
                        return false;
                    }
                });
    }

    private void showVipLogoutConfirm() {
        DialogHelper.showConfirm(this,
                "您是付费VIP用户，注销后VIP权限将被清除不能恢复。\n确定注销账号吗？", new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        logoffFrom(SettingsActivity.this);
                        return false;
                    }
                });
    }

    private void logoff() {
        showLoading();
        // The request uses a separate callback, because the activity's own onResponse parses every
        // reply as VersionInfo. The requestId check limits this callback to the "logoff" reply.
        ResponseHandler.Callback2 callback2 = new ResponseHandler.Callback2() {
            @Override
            public void onResponse(int code, Object obj, String requestId) {
                if (requestId.equals("logoff")) {
                    dismissLoading();
                    if (code == 1) {
                        // On code 1, stored account data is cleared and the application config is
                        // reset before all tasks are finished. Any other code is shown as an
                        // error.
                        prefs.clearAll();
                        MsApplication.getInstance().getConfig().reset();
                        clearTasksFrom(SettingsActivity.this);
                    } else
                        showErrorCode(code);
                }
            }
        };
        ResponseHandler handler = new ResponseHandler(this, callback2, "logoff");
        ApiManager.getInstance().dispatch(handler);
    }

    /**
     * Set up whether to receive new message notifications
     */
    private void showNewMsgDialog() {
        // The checked item comes from "tip_newmsg" (default 0). Item 0 (开启) stores 0 and item 1
        // (关闭) stores 1, so the stored value always equals the chosen index, and an unset key
        // shows as on.
        new AlertDialog.Builder(this).setTitle("新信息通知")
                .setSingleChoiceItems(new String[] {
                        "开启", "关闭"
                }, prefs.getInt("tip_newmsg", 0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0)
                            prefs.putInt2("tip_newmsg", 0);
                        else
                            prefs.putInt2("tip_newmsg", 1);
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private void showRingDialog() {
        // Same scheme as the notification dialog but under "tip_ring": 0 means the sound is on and
        // 1 means it is off.
        new AlertDialog.Builder(this).setTitle("新信息提示音")
                .setSingleChoiceItems(new String[] {
                        "开启", "关闭"
                }, prefs.getInt("tip_ring", 0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0)
                            prefs.putInt2("tip_ring", 0);
                        else
                            prefs.putInt2("tip_ring", 1);
                        dialog.dismiss();
                    }
                }).create().show();

    }

    @SuppressLint("ShowToast")
    private void checkUpdate() {
        // check network
        if (!NetworkChecker.getInstance(this).isConnected()) {
            Toast.makeText(this, "未检测到可用网络,请检查网络设置", Toast.LENGTH_SHORT).show();
            return;
        }
        // This activity is passed as the callback, so the reply arrives in onResponse below with
        // requestId "getUpdate".
        ResponseHandler handler = new ResponseHandler(this, this, "getUpdate");
        ApiManager.getInstance().dispatch(handler);
        showLoading();
    }

    private void goToRegister() {
        startActivity(new Intent(this, RegistActivity.class));
        // Registration is launched first, then the stored credentials are cleared and the
        // application's finishAll is called.
        prefs.clearCredentials();
        app.finishAll();
    }

    /**
     * Handle update clicked event
     */
    @SuppressLint("ShowToast")
    private void onUpdateClicked() {
        // While app.isServiceRunning() reports true, only a toast appears and no new check starts,
        // so this screen cannot start a second download on top of a running one.
        if (app.isServiceRunning()) {
            Toast.makeText(this, "正在进行更新", Toast.LENGTH_SHORT).show();
            return;
        }
        checkUpdate();
    }

    /**
     * Launch the debug app if it is installed
     */
    public void launchDebugApp() {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, and in that case nothing happens.
        String debugApp = "dlm.jxt.app.debug";
        Intent intent = getPackageManager().getLaunchIntentForPackage(debugApp);
        if (intent != null) {
            intent.putExtra("KEY", "");
            // FLAG_ACTIVITY_NEW_TASK starts the other app in a task of its own instead of inside
            // this activity's task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public void showUpdateDialog(final VersionInfo info) {
        MessageDialog dialog = new MessageDialog(this).setTitleText("更新提示");
        dialog.setMessage("发现新版本！" + info.getDescription());
        dialog.setPositiveButtonLabel("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The update button hands the parsed VersionInfo to UpdateService, which starts
                // the download.
                UpdateService.startDownload(SettingsActivity.this, info);
            }
        });
        dialog.setNegativeButtonText("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onResponse(int code, Object obj, String requestId) {
        // The loading indicator shown by checkUpdate is dismissed whatever the code. On code 1 the
        // reply is parsed into VersionInfo, and isLatestVersion decides between the update dialog
        // and a "no update" toast.
        dismissLoading();
        if (code == 1) {
            VersionInfo info = new VersionInfo(obj.toString());
            if (!UpdateService.isLatestVersion(this, info.getVersion())) {
                showUpdateDialog(info);
            } else {
                showToast("没有检查到更新版本");
            }
        } else
            showErrorCode(code);
    }
}
