/*
 * Paged list of users for the 我的关注 screen, fetched 24 at a time within an age window around the
 * stored age. loadUsers sends the current pageIndex, with loadMode as the priority. onResponse
 * appends the parsed page, advances pageIndex and scrolls to the first row of the new page. A
 * header pull resets to page 1 so the next long reply replaces the list; a footer pull just asks
 * for the next page. Both refresh indicators and the loading dialog close after every reply.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.adapter.WallAdapter;
import app.base.MasterActivity;
import app.model.JsonRecord;
import app.model.UserProfile;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.AccountStore;

import com.meta.chat.view.ModifyListView;
import com.meta.chat.view.PullToRefreshView;
import com.ralsanix.app.R;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class AttenActivity extends MasterActivity implements View.OnClickListener,ResponseHandler.Callback2,PullToRefreshView.FooterRefreshListener,PullToRefreshView.HeaderRefreshListener, AdapterView.OnItemClickListener,View.OnTouchListener {

    /**
     * 用户列表
     */
    public ModifyListView wallList;
    /**
     * 用户数据列表
     */
    public List<UserProfile> users;

    /**
     * 用户数据列表配置器
     */
    public WallAdapter userAdapter;
    public PullToRefreshView refreshView;
    /**
     * 提示布局
     */
    public LinearLayout emptyView;

    /**
     * 页索引
     */
    public int pageIndex = 1;

    /**
     * 加载模式
     */
    public int loadMode = 1;

    /**
     * 显示样式
     */
    public int userStyle = 3;

    public Intent intent;

    @Override
    public boolean interceptBack() {
        return false;
    }
    @Override
    public void initData() {
        setTitleText("我的关注");


        refreshView= (PullToRefreshView)findViewById(R.id.freshView);
        refreshView.setOnHeaderRefreshListener(this);
        refreshView.setOnFooterRefreshListener(this);
        refreshView.setLastUpdated(new Date().toLocaleString());

        wallList = (ModifyListView) findViewById(R.id.wallList);

        users = new LinkedList<UserProfile>();
        userAdapter = new WallAdapter(this, users);
        wallList.setAdapter(userAdapter);
        wallList.setOnItemClickListener(this);
        wallList.setOnTouchListener(this);
        emptyView = (LinearLayout) findViewById(R.id.ta_net_error_cry);
    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_wall_list);
    }


    @Override
    public void initListeners() {
        loadUsers();
    }

    /**
     * Same reset as onHeaderRefresh: back to page 1, sent with priority 0.
     */
    public void reload() {
        pageIndex = 1;
        loadMode = 0;

        loadUsers();
    }

    private void loadUsers() {
        showLoading();

        // Any page after the first is sent with priority 3, overriding the value left by a reply
        // or a reset.
        if (pageIndex > 1) {
            loadMode = 3;
        }

        // 年龄范围
        AccountStore accountStore = new AccountStore(this);
        // The window is the stored age plus or minus 5, with a floor of 16: the default 22 gives
        // 17 to 27, and 19 gives 16 to 24.
        int age = accountStore.getInt("age", 22);
        int age1 = age - 5;
        if (age1 < 16) {
            age1 = 16;
        }
        int age2 = age + 5;

        ResponseHandler rah = new ResponseHandler(this, this, "getUsers");
        rah.setPriority(loadMode);
        rah.putHeader("pageindex", pageIndex);
        // Page size 24 must match the 24 used for scrolling in onResponse.
        int count = 24;
        rah.putHeader("pagesize", count);
        rah.putHeader("sty", userStyle);
        rah.putHeader("age1", age1);
        rah.putHeader("age2", age2);
        rah.putHeader("format",
                "{'username':'{username}','userid':'{userid}','name':'{name}','appid':'{appid}','birthday':'{birthday t=yyyy-MM-dd}','height':'{height}','isvip':'{isvip}','prostate':'{prostate}','profile':'{profile}'}");

        ApiManager.getInstance().dispatch(rah);
    }

    @Override
    public void onResponse(int rc, Object result, String tag) {
        if (rc == 1) {
            // Page 1 clears the list only when the reply text is longer than 10 characters, so a
            // near-empty first page leaves the old rows in place.
            if (pageIndex == 1 && String.valueOf(result).length() > 10) {
                users.clear();
            }
            this.emptyView.setVisibility(View.GONE);
            users.addAll(JsonRecord.parseArray(String.valueOf(result),
                    UserProfile.parser()));
            userAdapter.notifyDataSetChanged();
            int loadedPage = pageIndex;
            // pageIndex advances only on success, so the next footer pull after a failed page asks
            // for that same page again.
            pageIndex = loadedPage + 1;
            loadMode = 2;

            // Scrolls to the first row of the page just added; after page 3 loads, that is
            // position 48.
            wallList.smoothScrollToPosition((loadedPage - 1)
                    * 24);
        } else {
            // rc 4 on page 1 with a long body empties the list; every code other than 1 then goes
            // to showErrorCode.
            if (rc == 4) {
                if (pageIndex == 1
                        && String.valueOf(result).length() > 10) {
                    users.clear();
                    userAdapter.notifyDataSetChanged();
                }
            }
            showErrorCode(rc);
        }
        // Both indicators are closed, whichever pull started the load.
        refreshView.onHeaderRefreshComplete();
        refreshView.onFooterRefreshComplete();
        dismissLoading();
    }
    @Override
    public void onClick(View v) {

    }
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        loadUsers();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        pageIndex = 1;
        loadMode = 0;

        loadUsers();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        intent=new Intent();
        // Uses the click position directly as an index into users.
        UserProfile item=users.get(position);
        intent.putExtra("user", item.getUsername());
        intent.putExtra("name", item.getName());
        intent.setClass(this, TaProfileActivity.class);
        startActivity(intent);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false, so touches still reach the list's own scrolling and clicks.
        return false;
    }
}
