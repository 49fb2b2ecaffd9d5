/*
 * Adapter that turns each UserProfile in the list into a row with name, VIP mark, an age and
 * height line, and the raw profile text. Rows are recycled through a holder kept in the view's
 * tag. The avatar placeholder is set on every bind, but the ImageLoader load is skipped when the
 * parent is a ModifyListView reporting isMeasured().
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.UserProfile;
import app.storage.ImageLoader;

import com.meta.chat.view.ModifyListView;
import com.ralsanix.app.R;

import java.util.List;

/**
 * Rows of a user list (follows, fans, visitors): avatar, name, VIP mark, age, height and profile.
 */
public class WallAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * The caller's list is kept by reference; after changing it the caller must call
	 * notifyDataSetChanged.
	 */
	public List<UserProfile> users;
	public Context context;

	public WallAdapter(Context context, List<UserProfile> users) {
		this.inflater = LayoutInflater.from(context);
		this.users = users;
		this.context = context;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int location) {
		return users.get(location);
	}

	@Override
	public long getItemId(int location) {
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WallViewHolder holder;
		UserProfile user = users.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_wall, null);
			holder = new WallViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.name = (TextView) convertView.findViewById(R.id.taname);
			holder.vip = (TextView) convertView.findViewById(R.id.tv_vip);
			holder.info = (TextView) convertView.findViewById(R.id.tv_info);
			holder.profile = (TextView) convertView.findViewById(R.id.tv_profile);
			convertView.setTag(holder);
		} else {
			holder = (WallViewHolder) convertView.getTag();
		}
		holder.name.setText(user.getName());
		// Both states are set because a recycled row may still show the VIP mark from another
		// user.
		holder.vip.setVisibility(user.isVip() ? View.VISIBLE : View.GONE);
		String info = user.getAge() + "岁";
		// Height is appended only when positive: age 25 with height 170 gives "25岁  170cm", and
		// height 0 gives just "25岁".
		if (user.getHeight() > 0)
			info += "  " + user.getHeight() + "cm";
		holder.info.setText(info);
		holder.profile.setText(user.getProfileRaw());
		holder.photo.setImageResource(R.drawable.head);
		// Avatars load on the layout pass only, as in TaMessageAdapter.
		if (!(parent instanceof ModifyListView) || !((ModifyListView) parent).isMeasured()) {
			ImageLoader.getInstance(context).display(holder.photo,
					UserProfile.buildUsernameUrl(user.getUsername()), 6);
		}
		return convertView;
	}

	public static class WallViewHolder {
		public ImageView photo;
		public TextView name;
		public TextView vip;
		public TextView info;
		public TextView profile;
	}
}
