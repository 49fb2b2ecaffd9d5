/*
 * Asks the server for the coupons that apply to one goods id and shows them in a list. When the
 * screen was started for a result, it returns the tapped coupon if that coupon is usable. The
 * request is sent from initListeners, after initData has created the list and the adapter.
 * onResponse replaces coupons and shows the empty label when nothing came back. The inner adapter
 * reads the activity's coupons list directly, so both always show the same data.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.base.MasterActivity;
import app.model.Coupon;
import app.model.JsonRecord;
import app.net.ApiManager;
import app.net.ResponseHandler;

import com.ralsanix.app.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Lists the user's coupons for the goods in the "gid" extra ("0" from the Me tab: all of them).
 * Started for a result (PayTypeActivity, request 1000), a tap on a usable coupon returns it as
 * result 1 with its JSON in the "coupon" extra.
 */
public class CouponListActivity extends MasterActivity implements AdapterView.OnItemClickListener, ResponseHandler.Callback2 {

	public ListView couponList;
	public TextView emptyView;
	public CouponAdapter adapter;
	public List<Coupon> coupons = new LinkedList<Coupon>();
	public String goodsId;

	@Override
	public void initViews() {
		setContentView(R.layout.activity_coupon_list);
		// A missing extra is sent as "0" in initListeners.
		goodsId = getIntent().getStringExtra("gid");
	}

	@Override
	public void initData() {
		setTitleText(getString(R.string.pay_coupon_title));
		couponList = (ListView) findViewById(R.id.couponList);
		emptyView = (TextView) findViewById(R.id.tv_coupon_empty);
		adapter = new CouponAdapter();
		couponList.setAdapter(adapter);
		couponList.setOnItemClickListener(this);
	}

	@Override
	public void initListeners() {
		showLoading();
		ResponseHandler request = new ResponseHandler(this, this, "getCoupons");
		request.putHeader("gid", goodsId == null ? "0" : goodsId);
		// The format header lists the fields read back into Coupon and gives expirydate a
		// yyyy-MM-dd pattern.
		request.putHeader("format", "{'id':'{id}','title':'{title}','amount':'{amount}','limits':'{limits}','expirydate':'{expirydate t=yyyy-MM-dd}','actived':'{actived}'}");
		ApiManager.getInstance().dispatch(request);
	}

	@Override
	public void onResponse(int statusCode, Object result, String commandType) {
		dismissLoading();
		// The list is cleared before the status check, so a failed request shows the empty label
		// rather than old coupons.
		coupons.clear();
		if (statusCode == 1) {
			coupons.addAll(JsonRecord.parseArray(result.toString(), Coupon.creator()));
		} else if (statusCode != 4) {
			showErrorCode(statusCode);
		}
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(coupons.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only a caller waiting for a result gets the coupon; the Me tab just shows the list.
		if (getCallingActivity() == null) {
			return;
		}
		Coupon coupon = coupons.get(position);
		if (!coupon.isActived()) {
			showToast("该优惠券不可用");
			return;
		}
		Intent data = new Intent();
		// The result code is 1, not RESULT_OK, and the callers check for that value.
		data.putExtra("coupon", coupon.toString());
		setResult(1, data);
		finish();
	}

	@Override
	public boolean interceptBack() {
		// Back always closes the screen without setting a result, so a caller waiting for one gets
		// RESULT_CANCELED.
		finish();
		return true;
	}

	public class CouponAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return coupons.size();
		}

		@Override
		public Object getItem(int position) {
			return coupons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(CouponListActivity.this).inflate(R.layout.item_coupon, null);
			}
			Coupon coupon = coupons.get(position);
			TextView amountView = (TextView) convertView.findViewById(R.id.tv_coupon_amount);
			TextView titleView = (TextView) convertView.findViewById(R.id.tv_coupon_title);
			amountView.setText("¥" + coupon.getAmount());
			titleView.setText(coupon.getTitle());
			((TextView) convertView.findViewById(R.id.tv_coupon_limits)).setText(coupon.getLimits());
			((TextView) convertView.findViewById(R.id.tv_coupon_date)).setText("有效期至" + coupon.getExpiryDate());
			// Only the amount colour shows whether a coupon can be used; unusable ones are still
			// listed.
			int color = getResources().getColor(coupon.isActived() ? R.color.pay_amount : R.color.pay_disabled);
			amountView.setTextColor(color);
			return convertView;
		}
	}
}
