/*
 * Sends a report about another user: the typed text goes out as a "setMsg" request with type 0,
 * together with the target username from the "user" intent extra. A reply of "1" shows a success
 * toast and closes the screen; any other value shows a failure toast.
 */
package com.meta.chat;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.base.MasterActivity;
import app.net.ApiManager;
import app.net.ResponseHandler;

import com.ralsanix.app.R;

public class ReportActivity extends MasterActivity implements ResponseHandler.Callback2, View.OnClickListener {
	public EditText feedbackInput;
	public Button submitButton;
	/**
	 * Replaced in initData by the "user" extra, which becomes null when the extra is absent.
	 */
	public String targetUser = ""; 

	public ReportActivity() {
	}

	@Override
	public boolean interceptBack() {
		// Closes the screen itself and returns false.
		finish();
		return false;
	}

	@Override
	public void onResponse(int retCode, Object data, String method_code) {
		dismissLoading();
		if (retCode == 1) {

			// The reply body is a numeric string; only a transport status of 1 reaches this parse.
			int ret = Integer.valueOf((String) data);
			if (ret == 1) {
				Toast.makeText(ReportActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(ReportActivity.this, "举报失败", Toast.LENGTH_SHORT).show();
			}

			
		}
	}

	@Override
	public void initData() {
		targetUser = getIntent().getStringExtra("user");
		setTitleText("举报TA");
		feedbackInput = (EditText) findViewById(R.id.et_info);
		submitButton = (Button) findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(this);
	}

	@Override
	public void initViews() {
		// Reuses the feedback layout; only the input field and the submit button are used here.
		setContentView(R.layout.activity_feedback);
	}

	@Override
	public void initListeners() {

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_submit) {
				String content = feedbackInput.getText().toString();
				// An empty text sends nothing and shows no message.
				if (!content.equals("")) {
					showLoading();
					ResponseHandler request = new ResponseHandler(this, this, "setMsg");
					request.putHeader("type", 0);
					request.putHeader("msg", feedbackInput.getText().toString());
					request.putHeader("username", targetUser);
					ApiManager.getInstance().dispatch(request);
				}
		}
	}
}
