/*
 * Shows a web page in a dialog sized to nine tenths of the screen, with JavaScript enabled and two
 * buttons that run subclass callbacks before closing. The WebViewClient drives a separate spinner
 * dialog: page start shows it, and page finish or a load error hides it. dismiss destroys the
 * WebView. onStart and onStop resume and pause the WebView by calling its onResume and onPause
 * through reflection.
 */
package app.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsanix.app.R;

import app.util.Logger;

/**
 * 显示网页的对话框
 */
public abstract class WebDialog extends Dialog {
	public Context context;
	public Button leftButton;
	public Button rightButton;
	public WebView webView;
	public Dialog loadingDialog;
	private String extraInfo;

	public WebDialog(Context context, String url) {
		super(context, R.style.mian_dialog);
		this.context = context;
		setCancelable(true);
		setContentView(R.layout.dialog_web);
		// 初始化一些必要控件
		initViews();

		WindowManager.LayoutParams lay = getWindow().getAttributes();

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int disHeight = windowManager.getDefaultDisplay().getHeight();
		int disWidth = windowManager.getDefaultDisplay().getWidth();
		// For example, a 1080 by 1920 display gives a 972 by 1728 window, with integer division
		// truncating any remainder.
		lay.width = 9 * disWidth / 10;
		lay.height = 9 * disHeight / 10;
		getWindow().setAttributes(lay);
		webView.loadUrl(url);

	}

	

	private Dialog createLoadingDialog(Context context, String msg) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_progress, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView imageView = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
		Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);

		// 使用ImageView显示动画
		imageView.startAnimation(rotateAnimation);
		tipTextView.setText(msg);// 设置加载信息

		Dialog loadingDialog = new Dialog(context, R.style.praise_dialog);// 创建自定义样式dialog

		loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// Back dismisses the spinner even though it is not cancelable. Returning false lets
			// the key event carry on.
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {

					dialog.dismiss();
				}
				return false;
			}
		});
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;

	}

	private void initViews() {
		webView = (WebView) findViewById(R.id.webClient);

		webView.getSettings().setJavaScriptEnabled(true); 
		webView.setWebViewClient(viewClient); 
		webView.setWebChromeClient(chromeClient);

		leftButton = (Button) findViewById(R.id.dialog_btn_left);
		rightButton = (Button) findViewById(R.id.dialog_btn_right);

	 
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons run their callback first and then dismiss, which destroys the
				// WebView, so any callback that needs the page must finish before it returns.
				onLeftClick(); 
				dismiss();
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRightClick();
				dismiss();
			}
		});
	}

	/**
	 * 开启动画
	 */
	public void showLoading() {
		showLoadingDialog(context);
	}

	/**
	 * 开启动画
	 */
	public void showLoadingDialog(Context context) {
		// The spinner is built lazily, and only while this dialog is not showing and no spinner
		// exists yet. Once built, it is reused for every later page load.
		if (!isShowing() && loadingDialog == null) {
			loadingDialog = createLoadingDialog(context, context.getString(R.string.loading));
		}
		if (loadingDialog != null) {
			loadingDialog.show();
		}
	}

	/**
	 * 停止动画
	 */
	public void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	private String merchantUrl="";
	private WebViewClient viewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissLoading();
			Logger.debug("WebActivity----------", "onPageFinished url=" + url);
			try {
				if(url.contains("merchantUrl=")){
					merchantUrl=url.substring(url.indexOf("merchantUrl=") + ("merchantUrl=").length(), url.indexOf("/view.aspx") + "/view.aspx".length());
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Every page start shows the spinner again.
			showLoading();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// An error also hides the spinner, so it does not stay up over a failed page.
			dismissLoading();
		}

	};



	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

	};

	

	@Override
	public void dismiss() {
		super.dismiss();
		// The null check stops repeated dismiss calls from destroying the WebView twice.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}

	 

	public WebDialog setExtraInfo(String info) {
		extraInfo = info;
		return this;
	}

	/**
	 * 点击左边钮
	 */
	public abstract void onLeftClick();

	/**
	 * 点击右边按钮
	 */
	public abstract void onRightClick();

	@Override
	public void onStart() {
		super.onStart();
		try {
			// WebView.onResume is invoked reflectively. Any failure, including a null webView
			// after dismiss, is logged rather than thrown.
			Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
		} catch (Exception e) {
			Logger.error("WebActivity", "Error", e);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Pauses the WebView the same way, with failures logged.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
		} catch (Exception e) {
			Logger.error("WebActivity", "Error", e);
		}
	}

	 
}
