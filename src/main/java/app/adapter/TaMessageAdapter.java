/*
 * Lists chat threads with one row per conversation partner: name, last message, relative time,
 * unread badge and avatar. Rows are recycled through TaMessageViewHolder, and one default round
 * avatar is built lazily and shared by all rows. The real avatar is requested only when the parent
 * is a ModifyListView whose isMeasured() returns false. Under any other parent the placeholder
 * stays.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.ChatSession2;
import app.model.UserProfile;
import app.storage.ImageLoader;
import app.util.CommonUtils;
import app.util.ImageUtil;

import com.meta.chat.view.ModifyListView;
import com.ralsanix.app.R;

import java.net.URLDecoder;
import java.util.List;

public class TaMessageAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	public List<ChatSession2> threads;
	public Context context;
	/**
	 * Avatar size in dp, used for both the placeholder and the loaded image.
	 */
	public int avatarSize = 40;

	public TaMessageAdapter(Context context, List<ChatSession2> tas) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.threads = tas;
		this.context = context;
	}

	private Drawable defaultHead;

	/**
	 * Builds the round placeholder at avatarSize dp on first use and caches it for later rows.
	 */
	private Drawable getDefaultHead() {
		if (defaultHead == null) {
			defaultHead = ImageUtil.toRoundDrawable(
					(BitmapDrawable) context.getResources().getDrawable(R.drawable.head), CommonUtils.dpToPx(avatarSize));
		}
		return defaultHead;
	}

	@Override
	public int getCount() {
		return threads.size();
	}

	@Override
	public Object getItem(int location) {
		return threads.get(location);
	}

	@Override
	public long getItemId(int location) {
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TaMessageViewHolder holder;
		final ChatSession2 thread = threads.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_message_ta, null);
			holder = new TaMessageViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.lastMsg = (TextView) convertView.findViewById(R.id.lastMsg);
			holder.lastTime = (TextView) convertView.findViewById(R.id.lastTime);
			holder.taName = (TextView) convertView.findViewById(R.id.taname);
			holder.unread = (TextView) convertView.findViewById(R.id.unread);
			holder.lastView = convertView.findViewById(R.id.lastView);
			convertView.setTag(holder);
		} else {
			holder = (TaMessageViewHolder) convertView.getTag();
		}

		// The last message is URL-decoded and then parsed as HTML. URLDecoder.decode(String) uses
		// the platform default charset and throws IllegalArgumentException on a malformed %
		// sequence; the message is then shown as it came.
		try {
			Spanned spanned = Html.fromHtml(URLDecoder.decode(thread.getLastMsg()));
			holder.lastMsg.setText(spanned);
		} catch (IllegalArgumentException e) {
			holder.lastMsg.setText(thread.getLastMsg());
		}
		holder.lastTime.setText(CommonUtils.formatRelativeTime(thread.getTime()));
		holder.taName.setText(thread.getName());
		// A positive count shows the badge. Zero or less makes it INVISIBLE rather than GONE, so
		// the row keeps the badge's space.
		if(thread.getUnread()>0){
			holder.unread.setText(""+thread.getUnread());
			holder.unread.setVisibility(View.VISIBLE);
		}else{
			holder.unread.setVisibility(View.INVISIBLE);
		}
		// The placeholder always goes in first, so a recycled row drops the previous partner's
		// face even when no load follows.
		holder.photo.setImageDrawable(getDefaultHead());

		// When isMeasured() is true, this bind skips the network request and leaves only the
		// placeholder.
		if (parent instanceof ModifyListView && !((ModifyListView) parent).isMeasured()) {
			String url = UserProfile.buildUsernameUrl(thread.getUsername());
			ImageLoader.getInstance(context).display(holder.photo, url, avatarSize);
		}

		return convertView;
	}

	public static class TaMessageViewHolder {
		public ImageView photo;
		public TextView lastMsg;
		public TextView lastTime;
		public TextView taName;
		public View lastView;
		public TextView unread;
	}

}
