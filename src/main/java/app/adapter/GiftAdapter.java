/*
 * Adapter that shows each Product in the gift list as a grid cell, recycling cells through a
 * holder stored in the view's tag. getView sets title and count, puts the gift placeholder in the
 * picture and starts a thumbnail load only when the product has a thumbnail URL.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.Product;
import app.storage.ImageLoader;

import com.ralsanix.app.R;

import java.util.List;

/**
 * Grid of received gifts: picture, title and count.
 */
public class GiftAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * The caller's list is kept by reference; after changing it the caller must call
	 * notifyDataSetChanged.
	 */
	public List<Product> gifts;
	public Context context;

	public GiftAdapter(Context context, List<Product> gifts) {
		this.inflater = LayoutInflater.from(context);
		this.gifts = gifts;
		this.context = context;
	}

	@Override
	public int getCount() {
		return gifts.size();
	}

	@Override
	public Object getItem(int location) {
		return gifts.get(location);
	}

	@Override
	public long getItemId(int location) {
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GiftViewHolder holder;
		Product gift = gifts.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_gift, null);
			holder = new GiftViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.pic);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.qty = (TextView) convertView.findViewById(R.id.tv_number);
			convertView.setTag(holder);
		} else {
			holder = (GiftViewHolder) convertView.getTag();
		}
		holder.title.setText(gift.getTitle());
		// The count is shown with an x in front, so a quantity of 3 reads "x3".
		holder.qty.setText("x" + gift.getQty());
		// The placeholder is set on every bind, so a recycled cell never keeps the last gift's
		// picture; when the URL is empty it stays.
		holder.pic.setImageResource(R.drawable.dialog_gift);
		if (gift.getThumbnailUrl().length() > 0)
			ImageLoader.getInstance(context).display(holder.pic, gift.getThumbnailUrl(), 0);
		return convertView;
	}

	public static class GiftViewHolder {
		public ImageView pic;
		public TextView title;
		public TextView qty;
	}
}
