/*
 * ListView adapter that turns each BottleMessage in the shared answers list into a row, reusing
 * inflated rows through a holder kept in the row's tag. getView fills name, time and text from the
 * message, shows the label only for tag 1, and starts an avatar load through ImageLoader from the
 * answerer's username.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.BottleMessage;
import app.model.UserProfile;
import app.storage.ImageLoader;

import com.ralsanix.app.R;

import java.util.List;

/**
 * Answers to one question bottle: avatar, name, time and text; the accepted answer (tag 1) is
 * marked. markTagged records that the bottle has an accepted answer.
 */
public class AnswerAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * The caller's list is kept by reference; changing it requires notifyDataSetChanged before
	 * getCount and getView see the change.
	 */
	public List<BottleMessage> answers;
	public Context context;
	public boolean tagged = false;

	public AnswerAdapter(Context context, List<BottleMessage> answers) {
		this.inflater = LayoutInflater.from(context);
		this.answers = answers;
		this.context = context;
	}

	public void markTagged() {
		tagged = true;
	}

	@Override
	public int getCount() {
		return answers.size();
	}

	@Override
	public Object getItem(int location) {
		return answers.get(location);
	}

	@Override
	public long getItemId(int location) {
		// The position is the id, so ids shift when answers are inserted or removed.
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AnswerViewHolder holder;
		BottleMessage answer = answers.get(position);
		// With no row to recycle, one is inflated and its child views are cached in the holder so
		// later calls skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_answer, null);
			holder = new AnswerViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.name = (TextView) convertView.findViewById(R.id.taname);
			holder.time = (TextView) convertView.findViewById(R.id.lastTime);
			holder.msg = (TextView) convertView.findViewById(R.id.lastMsg);
			holder.tag = (TextView) convertView.findViewById(R.id.tv_tag);
			convertView.setTag(holder);
		} else {
			holder = (AnswerViewHolder) convertView.getTag();
		}
		holder.name.setText(answer.getName());
		holder.time.setText(answer.getCreateTime());
		holder.msg.setText(answer.getMsg());
		// Both branches are needed because a recycled row may still show the label from the answer
		// it held before.
		holder.tag.setVisibility(answer.getTag() == 1 ? View.VISIBLE : View.GONE);
		// The default head is set first so a recycled row doesn't keep the previous answerer's
		// avatar while the new one loads.
		holder.photo.setImageResource(R.drawable.head);
		ImageLoader.getInstance(context).display(holder.photo,
				UserProfile.buildUsernameUrl(answer.getUsername()), 6);
		return convertView;
	}

	public static class AnswerViewHolder {
		public ImageView photo;
		public TextView name;
		public TextView time;
		public TextView msg;
		public TextView tag;
	}
}
