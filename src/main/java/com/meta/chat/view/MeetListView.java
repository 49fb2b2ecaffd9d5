/*
 * A list of meet groups whose rows come from a local store reached through MsApplication's config,
 * refreshed from a server. initList runs once per view: it stores the fragment and filter, shows
 * cached rows, installs a MeetAdapter and fetches the first page. Each request is a
 * ResponseHandler tagged with a key, sent through ApiManager with this view as callback.
 * onResponse branches on that key, writes server results into the store and rebuilds the list from
 * it with refreshMeets. loadNextPage and reloadMeets set pageIndex before fetching, and every
 * request shows the fragment's progress until a reply arrives.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import app.adapter.MeetAdapter;
import app.model.JsonRecord;
import app.model.UserGroup;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.AccountStore;
import app.util.DialogHelper;

import com.meta.chat.MeetFragment;
import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

import java.util.LinkedList;
import java.util.List;

public class MeetListView extends ListView implements ResponseHandler.Callback {

	private Context context;
	public MeetAdapter adapter;
	public List<UserGroup> meets;
	/**
	 * filter stays -1 until initList sets it, which is how a second initList call is detected;
	 * pageIndex starts at 1.
	 */
	public int pageSize = 10, pageIndex = 1, filter = -1;
	public MeetFragment fragment;
	
	public MeetListView(Context context, AttributeSet atts) {
		super(context, atts);
		this.context = context;
	}
	
	/**
	 * Asks the server to request the meet with this id; the reply returns to onResponse under key
	 * "addToMeet".
	 */
	private void sendAddToMeet(String id) {
		fragment.showProgress();
		ResponseHandler meetAddRequest = new ResponseHandler(context, this, "addToMeet");
		String format = "{'id':'{id}','dateline':'{dateline t=MM.dd}','state':'{state}','subject':'{subject}','time':'{meettime}','fee':'{fee}','plans':'{plans}','user':'{<user>\"username\":\"{username}\",\"name\":\"{name}\"</user>}','users':'<users>{\"username\":\"{username}\",\"name\":\"{name}\"},</users>'}";
		meetAddRequest.putHeader("format", format);
		meetAddRequest.putHeader("id", id);
		meetAddRequest.setPriority(5);
        ApiManager.getInstance().dispatch(meetAddRequest);
	}
	
	/**
	 * Asks the server to unlock the meet with this id; the reply returns to onResponse under key
	 * "buyMeet".
	 */
	private void sendBuyMeet(String id) {
		fragment.showProgress();
		ResponseHandler meetBuyRequest = new ResponseHandler(context, this, "buyMeet");
		String format = "{'id':'{id}','dateline':'{dateline t=MM.dd}','state':'{state}','subject':'{subject}','time':'{meettime}','fee':'{fee}','plans':'{plans}','user':'{<user>\"username\":\"{username}\",\"name\":\"{name}\"</user>}','users':'<users>{\"username\":\"{username}\",\"name\":\"{name}\"},</users>'}";
		meetBuyRequest.putHeader("format", format);
		meetBuyRequest.putHeader("id", id);
		meetBuyRequest.setPriority(5);
        ApiManager.getInstance().dispatch(meetBuyRequest);
	}
	
	/**
	 * The format header carries the response template; type, page index and page size select the
	 * page.
	 */
	private void fetchMeets(int type) {
		fragment.showProgress();
		ResponseHandler request = new ResponseHandler(context, this, "GetMeets");
		String format = "{'id':'{id}','dateline':'{dateline t=MM.dd}','state':'{state}','subject':'{subject}','time':'{meettime}','fee':'{fee}','plans':'{plans}','user':'{<user>\"username\":\"{username}\",\"name\":\"{name}\"</user>}','users':'<users>{\"username\":\"{username}\",\"name\":\"{name}\"},</users>'}";
		request.putHeader("format", format);
		request.putHeader("type", "" + type);
		request.putHeader("pageindex", "" + pageIndex);
		request.putHeader("pagesize", pageSize);
		request.setPriority(5);
        ApiManager.getInstance().dispatch(request);
	}
	
	private void refreshMeets() {
		meets.clear();
		// Reloads every page fetched so far from the store; page 3 with size 10 asks for up to 30
		// rows. The list is refilled in place so the adapter keeps the same object.
		meets.addAll(MsApplication.getInstance().getConfig().queryMeets(0L, pageIndex * pageSize, "", filter));
		adapter.notifyDataSetChanged();
	}

	public void addMeet(UserGroup meet) {
		// Inserted at the top of the in-memory list only; the store is not written here.
		this.meets.add(0, meet);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResponse(int status, Object data, String key) {
		// Dismissed for every reply, whatever the key or status.
		fragment.dismissProgress();
		if(key.equals("GetMeets")) {
			// status 1 means success. For addToMeet, 2 shows the no-voucher toast; for buyMeet, 2
			// opens the pay screen.
			if(status == 1 ) {
				List<UserGroup> meets = JsonRecord.parseArray(String.valueOf(data), UserGroup.creator());
				// An empty page leaves store and list unchanged, though loadNextPage has already
				// raised pageIndex.
				if(meets.size() > 0) {
					// On page 1 the cached rows for this filter are cleared first, so the server's
					// first page replaces them.
					if(pageIndex == 1) MsApplication.getInstance().getConfig().clearMeets(filter);
					for(int i=0; i<meets.size(); i++)
						MsApplication.getInstance().getConfig().insertMeet(meets.get(i));
					refreshMeets();
				}
				// For filter 0 the unread count is reset and a change broadcast sent after any
				// successful reply, even an empty one.
				if(filter == 0) {
					new AccountStore(context).putInt2("meet_unread", 0);
					fragment.getActivity().sendBroadcast(new Intent("com.meta.chat.action.meet_changed"));
				}
			}
		} else if(key.equals("addToMeet")) {
			if(status == 1){
				fragment.showToast("求约会成功，等待Ta响应");
				// The reply is parsed into a UserGroup that updates its stored row before the list
				// is reloaded.
				MsApplication.getInstance().getConfig().updateMeet(new UserGroup(data.toString()));
				refreshMeets();
			} else if(status == 2){
				fragment.showToast("没有“约会券”哦，去海滩抽取吧！");
			}
		} else if(key.equals("buyMeet")) {
			if(status == 1){
				fragment.showToast("您已开通此次约会，快去看看有谁响应了");
				MsApplication.getInstance().getConfig().updateMeet(new UserGroup(data.toString()));
				refreshMeets();
			} else if(status == 2){
				// Status 2 on unlock opens the pay screen class the application supplies.
				fragment.startActivity(new Intent(context, MsApplication.getInstance().getPayActivityClass()));
			}
		}
		// Runs after every reply, including failures and unknown keys.
		fragment.refreshAll();
	}

	public void loadNextPage(int type) {
		// Raised before the fetch, so the request asks for the next page.
		this.pageIndex++;
		fetchMeets(type);
	}

	public void reloadMeets(int type) {
		this.pageIndex = 1;
		fetchMeets(type);
	}
	
	public void initList(MeetFragment fragment, int filter) {
		// Any later call returns here, so fragment, filter and adapter are set only once.
		if(this.filter > -1)
			return;
		this.fragment = fragment;
		this.filter = filter;
		meets = new LinkedList<UserGroup>();
		// Cached rows show at once, before the server reply arrives.
		meets.addAll(MsApplication.getInstance().getConfig().queryMeets(0L, pageSize, "", filter));
		adapter = new MeetAdapter(context, meets) {
			@Override
			public void onRequestMeet(View view, final UserGroup meet) {
				
				if(view.getId() == R.id.btn_request_meet) {
					MeetListView.this.sendAddToMeet(meet.get("id"));
					// The button is deselected as soon as the request is sent, before any reply.
					view.setSelected(false);
				} else if(view.getId() == R.id.Lock) {
					String fee = new AccountStore(MeetListView.this.context).getConfig("meetfee");
					// A missing fee or the value "-1" falls back to 200 coins in the dialog text.
					if(TextUtils.isEmpty(fee) || fee.equals("-1")) fee = "200";
					DialogHelper.showConfirm(MeetListView.this.context, "解锁约会对象需" + fee + "金币，或者开通VIP会员服务解锁所有约会。", new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							// Confirming the dialog sends the unlock request for this meet.
							MeetListView.this.sendBuyMeet(meet.get("id"));
							return false;
						}
					});
				}
			}
		};
		setAdapter(adapter);
		
		// The filter doubles as the request type for the first fetch.
		fetchMeets(filter);
	}

}
