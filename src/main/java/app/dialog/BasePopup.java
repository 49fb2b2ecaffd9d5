/*
 * Holds no state or behaviour of its own, so each popup in the app gets its content view and width
 * and height in pixels from this one constructor.
 */
package app.dialog;

import android.view.View;
import android.widget.PopupWindow;

/**
 * Base of the app's popup windows: a PopupWindow showing contentView at the given size.
 */
public class BasePopup extends PopupWindow {

	public BasePopup(View contentView, int width, int height) {
		super(contentView, width, height);
	}
}
