/*
 * Shows a paged list of user profiles for one of three tabs, chosen by the "sty" extra, and opens
 * a profile screen when a row is tapped. Tabs 0 and 1 request GetRelUsers with the tab value and
 * the current user id, and tab 2 requests GetVisit. Each successful reply appends its "list" to
 * the users list behind the adapter, advances pageIndex and scrolls to the new page. Pulling down
 * resets to page 1, while pulling up requests whatever page pageIndex now points at.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.model.ChatSession;
import app.model.JsonItem;
import app.model.JsonRecord;
import app.model.UserProfile;

import app.net.ApiManager;
import app.net.ResponseHandler;

import com.meta.chat.view.ModifyListView;
import com.meta.chat.view.PullToRefreshView;
import com.ralsanix.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import app.base.MasterActivity;

import app.adapter.WallAdapter;

/**
 * Lists users related to the current user for one tab, a page per request; every reply arrives in
 * onResponse.
 */
public class UserListActivity extends MasterActivity implements
        View.OnClickListener, ResponseHandler.Callback, PullToRefreshView.FooterRefreshListener,
        PullToRefreshView.HeaderRefreshListener, AdapterView.OnItemClickListener, View.OnTouchListener {
    public ModifyListView listView;
    public LinearLayout errorLayout;
    public WallAdapter adapter;
    public PullToRefreshView refreshView;
    /**
     * Backs the adapter directly, so every change here must be followed by notifyDataSetChanged;
     * onItemClick indexes it by row position.
     */
    public List<UserProfile> users;
    /**
     * Next page to request, counted from 1. onResponse raises it only on status 1, so after a
     * failed page the next pull asks for that same page again.
     */
    public int pageIndex = 1;
    /**
     * Sent as the request priority in loadUsers: 1 at start, 0 after a reset or pull-down, 3 for
     * any page past the first, and 2 after each status-1 reply.
     */
    public int loadMode = 1;
    public Intent profileIntent;
    /**
     * Overwritten in initListeners from the "sty" extra, which falls back to 0 when the extra is
     * absent.
     */
    public int tabType = 1;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_wall_list);
    }

    @Override
    public void initData() {
        refreshView = (PullToRefreshView) findViewById(R.id.freshView);
        refreshView.setOnHeaderRefreshListener(this);
        refreshView.setOnFooterRefreshListener(this);
        refreshView.setLastUpdated(new Date().toLocaleString());
        listView = (ModifyListView) findViewById(R.id.wallList);
        users = new LinkedList<UserProfile>();
        adapter = new WallAdapter(this, users);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(this);

        errorLayout = (LinearLayout) findViewById(R.id.ta_net_error_cry);
    }

    @Override
    public boolean interceptBack() {
        return false;
    }

    @Override
    public void initListeners() {
        tabType = getIntent().getIntExtra("sty", 0);
        // Any tab value other than 0, 1 or 2 leaves the title unset and sends no request.
        loadByTab();
    }

    @Override
    public void onClick(View v) {

    }

    public void loadVisitors() {
        showLoading();
        ResponseHandler handler = new ResponseHandler(this, this, "GetVisit");
        handler.putHeader("pageindex", pageIndex);
        handler.putHeader("pagesize", 24);
        ApiManager.getInstance().dispatch(handler);
    }

    private void loadUsers() {
        showLoading();

        // Page 1 keeps the mode the caller set (1 at start, 0 on reset or pull-down); every later
        // page goes out with 3.
        if (pageIndex > 1) {
            this.loadMode = 3;
        }
        ResponseHandler handler = new ResponseHandler(this, this, "GetRelUsers");
        handler.setPriority(loadMode);
        handler.putHeader("sty", tabType);
        handler.putHeader("userid", ApiManager.getInstance().getCurrentUserId());
        handler.putHeader("pageindex", pageIndex);
        handler.putHeader("pagesize", 24);
        handler.putHeader("format", "{'username':'{username}','userid':'{userid}','name':'{name}','appid':'{appid}','birthday':'{birthday t=yyyy-MM-dd}','height':'{height}','isvip':'{isvip}','prostate':'{prostate}','profile':'{profile}'}");
        ApiManager.getInstance().dispatch(handler);
    }

    public void loadByTab() {
        if (tabType == 0) {
            setTitleText("我的关注");
            loadUsers();
        } else if (tabType == 1) {
            setTitleText("我的粉丝");
            loadUsers();
        } else if (tabType == 2) {
            setTitleText("看过我的人");
            loadVisitors();
        }
    }

    public void resetAndLoad() {
        pageIndex = 1;
        loadMode = 0;
        loadByTab();
    }

    @Override
    public void onResponse(int stateCode, Object content, String tag) {
        // Status 1 takes the reply as data, and any other code goes to showErrorCode. A first-page
        // reply of 10 characters or fewer leaves the old rows in place, and its list is still
        // parsed and appended below.
        if (stateCode == 1) {
            //first page of a refresh, so clear the old entries
            if (pageIndex == 1 && String.valueOf(content).length() > 10) {
                users.clear();
            }
            this.errorLayout.setVisibility(View.GONE);

            JsonRecord json = new JsonItem(content.toString());
            // GetVisit replies hold session entries, and each is unwrapped to its user so that
            // every tab shares one UserProfile list.
            if (tag.equals("GetVisit")) {
                List<ChatSession> items = new ArrayList<ChatSession>();
                List<ChatSession> list = JsonRecord.parseArray(json.getString("list"), ChatSession.creator());
                for (ChatSession item : list) {
                    users.add(item.getUser());
                }
            } else {
                users.addAll(JsonRecord.parseArray(json.getString("list"), UserProfile.parser()));
            }
            adapter.notifyDataSetChanged();
            pageIndex++;
            loadMode = 2;
            //locate to the first item of the page just loaded
            int anchorPos = (pageIndex - 2) * 24;
            // Example: a page-2 reply moves pageIndex from 2 to 3, so anchorPos is (3 - 2) * 24 =
            // 24, the first row of page 2; a page-1 reply gives 0.
            listView.smoothScrollToPosition(anchorPos);
        } else {
            // A code of 4 on the first page with a reply longer than 10 characters empties the
            // list, so stale rows are not shown beside the error.
            if (stateCode == 4 && pageIndex == 1 && String.valueOf(content).length() > 10) {
                users.clear();
                adapter.notifyDataSetChanged();
            }
            this.showErrorCode(stateCode);
        }
        // Both refresh indicators are closed whichever pull started the request, on status 1 and
        // on errors alike.
        refreshView.onHeaderRefreshComplete();
        refreshView.onFooterRefreshComplete();
        dismissLoading();
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // No reset here: pageIndex already points one past the last page loaded, so this fetches
        // the next one.
        loadByTab();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        //always reload the first page
        pageIndex = 1;
        loadMode = 0;
        loadByTab();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        profileIntent = new Intent();
        UserProfile user = users.get(position);
        // The profile screen receives only the username and display name, not the whole profile
        // object.
        profileIntent.putExtra("user", user.getUsername());
        profileIntent.putExtra("name", user.getName());
        profileIntent.setClass(this, TaProfileActivity.class);
        startActivity(profileIntent);
    }

    @Override
    public boolean onTouch(View view, MotionEvent evt) {
        return false;
    }
}
