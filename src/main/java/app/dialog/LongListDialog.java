/*
 * Shows a dialog listing arbitrary objects by their toString() text, using the
 * dialog_list_long_item row layout. setItems stores the array and a callback; createBodyView
 * builds a ListView whose adapter reads that array and whose click handler reports the tapped
 * index and object, then dismisses the dialog. The adapter reads items without a null check, so
 * setItems must run before the list is drawn. Its OnItemChosenListener is a separate type from the
 * one nested in ListDialog.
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

public class LongListDialog extends MessageDialog {

    private Object[] items;
    private OnItemChosenListener itemClickListener;

    public LongListDialog(Context context) {
        super(context);
    }

    public LongListDialog(Context context, boolean cancelable) {
        super(context, cancelable);
    }

    public LongListDialog(Context context, boolean cancelable,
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
                // A listener is optional; the dialog closes on any tap either way.
                if (itemClickListener != null) {
                    // pos is the adapter position, which equals the array index because getItemId
                    // returns the index unchanged.
                    itemClickListener.onItemChosen(pos, items[pos]);
                }
                LongListDialog.this.dismiss();
            }
        });
        listView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                // Evaluated each time the list asks for its size; an empty array shows an empty
                // list and a null one throws.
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
                // Only a new row is inflated; a recycled convertView keeps its layout and just
                // gets new text.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.dialog_list_long_item, null);
                }
                TextView item = (TextView) convertView.findViewById(R.id.text_item);
                item.setText(items[index].toString());
                return convertView;
            }
        });
        return listView;
    }

    /**
     * Stores the caller's array itself and returns this for chaining.
     */
    public LongListDialog setItems(Object[] item, OnItemChosenListener itemClick) {
        this.items = item;
        this.itemClickListener = itemClick;
        return this;
    }

    public interface OnItemChosenListener {
        public void onItemChosen(int pos, Object item);
    }


}
