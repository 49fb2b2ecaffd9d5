/*
 * Supplies the avatar grid shown under a meet row in MeetAdapter, with one cell per user JsonItem
 * holding only a photo. Each bind resets the photo to the default head drawable before asking
 * ImageLoader for the avatar built from the user's username. That way a recycled cell never keeps
 * a previous user's face while the new image loads.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.model.JsonItem;
import app.model.UserProfile;
import app.storage.ImageLoader;

import com.ralsanix.app.R;

import java.util.List;

public class MeetUserAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	public List<JsonItem> meetUsers;
	public Context context;

	public MeetUserAdapter(Context context, List<JsonItem> meetUsers) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.meetUsers = meetUsers;
		this.context = context;
	}

	@Override
	public int getCount() {
		return meetUsers.size();
	}

	@Override
	public Object getItem(int location) {
		return meetUsers.get(location);
	}

	@Override
	public long getItemId(int location) {
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MeetUserViewHolder holder;
		JsonItem meetUser = meetUsers.get(position);
		if (convertView == null) {
			holder = new MeetUserViewHolder();
			convertView = inflater.inflate(R.layout.item_meet_user, null);
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			convertView.setTag(holder);
		} else {
			holder = (MeetUserViewHolder) convertView.getTag();
		}
		holder.photo.setImageResource(R.drawable.head);
		String url = UserProfile.buildUsernameUrl(meetUser.getString("username"));
		// The size argument here is 6, not the avatarSize that MeetAdapter passes for its own
		// rows.
		ImageLoader.getInstance(context).display(holder.photo, url, 6);
		return convertView;
	}

	public static class MeetUserViewHolder {
		public ImageView photo;
	}
}
