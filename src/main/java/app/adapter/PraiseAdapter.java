/*
 * Lists a fixed set of praise strings in item_praise rows. The constructor picks the string array
 * once, from the current user's sex code: 384 selects arr_women and any other value selects
 * arr_man. A change of user therefore needs a new adapter. getItem returns the plain string at the
 * given index.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.storage.AccountStore;

import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

public class PraiseAdapter extends BaseAdapter {

	public LayoutInflater inflater;
	public String[] items;
	public Context context;
	public AccountStore userSession;

	public PraiseAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		userSession = new AccountStore(context);
		if (userSession.getUser().getSex() == 384) {
			items = MsApplication.getInstance().getResources().getStringArray(R.array.arr_women);
		} else {
			items = MsApplication.getInstance().getResources().getStringArray(R.array.arr_man);
		}
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are recycled through the holder tag, and only the text changes per position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PraiseViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_praise, null);
			holder = new PraiseViewHolder();
			holder.praiseText = (TextView) convertView.findViewById(R.id.tv_praise);
			convertView.setTag(holder);

		} else {
			holder = (PraiseViewHolder) convertView.getTag();
		}
		holder.praiseText.setText(items[position]);
		return convertView;
	}

	public class PraiseViewHolder {
		public TextView praiseText;
	}
}
