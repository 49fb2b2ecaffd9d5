/*
 * Launch screen that shows a cached promotional image, gets one-time privacy consent and then
 * routes the user onward. initData starts the text view and calls loadSplashAd, which sets the
 * background and lets a tap on it be recorded in adClicked. initListeners checks the stored
 * consent: without it, a WebDialog is shown whose accept button stores consent and calls
 * initListeners again. With consent, after a 3-second delay a logged-in account goes to
 * BeachActivity, carrying the ad link if it was tapped; otherwise permissions are checked and a
 * "login" request is sent. onResponse handles the login reply by restarting this activity or
 * opening registration. The prefs field is assigned in initListeners, and checkPermissions and the
 * consent dialog rely on it.
 */
package com.meta.chat;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.storage.ImageCache;

import app.model.UserProfile;

import app.storage.AccountStore;

import app.model.Channel;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.AnimTextView;
import com.ralsanix.app.R;

import app.util.Logger;
import app.util.CommonUtils;

import permission.PermissionCallback;
import permission.PermissionUtils;

import app.base.BaseActivity;
import app.base.WebDialog;

import app.config.AppConfig;

import app.net.ApiClient;
import app.net.ApiManager;
import app.net.ResponseHandler;

public class SplashActivity extends BaseActivity implements ResponseHandler.Callback2 {
    public RelativeLayout splashLayout;
    public AnimTextView animText;
    public AccountStore prefs;

    /**
     * Set only by a tap on the splash background, and read later by the delayed runnable in
     * initListeners.
     */
    public boolean adClicked = false;
    public String adUrl;
    public String adTitle;

    @Override
    public boolean interceptBack() {
        return false;
    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_splash);
    }

    @Override
    public void initData() {
        animText = (AnimTextView) findViewById(R.id.anim);
        animText.performClick();
        splashLayout = (RelativeLayout) findViewById(R.id.lay_splash);
        loadSplashAd();
    }

    /**
     * Shows the cached splash ad and makes it clickable when it links to a web page.
     */
    public void loadSplashAd() {
        getLocalClassName();
        ApiClient.selectHost();
        AccountStore prefs = new AccountStore(this);
        // The ad is kept as JSON under "splashAd". An empty value means no ad, and the layout
        // keeps its own background.
        String channeljson = prefs.getString("splashAd", "");
        if (!channeljson.equals("")) {
            Channel channel = new Channel(channeljson);
            String imageRef = channel.getImageUrl();
            adUrl = channel.getUrl();
            adTitle = channel.getTitle();
            try {
                // The cached image is looked up in the cache directory under the md5 hash of its
                // reference, not under the raw reference.
                Drawable drawable = ImageCache.getInstance(this).loadDrawable(
                        ImageCache.getInstance(this).getDir(), CommonUtils.md5(imageRef));
                if (drawable != null)
                    splashLayout.setBackground(drawable);
                else
                    Logger.log("httpTask", "drawable == null");
                if (adUrl.contains("http://"))
                    splashLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adClicked = true;
                        }
                    });

            } catch (Exception e) {
                // Any failure while loading the ad is printed, and the splash carries on without
                // it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Privacy policy
     */
    public void showPrivacyPolicy() {
        WebDialog dialog = new WebDialog(this, AppConfig.AGREE_URL) {
            @Override
            public void onRightClick() {
                // Declining consent finishes this screen and then calls the application's
                // finishAll.
                finish();
                app.finishAll();
            }

            @Override
            public void onLeftClick() {
                // Kept without the account prefix, so the consent holds before and after login.
                prefs.prefs.edit().putInt("agreeprivacy", 1).commit();
                // Running initListeners again now finds consent stored and takes the delayed
                // branch.
                initListeners();
            }
        };
        dialog.show();
    }

    private boolean checkPermissions(final Context context) {
        String permissions[] = {
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // If all three permissions are already held, the method returns true and the caller sends
        // the login.
        if (PermissionUtils.hasPermissions(context, permissions))
            return true;

        // The "permissionsDenied" flag limits the permission prompt to one showing. The first
        // time, the flag is set to 1 before the request: granting restarts the flow through
        // initListeners, and denying still sends the login. On later launches the login is sent
        // right away. Both of these paths return false, so the caller does not send a second
        // login.
        if (prefs.getInt("permissionsDenied", 0) == 0) {
            // 存储为提示对话框已经弹出过，使用Preference，否则不能保存，用下面的0和1来判断对话框是否已经弹出过
            prefs.putInt2("permissionsDenied", 1);
            String deniedTip = "需要获取手机状态信息权限";
            PermissionUtils.PermissionRequest request = new PermissionUtils.PermissionRequest("提示:", deniedTip, "退出",
                    "打开权限");
            PermissionCallback callback = new PermissionCallback() {
                @Override
                public void onGranted(String[] permissions) {
                    Toast.makeText(context, "权限被允许，你可以正常使用了", Toast.LENGTH_LONG).show();
                    initListeners();
                }

                @Override
                public void onDenied(String[] permissions) {
                    Toast.makeText(context, "您拒绝了获取手机状态信息权限，无法正常使用软件", Toast.LENGTH_LONG).show();
                    requestLogin();
                }
            };
            PermissionUtils.requestPermissions(context, callback, permissions, true, request);

        } else
            requestLogin();

        return false;
    }

    /**
     * Get phone available memory in KB
     */
    private String getAvailableMemory() {// 更改单位获取可用内存
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // availMem is in bytes, and shifting right by 10 gives KB, e.g. 2147483648 >> 10 =
        // 2097152.
        return "" + (mi.availMem >> 10);
    }

    @Override
    public void initListeners() {
        // prefs is recreated on each call, including the calls made again after consent or after
        // permissions are granted.
        prefs = new AccountStore(this);
        int agree = prefs.prefs.getInt("agreeprivacy", 0);
        if (agree == 0)
            showPrivacyPolicy();
        else {
            // The 3000 ms delay keeps the splash on screen, which gives time to tap the ad before
            // routing.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (prefs.isLoggedIn()) {
                        // For a logged-in account, the cache path is set up, the account is bound
                        // to ApiManager and the username is bound to the service before the main
                        // screen opens.
                        MsApplication.getInstance().initCachePath();
                        ApiManager.getInstance().bindAccount(prefs);
                        getService().bindUser(prefs.getUsername());
                        Intent intent = new Intent();
                        intent.setClass(SplashActivity.this, BeachActivity.class);
                        if (adClicked) {
                            intent.putExtra("url", adUrl);
                            intent.putExtra("title", adTitle);
                        }
                        startActivity(intent);
                        finish();
                    } else if (checkPermissions(SplashActivity.this))
                        requestLogin();
                }
            }, 3000); // delay in milliseconds
        }
    }

    public void requestLogin() {
        ResponseHandler handler = new ResponseHandler(this, this, "login");
        // The login request carries the available memory in KB as the "mem" header.
        handler.putHeader("mem", getAvailableMemory());
        ApiManager.getInstance().dispatch(handler);
    }

    @Override
    public void onResponse(int code, Object obj, String requestId) {
        Intent intent = new Intent();
        switch (code) {
            case 1:
                UserProfile user = new UserProfile(obj.toString());
                getService().bindUser(user.getUsername());
                // On success, the returned username is bound and a new instance of this same
                // activity is started, which runs the splash flow again.
                intent.setClass(this, getClass());
                startActivity(intent);
                break;
            // Code -3 opens registration. Code -9 also opens it, with the extra "limitAccout" set
            // to -9, and any other code is shown as an error.
            case -3:
                intent.setClass(this, RegistActivity.class);
                startActivity(intent);
                break;
            case -9:
                intent.setClass(this, RegistActivity.class);
                intent.putExtra("limitAccout", -9);
                startActivity(intent);
                break;
            default:
                showErrorCode(code);
        }
    }
}
