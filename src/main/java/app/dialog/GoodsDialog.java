/*
 * Shows a full-screen grid of goods loaded from the server, marks the ones the user already owns,
 * and on a tap either reports an owned item at once or asks the server to buy it. Every request
 * goes through ApiManager with a ResponseHandler tagged by a mark string, and onResponse branches
 * on that mark. The tapped item is kept in selectedGoods and read by the later buy and gift
 * responses, so those results always refer to the last tap. Subclasses receive each outcome
 * through onGoodsBought.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import app.adapter.GoodsAdapter;
import app.model.GoodsOrder;
import app.model.JsonRecord;
import app.model.Product;
import app.net.ApiManager;
import app.net.ResponseHandler;

import com.ralsanix.app.R;

import java.util.LinkedList;
import java.util.List;

public abstract class GoodsDialog extends Dialog implements ResponseHandler.Callback2,
		AdapterView.OnItemClickListener {

	public Context context;
	public GridView goodsGrid;
	public GoodsAdapter goodsAdapter;	
	public List<GoodsOrder> ownedGoods;
	public  List<Product> goodsList;
	public Product selectedGoods;
	public String userName;
	public String displayName;

	public GoodsDialog(Context context) {
		super(context, R.style.praise_dialog);
		this.context = context;
		setCancelable(true);
		this.userName = userName;
		this.displayName = displayName;

		setContentView(R.layout.dialog_goods);
		initViews();
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// The window is stretched to the full display width and height.
		int height = windowManager.getDefaultDisplay().getHeight();
		int width = windowManager.getDefaultDisplay().getWidth();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.width = width;
		p.height = height;
		getWindow().setAttributes(p);
		// Both requests are dispatched here without waiting. Either response may arrive first,
		// because each branch of onResponse updates only its own list and then refreshes the
		// adapter.
		loadUserGoods();
		loadGoods();
	}

	private void loadGoods() {//读取礼物列表
		ApiManager manager = ApiManager.getInstance();
		ResponseHandler rh = new ResponseHandler(context, this, "getGoods");
		rh.setPriority(1);
		rh.putHeader("cid", 18);
		manager.dispatch(rh);
	}

	private void loadUserGoods() {//获取用户礼物列表
		ApiManager manager = ApiManager.getInstance();
		ResponseHandler rh = new ResponseHandler(context, this, "getUserGoods");
		rh.setPriority(5);
		manager.dispatch(rh);		
	}

	private void sendGift(String goodId, String goodTitle, int goodBuy) {//发送礼物
		ApiManager manager = ApiManager.getInstance();
		ResponseHandler rh = new ResponseHandler(context, this, "setGift");
		rh.putHeader("username", userName);
		rh.putHeader("name", displayName);
		rh.putHeader("title", goodTitle);
		rh.putHeader("goodid", goodId);
		rh.putHeader("qty", 1);
		rh.putHeader("buy", goodBuy);
		manager.dispatch(rh);
	}

	public void buyGoods(Product selectedGoods) {
		ApiManager manager = ApiManager.getInstance();
		ResponseHandler rh = new ResponseHandler(context, this, "BuyGoods");
		rh.putHeader("id", selectedGoods.getGoodId());
		manager.dispatch(rh);
	}

	/**
	 * goodsList must stay the same list object the adapter was built on, because onResponse fills
	 * it in place instead of replacing it.
	 */
	public void initViews() {
		goodsGrid = (GridView) findViewById(R.id.goodsList);
		ownedGoods = new LinkedList<GoodsOrder>();
		goodsList = new LinkedList<Product>();
		goodsAdapter = new GoodsAdapter(context, goodsList);
		goodsGrid.setAdapter(goodsAdapter);
		goodsGrid.setOnItemClickListener(this);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onResponse(int status, Object data, String mark) {
		if (mark.equals("getGoods")) {
			if (status == 1) {
				// New products are appended to the adapter's own list, so a repeated getGoods
				// response would add every item a second time.
				goodsList.addAll(JsonRecord.parseArray(data.toString(),
						Product.creator()));
				goodsAdapter.notifyDataSetChanged();
			}
		} else if (mark.equals("getUserGoods")) {
			if (status == 1) {
				// ownedGoods is replaced by the parsed list and handed to the adapter, so both
				// isOwned and the grid see the server's view of what is owned.
				this.ownedGoods = JsonRecord.parseArray(data.toString(),
						GoodsOrder.creator());
				goodsAdapter.setUserGoods(ownedGoods);
				goodsAdapter.notifyDataSetChanged();
			}
		} else if (mark.equals("BuyGoods")) {
			if (status == 1) {
				Toast.makeText(context, "购买成功", Toast.LENGTH_LONG).show();
				// A failed status 3 is passed on unchanged. Any other status is ignored, and the
				// dialog stays open.
				onGoodsBought(1, selectedGoods);
				dismiss();
			} else if (status == 3) {
				onGoodsBought(status, selectedGoods);
				dismiss();
			}
		} else if (mark.equals("setGift")) {// 发送礼物
			if (status == 1) {
				onGoodsBought(1, selectedGoods);
				dismiss();
			} else if (status == 2) {
				MessageDialog d = new MessageDialog(context)
						.setTitleText("提示");
				d.setMessage("确认购买" + selectedGoods.getTitle() + "并送给"
						+ displayName);
				d.setPositiveButtonLabel("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendGift(selectedGoods.getGoodId(),
										selectedGoods.getTitle(), 1);
							}
						});
				d.setNegativeButtonText("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				d.show();
			} else if (status == 3) {
				onGoodsBought(status, selectedGoods);
				dismiss();
			}
		}
	}

	/**
	 * Returns true only when the first order whose id matches has a quantity above 0. A first
	 * match with quantity 0 ends the scan, so the orders [A qty 0, A qty 2] give false. A null
	 * list gives false, and idString must not be null.
	 */
	public Boolean isOwned(String idString) {
		if(ownedGoods!=null){
			for(int i=0;i<ownedGoods.size();i++){
				 if (idString.equals(ownedGoods.get(i).getGoodId())) {
					 if (ownedGoods.get(i).getQuantity() > 0) {
		                   return true;
					 }else break;
                   }else continue;
            }
		}	
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes goodsList directly, because the grid's adapter was built on that
		// list.
		selectedGoods = goodsList.get(position);
		if (isOwned(selectedGoods.getGoodId())) {// 如果已经购买此物品
			onGoodsBought(1, selectedGoods);
			dismiss();
		} else
			buyGoods(selectedGoods);
	}

	public abstract void onGoodsBought(int result, Product good);
}
