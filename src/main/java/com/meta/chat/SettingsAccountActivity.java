/*
 * Sets an account name and password: onClick validates the form, hides the keyboard and sends a
 * "setAcc" request through ApiManager. On success onResponse raises the stored user's prostate
 * value, saves the user, broadcasts an account change and closes the screen.
 */
package com.meta.chat;

import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.base.MasterActivity;
import app.model.UserProfile;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.AccountStore;

import com.ralsanix.app.R;

public class SettingsAccountActivity extends MasterActivity implements ResponseHandler.Callback2, View.OnClickListener {
	public EditText usernameEdit;
	public EditText passwordEdit;
	public EditText passwordConfirmEdit;
	public Button okButton;

	public String savedUsername = "";
	public String savedPassword = "";

	public SettingsAccountActivity() {
	}

	@Override
	public boolean interceptBack() {
		return false;
	}

	/**
	 * Checks in order and stops at the first failure with a toast: the username must be 11
	 * characters starting with "1", the password must have at least 5 characters, and the
	 * confirmation must match.
	 */
	private boolean validateAccountForm() {
		String username = usernameEdit.getText().toString();
		// substring(0, 1) is only reached once the length is exactly 11, so it cannot fail on a
		// short input; "13800000000" passes, "23800000000" does not.
		if (TextUtils.isEmpty(username) || username.length()!= 11 || !username.substring(0, 1).equals("1")) {
			Toast.makeText(this, "账号必须为正确手机号码", Toast.LENGTH_SHORT).show();
			return false;
		}
		String password = passwordEdit.getText().toString();
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		// The upper limit of 12 comes from the LengthFilter set in initData, not from this check.
		if (password.length() < 5) {
			Toast.makeText(this, "密码为5-12位数字", Toast.LENGTH_SHORT).show();
			return false;
		}
		String password2 = passwordConfirmEdit.getText().toString();
		if (TextUtils.isEmpty(password2) || !password2.equals(password)) {
			Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void saveAccount(String username, String password) {
		showLoading();

		ResponseHandler request = new ResponseHandler(this, this, "setAcc");
		request.putHeader("username", username);
		request.putHeader("password", password);
		ApiManager.getInstance().dispatch(request);
	}

	@Override
	public void onResponse(int retCode, Object data, String method_code) {
		if (retCode == 1) {
			try {
				// A status of 1 carries a numeric string; a body that is not a number throws and
				// ends in the catch below with the retry toast.
				int code = Integer.valueOf((String) data);
				if (code == 1) {
					Toast.makeText(SettingsAccountActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
				
					// modify account -- state
					AccountStore store = new AccountStore(this);
					UserProfile user = store.getUser();
					// Adds 2 to prostate only when isProstate2 is false, so saving again never
					// adds it twice; for example 1 becomes 3.
					if (!user.isProstate2()) {
						user.put("prostate", user.getProstate() + 2);
					}
					store.saveUser(user);
					// The broadcast is sent after the user is saved, so receivers read the updated
					// prostate.
					sendBroadcast(new Intent("com.meta.chat.action.account_changed"));
					finish();
				}
				
				
			} catch (Exception e) {
				Toast.makeText(SettingsAccountActivity.this, "设置失败，请重试！", Toast.LENGTH_SHORT).show();
			}
		} else if (retCode == 2) {
			// A reply of "2" arrives as status 2.
			Toast.makeText(SettingsAccountActivity.this, "用户名已存在", Toast.LENGTH_SHORT).show();
		}
		dismissLoading();
	}

	@Override
	public void initData() {
		setTitleText("账号设置");
		usernameEdit = (EditText) findViewById(R.id.username);
		passwordEdit = (EditText) findViewById(R.id.password);
		passwordConfirmEdit = (EditText) findViewById(R.id.password2);
		okButton = (Button) findViewById(R.id.ok);
		// Caps both password fields at 12 characters while typing, giving the 5 to 12 range with
		// the minimum checked in validateAccountForm.
		passwordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		passwordConfirmEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		okButton.setOnClickListener(this);
	}

	@Override
	public void initViews() {
		setContentView(R.layout.activity_settings_account);
	}

	@Override
	public void initListeners() {

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			if(validateAccountForm()) {
				// The keyboard is closed before the request so the loading indicator is not
				// covered.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(passwordConfirmEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				saveAccount(usernameEdit.getText().toString(), passwordEdit.getText().toString());
			}
		}
	}
}
