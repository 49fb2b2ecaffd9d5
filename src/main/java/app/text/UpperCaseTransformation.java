/*
 * Displays a view's text upper-cased with the locale taken from the context at construction,
 * leaving the stored text unchanged.
 */
package app.text;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import android.support.annotation.RestrictTo;

import java.util.Locale;

/**
 * Transforms the source text into an upper case string using the locale of the given context.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class UpperCaseTransformation implements TransformationMethod {

    private Locale locale;

    public UpperCaseTransformation(Context context) {
        // The locale is read once here, so a later configuration change does not affect it.
        locale = context.getResources().getConfiguration().locale;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {

        // A null source gives null; otherwise the conversion follows the locale, so in Turkish "i"
        // becomes "İ".
        if (null != source) {
            return source.toString().toUpperCase(locale);
        }
        return null;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                               Rect previouslyFocusedRect) {
        //no OP
        return;
    }


}
