/*
 * Adapter that turns each visitor record (a ChatSession) into a grid cell showing name and avatar.
 * Cells are recycled through a holder stored in the view's tag. On every bind the head placeholder
 * is set and an ImageLoader load starts from the visitor's username URL.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.ChatSession;
import app.model.UserProfile;
import app.storage.ImageLoader;

import com.ralsanix.app.R;

import java.util.List;

/**
 * Grid adapter for the latest visitors on the Me tab: avatar and name of each visitor.
 */
public class VisitAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * The caller's list is kept by reference; after changing it the caller must call
	 * notifyDataSetChanged.
	 */
	public List<ChatSession> visitors;
	public Context context;

	public VisitAdapter(Context context, List<ChatSession> visitors) {
		this.inflater = LayoutInflater.from(context);
		this.visitors = visitors;
		this.context = context;
	}

	@Override
	public int getCount() {
		return visitors.size();
	}

	@Override
	public Object getItem(int location) {
		return visitors.get(location);
	}

	@Override
	public long getItemId(int location) {
		// The position is the id, so ids are not stable across list changes.
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VisitViewHolder holder;
		ChatSession visitor = visitors.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_visit, null);
			holder = new VisitViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.name = (TextView) convertView.findViewById(R.id.taname);
			convertView.setTag(holder);
		} else {
			holder = (VisitViewHolder) convertView.getTag();
		}
		holder.name.setText(visitor.getName());
		// The placeholder is set before the load so a recycled cell never shows the previous
		// visitor's avatar while the new one loads.
		holder.photo.setImageResource(R.drawable.head);
		ImageLoader.getInstance(context).display(holder.photo,
				UserProfile.buildUsernameUrl(visitor.getUsername()), 6);
		return convertView;
	}

	public static class VisitViewHolder {
		public ImageView photo;
		public TextView name;
	}
}
