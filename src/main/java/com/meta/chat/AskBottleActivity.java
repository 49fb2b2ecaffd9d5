/*
 * Lists the question-bottle sessions held in the application config and lets the user open or
 * delete them. refreshList copies the config's sessions into the list behind bottleAdapter and
 * toggles the empty view. It runs on start, after a bottle is opened and after any delete. Opening
 * a bottle passes its fields to AnswerBottleActivity as extras and zeroes that session's unread
 * count. Deleting also broadcasts the ta_changed action.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapter.TaMessageAdapter;
import app.base.MasterActivity;
import app.dialog.ListDialog;
import app.model.ChatSession;
import app.model.ChatSession2;
import app.util.CommonUtils;

import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

import java.util.LinkedList;
import java.util.List;

public class AskBottleActivity extends MasterActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    //提问瓶列表
    public List<ChatSession2> bottles;
    public List<ChatSession> bottleItems;

    public ListView bottleList;

    //列表视图配置器
    public TaMessageAdapter bottleAdapter;

    /**
     * 无数据提示的布局
     */
    public LinearLayout emptyView;


    //刷新指定页面的列表
    public static void refreshFrom(AskBottleActivity instance){
        // Static entry point that refreshes the given instance; the long-press dialog calls it
        // with this activity.
        instance.refreshList();
    }

    private void refreshList(){
        /**
         * 显示私信摘要
         */

        bottles.clear();
        // The list is rebuilt from the config on every call, so config changes appear only after
        // the next refresh.
        bottles.addAll(MsApplication.getInstance().getConfig().getSessions());

        bottleAdapter.notifyDataSetChanged();

        if (bottles.size() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean interceptBack() {
        return false;
    }

    @Override
    public void initData() {
        setTitleText("提问瓶");

        bottleList = (ListView) findViewById(R.id.taList);
        // Created before the adapter, which keeps this same list; refreshList changes its contents
        // in place and never replaces it.
        bottles = new LinkedList<ChatSession2>();
        bottleAdapter = new TaMessageAdapter(this, bottles);
        bottleList.setAdapter(bottleAdapter);
        bottleList.setOnItemClickListener(this);
        bottleList.setOnItemLongClickListener(this);

        emptyView = (LinearLayout) findViewById(R.id.msg_nothing_smile);
    }


    @Override
    public void initViews() {
        setContentView(R.layout.activity_askbottle);
    }

    @Override
    public void initListeners() {
        refreshList();
    }


    @Override
    public void onClick(View v) {
        v.getId();
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int parentId=parent.getId();
        if (parentId == R.id.taList){
            ChatSession2 item = (ChatSession2) parent.getItemAtPosition(position);
            Intent intent = new Intent(AskBottleActivity.this, AnswerBottleActivity.class);

            intent.putExtra("name", item.getName());
            intent.putExtra("id", item.getId());
            intent.putExtra("msg", item.getMessage());
            // Gold is passed as a string because AnswerBottleActivity reads it with getStringExtra
            // and appends the coin unit.
            intent.putExtra("gold", "" + item.getGold());
            // The time is formatted here, so the answer screen can display the string as it is.
            intent.putExtra("datetime", CommonUtils.formatTime(item.getTime(), "yyyy-MM-dd HH:mm:ss"));
        startActivity(intent);
            // The unread count is zeroed after the next screen is started, and the list is
            // refreshed so the row shows the new count.
            MsApplication.getInstance().getConfig().setUnreadCount(item.getId(), 0);
            refreshList();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Indexes bottles directly by position, which matches the rows because the adapter wraps
        // this same list.
        final ChatSession2 item= bottles.get(position);
        new ListDialog(this)
                .setItems(new String[]{"删除对话","删除全部"}, new ListDialog.OnItemChosenListener() {
                    @Override
                    public void onItemChosen(int selected, Object params) {
                        // Choice 0 deletes only this session and choice 1 deletes all of them;
                        // both refresh the list and broadcast the same action.
                        switch (selected){
                            case 0:
                                MsApplication.getInstance().getConfig().deleteSession(item.getId());
                                refreshFrom(AskBottleActivity.this);
                                sendBroadcast(new Intent("com.meta.chat.action.ta_changed"));
                                break;
                            case 1:
                                MsApplication.getInstance().getConfig().deleteAllSessions();
                                refreshFrom(AskBottleActivity.this);
                                sendBroadcast(new Intent("com.meta.chat.action.ta_changed"));
                                break;
                        }
                    }
                })
                .show();
        // Returns true, so the long press is consumed and no item click follows it.
        return true;
    }
}
