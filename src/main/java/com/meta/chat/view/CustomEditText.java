/*
 * Editable chat input built on CustomText that holds emoji as inline image spans and reads its
 * content back as plain text through an HTML round trip. All reads and writes go through
 * getSuperText and setSuperText. Inserts rebuild the whole buffer and then put the cursor after
 * the inserted part. Cut and copy put plain text on the clipboard, and paste cuts the resulting
 * content to 2000 characters. A counter that onEmptyText resets caps emoji insertion.
 */
package com.meta.chat.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 自定义文字编辑
 */
public class CustomEditText extends CustomText {
	private int emojiCount;
	
	public CustomEditText(Context context) {
		this(context, null);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLinksClickable(false);
	}
	
	private String toPlainText(CharSequence source) {
		if (source == null) {
			return null;
		}
		
		Spanned spanned;
		SpannedString ss;
		
		ss = new SpannedString(source);
		// Spans go to HTML, pass through the inherited unescapeFaces, and are parsed back into
		// characters.
		spanned = Html.fromHtml(unescapeFaces(Html.toHtml(ss)));
		String sp = spanned.toString();
		// Drops one trailing space, or else a space followed by two newlines, e.g. "hi \n\n"
		// becomes "hi".
		if (sp.length() > 0) {
			if (sp.charAt(sp.length() - 1) == ' ') {
				sp = sp.substring(0, sp.length() - 1);
			} else if (sp.length() > 2) {
				if (sp.charAt(sp.length() - 1) == '\n') {
					if (sp.charAt(sp.length() - 2) == '\n') {
						if (sp.charAt(sp.length() - 3) == ' ') {
							sp = sp.substring(0, sp.length() - 3);
						}
					}
				}
			}
		}
		
		return sp;
	}
	
	@Override
	public void onEmptyText() {
		this.emojiCount = 0;
	}
	
	/**
	 * 删除最后一个字符
	 */
	public void deleteLastChar() {
		// Works on a copy and swaps it in with setSuperText, then moves the cursor to the new end.
		Editable ebText = new SpannableStringBuilder("");
		ebText.append(getText());
		
		if (ebText.length() > 0) {
			ebText.delete(ebText.length() - 1, ebText.length());
			setSuperText(ebText);
			setSelection(ebText.length());
		}
		
	}

	@Override
	public MovementMethod getDefaultMovementMethod() {
		return ArrowKeyMovementMethod.getInstance();
	}

	/**
	 * 获取编辑框内的文字
	 */
	public String getTxt() {
		return toPlainText(getText());
	}

	/**
	 * 扩展选择文字
	 */
	public void extendSelectionTo(int index) {
		Selection.extendSelection(getText(), index);
	}

	/**
	 * 添加表情
	 */
	public void insertEmoji(int resId) {
		// The check comes before the increment, so up to 51 emoji are accepted before the "too
		// many emoji" toast.
		if(emojiCount > 50){
			Toast.makeText(getContext(), "你发送的表情过多", Toast.LENGTH_SHORT).show();
			return;
		}
		try{
			// The img tag names the drawable's entry so the inherited imageGetter supplies the
			// image. An unknown id throws NotFoundException, and then nothing is inserted or
			// counted.
			CharSequence face = Html.fromHtml("<img src=" + getResources().getResourceEntryName(resId) + ">", imageGetter, null);
			insertText(face);
			++emojiCount;
		}catch(Resources.NotFoundException e){

		}
	}

	@Override
	public Editable getText() {
		return getSuperText();
	}

	/**
	 * 在光标处插入文字
	 */
	public void insertText(CharSequence source) {
		Editable ebText = getText();

		// Negative positions (no cursor) fall back to 0. Any text between selection start and end
		// is replaced by source.
		int iSelectionStart = Math.max(getSelectionStart(), 0);
		CharSequence text = ebText.subSequence(Math.max(getSelectionEnd(), 0), ebText.length());

		Editable ssb = new SpannableStringBuilder("");
		ssb.append(ebText.subSequence(0, iSelectionStart));
		ssb.append(source);
		int iPosition = ssb.length();
		ssb.append(text);

		setSuperText(ssb);
		setSelection(Math.min(iPosition, getText().length()));
	}

	/**
	 * 全选
	 */
	public void selectAll() {
		Selection.selectAll(getText());
	}

	/**
	 * 选择指定范围
	 */
	public void selectRange(int start, int stop) {
		Selection.setSelection(getText(), start, stop);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		Editable text;
		boolean focused;
		int to;
		int from;
		int start, end;

		start = getSelectionStart();
		end = getSelectionEnd();
		text = getText();
		focused = isFocused();

		// When unfocused the range is the whole text. min and max order a selection that was made
		// backwards.
		to = 0;
		from = text.length();
		if (focused) {
			from = start;
			to = end;
		}
		int left = Math.min(from, to);
		int right = Math.max(from, to);
		if (left < 0)
			left = 0;
		if (right < 0)
			right = 0;
		ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

		// with no selection, cut and copy take the whole text
		int rangeStart = 0;
		switch (id) {
		case android.R.id.cut:
			if (left == right)
				right = text.length();
			else
				rangeStart = left;
			cm.setText(toPlainText(text.subSequence(rangeStart, right)));
			text.delete(rangeStart, right);
			// The remaining text is reset through toPlainText and setText, which this class forces
			// to an editable buffer.
			setText(toPlainText(text));
			return true;

		case android.R.id.copy:
			if (left == right)
				right = text.length();
			else
				rangeStart = left;
			cm.setText(toPlainText(text.subSequence(rangeStart, right)));
			return true;

		case android.R.id.paste:
			// The superclass pastes first, then the whole content is read back as plain text and
			// limited to 2000 characters.
			super.onTextContextMenuItem(id);
			String txt = getTxt();
			if(null != txt){
				setText(txt.subSequence(0, Math.min(2000, txt.length())));
			}
			
			return true;

		default:
			break;
		}

		return super.onTextContextMenuItem(id);
	}

	@Override
	public void setEllipsize(TextUtils.TruncateAt ellipsis) {
		if (ellipsis == TextUtils.TruncateAt.MARQUEE) {
			throw new IllegalArgumentException("EditText cannot use the ellipsize mode " + "TextUtils.TruncateAt.MARQUEE");
		}

		super.setEllipsize(ellipsis);
	}

	/**
	 * 设置选择的文字
	 */
	public void setSelection(int where) {
		Selection.setSelection(getText(), where);
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// The requested buffer type is ignored and the buffer is kept editable for the
		// Editable-based methods here.
		super.setText(text, TextView.BufferType.EDITABLE);
	}

	@Override
	public boolean getDefaultEditable() {
		return true;
	}

}
