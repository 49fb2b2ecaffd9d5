/*
 * Builds the emoji picker: one ViewPager per FaceData tab inside a frame, tab icons that switch
 * which pager is visible, a DotView tracking the visible pager's page, and a delete button. Tab
 * 0's adapter is filled from a recent-faces list stored in AccountStore as a comma-separated
 * string. Picking a face on any other tab moves it to the front of that list, saves the list and
 * redraws the recent page. Every face tap is passed to OnFaceInputListener, and PageChangeListener
 * keeps each adapter's current page so that switching tabs restores the dot position.
 */
package com.meta.chat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralsanix.app.R;

import app.storage.AccountStore;
import app.util.FaceData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 表情选择视图
 */
public class FaceView extends LinearLayout implements View.OnClickListener{

    private Context context;//上下文对象
    private static final int ROWS = 3; // 行数
    private static final int COLUMNS = 7; // 列数
    /**
     * 21 slots per page, matching the 21 ids in faceIds and the cap on the recent list.
     */
    private static final int FACES_PER_PAGE = ROWS * COLUMNS;
    private ImageView[] tabIcons;
    private FacePagerAdapter[] adapters;
    public AccountStore prefs;
    /**
     * Recent face drawable ids, newest first, at most FACES_PER_PAGE long.
     */
    public List<Integer> historyFaces = new ArrayList<Integer>();
    private ViewPager[] pages;
    /**
     * Set once to adapters[0], the recent-faces tab, and used only to refresh that tab.
     */
    private FacePagerAdapter currentAdapter;
    /**
     * Indexed like the tabs, except that the third entry is the delete button rather than a tab.
     */
    private int[] iconId = {
            R.id.face_tab0,
            R.id.face_tab1,
            R.id.face_del
    };
    /**
     * Highlighted icon for tab i, paired with iconOffs[i] for the normal state; setCurrentFace
     * picks between them.
     */
    private int[] iconOnes = {
            R.drawable.face_tab_icon_000_0,
            R.drawable.face_tab_icon_001_1,
            R.drawable.face_tab_icon_002_1,
            R.drawable.face_tab_icon_003_1,
            R.drawable.face_tab_icon_004_1,
            R.drawable.face_tab_icon_005_1
    };
    private int[] iconOffs = {
            R.drawable.face_tab_icon_000,
            R.drawable.face_tab_icon_001,
            R.drawable.face_tab_icon_002,
            R.drawable.face_tab_icon_003,
            R.drawable.face_tab_icon_004,
            R.drawable.face_tab_icon_005,
            R.drawable.face_tab_icon_006
    };
    /**
     * Ids of the 21 ImageViews inside each inflated face_layout page, in slot order.
     */
    public int[] faceIds = {
            R.id.face_00,
            R.id.face_01,
            R.id.face_02,
            R.id.face_03,
            R.id.face_04,
            R.id.face_05,
            R.id.face_06,
            R.id.face_07,
            R.id.face_08,
            R.id.face_09,
            R.id.face_10,
            R.id.face_11,
            R.id.face_12,
            R.id.face_13,
            R.id.face_14,
            R.id.face_15,
            R.id.face_16,
            R.id.face_17,
            R.id.face_18,
            R.id.face_19,
            R.id.face_20
    };
    public DotView dotView;

    /**
     * Starts at 0 so that init's setCurrentFace(1) gets past the early return and hides the other
     * pagers.
     */
    private int currentTab = 0;

    public FaceView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public FaceView(Context context, AttributeSet attr) {
        super(context,attr);
        this.context = context;
        init();
    }

    //初始化视图
    private void init(){
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates into this view, so the later findViewById calls find the frame, tab icons, dots
        // and delete button.
        inflater.inflate(R.layout.view_face, this);//加载FaceView

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        FrameLayout pageFrame = (FrameLayout) findViewById(R.id.page_frame);

        //根据表情页数建立ViewPager
        pages = new ViewPager[FaceData.tabFaceIds.length];
        adapters = new FacePagerAdapter[FaceData.tabFaceIds.length];
        PageChangeListener pageListener = new PageChangeListener();
        // All pagers share one listener; each is added as a full-size child of the frame and stays
        // visible until setCurrentFace hides all but one.
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new ViewPager(context, null);
            adapters[i] = new FacePagerAdapter(FaceData.tabFaceIds[i]);
            pageFrame.addView(pages[i], layoutParams);
            pages[i].setOnPageChangeListener(pageListener);
            pages[i].setAdapter(adapters[i]);
        }

        prefs = new AccountStore(context);

        loadHistory(historyFaces);
        currentAdapter=adapters[0];
        // Replaces tab 0's ids with the recent list; refreshPage does nothing while page 0 has not
        // been instantiated yet.
        currentAdapter.setFaceIds(getEmojiRecoreds()); // 最近表情放入第一个表情tab
        FacePagerAdapter.refreshPage(currentAdapter, 0);

        // The delete button becomes tabIcons[2] and also gets the same click listener again just
        // below.
        tabIcons = new ImageView[iconId.length];
        for (int i = 0; i < iconId.length; i++) {
            tabIcons[i] = (ImageView) findViewById(iconId[i]);
            tabIcons[i].setOnClickListener(this);
        }

        dotView = (DotView) findViewById(R.id.dot);
        //添加删除按钮点击事件
        findViewById(R.id.face_del).setOnClickListener(this);

        this.setCurrentFace(1);// 显示默认第二页
    }

    private void loadHistory(List<Integer> historyFaces){
        // Each entry must parse as an int, or parseInt throws NumberFormatException out of the
        // constructor; the default holds a single id.
        String str = prefs.getString("EMOJI_RECORDS", "2131165421");
        String[] ids = str.split(",");
        for(int i = 0; i < ids.length; i++){
            int id = Integer.parseInt(ids[i]);
            historyFaces.add(id);
        }
    }

    private int[] getEmojiRecoreds(){
       int len = historyFaces.size();
       // Copies into a fresh array, so the adapter's ids do not change when historyFaces is edited
       // later.
       int[] temp = new int[len];
       for(int i =0; i <len; i++){
           temp[i] = historyFaces.get(i);
       }
        return temp;
    }

    private void setCurrentFace(int index) {
        // A repeat selection does nothing; otherwise the old tab icon is reset, the new one is
        // highlighted, the dots are resized to the new adapter's page count and set to its
        // remembered page, and only the chosen pager stays visible.
        if (currentTab == index) return;
        tabIcons[currentTab].setBackgroundResource(R.drawable.face_tab_icon_bg);
        tabIcons[currentTab].setImageResource(iconOffs[currentTab]);

        tabIcons[index].setBackgroundResource(R.drawable.mic_bottom_p);
        tabIcons[index].setImageResource(iconOnes[index]);

        dotView.setCount(adapters[index].getCount());
        dotView.setPos(adapters[index].getCurrentPage());

        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }

        currentTab = index;
    }


    public void saveHistory(List<Integer> historyFaces){

        int len = historyFaces.size();
        // An empty list writes nothing, leaving the stored value as it was.
        if(len > 0){
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < len; i++){
                sb.append(historyFaces.get(i))
                        .append(",");
            }
            String str = sb.toString();
            // Drops the trailing comma, e.g. [5, 9] becomes "5,9", the format loadHistory splits.
            str = str.substring(0, str.length() - 1);
            prefs.putString2("EMOJI_RECORDS", str);
        }
    }

    @Override
    public void onClick(View v) {
        // Tab clicks switch tabs; a delete click is only forwarded to the listener.
        if (v.getId() == R.id.face_tab0) {
            setCurrentFace(0);
        } else if (v.getId() == R.id.face_tab1) {
            setCurrentFace(1);
        } else if (v.getId() == R.id.face_del) {
            if(inputListener!= null)
                inputListener.onDelete();
        }
    }

    /**
     * 表情点击监听
     */
    public View.OnClickListener faceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the drawable id that refreshPage set for that slot.
            int faceId = (Integer)v.getTag();
            if(inputListener != null){
                // 不在最近表情页时才把点击的表情加入最近表情
                if( currentTab != 0 ){
                    setHistoryFaces(faceId);
                    saveHistory(historyFaces);
                    currentAdapter.setFaceIds(getEmojiRecoreds());
                    // PagerAdapter keeps existing pages on notifyDataSetChanged unless
                    // getItemPosition says otherwise, so page 0 is rebound explicitly; the list is
                    // capped at one page, so nothing spills onto page 1.
                    FacePagerAdapter.refreshPage(currentAdapter, 0);
                    currentAdapter.notifyDataSetChanged();
                }
                inputListener.onFaceSelected(faceId);
            }
        }
    };

    /**
     * 保存记录表情
     */
    public void setHistoryFaces(int faceId ){
        // An id that is already first (idx 0) stays in place, one found later is moved to the
        // front, and a new one is inserted at the front.
        int idx = historyFaces.indexOf(faceId);
        if(idx > 0) {
            historyFaces.remove(idx);
            historyFaces.add(0,faceId);
        }else if(idx < 0){
            historyFaces.add(0,faceId);
        }

        // Trims the oldest entry: with 21 entries, a new id makes 22 and index 21 is removed.
        if(historyFaces.size() > FACES_PER_PAGE){
            historyFaces.remove(FACES_PER_PAGE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Saves the list whenever a touch reaches this layout's own handler, in addition to the save
      // after each pick.
      saveHistory(historyFaces);
      return super.onTouchEvent(event);
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Called by whichever pager scrolled; hidden pagers are GONE, so the page is stored in
            // the current tab's adapter and restored on later tab switches.
            dotView.setPos(position);
            adapters[getCurrentTab(FaceView.this)].setCurrentPage(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Static accessors that read the given instance's fields.
     */
    public static int getCurrentTab(FaceView mSelf) {
        return mSelf.currentTab;
    }

    public static int[] getHistoryIds(FaceView mSelf){
        return mSelf.getEmojiRecoreds();
    }

    public static Context getContext(FaceView mSelf) {
        return mSelf.context;
    }

    public static FacePagerAdapter[] getAdapters(FaceView mSelf) {
        return mSelf.adapters;
    }

    public static FacePagerAdapter getCurrentAdapter(FaceView mSelf) {
        return mSelf.currentAdapter;
    }

    public OnFaceInputListener inputListener;

    /**
     * Splits an id array into pages of FACES_PER_PAGE slots and caches each page's view by
     * position.
     */
    public class FacePagerAdapter extends PagerAdapter {
        public int[] faceIds;
        public int currentPage;

        /**
         * Initialised when the adapter is built, from the outer view's context.
         */
        public LayoutInflater inflater = (LayoutInflater) getContext(FaceView.this).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("UseSparseArrays")
        private HashMap<Integer, View> views = new HashMap<Integer, View>();

        public FacePagerAdapter(int[] faceIds) {
            this.faceIds = faceIds;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Dropping the cached view means the page is inflated anew when the pager needs it
            // again.
            if (views.containsKey(position)) {
                View view = views.remove(position);
                ((ViewPager) container).removeView(view);
            }
        }

        public static void refreshPage(FacePagerAdapter facePagerAdapter, int i) {
            facePagerAdapter.refreshPage(i);
        }

        public void setCurrentPage(int position) {
            currentPage = position;
        }

        public int getCurrentPage() {
            return currentPage;
        }

        public int[] getFaceIds() {
            return faceIds;
        }

        public void setFaceIds(int[] faceIds) {
            this.faceIds = faceIds;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The page count rounds up, so 45 ids give 2 + 1 = 3 pages; an empty array gives 0.
            return faceIds.length / FACES_PER_PAGE + (faceIds.length % FACES_PER_PAGE > 0 ? 1 : 0);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // A cached page is not added to the container again, only rebound by refreshPage.
            View view = views.get(position);
            if (view == null) {
                inflater.inflate(R.layout.guide_item,null);
                FacePageViews pageViews = new FacePageViews();
                view = inflater.inflate(R.layout.face_layout, null);
                view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                // Each page holds one ImageView per id in the outer faceIds, and all of them share
                // faceClickListener.
                pageViews.faceViews = new ImageView[FaceView.this.faceIds.length];
                for (int i = 0; i < FaceView.this.faceIds.length; i++) {
                    pageViews.faceViews[i] = (ImageView) view.findViewById(FaceView.this.faceIds[i]);
                    pageViews.faceViews[i].setOnClickListener(faceClickListener);
                }

                view.setTag(pageViews);
                views.put(position, view);
                ((ViewPager) container).addView(view);
            }
            refreshPage(position);
            return view;
        }

        private void refreshPage(int position) {
            View view = views.get(position);
            if (view == null) return;
            FacePageViews pageViews = (FacePageViews) view.getTag();
            for (int i = 0; i < pageViews.faceViews.length; i++) {
                // Slot i of page p shows entry p * 21 + i, so page 1, slot 3 shows entry 24.
                int faceIdx = position * FACES_PER_PAGE + i;

                if (faceIdx < faceIds.length) {
                    pageViews.faceViews[i].setImageResource(faceIds[faceIdx]);
                    if (!pageViews.faceViews[i].isShown()) {
                        // A slot hidden for an earlier, shorter array is shown again once it has
                        // an entry.
                        pageViews.faceViews[i].setVisibility(View.VISIBLE);
                    }
                    pageViews.faceViews[i].setTag(faceIds[faceIdx]);
                } else {
                    // INVISIBLE keeps the empty slot's space, so the grid keeps its shape on a
                    // short last page.
                    pageViews.faceViews[i].setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable p, ClassLoader c) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState ignores what it receives.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        public class FacePageViews {
            public ImageView[] faceViews;

        }
    }

    //表情选择监听器接口
    public interface OnFaceInputListener {
        /**
         * 表情被选中事件。
         */
        void onFaceSelected(int faceId);

        /**
         * 表情删除事件。
         */
        void onDelete();
    }

    /**
     * 设置表情选择监听器。
     */
    public void setOnFaceInputListener(OnFaceInputListener listener) {
        // Without a listener, face taps reach no one and do not update the recent list, and delete
        // does nothing.
        inputListener = listener;
    }
}
