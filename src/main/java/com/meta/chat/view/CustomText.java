/*
 * Renders chat text as HTML so that characters passing a two-byte code check become inline images
 * and links become tappable, while getText still returns the caller's raw text. setText keeps the
 * raw text, picks the link mode in toSpannedWithLinks, converts faces in toFaceSpanned and hands
 * the Spanned to TextView. unescapeFaces turns quoted four-hex-digit image tags back into
 * characters. The image getter and context are static, so every instance shares the ones set by
 * the most recently constructed view, and ResourceImageGetter resolves each tag's src as a
 * drawable resource name.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomText extends TextView {
    /**
     * Matches <img src="XXXX"> with exactly four hex digits in quotes; it is compiled per instance
     * in the constructor, so unescapeFaces needs a constructed view.
     */
    private Pattern imagePattern;

    /**
     * Shared by all instances; replaced by each constructor and recreated in setText if still
     * null.
     */
    static public Html.ImageGetter imageGetter;
    static public final int FACE_LIMIT = 50;
    static private Context appContext;
    /**
     * Text exactly as last passed to setText, returned by getText instead of the rendered spans.
     */
    private CharSequence rawText = "";

    // 添加一个表情或替代文字
    private static void appendFace(StringBuilder sb, char c, boolean valid, int count) {
        // count is the number of faces already emitted, so faces numbered 0 through 50 are written
        // and later ones produce no output at all, not even the fallback text.
        if (count > FACE_LIMIT) return;
        if (valid)
            sb.append("<img src=").append(Integer.toHexString(c)).append(">");
        else
            sb.append("[表情]");
    }

    // 根据编码分析为对应表情unicode码
    private boolean appendFaceIfValid(byte[] bytes, StringBuilder sb, char c, boolean valid, int count) {
        // Only two encoder outputs for one char are expected: two bytes without a byte-order mark,
        // or four bytes with one.
        if (bytes.length != 2 && bytes.length != 4)
            return false;

        byte[] code = new byte[2];
        // The four-byte form takes its last two bytes in reverse order, while the two-byte form
        // takes them as they are; code[0] is then matched against the listed lead values and
        // code[1] against a range for each lead.
        if (bytes.length == 4) {
            code[0] = bytes[3];
            code[1] = bytes[2];
        } else {
            code[0] = bytes[0];
            code[1] = bytes[1];
        }

        switch (code[0]) {
            case -32: // e0
            case -31: // e1
                if (code[1] >= 1 && code[1] <= 90) {
                    appendFace(sb, c, valid, count);
                    // Returning true tells toFaceSpanned the character was consumed, even when
                    // appendFace wrote nothing because the limit was passed.
                    return true;
                }
                break;
            case -30: // e2
                if (code[1] >= 1 && code[1] <= 83) {
                    appendFace(sb, c, valid, count);
                    return true;
                }
                break;
            case -29: // e3
                if (code[1] >= 1 && code[1] <= 77) {
                    appendFace(sb, c, valid, count);
                    return true;
                }
            case -28: // e4
                if (code[1] >= 1 && code[1] <= 76) {
                    appendFace(sb, c, valid, count);
                    return true;
                }
                break;
            case -27: // e5
                if (code[1] >= 1 && code[1] <= 55) {
                    appendFace(sb, c, valid, count);
                    return true;
                }
                break;
        }
        // Any other code leaves sb untouched, so the caller appends the plain character.
        return false;
    }

    private Spanned toSpannedWithLinks(String html) {
        // The autolink mask is set before super.setText runs, so TextView applies it to the new
        // text; when anchor tags are already present, autolinking is turned off and
        // LinkMovementMethod makes those anchors clickable.
        if (getLinksClickable()) {
            if(html.indexOf("<a") != -1) {
                setAutoLinkMask(0);
                setMovementMethod(LinkMovementMethod.getInstance());
            }else{
                setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
            }
        }
        return toFaceSpanned(html, true);
    }

    /**
     * 将文本中的<img src>表情标签还原为字符，并去除单字母标签
     */
    public String unescapeFaces(String text) {
        // Null and empty input are returned unchanged.
        if (text == null || text.equals(""))
            return text;

        Matcher matcher = imagePattern.matcher(text);
        // Each replace swaps every copy of the matched tag, e.g. <img src="0041"> becomes "A"; the
        // matcher keeps scanning the original string, so a later find of an already replaced tag
        // is a no-op.
        while (matcher.find()) {
            String faceStr = String.valueOf((char) Integer.parseInt(matcher.group(1), 16));
            text = text.replace(matcher.group(), faceStr);
        }
        // Drops opening and closing tags whose name is a single ASCII letter, such as <b> and
        // </i>; longer tags stay.
        text = text.replaceAll("<[a-zA-Z]>", "").replaceAll("</[a-zA-Z]>", "");
        return text;
    }

    /**
     * 将含表情的文本转换为表情图像显示
     */
    public Spanned toFaceSpanned(String text, boolean valid) {
        // Null in gives null out; everything else goes through Html.fromHtml, so the input is
        // treated as HTML markup.
        if (text == null) return null;
        StringBuilder s = new StringBuilder();

        try {
            int count = 0;
            char[] cs = text.toCharArray();
            for (int i = 0; i < cs.length; i++) {
                // Newlines become <br/> because HTML rendering would otherwise collapse them.
                if (cs[i] == '\n') {
                    s.append("<br/>");
                } else {
                    Character.UnicodeBlock ub = Character.UnicodeBlock.of(cs[i]);
                    // ASCII and half/full-width characters are copied straight, so any markup they
                    // form stays active for Html.fromHtml.
                    if (ub == Character.UnicodeBlock.BASIC_LATIN) {
                        s.append(cs[i]);
                    } else if (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                        s.append(cs[i]);
                    } else {
                        String item = String.valueOf(cs[i]);
                        // Encodes the single char to get the bytes appendFaceIfValid inspects; on
                        // KITKAT and later a charset without a byte-order mark is used, giving the
                        // two-byte form.
                        byte[] bs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                                item.getBytes("UnicodeBigUnmarked") : item.getBytes("unicode");
                        if (appendFaceIfValid(bs, s, cs[i], valid, count)) {
                            count++;
                        } else {
                            s.append(cs[i]);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return Html.fromHtml(s.toString(), imageGetter, null);
    }

    public CustomText(Context context) {
        this(context, null);
    }

    public CustomText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // These are static fields, so the last constructed view's context and getter serve all
        // instances.
        appContext = context;
        imagePattern = Pattern.compile("<img src=\"([0-9A-Fa-f]{4})\">");
        imageGetter = new ResourceImageGetter(context);
    }

    /**
     * Returns the displayed buffer; the cast throws ClassCastException unless the text was set
     * with an editable buffer type, as setSuperText does.
     */
    public Editable getSuperText() {
        return (Editable) super.getText();
    }

    @Override
    public CharSequence getText() {
        return rawText;
    }

    /**
     * Calls TextView directly, so no face conversion happens and rawText is not updated.
     */
    public void setSuperText(CharSequence text) {
        super.setText(text, BufferType.EDITABLE);
    }

    public void setText(String text) {
        setText(text, BufferType.NORMAL);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Builds a getter from the static context when the shared one is null.
        if(imageGetter ==null){
            imageGetter = new ResourceImageGetter(appContext);
        }

        rawText = text;
        // Empty text skips conversion and gives subclasses the onEmptyText hook before the empty
        // value is shown.
        if (text == null || rawText.equals("")) {
            onEmptyText();
            super.setText(rawText, type);
            return;
        }

        super.setText(toSpannedWithLinks(rawText.toString()), type);

        if(isEnabled()) { // 将光标移到文本末尾
            CharSequence c = super.getText();
            // Only an Editable buffer can hold a selection, and the caret moves only while the
            // view is enabled.
            if (c instanceof Editable) {
                Selection.setSelection((Editable) c, c.length());
            }
        }
    }

    /**
     * 扩展点，可在子类中重写此方法改变空文本时显示内容
     */
    public void onEmptyText(){}

    /**
     * Maps an image tag's src to a drawable resource of that name in the app package and sizes it
     * to its intrinsic bounds.
     */
    static public class ResourceImageGetter implements Html.ImageGetter{
        private Context context;
        public ResourceImageGetter(Context context){
            this.context = context;
        }

        @Override
        public Drawable getDrawable(String source) {
            try {
                // getIdentifier yields 0 when no such name exists, which makes getDrawable throw
                // NotFoundException and leads to the empty placeholder below.
                int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
                Drawable d = context.getResources().getDrawable(id);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            } catch (Resources.NotFoundException exception) {
                return new BitmapDrawable();
            }
        }
    }
}
