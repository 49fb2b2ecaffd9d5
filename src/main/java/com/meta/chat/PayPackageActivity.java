/*
 * Lists gift-bundle packages and opens the payment-type screen for the one tapped. initListeners
 * shows loading and sends a type-3 "getGoodSetx" request whose template also asks for each
 * bundle's items. onResponse parses the reply into goods and binds it through GoodsAdapter2.
 * onItemClick passes the tapped bundle's price and id on under "pay" and "gid".
 */
package com.meta.chat;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.adapter.GoodsAdapter2;
import app.base.MasterActivity;
import app.model.JsonRecord;
import app.model.ProductBundle;
import app.net.ApiManager;
import app.net.ResponseHandler;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.MvListView;
import com.ralsanix.app.R;

import java.util.List;

public class PayPackageActivity extends MasterActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ResponseHandler.Callback2 {
	
	private final static int REQUEST_PAY = 3001;
	private final static int REQUEST_RECHARGE = 3002;
	private final static int REQUEST_ORDER = 3003;
	public TextView titleView;
	public MvListView goodsList;
	public ProductBundle selectedGoods;
	public List<ProductBundle> goods;
	public String headerText = "";
	public String subText = "";
	public String tipText = "";

	@Override
	public void initViews() {
		setContentView(R.layout.activity_pay_package);
	}
	
	@Override
	public void initListeners() {
		showLoading();
		requestGoodSets();
	}
	
	/**
	 * The items section nests a list of id, name, qty, description and pic inside each bundle,
	 * alongside the bundle's own id, price, subject, description and pic.
	 */
	private void requestGoodSets() {
		ResponseHandler request = new ResponseHandler(this, this, "getGoodSetx");
		request.setPriority(1);
		request.putHeader("type", 3);
		request.putHeader("format", "{" + "'id':'{id}','price':'{price}','title':'{subject}','des':'{description}','pic':'{pic}',"
						+ "items:\"<items>{'id':'{id}','name':'{name}','qty':'{qty}','des':'{description}','pic':'{pic}'},</items>\" }");
		ApiManager.getInstance().dispatch(request);
	}
	
	public void openPayment(ProductBundle gs) {
		Intent intent = new Intent(this, MsApplication.getInstance().getPayTypeClass());
		intent.putExtra("pay", gs.getPrice());
		intent.putExtra("gid", gs.getId());
		startActivity(intent);
	}
	 
	@Override
	public void onResponse(int statusCode, Object result, String commandType) {
		dismissLoading();
		// Other statuses only dismiss loading, so goods stays null and the list empty.
		if (statusCode == 1) {
			if (commandType.equals("getGoodSetx")) {
				goods = JsonRecord.parseArray(result.toString(), ProductBundle.creator());
				GoodsAdapter2 adapter = new GoodsAdapter2(this, goods);
				goodsList.setAdapter(adapter);
			} else if (commandType.equals("recharge")) {
			}
		}
	}

	@Override
	public void initData() {
		goodsList = (MvListView) findViewById(R.id.goodsList);
		goodsList.setOnItemClickListener(this);
		setTitleText("礼包特惠");
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, AccountActivity.class));
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// goods is the list the adapter was built from, so positions match; it is null until the
		// package list arrives.
		openPayment(this.goods.get(position));
	}

	@Override
	public boolean interceptBack() {
		// Returns true after finishing so the back press is treated as handled here.
		finish();
		return true;
	}
}
