/*
 * Lets the user choose one of two server hosts, optionally reset credentials and clear the cache,
 * then apply the choice. The two server options act as a pair: selecting one deselects the other
 * and sets urlHost and iceHost. The OK button refuses to proceed until one is selected, then
 * writes the hosts into AppConfig and AccountStore. If tv_meet_pay_1 is selected, it also resets
 * credentials with a fresh timestamp token, and then it restarts through SplashActivity. The cache
 * option acts at once on click, independent of OK.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.base.MasterActivity;
import app.config.AppConfig;
import app.storage.AccountStore;

import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ManageActivity extends MasterActivity implements View.OnClickListener {
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    public AccountStore prefs;
    /**
     * Both start empty and are set only by choosing a server option, which the OK check requires.
     */
    public String urlHost = "", iceHost = "";

    public static SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    @Override
    public void initData() {
        findViewById(R.id.tv_meet_time_1).setOnClickListener(this);
        findViewById(R.id.tv_meet_time_2).setOnClickListener(this);
        findViewById(R.id.tv_meet_pay_1).setOnClickListener(this);
        findViewById(R.id.tv_meet_pay_2).setOnClickListener(this);
        setTitleText("管理控制台");
        setRightButtonRes(R.string.icon_ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!findViewById(R.id.tv_meet_time_1).isSelected() && !findViewById(R.id.tv_meet_time_2).isSelected()) {
                    Toast.makeText(ManageActivity.this, "请选择服务器", Toast.LENGTH_LONG).show();
                    return;
                }
                // Hosts are applied to AppConfig for this process and also saved under url_host
                // and ice_host so they persist across launches.
                AppConfig.setBaseUrl(urlHost);
                AppConfig.MPC_DOMAIN = iceHost;
                prefs.putString2("url_host", urlHost);
                prefs.putString2("ice_host", iceHost);
                if (findViewById(R.id.tv_meet_pay_1).isSelected()) {
                    // Stored credentials are cleared and userToken replaced by the current
                    // timestamp only when the reset option is selected.
                    prefs.clearCredentials();
                    AppConfig.userToken = getDateFormat().format(new Date());
                }
                Intent intent = new Intent(ManageActivity.this, SplashActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_meet_time_1) {
            findViewById(R.id.tv_meet_time_1).setSelected(true);
            findViewById(R.id.tv_meet_time_2).setSelected(false);
            // appId is spliced into the mpc host name, so each app id gets its own host for both
            // the base url and the ICE domain.
            String id = AppConfig.appId;
            urlHost = "http://mpc" + id + ".chatservice.example/";
            iceHost = "mpc" + id + ".chatservice.example";
        } else if (v.getId() == R.id.tv_meet_time_2) {
            findViewById(R.id.tv_meet_time_2).setSelected(true);
            findViewById(R.id.tv_meet_time_1).setSelected(false);
            urlHost = "http://app.chatservice.example/";
            iceHost = "app.chatservice.example";
        } else if (v.getId() == R.id.tv_meet_pay_1) {
            // Toggles the reset option; its state is read only when OK is pressed.
            if (findViewById(R.id.tv_meet_pay_1).isSelected()) {
                findViewById(R.id.tv_meet_pay_1).setSelected(false);
            } else {
                findViewById(R.id.tv_meet_pay_1).setSelected(true);
            }
        } else if (v.getId() == R.id.tv_meet_pay_2) {
            // Deletes the cache directory recursively right away, with no confirmation.
            File file = new File(MsApplication.getCachePath());
            MsApplication.getInstance().deleteRecursive(file);
        }
    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_manage);
    }

    @Override
    public void initListeners() {
        prefs = new AccountStore(this);
        TextView tv = (TextView) findViewById(R.id.tv_service);
        // Shows the saved url_host, or nothing when none was saved; it does not follow the current
        // selection.
        tv.setText("服务器：" + prefs.getString("url_host", ""));
    }

    @Override
    public boolean interceptBack() {
        return false;
    }

}
