/*
 * Abstract list adapter for meet postings. Each row shows the poster's avatar and name, the
 * subject, time, fee and plans. A row with a nonzero flag shows a request button; its click goes
 * to the subclass's onRequestMeet, but only after checkAvatarUploaded confirms that the current
 * user has an avatar. A row with flag zero instead shows the users already attached to the meet,
 * in a grid backed by MeetUserAdapter. Clicks on the poster's avatar or on a grid cell open
 * TaProfileActivity for that user.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.AppConfig;
import app.model.JsonItem;
import app.model.UserGroup;
import app.model.UserProfile;
import app.storage.AccountStore;
import app.storage.ImageLoader;
import app.util.CommonUtils;
import app.util.DialogHelper;
import app.util.ImageUtil;
import app.util.Logger;

import com.meta.chat.MySuccessActivity;
import com.meta.chat.TaProfileActivity;
import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

import java.util.LinkedList;
import java.util.List;

public abstract class MeetAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private LayoutInflater inflater;
	public List<UserGroup> meets;
	public Context context;
	public AccountStore userSession;
	/**
	 * Avatar edge length in dp, used both for the round placeholder and for image loading.
	 */
	public int avatarSize = 40;

	public MeetAdapter(Context context, List<UserGroup> meets) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.meets = meets;
		this.context = context;
		this.userSession = new AccountStore(context);
		if (AppConfig.appId.equals("6"))
			avatarSize = 40;
	}

	/**
	 * Static entry point used by the request button listener. It returns true only when the
	 * current user's avatar is flagged as uploaded.
	 */
	public static boolean ensureAvatar(final MeetAdapter adapter) {
		return adapter.checkAvatarUploaded();
	}

	private boolean checkAvatarUploaded() {
		final AccountStore userSession = new AccountStore(context);
		// The avatar state is read from the isProstate8 flag of the stored user.
		boolean avatarUploaded = userSession.getUser().isProstate8();
		if (!avatarUploaded) {
			// When there is no avatar, a dialog is shown and false is returned at once, so the
			// caller does not go on with the request. The dialog's callback later starts an
			// activity where the user can upload a photo.
			DialogHelper.showDialog(context, "为了体现您的约会诚意,请先上传头像!有头像的用户约会成功几率提升3倍",
					new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							Intent intent = new Intent();
							intent.setClass(context, MySuccessActivity.class);
							intent.putExtra("profileType", "photo");
							// For appId 4 or 6, the target class is replaced by one loaded by the
							// name MainActivity, with tag Me. The profileType extra is still
							// attached.
							if (AppConfig.appId.equals("4") || AppConfig.appId.equals("6")) {
								intent.setClass(context, MsApplication.getInstance().loadClass("MainActivity"));
								intent.putExtra("tag", "Me");
							}
							context.startActivity(intent);
							return false;
						}
					});
			return false;
		}

		return true;
	}

	private Drawable defaultHead;

	/**
	 * The round placeholder is built once per adapter, on first use, and shared by every row.
	 */
	private Drawable getDefaultHead() {
		if (defaultHead == null) {
			defaultHead = ImageUtil.toRoundDrawable(
					(BitmapDrawable) context.getResources().getDrawable(R.drawable.head), CommonUtils.dpToPx(avatarSize));
		}
		return defaultHead;
	}

	/**
	 * Each user gets its own column and 52dp of width, so 3 users give 3 columns and a 156dp-wide
	 * grid. The user list is copied before it is handed to MeetUserAdapter.
	 */
	private void bindMeetUsers(View convertView, ViewGroup parent, MeetViewHolder holder, UserGroup meet) {

		List<JsonItem> meetUsers = new LinkedList<JsonItem>();
		meetUsers.addAll(meet.getUsers());
		MeetUserAdapter adapter = new MeetUserAdapter(context, meetUsers);
		holder.usersGrid.setAdapter(adapter);
		holder.usersGrid.setNumColumns(meetUsers.size());
		holder.usersGrid.getLayoutParams().width = CommonUtils.dpToPx(meetUsers.size() * 52);
	}

	/**
	 * Replaces the backing list without notifying observers, so the list redraws only after a call
	 * to notifyDataSetChanged.
	 */
	public void setMeets(List<UserGroup> meets) {
		this.meets = meets;
	}

	@Override
	public int getCount() {
		return meets.size();
	}

	@Override
	public Object getItem(int position) {
		return meets.get(position);
	}

	@Override
	public long getItemId(int location) {
		return location;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		MeetViewHolder holder;
		final UserGroup meet = meets.get(position);
		if (convertView == null) {
			holder = new MeetViewHolder();
			convertView = inflater.inflate(R.layout.item_meet, null);

			holder.photo = (ImageView) convertView.findViewById(R.id.head);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.subject = (TextView) convertView.findViewById(R.id.tv_subject);
			holder.meetTime = (TextView) convertView.findViewById(R.id.tv_meet_time);
			holder.pay = (TextView) convertView.findViewById(R.id.tv_pay);
			holder.end = (TextView) convertView.findViewById(R.id.tv_end);
			holder.requestButton = (TextView) convertView.findViewById(R.id.btn_request_meet);
			holder.usersCount = (TextView) convertView.findViewById(R.id.tv_meetUsersCount);
			holder.usersGrid = (GridView) convertView.findViewById(R.id.meetUsersList);
			holder.lock = convertView.findViewById(R.id.Lock);
			convertView.setTag(holder);
		} else {
			holder = (MeetViewHolder) convertView.getTag();
		}
		// The listener is rebound on every bind so it refers to this row's meet. Tapping the
		// poster's avatar opens their profile, unless the poster is the current user.
		holder.photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AccountStore user = new AccountStore(context);
				String username = meet.getUser().getString("username");
				if (!user.getUsername().equals(username)) {
					Intent taIntent = new Intent(context, TaProfileActivity.class);
					taIntent.putExtra("name", meet.getUser().getString("name"));
					taIntent.putExtra("user", username);
					context.startActivity(taIntent);
				}
			}
		});
		holder.time.setText(meet.getString("dateline"));
		holder.name.setText(meet.getUser().getString("name"));
		holder.subject.setText(meet.getString("subject"));
		holder.meetTime.setText("时    间：" + meet.getString("time"));
		holder.pay.setText("付    款：" + meet.getString("fee"));
		holder.end.setText("结束后：" + meet.getString("plans"));

		// The placeholder is set before loading, so a recycled row never shows the previous
		// poster's avatar while the new one loads.
		holder.photo.setImageDrawable(getDefaultHead());
		String url = UserProfile.buildUsernameUrl(meet.getUser().getString("username"));
		ImageLoader.getInstance(context).display(holder.photo, url, avatarSize);

		// A nonzero flag selects request mode: the users bar and count are hidden and the request
		// button is shown.
		if (meet.getInt("flag") != 0) {
			convertView.findViewById(R.id.meetUsersListbar).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_meetUsersCount_bar).setVisibility(View.GONE);
			holder.requestButton.setVisibility(View.VISIBLE);

			// State 0 means no request has been sent: the button is unselected and offers a
			// request. Any other state shows it selected as already requested.
			if (meet.getInt("state") == 0) {
				holder.requestButton.setSelected(false);
				holder.requestButton.setText("求约会");
			} else {
				holder.requestButton.setSelected(true);
				holder.requestButton.setText("已请求");
			}
			holder.requestButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View btn) {
					// The state is read again at click time, so a meet whose state has changed
					// since binding ignores the click.
					if (meet.getInt("state") == 0) {
						if (ensureAvatar(MeetAdapter.this)) {
							Logger.debug("meet.getInt(state)", meet.getInt("state") + "");
							onRequestMeet(btn, meet);
						}
					}
				}
			});
		} else {
			// In users mode the count is shown even when it is zero, but the grid appears only
			// with at least one user. The lock view is hidden in both cases.
			holder.requestButton.setVisibility(View.GONE);
			convertView.findViewById(R.id.meetUsersListbar).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.tv_meetUsersCount_bar).setVisibility(View.VISIBLE);
			holder.usersCount.setText(meet.getUsers().size() + " ");

			if (meet.getUsers().size() > 0) {
				holder.usersGrid.setVisibility(View.VISIBLE);
				bindMeetUsers(convertView, parent, holder, meet);
				holder.usersGrid.setOnItemClickListener(MeetAdapter.this);
				holder.lock.setVisibility(View.GONE);
			} else {
				holder.usersGrid.setVisibility(View.GONE);
				holder.lock.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * 申请约会操作
	 */
	public abstract void onRequestMeet(View btn, UserGroup meet);

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only clicks from a meetUsersList grid are handled. The item is a JsonItem from the list
		// passed to MeetUserAdapter.
		if (parent.getId() == R.id.meetUsersList) {
			final JsonItem user = (JsonItem) parent.getItemAtPosition(position);
			Intent taIntent = new Intent(context, TaProfileActivity.class);
			taIntent.putExtra("name", user.getString("name"));
			taIntent.putExtra("user", user.getString("username"));
			context.startActivity(taIntent);
		}
	}

	public static class MeetViewHolder {
		public ImageView photo;
		public TextView name, time, subject, meetTime, pay, end, requestButton, usersCount;
		public GridView usersGrid;
		public View lock;
	}

}
