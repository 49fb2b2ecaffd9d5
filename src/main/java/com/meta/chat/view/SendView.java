/*
 * Chat input bar that inflates its own layout, handles taps on its buttons and passes composed
 * content to a SendViewListener. The emoji panel (FaceView) reports picks and deletes back through
 * onFaceSelected and onDelete, which edit the text box. Book-play taps and theme-purchase results
 * go to an optional Handler.Callback. The public-account label opens a WebActivity.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseActivity;
import app.config.AppConfig;
import app.dialog.GoodsDialog;
import app.model.MessageType;
import app.model.Product;
import util.TextConverter;

import com.meta.chat.WebActivity;
import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

public class SendView extends LinearLayout implements android.view.View.OnClickListener, FaceView.OnFaceInputListener
{
	public TextView sendMoreButton;
	public CustomEditText textBox;
	public TextView sendButton;
	public TextView faceButton;
	public TextView bookPlayButton;
	/**
	 * Receives every outgoing send; while it is null the send button does nothing and the typed
	 * text stays in the box.
	 */
	public SendViewListener sendEditListener;
	public BaseActivity activity;
	public FaceView faceView;
	public Context context;
	/**
	 * Gets handleMessage(null) for a book-play tap, and a Message with what=0 carrying a picture
	 * URL after a theme purchase, so it must accept a null message.
	 */
	public Handler.Callback callback;
	public FaceView faceViewPanel;
	public ImageView themeBackground;

	public String[] cannedMessages = new String[]{
			"能说说你的工作吗，平时都做些什么",
			"看到你的资料，有些心动，希望能从朋友开始，彼此了解",
			"在感情上，我迈出了第一步，期待你的回复",
			"用一封信给你一个小惊喜，赐我一个幸福的机会吧",
			"我感觉你是很稳重的人，希望牵着你的手，不再迷路",
			"看一下我的照片吧，我身上有你未来的TA的影子吗",
			"合不合适，只有聊过才知道，希望我的真诚能够打动你",
			"看了你的资料，觉得如果能够认识你，真好",
			"看了你的资料，觉得我们的共同点很多，有机会可以多多交流",
			"你的气质吸引了我，可能这就是所谓的眼缘吧，呵呵",
			"感觉你是个充满阳光的人",
			"感谢这个软件向我推荐了你，我想我们应该进一步了解彼此",
			"我不是很帅，但是我很温柔，给个机会吧",
			"你的眼神明亮美丽，我心动了",
			"你喜欢看电影吗",
			"喜欢你照片上淡淡的笑，很温暖",
			"我是一个真诚的人，希望也能找到同样真诚的你，如果是，请回复我吧",
			"不知道该说什么，就是很想认识你",
	};

	/**
	 * Every view looked up here must exist in R.layout.view_send, since each result is used
	 * without a null check.
	 */
	private void setupContentView(Context ctx)
	{
		LayoutInflater.from(ctx).inflate(R.layout.view_send, this);
		textBox = (CustomEditText) findViewById(R.id.textbox);
		sendButton = (TextView) findViewById(R.id.send);
		faceButton = (TextView) findViewById(R.id.face);
		sendMoreButton = (TextView) findViewById(R.id.sendmore);
		bookPlayButton = (TextView) findViewById(R.id.bookPlay);
		themeBackground = (ImageView) findViewById(R.id.bg_theme);

		sendMoreButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		faceButton.setOnClickListener(this);
		bookPlayButton.setOnClickListener(this);
		themeBackground.setOnClickListener(this);
        findViewById(R.id.tv_gzh).setOnClickListener(this);
		faceView = (FaceView) findViewById(R.id.faceView);
		faceView.setOnFaceInputListener(this);

		textBox.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			// Runs after every edit, including the programmatic clear in onClick. Non-empty text
			// shows send and hides more, and empty text does the reverse.
			public void afterTextChanged(Editable s)
			{
				if (s.length() > 0)
				{
					sendButton.setVisibility(View.VISIBLE);
					sendMoreButton.setVisibility(View.GONE);
				} else
				{
					sendButton.setVisibility(View.GONE);
					sendMoreButton.setVisibility(View.VISIBLE);
				}
			}
		});

		// Tapping the text box closes the emoji panel so typing goes back to the keyboard.
		textBox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (faceView.getVisibility() == View.VISIBLE)
				{
					faceView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Forwards FaceView's delete action to the text box.
	 */
	@Override
	public void onDelete()
	{
		this.textBox.deleteLastChar();
	}
	
	@Override
	public void onFaceSelected(int face)
	{
		this.textBox.insertEmoji(face);
	}
	
	public void hideFaceView()
	{
		this.faceView.setVisibility(View.GONE);
	}

	/**
	 * Returns a View visibility constant (VISIBLE or GONE as set in this class), so the host can
	 * check whether the panel is open.
	 */
	public int getFaceViewState()
	{
		return this.faceView.getVisibility();
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.send)
		{
			if (sendEditListener != null)
			{
				// The text is passed through TextConverter before sending. Clearing the box
				// afterwards fires afterTextChanged, which brings back the more button.
				String content = TextConverter.convert(textBox.getTxt());

				sendEditListener.onSend(MessageType.Text, content);
				this.textBox.setText("");
			}
		} else if (v.getId() == R.id.face)
		{
			if (this.faceView.getVisibility() == View.VISIBLE)
			{
				this.faceView.setVisibility(View.GONE);
			} else
			{
				// Showing the panel also hides the soft keyboard so only the panel is up; hiding
				// the panel leaves the keyboard alone.
				this.faceView.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.textBox.getWindowToken(), 0);
			}
		} else if (v.getId() == R.id.sendmore)
		{
			InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.textBox.getWindowToken(), 0);

			// ToMore carries an empty string as content, and the listener decides what the more
			// action does.
			if (this.sendEditListener != null)
			{
				this.sendEditListener.onSend(MessageType.ToMore, "");
			}
		} else if (v.getId() == R.id.bookPlay)
		{
			if (this.callback != null)
			{
				this.callback.handleMessage(null);
			}
		} else  if (v.getId() == R.id.tv_gzh)
		{
            Intent intent=new Intent();
			intent.setClass(context, WebActivity.class);
			intent.putExtra("url", AppConfig.SHARE_URL);
			intent.putExtra("title", "学聊天");
			context.startActivity(intent);
        }else  if (v.getId() == R.id.bg_theme)
		{
			// The outcome is handled by state. State 1 sends the bought product's picture URL to
			// the callback, state 3 opens the pay activity supplied by the application, and any
			// other state does nothing.
			new GoodsDialog(context){
                @Override
                public void onGoodsBought(int buyState, Product good) {
                    if(buyState == 1)
					{
						if (SendView.this.callback != null)
						{
							Message msg = new Message();
							msg.what = 0;
							msg.obj = good.getPicUrl();
							SendView.this.callback.handleMessage(msg);
						}
					}else if(buyState == 3){
						Intent intent = new Intent(SendView.this.context, MsApplication.getInstance().getPayActivityClass());
                        SendView.this.context.startActivity(intent);
					}

                }
            }.show();
        }
	}

	public void setCallback(Handler.Callback back)
	{
		// Passing null hides the book-play button; a later non-null callback does not make it
		// visible again.
		if (null == back)
		{
			bookPlayButton.setVisibility(View.GONE);
		}
		this.callback = back;
	}

	public void setSendEditListener(SendViewListener sendEditListener)
	{
		this.sendEditListener = sendEditListener;
	}

	public void setSendViewContext(BaseActivity context)
	{
		this.activity = context;
	}

	public interface SendViewListener
	{
		void onSend(MessageType msgType, Object content);
	}

	/**
	 * context is stored before inflating because the click handlers use it for system services and
	 * for starting activities.
	 */
	public SendView(Context context)
	{
		super(context);
		this.context = context;
		setupContentView(context);
	}

	public SendView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		setupContentView(context);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

	}
}
