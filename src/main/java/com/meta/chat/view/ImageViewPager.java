/*
 * A carousel view that pages through images from an ordered title-to-URL map, showing the current
 * title and a row of dots. Its layout holds a ViewPager, a title text view and a dot container.
 * setDataSource builds one ImageView and one dot per entry, installs the adapter and starts a
 * single-thread scheduler. Every 2 seconds the scheduler advances index and posts to a Handler,
 * which moves the pager on the view's thread. PageChangeListener keeps index, title and the
 * focused dot in step with whichever page is selected. The scheduler stops on detach and is
 * recreated on reattach; image taps go to the one listener set through setOnClickListener.
 */
package com.meta.chat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.storage.ImageLoader;

import com.ralsanix.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ImageViewPager extends LinearLayout implements android.view.View.OnClickListener {

	/**
	 * 上下文
	 */
	private Context context;
	/**
	 * 轮播图片
	 */
	private List<ImageView> images;
	/**
	 * 显示图片标题
	 */
	private TextView titleView;
	/**
	 * 图片翻页控件
	 */
	private ViewPager pager;
	/**
	 * 当前轮播位置
	 */
	private int index = 0;
	/**
	 * 存放图片的标题
	 */
	private String[] titles;
	/**
	 * 小圆点
	 */
	private List<View> dots;
	/**
	 * 小圆点容器
	 */
	private LinearLayout dotContainer;
	/**
	 * 调度任务
	 */
	private ScheduledExecutorService scheduler;
	/**
	 * handler,切换到当前位置的页面
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs on the Looper of the thread that built the view, so the pager is only moved
			// there; the timer thread only changes index and posts an empty message.
			pager.setCurrentItem(index);
		}
	};


	/**
	 * Set by the overridden setOnClickListener and called from onClick with this carousel as the
	 * source view.
	 */
	private android.view.View.OnClickListener clickListener;

	/**
	 * 构造函数
	 * @param context
	 */
	public ImageViewPager(Context context) {
		super(context);
		// setupContentView uses its parameter, so it does not depend on the context field assigned
		// after it.
		setupContentView(context);
		this.context = context;
	}
	/**
	 * 构造函数
	 * @param context
	 * @param attrs
	 */
	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupContentView(context);
		this.context = context;
	}
	/**
	 * 初始化布局
	 * @param context
	 */
	private void setupContentView(Context context){
		LayoutInflater.from(context).inflate(R.layout.view_image_pager, this);
		pager = (ViewPager)findViewById(R.id.vp);
		dotContainer = (LinearLayout)findViewById(R.id.dotview);
		// The listener reads titles, titleView and dots, which are only filled by setDataSource.
		pager.setOnPageChangeListener(new PageChangeListener());
	}

	public int getCurrentIndex() {
		// Updated both by page selection and by the timer task, which changes it just before
		// posting the page change.
		return index;
	}

	/**
	 * 处理点击事件
	 */
	@Override 
	public void onClick(View v) {
		if (clickListener != null) {
			// Passes this view, not the tapped image, so callers read the shown page with
			// getCurrentIndex.
			clickListener.onClick(this);
		}
	}
	/**
	 * 设置数据源
	 * @param photoMap
	 */
	public void setDataSource(LinkedHashMap<String,String> photoMap){
		// An empty map returns at once, leaving earlier pages, dots and any running scheduler as
		// they were.
		if(photoMap.size()==0) return;
		// LinkedHashMap keeps insertion order, so page i shows the i-th inserted key as title and
		// that key's value as image URL.
		Object[] keys = photoMap.keySet().toArray();
		titles = new String[photoMap.size()];
		images = new ArrayList<ImageView>();
		dots = new ArrayList<View>();
		dotContainer.removeAllViews();
		for (int i = 0; i < titles.length; i++) {
			titles[i] = keys[i].toString();
			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The tag holds the page position; nothing in this class reads it.
			imageView.setTag(i);
			imageView.setOnClickListener(this);
			ImageLoader.getInstance(context).display(imageView, photoMap.get(titles[i]), 0);
			images.add(imageView);
			View dotView = new View(context);
			dotView.setBackgroundResource(R.drawable.dot_normal);
			// LayoutParams sizes are in pixels: an 8 by 8 dot with 2 pixels on each side.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(8,8);
			layoutParams.setMargins(2, 0, 2, 0);
			dotView.setLayoutParams(layoutParams);
			dots.add(dotView);
			dotContainer.addView(dotView);
		}
		titleView = (TextView)findViewById(R.id.tv_title);
		// The first key becomes the initial title; no dot is marked focused until a page is
		// selected.
		titleView.setText(titles[0]);
		// The adapter reads the titles and images fields, which were replaced above, so it must be
		// set after the loop.
		pager.setAdapter(new ImagePagerAdapter());
		// a new data source replaces the running scroll, not adds a second one
		if (scheduler != null) scheduler.shutdown();
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// First advance after 1 second, then every 2 seconds; with 3 images index goes 0, 1, 2, 0.
		scheduler.scheduleAtFixedRate(new AutoScrollTask(), 1, 2,TimeUnit.SECONDS);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// shown again after a detach: the scroll goes on
		if (scheduler != null && scheduler.isShutdown()) {
			scheduler = Executors.newSingleThreadScheduledExecutor();
			scheduler.scheduleAtFixedRate(new AutoScrollTask(), 1, 2,TimeUnit.SECONDS);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// shutdown stops later runs; a run already in progress may still post one message.
		if (scheduler != null) scheduler.shutdown();
	}

	@Override
	public void setOnClickListener(android.view.View.OnClickListener l) {
		this.clickListener = l;
	}

	public class ImagePagerAdapter extends PagerAdapter{
		private ImagePagerAdapter() {
		}
		@Override
		public int getCount() {
			// Page count equals the number of keys; titles and images always have the same length.
			return titles.length;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the ImageView itself, as returned by instantiateItem.
			return view == object;
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(images.get(position));
			return images.get(position);
		}
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
		@Override
		public Parcelable saveState() {
			// No state is saved, and restoreState ignores what it is given.
			return null;
		}
		@Override
		public void startUpdate(View container) {		
		}
		@Override
		public void finishUpdate(View container) {
		}
	}
	
	/**
	 * 页面切换监听类
	 */
	public class PageChangeListener implements ViewPager.OnPageChangeListener{
		/**
		 * Lets onPageSelected reset only the dot that was focused before.
		 */
		private int lastPosition = 0;
		private PageChangeListener() {
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		@Override
		public void onPageSelected(int position) {
			// Keeps index on the chosen page so the timer continues from there after a swipe.
			index = position;
			titleView.setText(titles[position]);
			dots.get(lastPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			lastPosition = position;
		}
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
	/**
	 * 定时任务
	 *
	 */
	public class AutoScrollTask implements Runnable {
		private AutoScrollTask() {
		}
		@Override
		public void run() {
			synchronized (pager) {
				// Wraps to the first page; with 4 images, index 3 becomes 0.
				index = (index + 1) % images.size();
				// The message carries no data; handleMessage reads index when it runs.
				handler.obtainMessage().sendToTarget();
			}
		}
	}
}
