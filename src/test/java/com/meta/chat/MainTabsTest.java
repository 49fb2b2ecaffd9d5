/*
 * Robolectric tests that drive MainActivity's Messages, Me and Meet tabs, the question-bottle
 * screens and the user lists against `host` and its `api`, then check the rows, counts, toasts and
 * started intents. Each test first calls `logIn` to create and sign in an account, which fills
 * `user` and `me`. It then seeds data through `received`, `askAndAnswer`, `ScreenActions` or
 * `BeachActions` and opens a screen. It acts through helpers that click, long-press, drag or pick
 * dialog entries. `next` pops each started intent so that one test can follow a chain of screens.
 * `host.waitFor` holds the checks until asynchronous loads have filled an adapter.
 */
package com.meta.chat;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.PullToRefreshView;
import com.ralsanix.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.login.ShareDialog;
import app.model.ChatMessage;
import app.model.UserProfile;
import app.storage.AccountStore;
import stub.AppHost;
import stub.BeachActions;
import stub.ScreenActions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's Messages, Me and Meet tabs, question bottles and the user lists. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * Created fresh for every test in `setUp` and stopped in `tearDown`, so no account, file or
     * call record carries over from one test to the next.
     */
    private AppHost host;
    private Application app;
    /**
     * The logged-in account's map as `host.api` holds it. Tests change it in place, for example
     * its `balance` or `meetcoupon`, to shape the next reply. It stays null until `logIn` runs.
     */
    private Map<String, Object> user;
    /**
     * The logged-in username, read from `user`; it is compared against intent extras and the
     * member list of a joined meet.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        // A new `AppHost` per test keeps users, meets and call counts from earlier tests out of
        // the assertions.
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stops the host so its work does not run on into the next test.
        host.stop();
    }

    /** A user the stand-in made, logged in as the app stores a login's reply. */
    private void logIn(boolean vip, boolean avatar) throws Exception {
        // `newUser` returns a mutable map; the keys put below change what the account looks like
        // before it is stored as the login reply.
        user = host.api.newUser("老李", 384);
        // Stored as the string "true" or "false", the same form the VIP test later writes into
        // `AccountStore`.
        user.put("isvip", String.valueOf(vip));
        // The avatar flag is only ever 8 or 0 here; the join test shows that an account with 0
        // gets a dialog instead of an `addToMeet` call.
        user.put("prostate", avatar ? 8 : 0);
        me = (String) user.get("username");
        // Login comes first so that `connect` runs for an account the app already holds.
        host.logIn(user);
        host.connect(me);
    }

    /** MainActivity opened on a tab as BeachActivity opens it. */
    private MainActivity openMain(String tag) {
        // The "tag" extra chooses which tab is shown on launch; the tests pass one of the
        // `MainActivity.TAB_*` constants.
        return host.launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tag", tag));
    }

    @SuppressWarnings("unchecked")
    private <T> T fragment(MainActivity main, String tag) {
        // The cast is unchecked, so a wrong target type fails only where the result is assigned. A
        // tab that has not been added yields null.
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Stores a message from a peer at the given time, as MsService stores a received one. */
    private void received(String from, String name, String text, long time) {
        // Messages are merged into the local config directly, so the Messages tab reads them
        // without any network call.
        ChatMessage message = new ChatMessage(from, name, text);
        // Flag 0 is what makes the message count toward the peer's unread badge in the Messages
        // tests, unlike the flag 1 that `askAndAnswer` uses.
        message.setFlag(0);
        // An explicit time fixes the order of the rows; the newest conversation is listed first.
        message.setTime(time);
        MsApplication.getInstance().getConfig().mergeChat(message);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row from its current data, so a row
        // re-read after a delete or a tap shows the new state rather than a cached view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        // The position doubles as the item id because the click listeners under test only read the
        // position.
        list.performItemClick(row(list, position), position, position);
    }

    private static void longPress(ListView list, int position) {
        // Calls the listener directly instead of simulating a press; a list without a long-click
        // listener fails here with a NullPointerException.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
    }

    /** Picks an entry of the ListDialog shown last. */
    private static void choose(String item) {
        // Only the dialog shown last is searched, so this must run right after the long press that
        // opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first ListView found depth-first in the dialog's window holds the entries.
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by `equals` on the adapter item, so the items must be the plain
            // strings shown, for example "删除对话".
            if (item.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(row(list, i), i, i);
                // Idling lets the delete the click posts finish before the caller counts rows.
                AppHost.idle();
                return;
            }
        }
        // A missing entry fails the test by name instead of silently clicking nothing.
        throw new AssertionError("no item " + item);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Pre-order search: the root itself wins, then the children in index order, so the
        // shallowest first match is returned.
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        // Null when no view of the type exists; callers here use the result without a null check.
        return null;
    }

    /** A finger drag over the view: positive dy pulls down, negative pulls up. */
    private static void drag(View view, float dy) {
        // The gesture stays in one column at x = 10 and starts from the view's vertical middle; a
        // view with zero height starts at y = 0.
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A fixed 40 px first move gives the view a small step before the full jump. Example:
        // height 800 and dy = -300 send DOWN at 400, MOVE to 360, MOVE and UP at 100.
        float step = dy > 0 ? 40 : -40;
        // Event times 10 ms apart give the view an ordered DOWN, MOVE, MOVE, UP sequence. `obtain`
        // is called without a matching `recycle`.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, y + step, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }

    private float pullDistance() {
        // Scaling by density keeps the pull the same length in dp on any screen: 300 px at density
        // 1.0, 600 px at 2.0.
        return 300 * app.getResources().getDisplayMetrics().density;
    }

    /** The activity the screen (or the application context) started last. */
    private Intent next(Activity activity) {
        // `getNextStartedActivity` removes the intent it returns, so each call sees the next start
        // in order and a second call for the same click returns null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Some screens start activities through the application context, so when the activity
        // recorded none, the application's queue is tried next.
        return intent != null ? intent : shadowOf(app).getNextStartedActivity();
    }

    /** A question bottle the user threw (kept locally as the send callback keeps it) with one answer from ta. */
    private Map<String, Object> askAndAnswer(Map<String, Object> ta, String question, String reply) {
        // The 20 passed here comes back as "20币" on the answers screen; the other two numbers are
        // passed as they are.
        Map<String, Object> bottle = BeachActions.throwBottle(user, question, 3, 0, 20);
        Map<String, Object> answer = new HashMap<>();
        answer.put("username", ta.get("username"));
        answer.put("name", ta.get("name"));
        answer.put("msg", reply);
        answer.put("time", System.currentTimeMillis());
        // `BeachActions.answers` returns the bottle's live list, so adding to it is what makes the
        // answer visible to later requests.
        BeachActions.answers(bottle).add(answer);
        // The record's id is "B" followed by the bottle id; the ask list passes this prefixed id
        // on, while the answers screen queries `GetFollows` with the bare id.
        ChatMessage record = new ChatMessage("B" + bottle.get("id"), question, question);
        // Flag 1 here, unlike the 0 in `received`.
        record.setFlag(1);
        // Stored in the local config, which is where AskBottleActivity reads its rows without a
        // request.
        MsApplication.getInstance().getConfig().addBottleRecord(app, record, 20, 0);
        return bottle;
    }

    private static View rightButton(Activity activity) {
        // Looked up in the whole decor view, so it finds the title bar's button on any screen
        // whose layout has one; otherwise the result is null.
        return activity.getWindow().getDecorView().findViewById(R.id.top_right_button);
    }

    /** BeachActivity opening the single-top MainActivity again on a tab. */
    private static void newIntent(MainActivity main, String tag) {
        // Calls `onNewIntent` directly, as the system does for a single-top activity that is
        // already running.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("tag", tag));
        // Idling lets the fragment hide/show transaction commit before the caller checks
        // visibility.
        AppHost.idle();
    }

    // ---- Messages tab ----

    @Test
    public void messagesTabListsConversationsNewestFirstAndTapOpensChatReadingIt() throws Exception {
        // A plain account without VIP or avatar; the Messages tab needs neither.
        logIn(false, false);
        // One hour back keeps every stored time in the past while still giving a fixed order: 小红
        // at t and t+1 s, 小兰 at t+60 s.
        long t = System.currentTimeMillis() - 3600_000L;
        received("200001", "小红", "早上好", t);
        received("200001", "小红", "在吗", t + 1000);
        received("200002", "小兰", "你好，打折50%", t + 60_000);
        MainActivity main = openMain(MainActivity.TAB_MESSAGE);
        MessageFragment messages = fragment(main, MainActivity.TAB_MESSAGE);
        ListView list = messages.listView;

        // Three rows: the two peers plus a third row, titled "恋爱漂流瓶", that the test did not store.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("小兰", text(row(list, 0), R.id.taname));
        assertEquals("你好，打折50%", text(row(list, 0), R.id.lastMsg));
        // 小红 sent two messages and 小兰 one, so the badges read 2 and 1, and the tab label sums them
        // to 3.
        assertEquals("1", text(row(list, 0), R.id.unread));
        assertEquals("小红", text(row(list, 1), R.id.taname));
        assertEquals("2", text(row(list, 1), R.id.unread));
        assertEquals("恋爱漂流瓶", text(row(list, 2), R.id.taname));
        assertEquals("3", main.messageTabLabel.getText().toString());

        tap(list, 1);
        // Tapping a conversation starts ChatActivity with the peer's username and display name as
        // extras.
        Intent chat = next(main);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("200001", chat.getStringExtra("user"));
        assertEquals("小红", chat.getStringExtra("name"));
        // Idling lets the read state be applied before the fresh row is built.
        AppHost.idle();
        // Opening 小红's chat clears her badge, and the tab total drops from 3 to 1, leaving only
        // 小兰's message.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.unread).getVisibility());
        assertEquals("1", main.messageTabLabel.getText().toString());
    }

    // ---- Me tab ----

    @Test
    public void meTabShowsTheAccountItsCountsAvatarAndVisitors() throws Exception {
        // VIP with an avatar, so the tab loads both the photo and the visitor panel.
        logIn(true, true);
        Map<String, Object> a = host.api.newUser("小红", 385), b = host.api.newUser("小兰", 385);
        // Follows from `user` to `a` and `b` give the count of 2; `a` following `user` gives the
        // fan count of 1.
        ScreenActions.follow(user, a);
        ScreenActions.follow(user, b);
        ScreenActions.follow(a, user);
        // Puts `b` (小兰) in `user`'s visitors, as the visitor list later shows.
        ScreenActions.visit(user, b);
        user.put("balance", 120);
        // Serves the file stored under "gift_rose" as this user's avatar; the assertion at the end
        // expects the decoded bitmap to be 64 px wide.
        host.api.files.put("U" + me, host.api.files.get("gift_rose"));
        MainActivity main = openMain(MainActivity.TAB_ME);
        MeFragment mine = fragment(main, MainActivity.TAB_ME);
        View root = mine.rootView;
        // The gold text and the fan count arrive from separate loads, so both are awaited together
        // with the visitor adapter before any text is read.
        host.waitFor(() -> mine.visitAdapter != null && "120个金币".equals(text(root, R.id.tv_gold_amount))
                && "1".equals(text(root, R.id.tv_fans)));

        assertEquals("老李", text(root, R.id.userNameTitle));
        // The ID text is the literal prefix followed by the account's `userid`.
        assertEquals("I D：37" + user.get("userid"), text(root, R.id.iuseridtxt));
        assertEquals("2", text(root, R.id.tv_Attents));
        assertEquals("1", text(root, R.id.tv_fans));
        assertEquals("120", text(root, R.id.tv_gold));
        assertEquals("120个金币", text(root, R.id.tv_gold_amount));
        ListAdapter visitors = ((GridView) root.findViewById(R.id.visitList)).getAdapter();
        assertEquals(1, visitors.getCount());
        assertEquals("小兰", text(visitors.getView(0, null, null), R.id.taname));
        ImageView photo = (ImageView) root.findViewById(R.id.iv_my_photo);
        // Decoding the avatar happens asynchronously, so its width is polled rather than checked
        // once.
        host.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 64);
    }

    @Test
    public void meTabRowsOpenTheirScreens() throws Exception {
        logIn(true, true);
        // A visitor is needed so the visitor panel has something to load; this account is a VIP,
        // so the panel opens the list.
        ScreenActions.visit(user, host.api.newUser("小红", 385));
        MainActivity main = openMain(MainActivity.TAB_ME);
        MeFragment mine = fragment(main, MainActivity.TAB_ME);
        View root = mine.rootView;
        // `userInfoJson` must be loaded before the edit row is clicked, because that row passes it
        // on as the "userInfo" extra.
        host.waitFor(() -> mine.visitAdapter != null && !mine.userInfoJson.isEmpty());
        // Each row holds a view id, the activity it must start, and an extra key and its expected
        // value; a null key means no extra is checked.
        Object[][] rows = {
                {R.id.tv_setting, SettingsActivity.class, null, null},
                {R.id.lay_Attents, UserListActivity.class, "sty", 0},
                {R.id.lay_fans, UserListActivity.class, "sty", 1},
                {R.id.lay_visitList, UserListActivity.class, "sty", 2},
                {R.id.tv_myhome, TaProfileActivity.class, "user", me},
                {R.id.tv_myalum, MySuccessActivity.class, "profileType", "photo"},
                {R.id.tv_mygift, MySuccessActivity.class, "profileType", "gift"},
                {R.id.tv_mypraise, MySuccessActivity.class, "profileType", "praise"},
                {R.id.tv_myservice, AccountActivity.class, null, null},
                {R.id.lay_gold, PayActivity.class, null, null},
                {R.id.gold_amount, PayActivity.class, null, null},
                {R.id.senior_member, PayPackageActivity.class, null, null},
                {R.id.tv_coupon, CouponListActivity.class, "gid", "0"}};
        for (Object[] r : rows) {
            // `next` consumes the intent started by each click, so every pass sees only the start
            // made by its own row.
            root.findViewById((Integer) r[0]).performClick();
            Intent started = next(main);
            // Naming the resource entry in the message shows which row started nothing.
            assertTrue("row " + app.getResources().getResourceEntryName((Integer) r[0]), started != null);
            assertEquals(((Class<?>) r[1]).getName(), started.getComponent().getClassName());
            if (r[2] != null)
                assertEquals(r[3], started.getExtras().get((String) r[2]));
        }
        root.findViewById(R.id.tv_editmyinfo).performClick();
        Intent edit = next(main);
        assertEquals(MyProfileEditActivity.class.getName(), edit.getComponent().getClassName());
        // The profile is passed as a JSON-like string with single quotes, so a substring check for
        // the name is enough.
        assertTrue(edit.getStringExtra("userInfo").contains("'name':'老李'"));
        root.findViewById(R.id.share).performClick();
        // The share row opens a dialog instead of an activity.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
    }

    // ---- Meet tab ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void meetTabListsCityAndMyMeetsPullingForTheFirstAndNextPage() throws Exception {
        // An avatar is set so that the meet screens don't stop at the avatar check.
        logIn(false, true);
        Map<String, Object> ta = host.api.newUser("小红", 385);
        // Twelve meets from one peer: more than the first page of 10 that the city list shows.
        for (int i = 1; i <= 12; i++)
            ScreenActions.addMeet(ta, "约会" + i, "周末", "AA制", "看电影");
        ScreenActions.addMeet(user, "我的约会", "今天", "我请客", "唱歌");
        MainActivity main = openMain(MainActivity.TAB_MEET);
        MeetFragment meets = fragment(main, MainActivity.TAB_MEET);
        ListView city = (ListView) meets.findView(R.id.meetCityListView);
        PullToRefreshView cityPull = (PullToRefreshView) meets.findView(R.id.meetCityfreshView);
        // The first page holds 10 meets, the newest first, so the top row is "约会12".
        host.waitFor(() -> city.getAdapter().getCount() == 10);
        assertTrue(AppHost.reads((TextView) meets.findView(R.id.cityMeet)));
        assertTrue(AppHost.reads((TextView) meets.findView(R.id.myMeet)));
        assertEquals("约会12", text(row(city, 0), R.id.tv_subject));
        assertEquals("小红", text(row(city, 0), R.id.tv_name));

        // Selecting the last loaded row, then idling, puts the list at its bottom before the
        // upward drag that loads the next page.
        city.setSelection(9);
        AppHost.idleFor(100);
        drag(cityPull, -pullDistance());
        host.waitFor(() -> city.getAdapter().getCount() == 12);
        // The second request asks for page 2, which adds the remaining 2 meets: 10 + 2 = 12.
        assertEquals("2", host.api.lastCall("getMeets").get("pageindex"));

        // From the top row a downward drag refreshes: the list goes back to the 10 meets of page 1
        // of type 1.
        city.setSelection(0);
        AppHost.idleFor(100);
        drag(cityPull, pullDistance());
        host.waitFor(() -> city.getAdapter().getCount() == 10);
        assertEquals("1", host.api.lastCall("getMeets").get("pageindex"));
        assertEquals("1", host.api.lastCall("getMeets").get("type"));

        // Switching to "my meets" loads a second list that holds only the account's own meet.
        meets.findView(R.id.myMeet).performClick();
        ListView mine = (ListView) meets.findView(R.id.meetMyListView);
        host.waitFor(() -> mine.getAdapter().getCount() == 1);
        assertEquals("我的约会", text(row(mine, 0), R.id.tv_subject));
    }

    @Test
    public void joiningAMeetSendsTheRequestAndMarksItRequested() throws Exception {
        logIn(false, true);
        // The returned meet map is live; its "users" list is checked at the end to see who joined.
        Map<String, Object> meet = ScreenActions.addMeet(host.api.newUser("小红", 385), "看电影", "周末", "AA制", "唱歌");
        MainActivity main = openMain(MainActivity.TAB_MEET);
        ListView city = (ListView) ((MeetFragment) fragment(main, MainActivity.TAB_MEET)).findView(R.id.meetCityListView);
        host.waitFor(() -> city.getAdapter().getCount() == 1);
        // The button reads "求约会" before a request and "已请求" after one.
        assertEquals("求约会", text(row(city, 0), R.id.btn_request_meet));

        row(city, 0).findViewById(R.id.btn_request_meet).performClick();
        host.waitFor(() -> "求约会成功，等待Ta响应".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已请求", text(row(city, 0), R.id.btn_request_meet));
        // The join adds `me` as the first user of the peer's meet in `host.api`.
        assertEquals(me, ((Map<?, ?>) ((List<?>) meet.get("users")).get(0)).get("username"));
    }

    @Test
    public void launchingAMeetTakesTheEditedSubjectAndAddsItToMyMeets() throws Exception {
        logIn(false, true);
        MainActivity main = openMain(MainActivity.TAB_MEET);
        MeetFragment meets = fragment(main, MainActivity.TAB_MEET);
        // Opening "my meets" first and waiting for the second `getMeets` call makes sure both
        // lists have loaded before the new meet is added.
        meets.findView(R.id.myMeet).performClick();
        host.waitFor(() -> host.api.count("getMeets") == 2);

        meets.findView(R.id.launchMeet).performClick();
        Intent toLaunch = next(main);
        // The intent MainActivity started is launched by hand, and each screen's result is later
        // passed back with `receiveResult`, walking the chain MainActivity → MeetLaunchActivity →
        // MeetEditActivity.
        MeetLaunchActivity launch = host.launch(MeetLaunchActivity.class, toLaunch);
        launch.findViewById(R.id.et_subject).performClick();
        Intent toEdit = next(launch);
        MeetEditActivity edit = host.launch(MeetEditActivity.class, toEdit);
        edit.findViewById(R.id.tv_subject_3).performClick();
        // The chosen subject is read from the option's own text, so the test does not depend on
        // the wording of the option.
        String subject = text(edit.getWindow().getDecorView(), R.id.tv_subject_3);
        rightButton(edit).performClick();
        // Delivers the edit screen's result to the launch screen, which puts the chosen subject
        // into `et_subject`.
        shadowOf(launch).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals(subject, text(launch.getWindow().getDecorView(), R.id.et_subject));
        launch.findViewById(R.id.tv_meet_pay_1).performClick();
        // Submitting sends `setMeet` and, on success, finishes the launch screen; the wait covers
        // the asynchronous request.
        rightButton(launch).performClick();
        host.waitFor(launch::isFinishing);
        // Handing the launch result back to MainActivity is what adds the new meet to the top of
        // the "my meets" list.
        shadowOf(main).receiveResult(toLaunch, shadowOf(launch).getResultCode(), shadowOf(launch).getResultIntent());

        ListView mine = (ListView) meets.findView(R.id.meetMyListView);
        assertEquals(subject, text(row(mine, 0), R.id.tv_subject));
        Map<?, ?> sent = host.api.lastCall("setMeet");
        assertEquals(subject, sent.get("subject"));
        // The fee sent is the text of the option that was tapped.
        assertEquals(text(launch.getWindow().getDecorView(), R.id.tv_meet_pay_1), sent.get("fee"));
        // The meet also reaches the account's "meets" list in `host.api`.
        assertEquals(subject, ((Map<?, ?>) ((List<?>) user.get("meets")).get(0)).get("subject"));
    }

    // ---- Question bottles ----

    @Test
    public void questionBottlesListTheirAnswersAndAnAnswerOpensChat() throws Exception {
        logIn(false, false);
        Map<String, Object> ta = host.api.newUser("小红", 385);
        // Leaves one locally recorded bottle with one answer from 小红.
        Map<String, Object> bottle = askAndAnswer(ta, "你喜欢什么电影？", "星际穿越");
        MainActivity main = openMain(MainActivity.TAB_MESSAGE);
        ((MessageFragment) fragment(main, MainActivity.TAB_MESSAGE)).rightButton.performClick();
        // The Messages tab's right button opens AskBottleActivity, which lists the recorded
        // bottles from local storage.
        AskBottleActivity asks = host.launch(AskBottleActivity.class, next(main));
        assertEquals(1, asks.bottleList.getAdapter().getCount());
        assertEquals("你喜欢什么电影？", text(row(asks.bottleList, 0), R.id.lastMsg));

        tap(asks.bottleList, 0);
        Intent toAnswers = next(asks);
        // The list passes the prefixed record id to the answers screen.
        assertEquals("B" + bottle.get("id"), toAnswers.getStringExtra("id"));
        AnswerBottleActivity answers = host.launch(AnswerBottleActivity.class, toAnswers);
        host.waitFor(() -> answers.answerList.getAdapter().getCount() == 1);
        // The answers screen strips the "B" prefix before asking for the bottle's answers.
        assertEquals(String.valueOf(bottle.get("id")), host.api.lastCall("GetFollows").get("id"));
        // "20币" comes from the 20 passed to `throwBottle` and `addBottleRecord` in `askAndAnswer`.
        assertEquals("20币", text(answers.getWindow().getDecorView(), R.id.tv_gold));
        assertEquals("你喜欢什么电影？", text(answers.getWindow().getDecorView(), R.id.tv_ask));
        assertEquals("星际穿越", text(row(answers.answerList, 0), R.id.lastMsg));

        tap(answers.answerList, 0);
        Intent chat = next(answers);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Tapping an answer opens a chat with the peer who answered.
        assertEquals(ta.get("username"), chat.getStringExtra("user"));
        assertEquals("小红", chat.getStringExtra("name"));

        TextView follows = answers.getWindow().getDecorView().findViewById(R.id.top_right_button);
        assertEquals("我的关注", follows.getText().toString());
        follows.performClick();
        // `host.follow` launches the activity that the click started; the result is cast because
        // it is expected to be AttenActivity.
        AttenActivity atten = (AttenActivity) host.follow(answers);
        host.waitFor(() -> atten.wallList.getAdapter().getCount() == 1);
        assertEquals("小红", text(row(atten.wallList, 0), R.id.taname));
    }

    // ---- User lists ----

    @Test
    public void userListShowsFollowsFansOrVisitorsBySty() throws Exception {
        logIn(true, false);
        // `a` is followed by `user`, `b` follows `user` and `b` visits `user`, so each of the
        // three lists holds exactly one name.
        Map<String, Object> a = host.api.newUser("小红", 385), b = host.api.newUser("小兰", 385);
        ScreenActions.follow(user, a);
        ScreenActions.follow(b, user);
        ScreenActions.visit(user, b);
        // Titles and single entries for sty 0 (follows), 1 (fans) and 2 (visitors), in that order.
        String[][] expected = {{"我的关注", "小红"}, {"我的粉丝", "小兰"}, {"看过我的人", "小兰"}};
        for (int sty = 0; sty < 3; sty++) {
            // A separate screen is launched for each sty value.
            UserListActivity list = host.launch(UserListActivity.class, new Intent(app, UserListActivity.class).putExtra("sty", sty));
            host.waitFor(() -> list.listView.getAdapter().getCount() == 1);
            assertEquals(expected[sty][0], text(list.getWindow().getDecorView(), R.id.app_title));
            assertEquals(expected[sty][1], text(row(list.listView, 0), R.id.taname));
            tap(list.listView, 0);
            Intent profile = next(list);
            assertEquals(TaProfileActivity.class.getName(), profile.getComponent().getClassName());
            // Tapping a row opens the profile with the listed user's name as the "name" extra.
            assertEquals(expected[sty][1], profile.getStringExtra("name"));
        }
    }

    @Test
    public void userListFooterAddsTheNextPageOfFollowsOrVisitors() throws Exception {
        logIn(false, false);
        // Twenty-five users, each both followed and a visitor, so sty 0 and sty 2 both span two
        // pages of 24.
        for (int i = 1; i <= 25; i++) {
            Map<String, Object> other = host.api.newUser("用户" + i, 385);
            ScreenActions.follow(user, other);
            ScreenActions.visit(user, other);
        }
        for (int sty : new int[] {0, 2}) {
            UserListActivity list = host.launch(UserListActivity.class, new Intent(app, UserListActivity.class).putExtra("sty", sty));
            // The first page holds 24 rows, so one user is left for the next page.
            host.waitFor(() -> list.listView.getAdapter().getCount() == 24);
            list.listView.setSelection(23);
            AppHost.idleFor(100);
            // An upward drag from the last row asks for the next page: 24 + 1 = 25 rows.
            drag((PullToRefreshView) list.findViewById(R.id.freshView), -pullDistance());
            host.waitFor(() -> list.listView.getAdapter().getCount() > 24);
            assertEquals(25, list.listView.getAdapter().getCount());
        }
    }

    @Test
    public void attenListPagesUsersAndOpensAProfile() throws Exception {
        logIn(false, false);
        // Twenty-five further users; the first page shows 24 of them and the second page the one
        // left, "用户25".
        for (int i = 1; i <= 25; i++)
            host.api.newUser("用户" + i, 385);
        AttenActivity atten = host.launch(AttenActivity.class);
        host.waitFor(() -> atten.wallList.getAdapter().getCount() == 24);
        PullToRefreshView pull = (PullToRefreshView) atten.findViewById(R.id.freshView);

        atten.wallList.setSelection(23);
        AppHost.idleFor(100);
        drag(pull, -pullDistance());
        // The upward drag requests page 2 and appends it, so row 24 is the last user made.
        host.waitFor(() -> atten.wallList.getAdapter().getCount() == 25);
        assertEquals("2", host.api.lastCall("getUserlist").get("pageindex"));
        assertEquals("用户25", text(row(atten.wallList, 24), R.id.taname));

        atten.wallList.setSelection(0);
        AppHost.idleFor(100);
        // The downward drag from the top reloads page 1 and replaces the list, going from 25 rows
        // back to 24.
        drag(pull, pullDistance());
        host.waitFor(() -> atten.wallList.getAdapter().getCount() == 24);
        assertEquals("1", host.api.lastCall("getUserlist").get("pageindex"));

        tap(atten.wallList, 0);
        Intent profile = next(atten);
        assertEquals(TaProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Rows keep the order the users were made, so row 0 is "用户1".
        assertEquals("用户1", profile.getStringExtra("name"));
    }

    // ---- Rules, branches and error paths ----

    @Test
    public void longPressDeletesOneConversationOrAllButTheServiceOne() throws Exception {
        logIn(false, false);
        long t = System.currentTimeMillis() - 3600_000L;
        received("200001", "小红", "在吗", t);
        received("200002", "小兰", "你好，打折50%", t + 60_000);
        MainActivity main = openMain(MainActivity.TAB_MESSAGE);
        ListView list = ((MessageFragment) fragment(main, MainActivity.TAB_MESSAGE)).listView;

        // Row 0 is 小兰, the newest; deleting it leaves 小红 on top and one unread message in the tab
        // label.
        longPress(list, 0);
        choose("删除对话");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("小红", text(row(list, 0), R.id.taname));
        assertEquals("1", main.messageTabLabel.getText().toString());

        longPress(list, 0);
        // "删除全部" keeps one conversation, the one whose username is "admin", and hides the tab
        // label once no unread messages remain.
        choose("删除全部");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("admin", MsApplication.getInstance().getConfig().getConversations().get(0).getUsername());
        assertEquals(View.INVISIBLE, main.messageTabLabel.getVisibility());
    }

    @Test
    public void meetTakesTheTabAreaAndGivesItBackWhenATabIsAskedFor() throws Exception {
        logIn(false, true);
        MainActivity main = openMain(MainActivity.TAB_MEET);
        // Kept as a reference: the same fragment object must be hidden and shown again, not
        // replaced.
        Fragment meet = fragment(main, MainActivity.TAB_MEET);
        assertTrue(meet.isVisible());

        // Asking for the Messages tab hides the meet fragment rather than removing it.
        newIntent(main, MainActivity.TAB_MESSAGE);
        Fragment messages = fragment(main, MainActivity.TAB_MESSAGE);
        assertTrue(meet.isHidden());
        assertTrue(messages.isVisible());
        // Going back to Meet shows the same fragment instance again, and Messages is hidden in
        // turn.
        newIntent(main, MainActivity.TAB_MEET);
        assertTrue(meet.isVisible());
        assertTrue(messages.isHidden());
        newIntent(main, MainActivity.TAB_MESSAGE);
        assertTrue(meet.isHidden());
        assertTrue(messages.isVisible());
    }

    @Test
    public void visitorsPanelOpensTheListForVipOnlyAndOthersArePointedToPackages() throws Exception {
        logIn(false, false);
        ScreenActions.visit(user, host.api.newUser("小红", 385));
        MainActivity main = openMain(MainActivity.TAB_ME);
        MeFragment mine = fragment(main, MainActivity.TAB_ME);
        host.waitFor(() -> mine.visitAdapter != null);
        // For a non-VIP the panel click starts PayPackageActivity instead of the visitor list.
        View panel = mine.findView(R.id.lay_visitList);
        panel.performClick();
        assertEquals(PayPackageActivity.class.getName(), next(main).getComponent().getClassName());

        // VIP status is read from the profile in `AccountStore`, so the test changes the saved
        // profile, not `user`.
        AccountStore account = new AccountStore(app);
        UserProfile vip = account.getUser();
        vip.put("isvip", "true");
        account.saveUser(vip);
        // `requestVisits` builds a new adapter, so the wait compares identity with this earlier
        // one to know that the reload has finished.
        Object first = mine.visitAdapter;
        mine.requestVisits();
        host.waitFor(() -> mine.visitAdapter != first);
        panel.performClick();
        Intent visitors = next(main);
        assertEquals(UserListActivity.class.getName(), visitors.getComponent().getClassName());
        // For a VIP the panel opens the visitor list, sty 2.
        assertEquals(2, visitors.getIntExtra("sty", -1));
    }

    @Test
    public void joiningNeedsAnAvatarAndACoupon() throws Exception {
        logIn(false, false);
        Map<String, Object> ta = host.api.newUser("小红", 385);
        ScreenActions.addMeet(ta, "看电影", "周末", "AA制", "唱歌");
        ScreenActions.addMeet(ta, "喝咖啡", "今天", "我请客", "聊天");
        MainActivity main = openMain(MainActivity.TAB_MEET);
        ListView city = (ListView) ((MeetFragment) fragment(main, MainActivity.TAB_MEET)).findView(R.id.meetCityListView);
        host.waitFor(() -> city.getAdapter().getCount() == 2);

        // With an avatar flag of 0 the join click only shows a dialog and sends no `addToMeet`.
        row(city, 0).findViewById(R.id.btn_request_meet).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, host.api.count("addToMeet"));

        AccountStore account = new AccountStore(app);
        UserProfile withAvatar = account.getUser();
        // Storing "8" in the saved profile gets past the avatar check; setting `meetcoupon` to 0
        // on `user` then makes the coupon check fail.
        withAvatar.put("prostate", "8");
        account.saveUser(withAvatar);
        user.put("meetcoupon", 0);
        row(city, 0).findViewById(R.id.btn_request_meet).performClick();
        host.waitFor(() -> "没有“约会券”哦，去海滩抽取吧！".equals(ShadowToast.getTextOfLatestToast()));
        // A refused join leaves the button text unchanged.
        assertEquals("求约会", text(row(city, 0), R.id.btn_request_meet));
    }

    @Test
    public void launchingNeedsASubjectAndACoupon() throws Exception {
        logIn(false, true);
        user.put("meetcoupon", 0);
        MeetLaunchActivity launch = host.launch(MeetLaunchActivity.class);
        // An empty subject is caught before any request, so there is no `setMeet` call and the
        // toast appears at once.
        rightButton(launch).performClick();
        assertEquals("约会主题不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.api.count("setMeet"));

        ((TextView) launch.findViewById(R.id.et_subject)).setText("看电影");
        // With a subject set, the coupon check fails: the screen stays open and nothing is stored
        // locally.
        rightButton(launch).performClick();
        host.waitFor(() -> "没有“约会券”哦，去海滩抽取吧！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(launch.isFinishing());
        // The local meet query with offset 0 and limit 10 comes back empty, so the refused meet
        // was never saved.
        assertTrue(MsApplication.getInstance().getConfig().queryMeets(0L, 10, "", 0).isEmpty());
    }

    @Test
    public void askBottlesDeleteOneOrAllAndFailedAnswersSayTryAgain() throws Exception {
        logIn(false, false);
        Map<String, Object> ta = host.api.newUser("小红", 385);
        askAndAnswer(ta, "你喜欢什么电影？", "星际穿越");
        askAndAnswer(ta, "周末去哪儿？", "爬山");
        AskBottleActivity asks = host.launch(AskBottleActivity.class);
        assertEquals(2, asks.bottleList.getAdapter().getCount());

        // The delete entries work on the local bottle records: one and then all, leaving the empty
        // view shown.
        longPress(asks.bottleList, 0);
        choose("删除对话");
        assertEquals(1, asks.bottleList.getAdapter().getCount());
        longPress(asks.bottleList, 0);
        choose("删除全部");
        assertEquals(0, asks.bottleList.getAdapter().getCount());
        assertEquals(View.VISIBLE, asks.emptyView.getVisibility());

        // An id that `host.api` has no bottle for. The other extras are filled only so that the
        // screen can open; the failed answer request then shows the retry toast.
        Intent unknown = new Intent(app, AnswerBottleActivity.class).putExtra("id", "B999").putExtra("name", "x")
                .putExtra("msg", "x").putExtra("gold", "0").putExtra("datetime", "");
        host.launch(AnswerBottleActivity.class, unknown);
        host.waitFor(() -> "获取数据失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void userListNextPageAddsNoDuplicatesAndAnEmptyPageKeepsTheList() throws Exception {
        logIn(false, false);
        // Twenty-six follows: page 1 shows 24 and page 2 adds the last 2.
        for (int i = 1; i <= 26; i++)
            ScreenActions.follow(user, host.api.newUser("用户" + i, 385));
        UserListActivity list = host.launch(UserListActivity.class, new Intent(app, UserListActivity.class).putExtra("sty", 0));
        host.waitFor(() -> list.listView.getAdapter().getCount() == 24);
        PullToRefreshView pull = (PullToRefreshView) list.findViewById(R.id.freshView);

        list.listView.setSelection(23);
        AppHost.idleFor(100);
        drag(pull, -pullDistance());
        // Page 2 appends exactly "用户25" and "用户26", so no user from page 1 is repeated.
        host.waitFor(() -> list.listView.getAdapter().getCount() == 26);
        assertEquals("用户25", text(row(list.listView, 24), R.id.taname));
        assertEquals("用户26", text(row(list.listView, 25), R.id.taname));

        list.listView.setSelection(25);
        AppHost.idleFor(100);
        // A third page comes back empty: the toast shows `str_empty` and the 26 rows stay.
        drag(pull, -pullDistance());
        host.waitFor(() -> app.getString(R.string.str_empty).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(26, list.listView.getAdapter().getCount());
    }
}
