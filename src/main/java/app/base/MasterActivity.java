/*
 * Wraps every subclass screen in a shared frame with a title bar, back button, optional right
 * button and ad image. initAll inflates the frame. After that, setContentView puts the subclass
 * layout inside the frame's content area instead of replacing the window. findViewById searches
 * only that inner layout, so the frame's own views are looked up through super.findViewById.
 */
package app.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meta.chat.WebActivity;
import com.meta.chat.view.TouchLinearLayout;
import com.ralsanix.app.R;

import app.model.Channel;
import app.storage.ImageLoader;

/**
 * 带标题栏的 Activity 基类，子类布局放在内容区中
 */
public abstract class MasterActivity extends BaseActivity{
	private View contentView;
	private TouchLinearLayout contentLayout;
	private TextView titleText;  //自定义标题 Text
	public TextView backButton;
	private TextView rightButton;
	public boolean enabled=true;
	public void setRightButtonRes(int resid,View.OnClickListener listener){
		rightButton.setText(resid);
		rightButton.setOnClickListener(listener);
		rightButton.setVisibility(View.VISIBLE);
	}
	public void setRightButtonText(String text,View.OnClickListener listener){
		rightButton.setText(text);
		rightButton.setOnClickListener(listener);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setTextSize(18);
		rightButton.setPadding(20, 0, 20, 0);
		rightButton.getLayoutParams().width=ViewGroup.LayoutParams.WRAP_CONTENT;
	}
 
	@Override
	public View findViewById(int id){
		// Searches only the subclass layout. contentView is set by setContentView, which must run
		// before any lookup.
		return contentView.findViewById(id);
		
	}
	@Override
	public void initAll() {
		// Uses the superclass methods to load the frame and find its header views, because the
		// overrides here only reach the inner content.
		super.setContentView(R.layout.activity_master);
		contentLayout=(TouchLinearLayout)super.findViewById(R.id.content) ;
		backButton=(TextView)super.findViewById(R.id.top_left_button) ;
		titleText=(TextView)super.findViewById(R.id.app_title) ;
		rightButton=(TextView)super.findViewById(R.id.top_right_button) ;
		adImage=(ImageView)super.findViewById(R.id.iv_ad);
		
		backButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				finish(); 
			}
		});
		// The header views are wired before super.initAll runs, and the ad check runs after it.
		super.initAll();
		showAdIfMatched();
	}
	public ImageView adImage;
	@Override
	public void setContentView(int id) {
		contentView = getLayoutInflater().inflate(id, null);
		// Calling this again replaces the previous content rather than stacking it.
		contentLayout.removeAllViews();
		contentLayout.addView(contentView);
		contentLayout.setOnRightTouchListener(new TouchLinearLayout.OnRightTouchListener() {
			@Override
			public void onRightSwipe() {
				// The right-swipe listener does nothing, whether or not enabled is set.
				if(enabled){
					// 右滑时不做处理
				}
			}
		});
	}
	 
	/**
	 * 当前界面如在广告列表中，则显示对应的广告
	 */
	public void showAdIfMatched(){
		String currentClass=getLocalClassName();
		for(final Channel channel:getService().channels){
			// Matches when the lowercased activity class name contains the channel location; the
			// break means only the first matching channel is used.
			if(currentClass.toLowerCase().contains(channel.getLocation())){
				final String imgUrl=channel.getImageUrl();
				final String url=channel.getUrl();
				final String title=channel.getTitle();
				try{
					Bitmap bitmap=ImageLoader.getInstance(MasterActivity.this).display(adImage,imgUrl,0);
					if(bitmap==null){
						adImage.setImageBitmap(bitmap);
					}
					adImage.setVisibility(View.VISIBLE);
					if(url.contains("http://")){
						adImage.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent=new Intent();
								intent.setClass(MasterActivity.this, WebActivity.class);
								intent.putExtra("url", url);
								intent.putExtra("title", title);
								startActivity(intent);
							}
							
						});
					}
				}catch(Exception ex){ 
					ex.printStackTrace(); 
				}
				break;
			} 
		} 
	}
	/**
	 * 修改标题
	 * @param text
	 */
	public void setTitleText(String text){
		titleText.setText(text);
	}
}
