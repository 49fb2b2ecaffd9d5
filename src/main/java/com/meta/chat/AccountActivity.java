/*
 * Screen for the user's purchased services, the tag medal counts shown as chips in a flow view,
 * and the gifts the user has received. initListeners sends two requests back to back, goods first
 * and then user info. The goods reply fills goodsGrid with a new adapter. The user-info reply
 * rebuilds the medal chips and refills the gifts list that backs giftAdapter. onResponse relies on
 * the views and the gift adapter set up in initData, and the flow view reports the height it needs
 * through a Handler callback that resizes the wordsflow container.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.GiftAdapter;
import app.adapter.ItemAdapter;
import app.adapter.UserGoodsAdapter;
import app.base.MasterActivity;
import app.model.GoodsOrder;
import app.model.JsonRecord;
import app.model.Product;
import app.model.UserProfile;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.AccountStore;
import app.util.Logger;
import app.util.NumberParser;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.FlowView;
import com.meta.chat.view.UserItemView;
import com.ralsanix.app.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Shows the user's purchased services, tag medals and received gifts. Both requests reply through
 * onResponse, told apart by tag.
 */
public class AccountActivity extends MasterActivity implements View.OnClickListener,ResponseHandler.Callback2 {
    public GridView goodsGrid;
    public UserItemView userSpan;
    private GridView giftGrid;


    //商品列表
    public List<GoodsOrder> goods;

    //服务列表视图配置器
    public ItemAdapter itemAdapter;

    public GiftAdapter giftAdapter;

    public FlowView wordFlow;

    /**
     * Backing list owned by giftAdapter; it is cleared and refilled in place so the adapter sees
     * the new items on notifyDataSetChanged.
     */
    public List<Product> gifts = new LinkedList<Product>();

    @Override
    public boolean interceptBack() {
        // Closes the screen on back and returns true, marking the back press as handled.
        finish();
        return true;
    }

    private void loadGoods (){
        // onResponse matches this tag exactly. Every other tag is handled as the user-info reply.
        ResponseHandler rah = new ResponseHandler(this, this, "getUserGoods");
        rah.setPriority(5);
        ApiManager.getInstance().dispatch(rah);
    }

    private void loadUserInfo(){
        // The loading indicator is shown here and again in initListeners; onResponse hides it
        // after each reply.
        showLoading();
        ResponseHandler rah = new ResponseHandler(this, this, "getUserInfo");
        rah.putHeader("username", ApiManager.getInstance().getCurrentUserId());
        // The template names the fields the server returns and their shape. onResponse reads the
        // tags block as tag0 … tag21 by index, so those keys must keep the form "tag"+number.
        rah.putHeader("format", "{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
        ApiManager.getInstance().dispatch(rah);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void initData() {
        userSpan = (UserItemView) findViewById(R.id.userSpan);

        goodsGrid = (GridView) findViewById(R.id.goodsList);
        setTitleText ("我的服务");

        giftGrid = (GridView) findViewById(R.id.gv_gift);
        // The adapter is bound once to the gifts list; later replies change only the contents of
        // that list.
        giftAdapter = new GiftAdapter(this, gifts);
        giftGrid.setAdapter(giftAdapter);

        wordFlow = (FlowView) findViewById(R.id.tv_wordflow);
        wordFlow.setCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The message object carries the flow view's height as text; unparseable text
                // gives 0, which sets the container height to 0.
                int h = NumberParser.parseInt(msg.obj.toString(),0);
                LinearLayout ll = (LinearLayout) findViewById(R.id.wordsflow);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll.getLayoutParams();
                params.height = h;
                ll.setLayoutParams(params);
                // Returns false, so the message is not reported as handled by this callback.
                return false;
            }
        });

    }




    @Override
    public void initViews() {
        setContentView(R.layout.activity_account);
    }

    @Override
    public void initListeners() {
        showLoading();
        loadGoods();
        loadUserInfo();
    }

    @Override
    public void onResponse(int rc, Object result, String tag) {
        // A reply with any rc other than 1 changes nothing and only hides the loading indicator.
        if (rc==1) {
            if (tag.equals("getUserGoods")) {
                // Each goods reply builds a new adapter over the freshly parsed list instead of
                // updating an old one.
                goods = JsonRecord.parseArray(result.toString(), GoodsOrder.creator());
                UserGoodsAdapter goodsAdapter = new UserGoodsAdapter(this, goods);
                goodsGrid.setAdapter(goodsAdapter);
                // This class only ever hides the nogood hint; an empty later reply leaves it as it
                // was.
                if (goods.size() > 0) {
                    findViewById(R.id.nogood).setVisibility(View.GONE);
                }
            } else {
                UserProfile user = new UserProfile(result.toString());
            /* word flow view */
                JsonRecord tags = user.getTags();

                // i counts the chips actually added, and below it decides whether the no-medal
                // hint shows.
                int tagValue = 0;
                // 已显示的奖牌数
                int i = 0;

            /* 获取所有奖牌 */
                try {
                    String[] arr = {};
                    AccountStore accountStore=new AccountStore(this);
                    // The label array is chosen by the stored account's sex code: one array for
                    // 384, the other for every other code.
                    if(accountStore.getUser().getSex()==384) {
                        arr=MsApplication.getInstance().getResources().getStringArray(R.array.arr_man);
                    }else {
                        arr=MsApplication.getInstance().getResources().getStringArray(R.array.arr_women);
                    }

                    wordFlow.removeAllViews();
                    i = 0;
                    // Loops once for each value in tags and reads key "tag"+index, so the keys
                    // must run densely from tag0; with 22 values, tag0 through tag21 are read.
                    for (int index = 0; index < tags.getValues().size(); index++) {
                        String item = "tag" + index;
                        tagValue = tags.getInt(item);
                    /* 超过零条的都罗列出来 */
                        if (tagValue > 0) {
                            // j recovers the index from the key, so tag7 gives 7 and picks arr[7];
                            // an index with no label throws, the catch logs it, and no further
                            // chips are added.
                            int j = NumberParser.parseInt(item.substring(3), 0);
                            TextView button=new TextView(this);
                            button.setBackgroundResource(R.drawable.view_button_def);
                            button.setPadding(10, 5, 10, 5);
                            // The chip shows the label followed by the raw count string; a count
                            // of 3 shows as the label then x3.
                            button.setText(arr[j] + " x" + tags.getString(item));
                            button.setTextColor(Color.parseColor("#ffffff"));
                            button.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                            wordFlow.addView(button);
                            i++;
                        }
                    }
                } catch (Exception e) {
                    Logger.error("ProfileView", e.toString());
                }
                // With at least one chip, a container shorter than 160 is raised to 300; a taller
                // height, such as one set by the flow callback, is kept.
                if (i != 0) {
                    findViewById(R.id.tv_noaward).setVisibility(View.GONE);
                    LinearLayout ll = (LinearLayout) findViewById(R.id.wordsflow);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll.getLayoutParams();

                    if (params.height < 160) {
                        params.height = 300;
                        ll.setLayoutParams(params);
                    }
                } else {
                    findViewById(R.id.tv_noaward).setVisibility(View.VISIBLE);
                }

            /* 收到的礼物 */
                gifts.clear();
                // gifts is cleared just before this, so each reply replaces the list instead of
                // appending to it.
                gifts.addAll(user.getGifts());
                // An empty gift list hides the grid but leaves tv_nogift as it was.
                if (gifts.size() > 0){
                    giftGrid.setVisibility(View.VISIBLE);
                    giftAdapter.notifyDataSetChanged();
                    findViewById(R.id.tv_nogift).setVisibility(View.GONE);
                }else{
                    findViewById(R.id.gv_gift).setVisibility(View.GONE);
                }
            }
        }
        // Runs for every reply, whatever its tag or rc.
        dismissLoading();
    }

    @Override
    public void onClick(View v) {
        // Only the top right button reacts: it opens the pay package screen and closes this one.
        int id=v.getId();
        if(id == R.id.top_right_button){
            startActivity(new Intent(AccountActivity.this, MsApplication.getInstance().getPayPackageClass()));

            finish();
        }
    }
}
