/*
 * Pairs a resource id with a click listener so that the view with that id can be given its
 * handler; setters can replace either value.
 */
package app.model;

import android.view.View;

public class ListenerItem {

	private int resId;
	private View.OnClickListener listener;

	public ListenerItem(int resId, View.OnClickListener listener) {
		this.resId = resId;
		this.listener = listener;
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	public int getResId() {
		return resId;
	}

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}
}
