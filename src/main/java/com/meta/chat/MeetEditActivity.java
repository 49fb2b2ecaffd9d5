/*
 * Lets the user pick or type a date subject: tapping one of 23 preset tag views fills the text
 * field, and the save button returns the field's text to the caller. initData looks up the field
 * and tags by id, so it needs the layout that initViews sets, and every id in subjectViewIds must
 * exist in that layout. Tapping a tag highlights it and clears the highlight on every other tag.
 */
package com.meta.chat;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.base.MasterActivity;

import com.ralsanix.app.R;

public class MeetEditActivity extends MasterActivity implements View.OnClickListener{
	
	private EditText subjectEdit;
	private int[] subjectViewIds = new int[]{
			R.id.tv_subject_1,
			R.id.tv_subject_2, R.id.tv_subject_3, R.id.tv_subject_4, 
			R.id.tv_subject_5, R.id.tv_subject_6, R.id.tv_subject_7,
			R.id.tv_subject_8, R.id.tv_subject_9, R.id.tv_subject_10, 
			R.id.tv_subject_11, R.id.tv_subject_12, R.id.tv_subject_13,
			R.id.tv_subject_14, R.id.tv_subject_15, R.id.tv_subject_16, 
			R.id.tv_subject_17, R.id.tv_subject_18, R.id.tv_subject_19,
			R.id.tv_subject_20, R.id.tv_subject_21, R.id.tv_subject_22,
			R.id.tv_subject_23};
	
	/**
	 * Selected tags get white text and unselected ones grey, together with the view's selected
	 * state.
	 */
	public void setTagSelected(TextView view, boolean selected) {
		if (selected) {
			view.setSelected(true);
			view.setTextColor(Color.parseColor("#ffffff"));
		} else {
			view.setSelected(false);
			view.setTextColor(Color.parseColor("#666666"));
		}
	}
	
	@Override
	public void initData() {
		subjectEdit = (EditText) findViewById(R.id.et_subject);
		subjectEdit.setOnClickListener(this);
		for (int i = 0; i < subjectViewIds.length; i++) {
			findViewById(subjectViewIds[i]).setOnClickListener(this); 
		}

		setTitleText("约会主题");
		// Returns result code 1 with the field text under subject, whether or not a tag was
		// picked; an empty field returns an empty string.
		setRightButtonText("保存", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
                intent.putExtra("subject", subjectEdit.getText().toString());
                setResult(1, intent);
                finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_subject:
			break;
		default:
			break;
		}

		// A click on the text field itself matches no tag, so every tag is unselected. Clicking a
		// tag copies its text into the field and puts the cursor after its last character.
		for (int i = 0; i < subjectViewIds.length; i++) {
			if (v.getId() == (subjectViewIds[i])) {
				subjectEdit.setText("");
				subjectEdit.setText(((TextView) findViewById(subjectViewIds[i])).getText().toString());
				subjectEdit.setSelection(((TextView) findViewById(subjectViewIds[i])).getText().toString().length());
				setTagSelected(((TextView) findViewById(subjectViewIds[i])), true);
			} else {
				setTagSelected(((TextView) findViewById(subjectViewIds[i])), false);
			}
		}
		
	}

	@Override
	public void initViews() {
		setContentView(R.layout.activity_meet_edit);
	}

	@Override
	public void initListeners() {
		// 默认显示软键盘
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

    @Override
    public boolean interceptBack() {
        return false;
    }
}
