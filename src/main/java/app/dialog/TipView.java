/*
 * Floating banner added directly to the window manager as an overlay window, showing an HTML
 * message with a close control. show decodes and sets the text, routes a tap to the caller's
 * listener, adds the view once, and starts a one-second poll. The poll hides the banner once the
 * application's service reports that it is not running, and otherwise posts itself again. hide and
 * show both check isShowing, so repeated calls neither add nor remove the view twice.
 */
package app.dialog;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.CommonUtils;

import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

import java.net.URLDecoder;

public class TipView extends LinearLayout {
	
	
	public ActivityManager activityManager;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	
	public TextView messageView;
	public TextView closeView;
	
	/**
	 * True exactly while the view is attached to the window manager.
	 */
	public boolean isShowing = false;
	
	/**
	 * Each message checks the service; while it still runs, the check repeats one second later.
	 */
	private Handler hideHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			if (!MsApplication.getInstance().getService().isRunning()) {
				hide();
			}else {
				hideHandler.sendEmptyMessageDelayed(1, 1000);
			}
		};
	};

	public TipView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.gloable_msg_tip, this);
		
		windowManager = (WindowManager)getContext().getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		
		layoutParams = new WindowManager.LayoutParams();
		// From Android 8.0, app overlay windows must use TYPE_APPLICATION_OVERLAY; earlier
		// versions use TYPE_SYSTEM_ALERT.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//8.0新特性
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		layoutParams.format = PixelFormat.RGBA_8888;   
		// Not focusable, so focus and keys stay with the app underneath. Touches outside the
		// banner are reported to it, and the window may extend past the screen bounds.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;  
		layoutParams.flags =  layoutParams.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		layoutParams.alpha = 1.0f;   
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;   
		layoutParams.x = 0;   
		// Placed 47 dp below the top edge at full width.
		layoutParams.y = CommonUtils.dpToPx(47);
		layoutParams.width = LayoutParams.FILL_PARENT;   
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		
		this.messageView = (TextView) findViewById(R.id.msgView);
		this.closeView = (TextView) findViewById(R.id.close);
		closeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hide();
			}
		});
	}
	
	/**
	 * Values of zero or less fall back: gravity to left|top, width and height to wrap_content, and
	 * x and y keep the default 0. For example, widthdp 200 becomes dpToPx(200) pixels.
	 */
	public TipView(Context context, int layoutId, int gravity, int xdp, int ydp, int widthdp, int heightdp) {
		super(context);
		LayoutInflater.from(context).inflate(layoutId, this);
		
		windowManager = (WindowManager)getContext().getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		
		layoutParams = new WindowManager.LayoutParams();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//8.0新特性
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		layoutParams.format = PixelFormat.RGBA_8888;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		layoutParams.flags =  layoutParams.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		layoutParams.alpha = 1.0f;
		if (gravity > 0) {
			layoutParams.gravity = gravity;
		} else {
			layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		}
		if (xdp > 0) {
			layoutParams.x = CommonUtils.dpToPx(xdp);
		}
		if (ydp > 0) {
			layoutParams.y = CommonUtils.dpToPx(ydp);
		}
		if (widthdp > 0) {
			layoutParams.width = CommonUtils.dpToPx(widthdp);
		} else {
			layoutParams.width = LayoutParams.WRAP_CONTENT;
		}
		if (heightdp > 0) {
			layoutParams.height = CommonUtils.dpToPx(heightdp);
		} else {
			layoutParams.height = LayoutParams.WRAP_CONTENT;
		}
		
		this.messageView = (TextView) findViewById(R.id.msgView);
		this.closeView = (TextView) findViewById(R.id.close);
		closeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hide();
			}
		});
	}
	
	public void hide(){
		if (isShowing) {
			this.setVisibility(View.GONE);
			windowManager.removeView(this);
			isShowing = false;
		}
		
	}
	
	public void show(String message, final OnClickListener listener){
		try {
			// URL-decodes the message and then parses it as HTML, so "%3Cb%3EHi%3C%2Fb%3E" shows a
			// bold "Hi". Any exception falls back to the raw text.
			Spanned spanned = Html.fromHtml(URLDecoder.decode(message));
			messageView.setText(spanned);
		} catch (Exception e) {
			messageView.setText(message);
		}
		// The listener is called without a null check, then the banner hides.
		messageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				hide();
			}
		});
		this.setVisibility(View.VISIBLE);
		// Adding a view that is already attached makes WindowManager throw, hence the guard.
		if (!isShowing) {
			windowManager.addView(this, layoutParams);
			isShowing = true;
		}
		// Starts the service poll that hides the banner once the service has stopped.
		hideHandler.sendEmptyMessageDelayed(1, 1000);
		
	}

}
