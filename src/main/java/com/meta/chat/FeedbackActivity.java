/*
 * Collects free-text feedback and submits it through ApiManager, with the reply handled in
 * onResponse. initData wires the submit button to onClick. onClick first checks for special inputs
 * before the empty check: one code opens ManageActivity, and a long "009"-prefixed string is sent
 * as a test message through the application service. Only real submissions show the loading
 * indicator. The request goes as ReqMsg when the launching intent carries a feedbackIntent extra,
 * otherwise as setMsg with type 1. onResponse dismisses loading and clears the input only when the
 * server code is 1.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.net.ApiManager;
import app.net.ResponseHandler;
import app.base.MasterActivity;

import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

import java.util.regex.Pattern;

public class FeedbackActivity extends MasterActivity implements ResponseHandler.Callback2, View.OnClickListener {

    public EditText feedbackInput;
    public Button submitButton;

    @Override
    public void onResponse(int status, Object result, String method) {
        dismissLoading();

        // Only status 1 is examined; any other status just ends the loading state with no toast.
        // The result must be a decimal string such as "1", because Integer.valueOf throws
        // NumberFormatException otherwise.
        if (status == 1) {
            int code = Integer.valueOf((String) result);

            if (code == 1) {
                feedbackInput.setText("");
                Toast.makeText(FeedbackActivity.this, "提交成功，感谢您宝贵的建议。",
                        Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(FeedbackActivity.this, "提交失败", Toast.LENGTH_SHORT)
                        .show();
        }
    }

    /**
     * Matches only strings made wholly of ASCII digits. Because of the * quantifier the empty
     * string also matches: "" and "123" give true, "12a" gives false.
     */
    public  boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }
    @Override
    public void initData() {

        setTitleText("留言建议");

        feedbackInput = (EditText) findViewById(R.id.et_info);

        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_feedback);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_submit) {

            String fInput = feedbackInput.getText().toString();

            // Special inputs open the management console or send a test message
            if(fInput.equals("MANAGE_CODE_PLACEHOLDER")){
                Intent intent = new Intent(FeedbackActivity.this,ManageActivity.class);
                startActivity(intent);
                return;
            }else if(fInput.length()>=18&&fInput.startsWith("009")){
                MsApplication.getInstance().getService().sendMessage(fInput,"测试","你好",null);
                return;
            }else if (fInput.equals("")){
                Toast.makeText(FeedbackActivity.this, "请填写您宝贵的意见",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Loading starts only after every early return above, so each showLoading here is
            // paired with the dismissLoading in onResponse.
            showLoading();

            // Any non-null feedbackIntent extra selects the ReqMsg request; without the extra, the
            // setMsg request with type 1 is sent. Both carry the text and the current user id.
            String intent = getIntent().getStringExtra("feedbackIntent");
            if(intent !=null && intent.equals(intent)) {
                ResponseHandler rh = new ResponseHandler(this, this, "ReqMsg");
                rh.putHeader("msg", feedbackInput.getText().toString());
                rh.putHeader("username", ApiManager.getInstance().getCurrentUserId());
                ApiManager.getInstance().dispatch(rh);
            }else {
                ResponseHandler rh = new ResponseHandler(this,
                        this, "setMsg");
                rh.putHeader("type", 1);
                rh.putHeader("msg", feedbackInput.getText().toString());
                rh.putHeader("username", ApiManager.getInstance()
                        .getCurrentUserId());

                ApiManager.getInstance().dispatch(rh);
            }
        }
    }

    @Override
    public boolean interceptBack() {
        finish();
        return false;
    }
}
