/*
 * Adapter for the goods grid: each Product becomes a cell whose price text depends on whether the
 * user's order list holds that good. setUserGoods supplies that list, and until it is set, or when
 * no order matches, every cell shows the price. Cells are recycled through a holder in the view's
 * tag, and the thumbnail is loaded through ImageLoader on every bind.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.GoodsOrder;
import app.model.Product;
import app.storage.ImageLoader;

import com.ralsanix.app.R;

import java.util.List;

/**
 * Grid of goods to buy (picture, title, price). Goods the user already holds show "已拥有" in
 * place of the price.
 */
public class GoodsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	public List<Product> goods;
	/**
	 * Null until setUserGoods is called; isOwned treats null as owning nothing.
	 */
	public List<GoodsOrder> userGoods;
	public Context context;

	public GoodsAdapter(Context context, List<Product> goods) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.goods = goods;
		this.context = context;
	}

	/**
	 * Only stores the list; cells already on screen keep their old price text until the caller
	 * calls notifyDataSetChanged.
	 */
	public void setUserGoods(List<GoodsOrder> userGoods) {
		this.userGoods = userGoods;
	}

	/**
	 * The same rule as GoodsDialog.isOwned: the first order with the good's id decides, and it
	 * counts only with a quantity above 0.
	 */
	private boolean isOwned(Product good) {
		if (userGoods != null) {
			for (GoodsOrder order : userGoods) {
				if (good.getGoodId().equals(order.getGoodId())) {
					// The loop returns at the first id match, so with orders [A qty 0, A qty 2]
					// good A counts as not owned.
					return order.getQuantity() > 0;
				}
			}
		}
		return false;
	}

	@Override
	public int getCount() {
		return goods.size();
	}

	@Override
	public Object getItem(int location) {
		return goods.get(location);
	}

	@Override
	public long getItemId(int location) {
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GoodsViewHolder holder;
		Product good = goods.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_goods, null);
			holder = new GoodsViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.goods_pic);
			holder.title = (TextView) convertView.findViewById(R.id.goods_title);
			holder.price = (TextView) convertView.findViewById(R.id.goods_price);
			convertView.setTag(holder);
		} else {
			holder = (GoodsViewHolder) convertView.getTag();
		}

		holder.title.setText(good.getTitle());
		if (isOwned(good)) {
			holder.price.setText("已拥有");
		} else {
			// A price of 30 shows as "30金币".
			holder.price.setText(good.getPrice() + "金币");
		}
		// No placeholder is set before the load, so a recycled cell shows the previous good's
		// picture until the new one arrives.
		ImageLoader.getInstance(context).display(holder.pic, good.getThumbnailUrl(), 0);
		return convertView;
	}

	public static class GoodsViewHolder {
		public ImageView pic;
		public TextView title;
		public TextView price;
	}
}
