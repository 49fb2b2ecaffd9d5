/*
 * Two-tab bar that turns each tab tap into a broadcast with action com.meta.chat.action.tabclick
 * and a "tag" extra naming the page to show. Receivers of the broadcast decide what to do, and the
 * view keeps no selection state of its own.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

public class TabView extends LinearLayout implements View.OnClickListener
{
	public Context context;
	public View leftTab;
	public View rightTab;

	private void initViews()
	{
		this.leftTab = findViewById(R.id.tab_left);
		this.rightTab = findViewById(R.id.tab_right);
		this.leftTab.setOnClickListener(this);
		this.rightTab.setOnClickListener(this);
	}

	private void init(Context context)
	{
		this.context = context;
		// Inflation must come before initViews, because both tab lookups search the inflated
		// layout.
		LayoutInflater.from(context).inflate(R.layout.view_tab, this);
		this.initViews();
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent("com.meta.chat.action.tabclick");
		if (v.getId() == R.id.tab_left)
		{
			// The left tag comes from the application's wall page setting, while the right tag is
			// always "Hall".
			intent.putExtra("tag", MsApplication.getInstance().getWallPage());
		} else if (v.getId() == R.id.tab_right)
		{
			intent.putExtra("tag", "Hall");
		}

		this.context.sendBroadcast(intent);
	}

	public TabView(Context context)
	{
		super(context);
		init(context);
	}

	public TabView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
}
