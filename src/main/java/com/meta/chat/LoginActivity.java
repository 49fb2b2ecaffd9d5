/*
 * Signs the user in by sending a getAcc request through ApiManager, either with account and
 * password or with a Huawei token, and handles the reply in onResponse. onClick validates the form
 * before dispatching. loginWithHwToken sets waitingHuaweiAutoRegistration so that a status-9 reply
 * sends the user to RegistActivity instead of showing an error code. A successful reply builds a
 * UserProfile and broadcasts uid_changed so listening screens such as MainActivity refresh. It
 * then binds the service to the new username and opens the sign-in target class.
 */
package com.meta.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.base.BaseActivity;
import app.config.AppConfig;
import app.model.UserProfile;
import app.net.ApiManager;
import app.net.ResponseHandler;

import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

public class LoginActivity extends BaseActivity implements ResponseHandler.Callback2,
        View.OnClickListener {

    public static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * True only between loginWithHwToken and the next reply. onResponse resets it for every
     * status, so only the reply to a token login can take the registration path.
     */
    public boolean waitingHuaweiAutoRegistration = false;
    public EditText usernameInput;
    public EditText passwordInput;
    public Button loginButton;

    @Override
    public void onResponse(int status, Object result, String method) {

        if (status == 1) {

            UserProfile profile = new UserProfile(result.toString());

            // The broadcast and bindUser run before the next screen starts, so receivers already
            // see the new user when it opens.
            sendBroadcast(new Intent("com.meta.chat.action.uid_changed"));
            getService().bindUser(profile.getUsername());
            setResult(Activity.RESULT_OK);
            Intent intent = new Intent();
            intent.setClass(this, MsApplication.getInstance().getSigninClass());
            // When AppConfig.appId is "1", the target is replaced by the class loaded under the
            // name HelloLoginActivity. This activity itself is not finished on success.
            if (AppConfig.appId.equals("1")) intent.setClass(this, MsApplication.getInstance().loadClass("HelloLoginActivity"));

            startActivity(intent);

        } else if (status == 9 && waitingHuaweiAutoRegistration) {
            Toast.makeText(LoginActivity.this, "请先注册", Toast.LENGTH_LONG).show();
            startActivity(new Intent(LoginActivity.this, RegistActivity.class));
            finish();
        } else {
            showErrorCode(status);
        }
        waitingHuaweiAutoRegistration = false;
        dismissLoading();
    }

    @Override
    public void initData() {
        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        // Together with the minimum-length check in validateInput, accepted passwords are 5 to 12
        // characters long.
        passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});

        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        // The Huawei button is shown and given a click listener only on a Huawei device whose
        // UMENG_CHANNEL metadata matches this channel. Otherwise it is set to GONE and takes no
        // layout space.
        if (MsApplication.getInstance().isHuawei() && MsApplication.getInstance().getMetaData("UMENG_CHANNEL").equals("330121")) {
            findViewById(R.id.button_huawei).setVisibility(View.VISIBLE);
            findViewById(R.id.button_huawei).setOnClickListener(this);
        } else {
            findViewById(R.id.button_huawei).setVisibility(View.GONE);
        }
        usernameInput.requestFocus();
        setTitle("登录");
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_login);
    }

    /**
     * Checks run in order and stop at the first failure with a toast: empty username, then empty
     * password, then a password shorter than 5. For example, "abcd" gives the generic
     * wrong-password message rather than a length hint.
     */
    private boolean validateInput() {
        String username = usernameInput.getText().toString();
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(this,
                    "用户名不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }

        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "密码不能为空",
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (password.length() < 5) {

            Toast.makeText(this, "密码错误",
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Shows the soft keyboard for the focused view, only when there is one and it is attached to a
     * window.
     */
    public void showKeyboard() {
        if (getCurrentFocus() != null
                && getCurrentFocus().getWindowToken() != null)
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(getCurrentFocus(), 0);
    }

    @Override
    public boolean interceptBack() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == loginButton) {
            if (validateInput()) {
                showLoading();

                ResponseHandler rh = new ResponseHandler(this, this,
                        "getAcc");
                rh.putHeader("acc", usernameInput.getText().toString());
                rh.putHeader("password", passwordInput.getText().toString());

                ApiManager.getInstance().dispatch(rh);

            }
        } else {
            v.getId();
        }
    }

    /**
     * Uses the same getAcc method as the form login but sends name and hwtoken headers instead of
     * acc and password. The flag is set before dispatch so the reply handler sees it.
     */
    public void loginWithHwToken(String token, String displayName) {
        showLoading();
        waitingHuaweiAutoRegistration = true;
        ResponseHandler rh = new ResponseHandler(this, this,
                "getAcc");
        rh.putHeader("name", displayName);
        rh.putHeader("hwtoken", token);
        ApiManager.getInstance().dispatch(rh);
    }
}
