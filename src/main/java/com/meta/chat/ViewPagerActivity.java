/*
 * Shows up to four album images of one user as swipeable full-width pages, opened at the page
 * given by the "index" extra. initViews turns the "alum" JSON and "user" extras into image URLs.
 * initData builds one page per URL, each a progress ring over an empty ImageView, and asks
 * ImageLoader for its bitmap. Load progress drives the ring; the finished bitmap is scaled to
 * screen width and the ring is hidden. A tap on the root layout or the back key closes the screen.
 */
package com.meta.chat;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.storage.ImageLoader;

import app.model.JsonItem;
import app.model.JsonRecord;
import app.model.UserProfile;

import com.meta.chat.view.CircleProgress;
import com.ralsanix.app.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.base.BaseActivity;

public class ViewPagerActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener {
    public List<View> pageViews;
    /**
     * Filled in initViews and read by initData and the adapter, so initViews has to run first.
     */
    public List<String> imageUrls;
    private ViewPager viewPager;
    private FrameLayout rootLayout;

    @Override
    public void initViews() {
        setContentView(R.layout.pager);
        String alumJson = getIntent().getStringExtra("alum");
        List<JsonItem> alums = JsonRecord.parseItems(alumJson);
        imageUrls = new LinkedList<String>();
        String username = getIntent().getStringExtra("user");
        for (JsonItem alum : alums) {
            imageUrls.add(UserProfile.buildUserUrlNoSize(username, alum.getString("item")));
            // Stops after the fourth URL, so any later album items are ignored.
            if (imageUrls.size() == 4) break;
        }
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initData() {
        pageViews = new ArrayList<View>();
        for (int i = 0; i < imageUrls.size(); i++) {
            // Declared final so that this iteration's load callback updates its own page's image
            // and ring.
            final ImageView image = new ImageView(this);
            RelativeLayout layout = new RelativeLayout(this);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            final CircleProgress progress = new CircleProgress(this);
            layout.addView(progress);
            layout.addView(image);
            // The ring is 120 by 120 pixels, centred both ways in its page.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(120, 120);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            progress.setLayoutParams(params);
            progress.setFill(false);
            progress.setPaintWidth(20);
            progress.setSidePaintInterval(10);
            progress.setPaintColor(Color.parseColor("#A40000"));
            // Each page gets its own callback; onProgress passes the percentage straight to that
            // page's ring.
            ImageLoader.getInstance(this).load(imageUrls.get(i), 500, 500, 0,
                    new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onLoaded(Bitmap bm, String url) {
                            fitBitmapToWidth(image, bm);
                            progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onProgress(int percent) {
                            progress.setMainProgress(percent);
                        }
                    });
            pageViews.add(layout);
        }
        int index = getIntent().getIntExtra("index", 0);
        rootLayout = (FrameLayout) findViewById(R.id.layout);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new ImagePagerAdapter(pageViews));
        viewPager.setOnPageChangeListener(this);
        // Comes after setAdapter because ViewPager ignores setCurrentItem while it has no adapter
        // with items; an index past the last page is clamped to the last page.
        viewPager.setCurrentItem(index);
        rootLayout.setOnClickListener(this);
    }

    private void fitBitmapToWidth(ImageView imageView, Bitmap bmp) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int sideWidth = dm.widthPixels;
        // Height scales by the same factor as width, so FIT_XY stretches without distortion.
        // Example: a 500x400 bitmap on a 1080-pixel-wide screen gives a scale of 2.16 and a height
        // of 864.
        float scale = (float) sideWidth / (float) bmp.getWidth();
        int expectHeight = (int) ((float) bmp.getHeight() * scale);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(bmp);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, expectHeight);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        imageView.setLayoutParams(params);
    }


    /**
     * Pages are built ahead of time in pageViews; the adapter only attaches and detaches them and
     * uses each view as its own page key.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        public List<View> views;

        public ImagePagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detached views stay in the list, so instantiateItem can add the same view again when
            // its page comes back.
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            // imageUrls is set in initViews before the adapter exists, so this returns the page
            // count; with no album items it is 0 and no pages show.
            if (imageUrls != null)
                return views.size();
            else
                return 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The identity test works because instantiateItem returns the view itself as the key.
            return view == object;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int pos) {
        if (pos >= 0 && pos >= imageUrls.size()) {

        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public boolean interceptBack() {
        finish();
        return true;
    }
}
