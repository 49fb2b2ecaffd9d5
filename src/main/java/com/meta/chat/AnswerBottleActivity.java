/*
 * Shows one question bottle passed in through intent extras and loads its answers under the
 * GetFollows tag. initData reads the bottle id and creates the answers list and adapter.
 * loadFollows strips a leading B from that id before sending it. A successful reply replaces the
 * answers and calls markTagged on the adapter when any answer has tag 1. Tapping an answer opens a
 * chat with that answer's user.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.AnswerAdapter;
import app.base.MasterActivity;
import app.model.BottleMessage;
import app.model.JsonRecord;
import app.net.ApiManager;
import app.net.ResponseHandler;

import com.ralsanix.app.R;

import java.util.LinkedList;
import java.util.List;

public class AnswerBottleActivity extends MasterActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    //回答列表
    public List<BottleMessage> answers;

    public ListView answerList;

    //列表视图配置器
    public AnswerAdapter answerAdapter;

    /**
     * 无数据提示的布局
     */
    public LinearLayout emptyView;

    /**
     * Overwritten from the id extra in initData; that extra must be present, because loadFollows
     * calls startsWith on this value.
     */
    private String bottleId="";
    private String message="";

    @Override
    public boolean interceptBack() {
        // Returns false, so back is not intercepted here.
        return false;
    }

    private void loadFollows() {
        ResponseHandler rah = new ResponseHandler(this, new ResponseHandler.Callback2() {
            @Override
            public void onResponse(int rc, Object result, String tag) {
                if (tag.equals("GetFollows")) {
                    if (rc == 1) {
                        String message = result.toString();
                        // The list is cleared before the new answers are parsed, so a repeated
                        // load replaces the answers instead of appending to them.
                        answers.clear();
                        emptyView.setVisibility(View.GONE);

                        answers.addAll(JsonRecord.parseArray(String.valueOf(result), BottleMessage.creator()));
                        // Stops at the first answer with tag 1, so markTagged runs at most once
                        // per reply; nothing here undoes it when a later reply has no tagged
                        // answer.
                        for (BottleMessage item :
                                answers) {
                            if (item.getTag()==1){
                                answerAdapter.markTagged();
                                break;
                            }
                        }
                        answerAdapter.notifyDataSetChanged();
                    } else {
                        showToast("获取数据失败，请重试");
                    }
                }
            }
        }, "GetFollows");

        //GetFollows    根据id，获取漂流瓶下数据
        if (bottleId.startsWith("B")){
            // Drops a single leading B; for example, B125 is sent as 125, and an id without the B
            // is sent unchanged.
            bottleId= bottleId.substring(1);
        }
        rah.putHeader("id", bottleId);
        ApiManager.getInstance().dispatch(rah);
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        bottleId=intent.getStringExtra("id");
        message=intent.getStringExtra("msg");
        setTitleText("我的提问瓶");
        setRightButtonText("我的关注", this);

        ((TextView)findViewById(R.id.tv_datetime)).setText(intent.getStringExtra("datetime"));
        ((TextView)findViewById(R.id.tv_gold)).setText(intent.getStringExtra("gold") + "币");
        ((TextView)findViewById(R.id.tv_ask)).setText(message);
        answerList = (ListView) findViewById(R.id.taList);
        answers = new LinkedList<BottleMessage>();
        answerAdapter = new AnswerAdapter(this, answers);
        answerList.setAdapter(answerAdapter);
        answerList.setOnItemClickListener(this);

        emptyView = (LinearLayout) findViewById(R.id.msg_nothing_smile);
        // The list was just created empty, so the empty view starts out visible until a successful
        // reply hides it.
        if (this.answerList.getCount() <= 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
    }


    @Override
    public void initViews() {
        setContentView(R.layout.activity_bottle_answer);
    }

    @Override
    public void initListeners() {
        loadFollows();

    }


    @Override
    public void onClick(View v) {
        int id=v.getId();

        if (id == R.id.top_right_button){
            // The right button, labelled 我的关注, opens the follow list screen.
            startActivity(new Intent(AnswerBottleActivity.this, AttenActivity.class));
        }
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int parentId=parent.getId();
        if (parentId == R.id.taList){
            // The chat screen receives the tapped answer's name and username as the name and user
            // extras.
            BottleMessage item = (BottleMessage) parent.getItemAtPosition(position);
            Intent intent = new Intent(AnswerBottleActivity.this, ChatActivity.class);

            intent.putExtra("name", item.getName());
            intent.putExtra("user", item.getUsername());
            startActivity(intent);
        }
    }
}
