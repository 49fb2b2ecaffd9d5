/*
 * Shows a dialog whose body is a tappable list of arbitrary objects, each row displaying the
 * object's toString() text. setItems stores the array and a chosen-item callback. createBodyView
 * builds a ListView whose adapter reads that array on demand and whose click handler reports the
 * tapped index and object, then dismisses. The adapter dereferences items directly, so a non-null
 * array must be set before the list is laid out.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsanix.app.R;

public class ListDialog extends MessageDialog {
	
	private Object[] items;
	private OnItemChosenListener itemClickListener;

	public ListDialog(Context context) {
		super(context);
	}

	public ListDialog(Context context, boolean cancelable) {
		super(context, cancelable);
	}

	public ListDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	public View createBodyView() {
		ListView listView = (ListView) inflater.inflate(R.layout.dialog_list, null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
									int pos, long arg3) {
				// The listener is optional; the dialog is dismissed after a tap whether or not one
				// is set.
				if (itemClickListener != null) {
					itemClickListener.onItemChosen(pos, items[pos]);
				}
				ListDialog.this.dismiss();
			}
		});
		listView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				// Read on every call, so a null array here throws when the list first measures its
				// rows.
				return items.length;
			}

			@Override
			public Object getItem(int index) {
				return items[index];
			}

			@Override
			public long getItemId(int index) {
				return index;
			}

			@Override
			public View getView(int index, View convertView, ViewGroup parent) {
				// Recycled rows are reused as they are; only their text is rewritten, so every row
				// must come from dialog_list_item.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.dialog_list_item, null);
				}
				TextView item = (TextView) convertView.findViewById(R.id.text_item);
				item.setText(items[index].toString());
				return convertView;
			}
		});
		return listView;
	}
	
	/**
	 * Keeps the caller's array by reference and returns this so calls can be chained before the
	 * dialog is shown.
	 */
	public ListDialog setItems(Object[] item,OnItemChosenListener itemClick) {
		this.items = item;
		this.itemClickListener = itemClick;
		return this;
	}
	
	public interface OnItemChosenListener {
		public void onItemChosen(int pos, Object item);
	}
	
	
	
	

}
