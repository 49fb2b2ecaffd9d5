/*
 * Lists recharge packages and opens the payment-type screen for the one tapped. initListeners
 * shows loading and sends a type-1 "getGoodSetx" request. onResponse parses the reply into goods
 * and binds it to the list through GoodsAdapter2. onItemClick takes the bundle at the tapped
 * position and passes its price and id to the class that MsApplication reports as the payment-type
 * screen.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.adapter.GoodsAdapter2;
import app.base.MasterActivity;
import app.model.JsonItem;
import app.model.JsonRecord;
import app.model.ProductBundle;
import app.net.ApiManager;
import app.net.ResponseHandler;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.MvListView;
import com.meta.chat.view.UserItemView;
import com.ralsanix.app.R;

import java.util.List;

public class PayActivity extends MasterActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ResponseHandler.Callback2 {
	
	public UserItemView userSpan;
	public MvListView goodsList;
	public ProductBundle selectedGoods;
	public List<ProductBundle> goods;

	@Override
	public void initViews() {
		setContentView(R.layout.activity_pay);
	}
	
	@Override
	public void initListeners() {
		showLoading();
		requestGoodSets();
	}
	
	/**
	 * The format template asks for id, price, subject, description and pic per package, which
	 * ProductBundle.creator() parses. Priority 1 is set before dispatch.
	 */
	private void requestGoodSets() {
		ResponseHandler request = new ResponseHandler(this, this, "getGoodSetx");
		request.setPriority(1);
		request.putHeader("type", 1);
		request.putHeader("format", "{'id':'{id}','price':'{price}','title':'{subject}','des':'{description}','pic':'{pic}'}");
		ApiManager.getInstance().dispatch(request);
	}
	
	/**
	 * Price goes under "pay" and bundle id under "gid", the same keys PayBankActivity reads into
	 * amount and goodsId.
	 */
	public void openPayment(ProductBundle gs) {
		Intent intent = new Intent(this, MsApplication.getInstance().getPayTypeClass());
		intent.putExtra("pay", gs.getPrice());
		intent.putExtra("gid", gs.getId());
		startActivity(intent);
	}

	@Override
	public void onResponse(int statusCode, Object result, String commandType) {
		dismissLoading();
		// A status other than 1 only dismisses loading, so goods stays null and the list stays
		// empty.
		if (statusCode == 1) {
			if (commandType.equals("getGoodSetx")) {
				goods = JsonRecord.parseArray(result.toString(), ProductBundle.creator());
				GoodsAdapter2 adapter = new GoodsAdapter2(this, goods);
				goodsList.setAdapter(adapter);
			} else if (commandType.equals("recharge")) {
				if (MsApplication.getInstance().isHuawei() && MsApplication.getInstance().getMetaData("UMENG_CHANNEL").equals("330121")) {
					new JsonItem(result.toString());
				}
			}
		}
	}

	@Override
	public void initData() {
		userSpan = (UserItemView) findViewById(R.id.userSpan);
		userSpan.hideRechargeButton();
		goodsList = (MvListView) findViewById(R.id.goodsList);
		goodsList.setOnItemClickListener(this);
		setTitleText("充值中心");
	}

	/**
	 * Leaves for AccountActivity and finishes, so back does not return here.
	 */
	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, AccountActivity.class));
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// goods is the same list the adapter shows, so positions line up; it stays null until the
		// package list arrives.
		openPayment(this.goods.get(position));
	}

	@Override
	public boolean interceptBack() {
		// Finishes directly and returns true so the base class does nothing further with the back
		// press.
		finish();
		return true;
	}
}
