/*
 * Lists shop product bundles. Each row shows a title, an HTML description, a price and a picture,
 * plus a five-column grid of the bundle's packages when it has any. getView fills a recycled row
 * through GoodsViewHolder, loadGoodPic fetches the picture asynchronously, and bindPackages sizes
 * the grid and attaches a PackageAdapter to it. The adapter registers itself as the click listener
 * of every row's package grid, and onItemClick opens showGoodsInfo, a dialog for one package. The
 * context must be an Activity, because the dialog width is read from its window manager.
 */
package app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.AppConfig;
import app.model.JsonItem;
import app.model.ProductBundle;
import app.storage.ImageLoader;
import app.util.CommonUtils;

import com.meta.chat.view.IconView;
import com.ralsanix.app.R;

import java.util.LinkedList;
import java.util.List;

public class GoodsAdapter2 extends BaseAdapter implements AdapterView.OnItemClickListener{

	private LayoutInflater inflater;
	public List<ProductBundle> goods;
	public Context context;

	public GoodsAdapter2(Context context, List<ProductBundle> goods) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.goods = goods;
		this.context = context;
	}

	@Override
	public int getCount() {
		return goods.size();
	}

	/**
	 * The row count is the item count divided by five and rounded up, and each row gets 35dp of
	 * height in a fixed 250dp-wide grid. For example, 7 items give 2 rows and 70dp, and 10 items
	 * give exactly 2 rows.
	 */
	private void bindPackages(View convertView, ViewGroup parent, GoodsViewHolder holder, ProductBundle goodSet) {
		List<JsonItem> packages = new LinkedList<JsonItem>();

		int rows = 0;
		if (goodSet.getItems().size() % 5 != 0) {
			rows = (goodSet.getItems().size() / 5) + 1;
		} else {
			rows = goodSet.getItems().size() / 5;
		}
		holder.packageList.setNumColumns(5);
		holder.packageList.getLayoutParams().width = CommonUtils.dpToPx(250);
		holder.packageList.getLayoutParams().height = CommonUtils.dpToPx(rows * 35);

		// The items are copied into a fresh list, so the PackageAdapter does not hold the bundle's
		// own list.
		packages.addAll(goodSet.getItems());

		PackageAdapter packageAdapter = new PackageAdapter(context, packages);
		holder.packageList.setAdapter(packageAdapter);
	}

	@Override
	public Object getItem(int location) {
		return goods.get(location);
	}

	@Override
	public long getItemId(int location) {
		return location;
	}

	private void loadGoodPic(GoodsViewHolder holder, ViewGroup parent, int pos, final String pic) {
		final TextView picView = holder.pic;
		// The URL is stored as the view's tag so the callback can tell whether the row was rebound
		// to another product before the bitmap arrived. A mismatched tag drops the bitmap instead
		// of showing a stale picture in a recycled row.
		picView.setTag(pic);
		ImageLoader.getInstance(context).load(pic, picView.getWidth(),picView.getHeight(), 0, new ImageLoader.ImageLoadCallback() {
			@Override
			public void onLoaded(Bitmap bmp, String url) {

				if (bmp != null) {
					if (!picView.getTag().toString().equals(url))
						return;
					picView.setBackgroundDrawable(new BitmapDrawable(bmp));
				}
			}

			@Override
			public void onProgress(int progress) {
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup root) {
		GoodsViewHolder holder;
		final ProductBundle good = goods.get(position);
		// A new layout is inflated only when no convertView is offered, and its child views are
		// cached in the holder stored as the view's tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_shop_good, null);
			holder = new GoodsViewHolder();
			holder.pic = (TextView) convertView.findViewById(R.id.pic);
			holder.des = (TextView) convertView.findViewById(R.id.des);
			holder.goodName = (TextView) convertView.findViewById(R.id.goodname);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.packageList = (GridView) convertView.findViewById(R.id.goodsPackageList);
			convertView.setTag(holder);
		} else {
			holder = (GoodsViewHolder) convertView.getTag();
		}
		// An empty or null description hides the field. Because rows are recycled, the non-empty
		// case must set the field visible again.
		if (TextUtils.isEmpty(good.getDescription())) {
			holder.des.setVisibility(View.GONE);
		} else {
			holder.des.setVisibility(View.VISIBLE);
			holder.des.setText(Html.fromHtml(good.getDescription()));
		}
		holder.price.setText(good.getPriceText() + "元");
		holder.goodName.setText(Html.fromHtml(good.getTitle()));
		loadGoodPic(holder, root, position, good.getPicUrl());

		// The grid is shown only when the string form of the bundle's item collection is longer
		// than 10 characters. Otherwise it is hidden, so a recycled row does not keep an old grid.
		if (good.getItems().toString().length() > 10) {
			holder.packageList.setVisibility(View.VISIBLE);
			bindPackages(convertView, root, holder, good);
			holder.packageList.setOnItemClickListener(this);
		} else {
			holder.packageList.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Builds and shows a dialog for one package item, reading its pic, des, id, qty and name
	 * fields.
	 */
	private void showGoodsInfo(final JsonItem goods2) {
		final View view = LayoutInflater.from(context).inflate(R.layout.dialog_goods_info, null);
		TextView name = (TextView) view.findViewById(R.id.goods_name);
		final ImageView picView = (ImageView) view.findViewById(R.id.iv_img);
		TextView desView = (TextView) view.findViewById(R.id.goods_des);
		TextView cancelView = (IconView) view.findViewById(R.id.btn_cancel);

		String pic = goods2.getString("pic");
		if (pic.length() > 0 && !pic.startsWith("http://")) {
			pic = AppConfig.BASE_URL + pic;
		}
		String des = goods2.getString("des");
		// For three specific ids the name is prefixed with the qty field, and the first two also
		// get the 个月 unit. Every other id shows the name alone.
		if (goods2.getString("id").equals("42dbe655-0e10-4574-87fa-f49ee52d9ba1")) {
			name.setText(goods2.getString("qty") + "个月" + goods2.getString("name"));
		} else if (goods2.getString("id").equals("a4411af6-1a23-4f3d-9dd9-7b0ed7584dcc")) {
			name.setText(goods2.getString("qty") + "个月" + goods2.getString("name"));
		} else if (goods2.getString("id").equals("d98d3ce9-82c4-4e91-b9c0-d1344ccb3657")) {
			name.setText(goods2.getString("qty") + goods2.getString("name"));
		} else {
			name.setText(goods2.getString("name"));
		}
		// The item's own HTML description comes first. Only when it is empty does a fixed text,
		// chosen by the same three ids, fill in.
		if (des.length() > 0) {
			desView.setText(Html.fromHtml(des));
		} else {
			if (goods2.getString("id").equals("42dbe655-0e10-4574-87fa-f49ee52d9ba1")) {
				desView.setText(Html.fromHtml("<font color='#ff0033'>VIP服务特权：</font><br>1、VIP尊贵徽章；<br/>2、无限制使用发语音、图片、小视频等功能。"));
			} else if (goods2.getString("id").equals("a4411af6-1a23-4f3d-9dd9-7b0ed7584dcc")) {
				desView.setText(Html.fromHtml("<font color='#ff0033'>享受的特权：</font><br>1、在服务期内和心仪的人可以无限制的畅聊。<br/>"));
			} else if (goods2.getString("id").equals("d98d3ce9-82c4-4e91-b9c0-d1344ccb3657")) {
				desView.setText(Html.fromHtml("金币可以用来购买心仪的礼物送给你喜欢的TA，向TA表明你的心意。"));
			} else {
				desView.setText("送给心仪的Ta，表达你的心意");
			}
		}
		
		// This uses the same tag check as loadGoodPic, and the picture is requested at 500 by 500.
		picView.setTag(pic);
		ImageLoader.getInstance(context).load(pic, 500, 500, 0, new ImageLoader.ImageLoadCallback() {
			@Override
			public void onLoaded(Bitmap bmp, String url) {
				if (bmp != null) {
					if (!picView.getTag().toString().equals(url))
						return;
					picView.setImageBitmap(bmp);
				}
			}

			@Override
			public void onProgress(int progress) {
			}
		});
		// The dialog is shown first and its window content is replaced afterwards. The content is
		// a square four-fifths of the display width: a 1080-pixel-wide display gives 864 by 864.
		// The cast to Activity fails if the context is not one.
		final AlertDialog dialog = new AlertDialog.Builder(context).show();
		int width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() * 4 / 5;
		dialog.getWindow().setContentView(view, new FrameLayout.LayoutParams(width, width));
		
		// The listener captures the final dialog reference, so the cancel button closes the same
		// dialog it belongs to.
		cancelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Only clicks from a package grid are handled, checked by the grid's id. The clicked item
		// is a JsonItem from the list given to PackageAdapter.
		if (parent.getId() == R.id.goodsPackageList) {
			showGoodsInfo((JsonItem) parent.getItemAtPosition(position));
		}
		
	}
	
	/**
	 * Caches one row's child views so each rebind skips findViewById.
	 */
	public static class GoodsViewHolder {
		public GridView packageList;
		public TextView pic;
		public TextView goodName, des, price;
	}

}
