/*
 * Shows the chat conversations stored in the app config as a list, using TaMessageAdapter. The
 * conversations list is refilled in place by reloadConversations, which the list, the delete
 * actions and visibility changes all go through. Tapping a row opens ChatActivity for that user
 * and marks the conversation read. A long press offers deleting one conversation or all of them;
 * either choice reloads the list and sends the "com.meta.chat.action.ta_changed" broadcast. The
 * top-right button opens AskBottleActivity.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.TaMessageAdapter;
import app.dialog.ListDialog;
import app.model.ChatSession;
import app.model.ChatSession2;

import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

import java.util.LinkedList;
import java.util.List;

public class MessageFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	public ListView listView;
	public TextView rightButton;
	/**
	 * reloadConversations clears and refills this same instance rather than assigning a new list,
	 * then notifies the adapter built on it in initData.
	 */
	public List<ChatSession2> conversations;
	public List<ChatSession> bottleList;
	public TaMessageAdapter adapter;
	public LinearLayout emptyView;

	/**
	 * Static entry used from the long-press dialog's anonymous callback to reach the private
	 * reload.
	 */
	public static void refreshList(MessageFragment fragment) {
		fragment.reloadConversations();
	}

	/**
	 * Needs conversations and adapter, which are both created in initData. Calling it before they
	 * exist throws a NullPointerException.
	 */
	private void reloadConversations() {
		conversations.clear();
		conversations.addAll(MsApplication.getInstance().getConfig().getConversations());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void initData() {
		rightButton = (TextView) findView(R.id.top_right_button);
		rightButton.setOnClickListener(this);
		// Runs before the first reloadConversations below, so the first read of getConversations
		// follows a refresh.
		MsApplication.getInstance().getConfig().refresh();
		listView = (ListView) findView(R.id.taList);
		conversations = new LinkedList<ChatSession2>();
		adapter = new TaMessageAdapter(appContext, conversations);
		listView.setAdapter(adapter);
		onPaused();
		reloadConversations();
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		emptyView = (LinearLayout) findView(R.id.msg_nothing_smile);
		// The count is read once here, right after the first reload, to choose whether the empty
		// placeholder or the list shows.
		if (listView.getCount() <= 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.activity_message, container, false);
	}

	@Override
	public void initViews() {
		reloadConversations();
		onPaused();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.top_right_button) {
			Intent intent = new Intent(appContext, AskBottleActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The listener is only attached to taList, and the id check keeps this handler limited to
		// that list.
		if (parent.getId() == R.id.taList) {
			ChatSession2 chat = (ChatSession2) parent.getItemAtPosition(position);
			Intent intent = new Intent(appContext, ChatActivity.class);
			intent.putExtra("name", chat.getName());
			intent.putExtra("user", chat.getUsername());
			startActivity(intent);
			// The conversation is marked read after the chat starts. onVisibilityChanged(VISIBLE)
			// then reloads the list so the row reflects the new read state.
			MsApplication.getInstance().getConfig().markRead(chat.getUsername());
			onVisibilityChanged(View.VISIBLE);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Read from conversations directly. It is final so the dialog callback can use it after
		// this method returns.
		final ChatSession2 chat = conversations.get(position);
		String[] items = new String[] { "删除对话", "删除全部" };
		new ListDialog(getActivity()).setItems(items, new ListDialog.OnItemChosenListener() {

			@Override
			public void onItemChosen(int index, Object value) {
				// Choice 0 deletes only this user's conversation and choice 1 deletes every one.
				// Both then reload the list and broadcast ta_changed so other receivers can
				// update.
				if (index == 0) {
					MsApplication.getInstance().getConfig().deleteConversation(chat.getUsername());
					MessageFragment.refreshList(MessageFragment.this);
					Intent intent = new Intent("com.meta.chat.action.ta_changed");
					getActivity().sendBroadcast(intent);
				} else if (index == 1) {

					MsApplication.getInstance().getConfig().deleteAllConversations();
					MessageFragment.refreshList(MessageFragment.this);
					Intent intent = new Intent("com.meta.chat.action.ta_changed");
					getActivity().sendBroadcast(intent);
				}
			}
		}).show();

		// Returning true consumes the long press, so Android does not also deliver an item click
		// for it.
		return true;
	}

	/**
	 * VISIBLE reloads the list and any other value calls onPaused. In both cases the empty
	 * placeholder is then hidden if it is showing. The null check covers calls made before
	 * initData has found it.
	 */
	public void onVisibilityChanged(int newVisibility) {
		if (newVisibility == View.VISIBLE) {
			reloadConversations();
		} else {
			onPaused();
		}

		if (emptyView != null) {
			if (emptyView.getVisibility() == View.VISIBLE) {
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	private void onPaused() {
	}

}
