/*
 * Spinner whose click opens a ListDialog of all adapter items instead of the built-in dropdown.
 * Choosing an entry selects that position. The dialog title is itemsTitle, which defaults to a
 * prompt word and is changed by setItemsTitle.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import app.dialog.ListDialog;

public class CustomSpinner extends Spinner {
	public Context context;
	public String itemsTitle = "提示";
	public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public CustomSpinner(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * 显示当前spinner的item列表
	 */
	private void showItemsDialog(Context context) {
		ListDialog listDialog = new ListDialog(context);
		// An adapter must be set before clicking. Its items are copied into an array for the
		// dialog.
		final int count = this.getAdapter().getCount();
		final Object[] items = new Object[count];
		for (int i = 0; i < count; i++) {
			items[i] = getAdapter().getItem(i);
		}
		listDialog.setItems(items, new ListDialog.OnItemChosenListener() {
			
			@Override
			public void onItemChosen(int index, Object text) {
				setSelection(index);
			}
		});
		listDialog.setTitleText("" + itemsTitle);
		listDialog.show();
	}
	
	@Override
	public boolean performClick() {
		showItemsDialog(context);
		// Returns true without calling the superclass, so the built-in popup never opens.
		return true;
	}
	
	public void setItemsTitle(String title){
		itemsTitle = title;
	}
}
