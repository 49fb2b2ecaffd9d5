/*
 * Turns chat message content into styled text for a TextView. toHtmlText escapes plain text into
 * HTML, turning newlines into breaks and some non-Latin chars into face image tags. setText joins
 * a list of typed JSON parts into one HTML string, renders it with the shared FaceGetter, then
 * lays clickable, colored spans over the user mentions. FaceGetter supplies the drawables for img
 * tags. restoreEmojiText goes the other way, turning quoted hex image tags back into chars. Clicks
 * reach the OnPartClickListener, which also picks the mention color.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.config.AppConfig;
import app.model.JsonItem;
import app.storage.ImageLoader;
import app.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichText extends TextView {

	private OnPartClickListener partClickListener;
	/**
	 * Shared by all instances and replaced by every constructor call, so it holds the Context of
	 * the most recently built view.
	 */
	public static Html.ImageGetter imageGetter;

	public RichText(Context context) {
		this(context, null);
	}

	public RichText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RichText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		imageGetter = new FaceGetter(context);
	}

	public void init() {

	}

	/**
	 * Returns null or empty input unchanged. Each quoted four-hex-digit image tag becomes the
	 * single char with that code, so <img src="00e9"> becomes char 0x00E9. Afterwards any opening
	 * or closing tag of exactly one letter, such as <b> or </b>, is deleted.
	 */
	public String restoreEmojiText(String text) {
		if (text == null || text.equals("")) {
			return text;
		}

		// 把<img src="XXXX">的格式转化成对应的文字
		Matcher m = imgPattern.matcher(text);
		while (m.find()) {
			String group = m.group(1);

			String emoji = String.valueOf((char) Integer.parseInt(group, 16));

			// replace swaps every copy of the tag, while the matcher keeps scanning the original
			// string.
			text = text.replace(m.group(), emoji);
		}

		// 再去掉<b>等单字母的tag
		String[] matches = new String[] { "[a-zA-Z]", "/[a-zA-Z]" };
		for (int i = 0; i < matches.length; i++) {
			String reg = "<" + matches[i] + ">";
			text = text.replaceAll(reg, "");
		}

		return text;
	}

	/**
	 * Writes an img tag whose src is the char code in hex, or the fixed placeholder text when
	 * showFace is false. Writes nothing once imgcount exceeds MAX_FACE_COUNT, so with imgcount
	 * starting at 0 at most 51 faces are written.
	 */
	private static void appendFace(StringBuilder tmp, char onechar, boolean showFace, int imgcount) {
		if (imgcount > MAX_FACE_COUNT) {
			return;
		}
		if (showFace) {
			tmp.append("<img src=").append(Integer.toHexString(onechar)).append(">");
		} else {
			tmp.append("[表情]");
		}
	}

	/**
	 * Returns true when the char counts as a face, even if appendFace wrote nothing because of the
	 * limit, so the caller still counts the char and does not copy it. Inputs other than two or
	 * four bytes are refused.
	 */
	private boolean appendFaceIfValid(byte[] utf, StringBuilder tmp, char onechar, boolean showFace,
			int imgcount) {
		if (utf.length != 2 && utf.length != 4) {
			return false;
		} else {
			// A four-byte input is judged by its last two bytes in reverse order, a two-byte input
			// by both bytes in order. From toHtmlText a single char always encodes to two bytes.
			byte[] code = new byte[2];
			if (utf.length == 4) {
				code[0] = utf[3];
				code[1] = utf[2];
			} else {
				code[0] = utf[0];
				code[1] = utf[1];
			}
			// Accepts only when the first byte equals a listed value and the second lies in that
			// value's range; Java bytes are signed, hence the negative values.
			switch (code[0]) {
			case -32:
			case -31:
				if (code[1] >= 1 && code[1] <= 90) {
					appendFace(tmp, onechar, showFace, imgcount);
					return true;
				}
				break;
			case -30:
				if (code[1] >= 1 && code[1] <= 83) {
					appendFace(tmp, onechar, showFace, imgcount);
					return true;
				}
				break;
			case -29:
				if (code[1] >= 1 && code[1] <= 77) {
					appendFace(tmp, onechar, showFace, imgcount);
					return true;
				}

			case -28:
				if (code[1] >= 1 && code[1] <= 76) {
					appendFace(tmp, onechar, showFace, imgcount);
					return true;
				}
				break;
			case -27:
				if (code[1] >= 1 && code[1] <= 55) {
					appendFace(tmp, onechar, showFace, imgcount);
					return true;
				}
				break;
			}
			return false;
		}
	}

	/**
	 * Escapes input one char at a time: newline becomes <br/>, Basic Latin chars are HTML-escaped,
	 * halfwidth and fullwidth forms are copied, and other chars are copied unless
	 * appendFaceIfValid takes them as faces. So a, <, newline, b gives a&lt;<br/>b. Null input
	 * returns null.
	 */
	public String toHtmlText(String input, boolean showFace) {
		if (input == null) {
			return null;
		} else {
			StringBuilder out = new StringBuilder();

			try {
				char[] chars = input.toCharArray();
				int count = 0;
				int imgcount = 0;

				// The inner loop runs until count passes the end and then returns, so the outer
				// loop never repeats.
				while (true) {
					while (true) {
						if (count >= chars.length) {
							;
						} else {
							if (chars[count] != '\n') {
								Character.UnicodeBlock block = Character.UnicodeBlock.of(chars[count]);
								if (block != Character.UnicodeBlock.BASIC_LATIN) {
									if (block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
										out.append(chars[count]);
									} else {
										// This call declares UnsupportedEncodingException; the
										// catch below then returns the output built so far.
										byte[] utf = String.valueOf(chars[count]).getBytes("UTF-16BE");
										if (!appendFaceIfValid(utf, out, chars[count], showFace, imgcount)) {
											out.append(chars[count]);
										} else {
											++imgcount;
										}
									}
								} else {
									out.append(TextUtils.htmlEncode(String.valueOf(chars[count])));
								}
							} else {
								out.append("<br/>");
							}

							++count;
							continue;
						}

						return out.toString();
					}
				}
			} catch (Exception ex) {
				return out.toString();
			}
		}
	}

	/**
	 * The listener is looked up on each click, so one set after the span is built still takes
	 * effect.
	 */
	public ClickableSpan createClickableSpan(final JsonItem item) {
		return new ClickableSpan() {
			@Override
			public void onClick(View v) {
				if (getOnPartClickListener(RichText.this) != null) {
					getOnPartClickListener(RichText.this).onPartClick(item);
				}
			}
		};
	}

	/**
	 * Relative src values get AppConfig.BASE_URL in front. The bitmap that load returns is used at
	 * once, since the callbacks do nothing.
	 */
	public ImageSpan createImageSpan(JsonItem part) {
		String src = part.getString("src");
		src = src.startsWith("http://") || src.startsWith("https://") ? src : AppConfig.BASE_URL + src;
		Bitmap b = ImageLoader.getInstance(context).load(src, 100, 100, 0,
				new ImageLoader.ImageLoadCallback() {
					@Override
					public void onLoaded(Bitmap bitmap, String key) {
					}

					@Override
					public void onProgress(int percent) {
					}
				});
		Drawable drawable = new BitmapDrawable(b);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		return new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
	}

	public void setOnPartClickListener(OnPartClickListener l) {
		this.partClickListener = l;
	}

	public void setSuperText(CharSequence str) {
		super.setText(str, TextView.BufferType.EDITABLE);
	}

	public void setText(List<JsonItem> array) {
		int begin = 0;
		String html = "";
		Map<JsonItem, int[]> clickAbleParts = new HashMap<JsonItem, int[]>();
		for (JsonItem part : array)
		{
			String type = part.getString("type");
			String text = part.getString("text");
			if(type.equals("user"))
			{
				// The span covers the name as shown, counted in the rendered text, not in the HTML.
				text = TextUtils.htmlEncode(" @" + text + " ");
				// For example, if the HTML so far renders to 2 chars and with this part to 8, the
				// range is 2 to 7, leaving out the last char.
				clickAbleParts.put(part, new int[] { begin, Html.fromHtml(html + text).length() - 1 });
			}
			else if(type.equals("text"))
			{
				text = this.toHtmlText(text, true);
			}
			else if(type.equals("image"))
			{
				String src = part.getString("src");
				if(src.length() > 0)
				{
					if(src.startsWith("http://") || src.startsWith("https://"))
					{
						text = "<img src=\"" + TextUtils.htmlEncode(src) + "\">";
					}
					else
					{
						text = "<img src=\"" + TextUtils.htmlEncode(AppConfig.BASE_URL + src) + "\">";
					}
				}
			}
			html += text;
			// The next part's range starts at this rendered length.
			begin = Html.fromHtml(html).length();
		}

		// Passing imageGetter turns face tags and image parts into FaceGetter drawables.
		SpannableString richText = new SpannableString(Html.fromHtml(html, imageGetter, null));

		for (JsonItem part : clickAbleParts.keySet()) {
			int[] range = clickAbleParts.get(part);
			int start = range[0];
			int end = range[1];

			if(part.getString("type").equals("user"))
			{
				richText.setSpan(createClickableSpan(part), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				int color = Color.BLUE;
				if (partClickListener != null)
				{
					color = partClickListener.getPartColor(part);
				}
				richText.setSpan(new ForegroundColorSpan(color), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		// Taps reach the ClickableSpan only through LinkMovementMethod.
		this.setMovementMethod(LinkMovementMethod.getInstance());
		this.setText(richText);
	}

	public interface OnPartClickListener {
		int getPartColor(JsonItem part);

		void onPartClick(JsonItem part);
	}

	public static OnPartClickListener getOnPartClickListener(RichText richText) {
		return richText.partClickListener;
	}

	public static final int MAX_FACE_COUNT = 50;
	private Pattern imgPattern = Pattern.compile("<img src=\"([0-9A-Fa-f]{4})\">");
	private Context context;

	/**
	 * Sources starting with http are loaded through ImageLoader and drawn at 80 by 80. Any other
	 * source is taken as a drawable resource name in the app package, which is how face tags from
	 * toHtmlText, carrying a hex char code, find their image.
	 */
	public static class FaceGetter implements Html.ImageGetter {
		private Context context;

		public FaceGetter(Context c) {
			context = c;
		}

		@Override
		public Drawable getDrawable(String source) {

			Drawable drawable = null;

			try {
				Logger.log("RichText.class", "FaceGetter.getDrawable() source= " + source);
				// 如果是网络图片
				if (source.startsWith("http")) {
					Bitmap b = ImageLoader.getInstance(context).load(source,
							100, 100, 0, new ImageLoader.ImageLoadCallback() {
								@Override
								public void onLoaded(Bitmap bitmap, String key) {
								}

								@Override
								public void onProgress(int percent) {
								}
							});
					drawable = new BitmapDrawable(b);
					drawable.setBounds(0, 0, 80, 80);
				} else {
					// getIdentifier returns 0 for an unknown name, and getDrawable(0) throws
					// NotFoundException, which yields an empty BitmapDrawable below.
					int id = context.getResources().getIdentifier(source,
							"drawable", context.getPackageName());
					drawable = context.getResources().getDrawable(id);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				}
			} catch (Resources.NotFoundException e) {
				drawable = new BitmapDrawable();
			}

			return drawable;
		}
	}
}
