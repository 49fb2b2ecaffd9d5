/*
 * Gives a TabHost an empty View for every tab, ignoring the tag, so the tabs carry no content of
 * their own.
 */
package app.base;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

public class EmptyTabContentFactory implements TabHost.TabContentFactory{
	private Context context;
	public EmptyTabContentFactory(Context context){
		this.context=context;
	}
	@Override
	public View createTabContent(String tag) {
		return new View(context);
	}

}
