/*
 * Per-account local store that wraps one DAO per table of the message database. init must run
 * before any other method, because the DAO fields are null until then. refresh rebuilds the DAOs
 * when the stored account changes, and reset deletes the database and rebinds the DAOs. Methods
 * that change conversations or visitors send ACTION_TA_CHANGED or ACTION_VISIT_CHANGED so that
 * screens reload; plain deletes and saves send nothing.
 */
package app.config;

import android.content.Context;
import android.content.Intent;

import app.chatstore.AskDao;
import app.chatstore.BottleDao;
import app.chatstore.ChatDao;
import app.chatstore.ChatroomDao;
import app.chatstore.ChatroomMsgDao;
import app.chatstore.MeetDao;
import app.chatstore.TaDao;
import app.chatstore.TaDatabaseHelper;
import app.chatstore.VisitDao;
import app.model.ChatMessage;
import app.model.ChatRecord;
import app.model.ChatSession;
import app.model.ChatSession2;
import app.model.UserGroup;
import app.storage.AccountStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地消息存储：会话、私信、访客、漂流瓶、提问瓶、约会和聊天室，都按当前账号保存在 ta.db。
 * MsApplication.getConfig() 返回唯一的实例。
 */
public class MessageService {

	/**
	 * These broadcasts carry no extras; receivers are expected to reload what they show.
	 */
	public static final String ACTION_TA_CHANGED = "com.meta.chat.action.ta_changed";
	public static final String ACTION_VISIT_CHANGED = "com.meta.chat.action.visit_changed";

	/** The last instance built; MsService reaches the room store through it. */
	public static MessageService instance;

	private Context context;
	private String account;

	private TaDao taDao;
	private AskDao askDao;
	private VisitDao visitDao;
	private ChatDao chatDao;
	private BottleDao bottleDao;
	private ChatroomDao chatroomDao;
	private ChatroomMsgDao chatroomMsgDao;
	private MeetDao meetDao;

	public MessageService() {
		// Every construction overwrites the static field, so it always points at the newest
		// instance.
		instance = this;
	}

	/**
	 * Binds the store to an account: every DAO is built again with that account.
	 */
	public void init(Context context, String username) {
		// The application context is kept so the store does not hold on to an Activity.
		this.context = context.getApplicationContext();
		this.account = username;
		taDao = new TaDao(this.context, username);
		askDao = new AskDao(this.context, username);
		visitDao = new VisitDao(this.context, username);
		chatDao = new ChatDao(this.context, username);
		bottleDao = new BottleDao(this.context, username);
		chatroomDao = new ChatroomDao(this.context, username);
		chatroomMsgDao = new ChatroomMsgDao(this.context, username);
		meetDao = new MeetDao(this.context, username);
	}

	/**
	 * Follows the account stored now, in case it changed since init.
	 */
	public void refresh() {
		// Needs init to have run, since it reads from the stored context; for the same account the
		// existing DAOs are kept.
		String username = new AccountStore(context).getUsername();
		if (!username.equals(account)) {
			init(context, username);
		}
	}

	/**
	 * 注销账号：删除整个本地库，之后不再属于任何账号。
	 */
	public void reset() {
		new TaDatabaseHelper(context).deleteDatabase(context);
		// The DAOs are rebuilt after the delete, so later calls don't go through the ones bound to
		// the old account.
		init(context, "");
	}

	public void clear() {
		reset();
	}

	private void broadcast(Context ctx, String action) {
		ctx.sendBroadcast(new Intent(action));
	}

	private static <T> List<T> orEmpty(List<T> list) {
		// Callers can iterate without null checks; each miss returns a new empty list.
		return list != null ? list : new ArrayList<T>();
	}

	/**
	 * 会话 (m_ta) 和私信 (m_chat)
	 */

	public List<ChatSession2> getConversations() {
		return orEmpty(taDao.queryRecentWithAdmin());
	}

	public int getUnreadCount() {
		int count = 0;
		// Sums over every conversation returned, admin included: unread counts of 2 and 3 give 5.
		for (ChatSession2 ta : getConversations()) {
			count += ta.getUnread();
		}
		return count;
	}

	public int getTopCount() {
		return getUnreadCount();
	}

	public void markRead(String username) {
		ChatSession2 ta = taDao.queryByUsername(username);
		// Writes and broadcasts only when the count is non-zero, so a conversation already read
		// causes no update or redundant broadcast.
		if (ta != null && ta.getUnread() != 0) {
			ta.setUnread(0);
			taDao.updateTa(ta);
			broadcast(context, ACTION_TA_CHANGED);
		}
	}

	public void deleteConversation(String username) {
		// Both the summary row and its messages go; no broadcast is sent here.
		taDao.deleteByUsername(username);
		chatDao.deleteByUsername(username);
	}

	public void deleteAllConversations() {
		taDao.deleteAll();
		chatDao.deleteAll();
	}

	/**
	 * Writes the message as the conversation's last one; unread is added to its count.
	 */
	private void updateConversation(ChatMessage chat, int unread) {
		ChatSession2 ta = taDao.queryByUsername(chat.getUsername());
		if (ta == null) {
			// The first message of a conversation creates its summary row directly from that
			// message.
			taDao.insertTa(new ChatSession2(chat, 0, unread));
			return;
		}
		ta.setLastMsg(chat.getMessage());
		ta.setTime(chat.getTime());
		ta.setName(chat.getName());
		// Adds rather than sets: unread 2 plus mergeChat's 1 gives 3, and saveChat's 0 leaves it
		// at 2.
		ta.setUnread(ta.getUnread() + unread);
		taDao.updateTa(ta);
	}

	private int insertChat(ChatMessage chat) {
		Long id = chatDao.insert(chat);
		// A null row id from the DAO becomes -1.
		return id != null ? id.intValue() : -1;
	}

	/**
	 * 收到的私信：保存并计入未读，返回记录id。
	 */
	public int mergeChat(ChatMessage chat) {
		int id = insertChat(chat);
		// The conversation is updated even when the insert returned -1.
		updateConversation(chat, 1);
		return id;
	}

	/**
	 * 发出的私信：有id时更新原记录（重发），否则新增并把id写回消息。
	 */
	public void saveChat(ChatMessage chat) {
		if (chat.getId() > 0) {
			chatDao.updateById(chat);
		} else {
			// Writing the new id back means a retry of the same message takes the update branch.
			chat.setId(insertChat(chat));
		}
		updateConversation(chat, 0);
	}

	public void updateMessage(ChatMessage chat) {
		chatDao.updateById(chat);
	}

	/**
	 * dir is 1 for a received message and 0 for a sent one; either way the conversations changed.
	 */
	public void notifyChat(Context ctx, ChatMessage chat, int dir) {
		// Only the broadcast happens, the same for either dir; the message itself is not stored
		// here.
		broadcast(ctx, ACTION_TA_CHANGED);
	}

	/**
	 * 付费（会员卡/VIP）后解锁所有被锁定（tag 2）的消息。
	 */
	public void clearChats() {
		// Clears the tags on private chats, bottles and chat room messages alike; no broadcast
		// follows.
		chatDao.clearAllTags();
		bottleDao.clearAllTags();
		chatroomDao.clearTags();
	}

	public void updateCard() {
		clearChats();
	}

	/**
	 * kind 1 looks in the ask bottles (key "B" + bottle id), any other kind in the conversations.
	 */
	public boolean hasRecord(String key, int kind) {
		if (kind == 1) {
			return askDao.findByUsername(key) != null;
		}
		return taDao.queryByUsername(key) != null;
	}

	/**
	 * 访客 (m_visit)
	 */

	public void recordVisit(String username, String name, boolean read) {
		ChatSession visit = visitDao.queryByUsername(username);
		if (visit == null) {
			// A new visitor starts with unread 1 unless read is set.
			visit = new ChatSession("");
			visit.setUsername(username);
			visit.setUnread(read ? 0 : 1);
			visit.setName(name);
			visitDao.insertVisit(visit);
		} else {
			// read resets the count to 0; otherwise 2 becomes 3. The time is stamped only on this
			// update path.
			visit.setUnread(read ? 0 : visit.getUnread() + 1);
			visit.setName(name);
			visit.setTime(System.currentTimeMillis());
			visitDao.updateVisit(visit);
		}
		broadcast(context, ACTION_VISIT_CHANGED);
	}

	/**
	 * 漂流瓶 (m_bottle)
	 */

	public void saveBottle(ChatMessage chat) {
		// Stores the bottle only, with no conversation update and no broadcast.
		bottleDao.insert(chat);
	}

	/**
	 * Pages by time: passing the oldest time from one page fetches the next.
	 */
	public List<ChatMessage> getBottles(long endTime, int max) {
		return orEmpty(bottleDao.listBefore(endTime, max));
	}

	public void removeBottle(String username) {
		// Removes every bottle from that user, whereas removeMessage removes just one by id.
		bottleDao.deleteByUsername(username);
	}

	public void removeMessage(ChatMessage bottle) {
		bottleDao.deleteById(bottle.getId());
	}

	/**
	 * 打开瓶子：瓶子里的消息成为与瓶主的私信会话，unread 计入未读。
	 */
	public void openBottle(Context ctx, ChatMessage bottle, int unread) {
		// The new row id is discarded; only the conversation summary and the broadcast follow.
		insertChat(bottle);
		updateConversation(bottle, unread);
		broadcast(ctx, ACTION_TA_CHANGED);
	}

	/**
	 * 提问瓶 (m_ask)，username 是 "B" + 瓶子id
	 */

	public void addBottleRecord(Context ctx, ChatMessage bottle, int gold, int unread) {
		askDao.insert(new ChatSession2(bottle, gold, unread));
		broadcast(ctx, ACTION_TA_CHANGED);
	}

	public List<ChatSession2> getSessions() {
		return orEmpty(askDao.listRecent());
	}

	public void setUnreadCount(String id, int unread) {
		ChatSession2 session = askDao.findByUsername(id);
		if (session != null) {
			// Sets the count rather than adding to it; an id with no record is ignored.
			session.setUnread(unread);
			askDao.update(session);
		}
	}

	public void deleteSession(String id) {
		askDao.deleteByUsername(id);
	}

	public void deleteAllSessions() {
		askDao.deleteAll();
	}

	/**
	 * 约会 (m_meet)，filter 即 flag：0 我的约会，1 同城；queryMeets 的 String 参数不用
	 */

	public List<UserGroup> queryMeets(long time, int limit, String keyword, int filter) {
		return orEmpty(meetDao.queryByFlag(time, limit, filter));
	}

	public void clearMeets(int filter) {
		meetDao.deleteByFlag(filter);
	}

	public void insertMeet(UserGroup meet) {
		meetDao.insertMeet(meet);
	}

	public void saveMeet(UserGroup meet) {
		insertMeet(meet);
	}

	public void updateMeet(UserGroup meet) {
		meetDao.updateMeet(meet);
	}

	/**
	 * 聊天室 (m_chatroom) 和配置下发的聊天室消息 (m_chatroom_msgs)
	 */

	public void addRoomMessage(ChatMessage chat) {
		// Writes to the chat room table; getChatRooms reads the message table that
		// saveGroupMessage fills instead.
		chatroomDao.insertChat(chat);
	}

	public void saveChatRoom(ChatMessage chat) {
		addRoomMessage(chat);
	}

	public List<ChatRecord> getChatRooms(int limit) {
		return orEmpty(chatroomMsgDao.queryLatest(limit));
	}

	public void clearGroup() {
		// Empties only the configured chat room messages, not the chat room table.
		chatroomMsgDao.deleteAll();
	}

	public void saveGroupMessage(String msg) {
		chatroomMsgDao.insertMsg(msg);
	}

	/**
	 * The goods list is cached by ApiManager with the reply; nothing reads it from here.
	 */
	public void saveUserGoods(String json) {
	}

	/**
	 * 一个会话的私信（ChatActivity）：time 之前最近的 limit 条，新的在前。
	 */
	public List<ChatMessage> getChats(String username, long time, int limit) {
		// For paging, the time of the oldest message returned becomes the next call's time.
		return orEmpty(chatDao.listBefore(time, limit, username));
	}
}
