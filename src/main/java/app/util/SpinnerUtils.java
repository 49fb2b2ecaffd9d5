/*
 * Selects items in CustomSpinner widgets by area id, node id, display text or node value, and
 * writes lists of TypedNode into a TextView. The selectors scan the adapter from the first
 * position and stop at the first match, leaving the selection unchanged when nothing matches.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import app.chatstore.AreaDao;
import app.model.CategoryNode;
import app.model.TypedNode;

import com.meta.chat.view.CustomSpinner;

import java.util.List;

/**
 * Spinner操作工具
 */
public class SpinnerUtils {
	public static void selectArea(Context context, CustomSpinner spinner, int areaId) {
		AreaDao dao = new AreaDao(context);
		if (areaId == -1 || areaId == 0)
			spinner.setSelection(0);
		else {
			CategoryNode node = dao.findById(areaId);
			 // An area with a parent selects its parent, so a child area shows its top-level entry
			 // in the spinner.
			 if(node.getParentId() > 0) {
					node = dao.findById(node.getParentId());
					selectById(spinner, node.getId());
				} else
					selectById(spinner, node.getId());
		} 
	}
	
	public static void setTextFromList(TextView textView,List<TypedNode> list){
		String strValueAll="";
		for (int i = 0; i < list.size(); i++) {
			// Each entry is followed by a space, so non-empty output ends in one; an empty list
			// sets "".
			strValueAll += list.get(i).toString()+" ";
		}
		textView.setText(strValueAll);
	}
	
	public static void selectById(CustomSpinner spinner, int id) {
		if (spinner == null || id == -1 || spinner.getAdapter() == null)
			return;
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			// Every adapter item must be a CategoryNode, or this cast throws.
			if (((CategoryNode) spinner.getAdapter().getItem(i)).getId() == id) {
				spinner.setSelection(i);
				Logger.log("Area set selection", spinner.getSelectedItem().toString() + " pos:" + i + " id:" + id);
				break;
			}
		}
	}
	
	public static void selectByValue(CustomSpinner spinner, String value) {
		
		if (TextUtils.isEmpty(value) || value.equals("0") || value.equals("-1")) {
			spinner.setSelection(0);
		} else if(value.equals("300")){
			spinner.setSelection(spinner.getAdapter().getCount()-1);
		}else{
			for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
				if (spinner.getAdapter().getItem(i).toString().equals(value)) {
					spinner.setSelection(i);
					break;
				}
			}
		}
	}
	
	public static void selectByCode(CustomSpinner spinner, String value) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (((TypedNode)spinner.getAdapter().getItem(i)).getValue().equals(value)) {
				spinner.setSelection(i);
				return;
			}
		}		
	}
}
