/*
 * Lists the user's goods orders. Each row has a square picture, an HTML title and a second line.
 * Promotion and gift orders show their date as month and day, and other orders show the quantity.
 * The picture is sized from the parent's current width on every bind and loaded through
 * ImageLoader.
 */
package app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.GoodsOrder;
import app.storage.ImageLoader;

import com.ralsanix.app.R;

import java.util.List;

public class UserGoodsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	public List<GoodsOrder> userGoods;
	public Context context;

	public UserGoodsAdapter(Context context, List<GoodsOrder> goods) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.userGoods = goods;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return userGoods.size();
	}

	@Override
	public Object getItem(int location) {
		return userGoods.get(location);
	}

	@Override
	public long getItemId(int location) {
		return location;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserGoodsViewHolder holder = new UserGoodsViewHolder();
		GoodsOrder goodsOrder = userGoods.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_usergood, null);
			holder = new UserGoodsViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.pic);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.qty = (TextView) convertView.findViewById(R.id.qty);
			convertView.setTag(holder);
		} else {
			holder = (UserGoodsViewHolder) convertView.getTag();
		}
		
		holder.title.setText(Html.fromHtml(goodsOrder.getTitle()));
		if (goodsOrder.isPromotionGood() || goodsOrder.isGiftGood()) {
			holder.qty.setText(goodsOrder.formatDate("MM月dd日"));
		} else {
			holder.qty.setText("数量：" + goodsOrder.getQuantity());
		}

		// The picture side is the parent width divided by 10, truncated, then doubled: both 1080
		// and 1085 give 216 pixels. A parent that has not been laid out yet has width 0, which
		// makes the picture 0 by 0.
		int width = parent.getWidth() / 10 * 2;
		// New params are built on every bind and replace whatever size the layout gave the
		// picture.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
		holder.pic.setLayoutParams(params);
		
		// The picture URL comes from the order itself, and the size argument passed is 0.
		ImageLoader.getInstance(context).display(holder.pic, goodsOrder.getPicUrl(), 0);
		
		return convertView;
	}

	public static class UserGoodsViewHolder {
		public ImageView pic;
		public TextView title, qty;
	}
}
