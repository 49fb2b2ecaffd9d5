/*
 * Adapter for the grid of items inside a package: each JsonItem becomes a cell with its quantity
 * and picture. getView reads the "qty" and "pic" string fields from the item, turns a relative
 * picture path into a full URL on the current API host, and passes it to ImageLoader. Cells are
 * recycled through a holder kept in the view's tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.AppConfig;
import app.model.JsonItem;
import app.storage.ImageLoader;

import com.ralsanix.app.R;

import java.util.List;

/**
 * Cells of a package's item grid (GoodsAdapter2): the item's picture and quantity. getItem gives the
 * JsonItem, which the tap opens in the goods info dialog.
 */
public class PackageAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * The caller's list is kept by reference; getItem returns these same JsonItem objects.
	 */
	public List<JsonItem> items;
	public Context context;

	public PackageAdapter(Context context, List<JsonItem> items) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int location) {
		return items.get(location);
	}

	@Override
	public long getItemId(int location) {
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PackageViewHolder holder;
		JsonItem item = items.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_package, null);
			holder = new PackageViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.iv_package_pic);
			holder.qty = (TextView) convertView.findViewById(R.id.tv_package_qty);
			convertView.setTag(holder);
		} else {
			holder = (PackageViewHolder) convertView.getTag();
		}
		// The quantity string is shown as read, so "2" becomes "x2".
		holder.qty.setText("x" + item.getString("qty"));
		// Same rule as the goods info dialog: a relative picture path is on the API host.
		String pic = item.getString("pic");
		// For example, "img/a.png" becomes AppConfig.BASE_URL followed by "img/a.png". An empty
		// path is passed on unchanged, and BASE_URL is read at bind time, so it follows a host
		// change made by setBaseUrl.
		if (pic.length() > 0 && !pic.startsWith("http://")) {
			pic = AppConfig.BASE_URL + pic;
		}
		ImageLoader.getInstance(context).display(holder.pic, pic, 0);
		return convertView;
	}

	public static class PackageViewHolder {
		public ImageView pic;
		public TextView qty;
	}
}
