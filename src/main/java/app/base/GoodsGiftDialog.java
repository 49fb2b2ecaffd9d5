/*
 * Shows a full-screen grid of goods and gifts the tapped one to recipientName, reporting the
 * outcome to subclasses through onGiftResult. On creation it requests the user's purchased goods
 * and the goods catalogue, and the replies fill userGoods and goods and refresh the shared
 * GoodsAdapter. A tap stores selectedGoods and sends a setGift check with buy 0. A reply of 1 or 3
 * ends the dialog, while 2 asks the user to confirm and then resends with buy 1. selectedGoods
 * must therefore still hold the tapped item when each reply arrives.
 */
package app.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralsanix.app.R;

import java.util.LinkedList;
import java.util.List;

import app.adapter.GoodsAdapter;
import app.dialog.MessageDialog;
import app.model.GoodsOrder;
import app.model.JsonRecord;
import app.model.Product;
import app.net.ApiManager;
import app.net.ResponseHandler;

/**
 * 
 * 商品赠送
 * 
 */
 
public abstract class GoodsGiftDialog extends Dialog implements ResponseHandler.Callback2,AdapterView.OnItemClickListener {
	public Context context;
	public GridView goodsGrid;
	public List<Product> goods;
	public GoodsAdapter goodsAdapter;
	public Product selectedGoods;
	public String username;
	public String recipientName;
	public List<GoodsOrder> userGoods;//用户购买清单
	

	public GoodsGiftDialog(Context context,String username,String recipientName) {
		super(context, R.style.praise_dialog);
		this.context = context;
		setCancelable(true);
		this.username=username;
		this.recipientName=recipientName;
		setContentView(R.layout.dialog_goods);
		initViews();
		 
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int height = windowManager.getDefaultDisplay().getHeight();
        int width = windowManager.getDefaultDisplay().getWidth();
        WindowManager.LayoutParams lay = getWindow().getAttributes();
        // Sizes the dialog window to the full display width and height.
        lay.width = width;
        lay.height = height;
	    getWindow().setAttributes(lay);	
	    loadUserGoods();
		loadGoods();
		
	}

	private void loadGoods() {
		ResponseHandler handler=new ResponseHandler(context, this, "getGoods");
		// The two loads use different priorities, 1 for the catalogue and 5 for the user's goods;
		// ApiManager decides how these are applied.
		handler.setPriority(1);
		ApiManager.getInstance().dispatch(handler);
		
	}
	private void loadUserGoods(){
		ResponseHandler handler=new ResponseHandler(context, this, "getUserGoods");
		handler.setPriority(5);
		ApiManager.getInstance().dispatch(handler);
		
	}
	private void requestGift(String goodId,String goodname,int buytype){
		ResponseHandler handler=new ResponseHandler(context, this, "setGift");
		handler.putHeader("username", username);
		handler.putHeader("name", recipientName);
		handler.putHeader("title", goodname);
		handler.putHeader("goodid", goodId);
		handler.putHeader("qty", 1);
		handler.putHeader("buy", buytype);//1=直接购买，0=先检查
		ApiManager.getInstance().dispatch(handler);
		
	}

	public void initViews() {
		goodsGrid = (GridView) findViewById(R.id.goodsList); 
		userGoods= new LinkedList<GoodsOrder>();
		goods = new LinkedList<Product>();
		goodsAdapter = new GoodsAdapter(context, goods);
		goodsGrid.setAdapter(goodsAdapter);
		 
		goodsGrid.setOnItemClickListener(this);
		
	}

 
	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onResponse(int requestCode, Object attach, String requestTag) {  
		if (requestTag.equals("getGoods")) {
			if(requestCode == 1) {
				// Catalogue entries are appended rather than replaced, so a second reply would
				// duplicate the grid.
				this.goods.addAll( JsonRecord.parseArray(attach.toString(),Product.creator()));
				this.goodsAdapter.notifyDataSetChanged();
			}
		} else if (requestTag.equals("getUserGoods")) {
			if(requestCode == 1) {
				// The user's goods list is replaced rather than appended, and handed to the
				// adapter.
				this.userGoods= JsonRecord.parseArray(attach.toString(),GoodsOrder.creator());
				this.goodsAdapter.setUserGoods(userGoods);
				this.goodsAdapter.notifyDataSetChanged();
			} 
		}else if(requestTag.equals("setGift")){
			if(requestCode == 1) { //已经购过或成功购买  
				onGiftResult(1,selectedGoods);
				dismiss();
				return;
			}else if(requestCode ==2) {
				MessageDialog dialog=new MessageDialog(context).setTitleText("提示");
				dialog.setMessage("确认购买"+selectedGoods.getTitle()+"并送给"+recipientName);
				dialog.setPositiveButtonLabel("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestGift(selectedGoods.getGoodId(),selectedGoods.getTitle(),1);
					}
				});
				dialog.setNegativeButtonText("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
					
				 
			}else if(requestCode ==3) { 
				onGiftResult(requestCode,selectedGoods); 
				dismiss(); 
			}
			
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes goods directly, which works because the adapter was built on this same
		// list.
		selectedGoods=goods.get(position); 
		requestGift(selectedGoods.getGoodId(),selectedGoods.getTitle(),0);
	}
 
	/**
	 * 购买的结果
	 * @param code 状态码 1=成功赠送【已经买过】
	 * @param selectedProduct 赠送的商品
	 */
	public abstract void onGiftResult(int code,Product selectedProduct);
	  
}
