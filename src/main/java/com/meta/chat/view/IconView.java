/*
 * Shows text in the iconfont.ttf typeface loaded from the app assets, applied in each constructor
 * so the text's characters render as that font's glyphs.
 */
package com.meta.chat.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class IconView extends TextView {
    private Context context;

    public IconView(Context context) {
        super(context);
        this.context = context;
        applyIconFont();
    }

    private void applyIconFont() {
        // Each instance creates its own Typeface, and only the two shown constructors apply it.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "iconfont.ttf");
        setTypeface(font);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
        applyIconFont();
    }


}
