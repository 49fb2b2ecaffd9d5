/*
 * Adapter for the profile photo grid, where each entry of the string list is an id that getView
 * classifies into a cell kind. The tip text is hidden first and shown only for the ask-for-photos
 * cell, and each photo cell sets the head placeholder before starting an ImageLoader load from a
 * URL built by UserProfile. Cells are recycled through a holder in the view's tag.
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

import com.ralsanix.app.R;

import java.util.List;

/**
 * Photo grid cells by id: "addimg" is an empty slot, "U" + username the avatar, "obtain_photo" the
 * ask-for-photos cell, anything else an album photo.
 */
public class PhotoAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	public List<String> photos;
	public Context context;

	public PhotoAdapter(Context context, List<String> photos) {
		this.inflater = LayoutInflater.from(context);
		this.photos = photos;
		this.context = context;
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int location) {
		return photos.get(location);
	}

	@Override
	public long getItemId(int location) {
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhotoViewHolder holder;
		String id = photos.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_photo, null);
			holder = new PhotoViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.text = (TextView) convertView.findViewById(R.id.tv_tips);
			convertView.setTag(holder);
		} else {
			holder = (PhotoViewHolder) convertView.getTag();
		}
		// The tip is hidden on every bind because a recycled cell may come from an "obtain_photo"
		// entry with its tip still visible.
		holder.text.setVisibility(View.GONE);
		// Exact ids are tested before the "U" prefix. Any other id starting with U counts as an
		// avatar, so an album id beginning with U would take that branch.
		if (id.equals("addimg")) {
			holder.photo.setImageResource(R.drawable.scr_add_photo);
		} else if (id.equals("obtain_photo")) {
			holder.photo.setImageResource(R.drawable.scr_add_photo);
			// Only this cell shows a tip; "addimg" uses the same picture with no text.
			holder.text.setText("问Ta要照片");
			holder.text.setVisibility(View.VISIBLE);
		} else if (id.startsWith("U")) {
			// For "Ualice" the prefix is dropped and the avatar URL is built for username "alice".
			holder.photo.setImageResource(R.drawable.head);
			// Radius 3 matches the memory key ProfileViewPhoto evicts after a new avatar.
			ImageLoader.getInstance(context).display(holder.photo,
					UserProfile.buildUsernameUrl(id.substring(1)), 3);
		} else {
			holder.photo.setImageResource(R.drawable.head);
			// Any id that is not one of the special values or "U"-prefixed is treated as an album
			// photo id and resolved through buildAvatarUrl.
			ImageLoader.getInstance(context).display(holder.photo, UserProfile.buildAvatarUrl(id), 3);
		}
		return convertView;
	}

	public static class PhotoViewHolder {
		public ImageView photo;
		public TextView text;
	}
}
