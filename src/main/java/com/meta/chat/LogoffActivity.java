/*
 * Deletes the signed-in account after the user re-enters a password. onClick validates the
 * password and sends a logoff request carrying it as accpw. On status 1, onResponse clears the
 * stored account data and the application config and then exits the app; other statuses show the
 * error code. The username field is focused, but its text is not part of the request.
 */
package com.meta.chat;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.base.BaseActivity;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.AccountStore;

import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

public class LogoffActivity extends BaseActivity implements ResponseHandler.Callback2, View.OnClickListener {

    public EditText usernameInput, passwordInput;
    public Button logoffButton;

    @Override
    public void onResponse(int status, Object result, String method) {
        if (status == 1) {
            // Local account data and config are cleared only after the server confirms, so a
            // failed request leaves the stored account in place.
            AccountStore pref = new AccountStore(this);
            pref.clearAll();
            MsApplication.getInstance().getConfig().clear();
            app.exitApp();
        } else
            showErrorCode(status);
        dismissLoading();
    }

    @Override
    public void initData() {
        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        // The 12-character cap here and the minimum of 5 in validatePassword limit accepted
        // passwords to 5 to 12 characters.
        passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});

        // The confirm button is the view with the login id in activity_logoff.
        logoffButton = (Button) findViewById(R.id.login);
        logoffButton.setOnClickListener(this);
        usernameInput.requestFocus();
        setTitle("注销");
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_logoff);
    }

    /**
     * Empty input and input under 5 characters are rejected with a toast before any request is
     * sent; for example, "1234" gives the wrong-password toast.
     */
    private boolean validatePassword() {
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (password.length() < 5) {

            Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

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
        if (v == logoffButton) {
            if (validatePassword()) {
                showLoading();

                ResponseHandler rh = new ResponseHandler(this,
                        this, "logoff");
                rh.putHeader("accpw", passwordInput.getText().toString());
                ApiManager.getInstance().dispatch(rh);
            }
        }
    }
}
