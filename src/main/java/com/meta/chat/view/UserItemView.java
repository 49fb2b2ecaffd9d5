/*
 * Account balance row that shows the remaining gold fetched from the server and offers a recharge
 * button. init inflates the layout, binds the views and then requests the fee, and the response
 * later writes the value into goldRemains. The recharge button opens the pay activity class
 * supplied by the application.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.storage.AccountStore;
import app.util.NumberParser;
import app.net.ApiManager;
import app.net.ResponseHandler;

import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

public class UserItemView extends LinearLayout
{
	public TextView goldRemains;
	public TextView rechargeButton;
	public AccountStore accountStore;
	private Context context;

	private void bindViews()
	{
		this.goldRemains = (TextView) findViewById(R.id.goldRemains);
		this.rechargeButton = (TextView) findViewById(R.id.recharge);
		this.rechargeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent payIntent = new Intent(context, MsApplication.getInstance().getPayActivityClass());
				context.startActivity(payIntent);
			}
		});
	}

	private void init(Context context)
	{
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.item_userspan, this);

		// bindViews must run before getFee, because the response callback writes into goldRemains.
		this.bindViews();
		this.getFee();
	}

	public void hideRechargeButton()
	{
		this.rechargeButton.setVisibility(GONE);
	}

	public UserItemView(Context context)
	{
		super(context);
		this.init(context);
	}

	/**
	 * Public, so a caller can run it again to refresh the displayed balance.
	 */
	public void getFee()
	{
		ResponseHandler handler = new ResponseHandler(this.context, new ResponseHandler.Callback()
		{
			@Override
			public void onResponse(int stateType, Object result, String url)
			{
				// A null result leaves the previous text. A result NumberParser does not accept as
				// numeric shows "0", and a numeric string is shown as it is.
				if (null == result)
					return;

				String feeCount = NumberParser.isNumeric(result.toString()) ? result.toString() : "0";
				goldRemains.setText(feeCount);
			}
		}, "fee");

		ApiManager.getInstance().getFee(handler);
	}

	public UserItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Only this constructor creates accountStore. With the single-argument constructor it stays
		// null.
		this.accountStore = new AccountStore(context);
		this.init(context);
	}
}
