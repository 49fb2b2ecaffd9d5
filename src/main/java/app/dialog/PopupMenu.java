/*
 * Wraps a PopupWindow holding a ListView of string items, sized to a fixed width from a dimension
 * resource and shown over a transparent background. Items go into a list that the inner
 * MenuAdapter reads on demand. A tap reports the position to the listener, records it as
 * selectedPosition, and closes the popup; the next time rows are drawn, the adapter marks the row
 * at selectedPosition as selected. addItem never notifies the adapter, so items should be added
 * before the menu is shown.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsanix.app.R;

import java.util.ArrayList;

public class PopupMenu implements AdapterView.OnItemClickListener {
	
	private PopupWindow popupWindow;
	private Context context;
	private ArrayList<String> items;
	private LayoutInflater inflater;
	private ListView listView;
	private OnMenuItemSelectedListener listener;
	/**
	 * Row drawn as selected; starts at the first row and changes only on a click while a listener
	 * is set.
	 */
	public int selectedPosition = 0;

	public PopupMenu(Context context) {
		super();
		this.context = context;
		// 5 is only the initial capacity; the list grows as items are added.
		this.items = new ArrayList<String>(5);
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.view_menu, null);
		this.listView = (ListView) contentView.findViewById(R.id.listView);
		listView.setAdapter(new MenuAdapter());
		listView.setOnItemClickListener(this);
		
		popupWindow = new PopupWindow(contentView, context.getResources().getDimensionPixelSize(R.dimen.popmenu_width), ViewGroup.LayoutParams.WRAP_CONTENT);
		// Fully transparent, so only the inflated layout's own background is visible.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
	}
	
	/**
	 * Same setup as the first constructor, but the caller's layout must still contain a ListView
	 * with id listView.
	 */
	public PopupMenu(Context context, int layoutId) {
		super();
		this.context = context;
		this.items = new ArrayList<String>(5);
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(layoutId, null);
		this.listView = (ListView) contentView.findViewById(R.id.listView);
		listView.setAdapter(new MenuAdapter());
		listView.setOnItemClickListener(this);
		
		popupWindow = new PopupWindow(contentView, context.getResources().getDimensionPixelSize(R.dimen.popmenu_width), ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
	}
	
	public void addItem(String item){
		items.add(item);
	}
	
	/**
	 * A null array throws a NullPointerException from the for-each loop.
	 */
	public void addItems(String[] itms){
		for(String item:itms)
			items.add(item);
		
	}
	
	public void dismiss(){
		popupWindow.dismiss();
	}
	
	public void setListener(OnMenuItemSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Offsets the popup 10 px right and popmenu_yoff down from the anchor. Focusable and
	 * outside-touch are set after showing, so update() is needed to apply them to the window
	 * already on screen.
	 */
	public void showAsDropDown(View anchor){
		popupWindow.showAsDropDown(anchor, 10,
				context.getResources().getDimensionPixelSize(R.dimen.popmenu_yoff));
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
	}
	
	/**
	 * This path sets neither focusable nor outside-touchable.
	 */
	public void showAtLocation(View parent, int gravity, int x, int y){
		popupWindow.showAtLocation(parent, gravity, x, y);
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// selectedPosition only changes when a listener exists; the popup closes in every case.
		if (listener != null) {
			listener.onItemSelected(position);
			selectedPosition = position;
		}
		dismiss();
	}
	
	public interface OnMenuItemSelectedListener{
		public void onItemSelected(int position);
	}
	
	public final class MenuAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The holder is stored in the view's tag so a recycled row skips findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.view_menu_item, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.textView = (TextView) convertView.findViewById(R.id.textView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.textView.setText(items.get(position));
			// setSelected drives the row's selected drawable state, highlighting the current
			// choice.
			if (position == selectedPosition) {
				holder.textView.setSelected(true);
			} else {
				holder.textView.setSelected(false);
			}
			return convertView;
		}
		
		public final class ViewHolder{
			public TextView textView;
		}
		
	}

}
