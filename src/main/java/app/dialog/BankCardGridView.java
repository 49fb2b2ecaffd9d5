/*
 * Shows a grid of bank icons inflated from pay_bankcard and reports which cell the user tapped.
 * The grid gets a BankAdapter over a list of BankItem entries, each of which supplies an icon
 * resource. On a tap, the position is written both to selectedIndex and to the grid's tag. The
 * registered click listener is then called with the grid as its view, so the listener can read the
 * choice either way.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meta.chat.view.PhotoWall;
import com.ralsanix.app.R;

import java.util.ArrayList;
import java.util.List;

public class BankCardGridView extends LinearLayout {
	public Context context;
	public GridView bankGrid;
	public int selectedIndex;

	public OnClickListener onBankClickListener;

	// 支付相关参数
	public int payAmount = 0;

	public BankCardGridView(Context cxt) {
		super(cxt);
		this.context = cxt;
		LayoutInflater.from(context).inflate(R.layout.pay_bankcard, this);
		// initGrid must run after inflation, because it looks up bankGrid inside the inflated
		// layout.
		initGrid();
	}

	private void initGrid() {

		bankGrid = (PhotoWall) this.findViewById(R.id.bankGrid);
		// The adapter starts over an empty list, so getCount returns 0 and no cells appear until
		// entries are added to the adapter's banks list.
		List<BankItem> items = BankItem.createEmptyList();
		bankGrid.setAdapter(new BankAdapter(context, items));
		bankGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Selection is recorded only while a listener is set; with none, taps leave
				// selectedIndex and the grid's tag unchanged.
				if (onBankClickListener != null) {
					bankGrid.setTag(position);
					BankCardGridView.this.selectedIndex = position;
					onBankClickListener.onClick(bankGrid);
				}
			}

		});

	}

	/**
	 * Returns the last tapped position, or 0 before any tap, since the int field starts at its
	 * default.
	 */
	public int getBankSelectedItem() {
		return this.selectedIndex;
	}

	public void setOnClickListenerBank(OnClickListener listener) {
		this.onBankClickListener = listener;
	}

	public void setPay(int payMoney) {
		this.payAmount = payMoney;
	}

	public class BankAdapter extends BaseAdapter {

		public Context context;

		private LayoutInflater inflater; // 动态布局映射

		public List<BankItem> banks;

		public BankAdapter(Context context, List<BankItem> banklist) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.banks = banklist;

			this.context = context;

		}

		public int getCount() {
			return banks.size();
		}

		public Object getItem(int position) {
			return banks.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when the grid passes one and inflates item_bank only otherwise. The
		 * icon is set on every call, so a recycled cell always shows the icon for the position it
		 * is now bound to.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			BankAdapter.ViewHolder vh = new ViewHolder();

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.item_bank, null);

			}

			vh.iconView = (ImageView) convertView.findViewById(R.id.iv_bank);
		    vh.iconView.setImageResource(banks.get(position).getIconResId());
			return convertView;
		}

		public class ViewHolder {
			public ImageView iconView;

		}

	}

	public static class BankItem {
		private int bankId;
		private int iconResId;
		private String bankName;

		public BankItem(int bankid, int bankResId, String bankName) {
			this.bankId = bankid;
			this.iconResId = bankResId;
			this.bankName = bankName;
		}

		public static List<BankItem> createEmptyList() {
		return new ArrayList<BankItem>();
		}

		public String getBankName() {
			return bankName;
		}

		public int getIconResId() {
			return iconResId;
		}

		public int getBankId() {
			return bankId;
		}

		public void setBankName(String bankName) {
			this.bankName = bankName;
		}

		public void setIconResId(int bankResId) {
			this.iconResId = bankResId;
		}

		public void setBankId(int bankid) {
			this.bankId = bankid;
		}

	}
}
