/*
 * Robolectric tests for profile screens: my profile and its edit form, the photo slots of
 * MySuccessActivity, another user's profile with follow, block, praise, gifts and reports, and the
 * daily free-chat quota. logIn creates the user on the test host's server and opens a chat
 * session, so messages sent by following, praising and gifting can be found in host.chat.sent.
 * otherUser builds the second user ta with profile fields, an album photo, an avatar file and one
 * received gift. Tests drive the screens, wait on request counts or view state for asynchronous
 * replies, then check the recorded request parameters, the server's user maps, the local
 * AccountStore and the views.
 */
package com.meta.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.meta.chat.view.CustomSpinner;
import com.meta.chat.view.ProfileView;
import com.meta.chat.view.ProfileViewPhoto;
import com.ralsanix.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.base.GoodsGiftDialog;
import app.chatstore.AreaDao;
import app.chatstore.EnumDao;
import app.dialog.PraiseDialog;
import app.storage.AccountStore;
import stub.AppHost;
import stub.ChatStandIn;
import stub.ScreenActions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile, editing it, photos, another user's profile, reports and MySuccessActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private AppHost host;
    private Application app;
    /**
     * The server's live record for the logged-in user; tests write fields into it before opening a
     * screen and read it afterwards to see what the server changed.
     */
    private Map<String, Object> me;
    /**
     * Filled only by otherUser; tests that open another user's profile must call it after logIn.
     */
    private Map<String, Object> ta;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A user the stand-in made, logged in as the app stores a login's reply, with its chat session. */
    private void logIn(String name, int sex) throws Exception {
        me = host.api.newUser(name, sex);
        String username = (String) me.get("username");
        // Stores the user locally the way a login reply would, before the chat session opens for
        // the same username.
        host.logIn(me);
        // Without this session no chat messages are recorded, and sentTo would never become true.
        host.connect(username);
    }

    /** Another user with a filled profile, an album photo and a gift received. */
    private void otherUser() {
        ta = host.api.newUser("小红", 385);
        // With these fields the profile shows 165cm, 河北石家庄 and 本科, as the other-profile test
        // expects.
        ta.put("birthday", "1995-06-01");
        ta.put("height", 165);
        ta.put("region", 41);
        ta.put("edu", 388);
        ta.put("profile", "喜欢旅行");
        // A mutable list, because the server's delete and upload handlers change the album in
        // place.
        ta.put("alum", new ArrayList<Object>(List.of("P900")));
        host.api.files.put("P900", png());
        // The avatar is stored under "U" plus the username, and the page lists it ahead of the
        // album photo P900.
        host.api.files.put("U" + ta.get("username"), png());
        // Leaves ta with one received gift, which the profile lists as 巧克力.
        ScreenActions.receiveGift(host.api, ta, 1, 2);
    }

    private static byte[] png() {
        // A real 40 by 40 PNG, so code that decodes uploaded or shown images gets valid bytes.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }


    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Chooses the row with the text in the ListDialog shown last. */
    private static void choose(String item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The ListDialog keeps its ListView as the first child of layout_body.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(R.id.layout_body)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Lets the click's handlers and any dialog they show settle before the caller goes
                // on.
                AppHost.idle();
                return;
            }
        }
        // Fails loudly on a missing row instead of letting the test go on with nothing chosen.
        throw new AssertionError("no item " + item);
    }

    /** Taps a spinner of the edit form and picks the entry from the list it opens. */
    private static void pick(CustomSpinner spinner, String item) {
        spinner.performClick();
        choose(item);
    }

    private static View rightButton(Activity activity) {
        // The title-bar button that saves the edit form; it is looked up from the decor view.
        return activity.getWindow().getDecorView().findViewById(R.id.top_right_button);
    }

    private int count(String method) {
        return host.api.count(method);
    }

    /** Waits until the stand-in has answered one more call of the method than before. */
    private void waitForMore(String method, int before) throws InterruptedException {
        // Strictly greater, so the caller must read the count before triggering the call or this
        // may return at once.
        host.waitFor(() -> count(method) > before);
    }

    private MyProfileActivity myProfile() throws Exception {
        MyProfileActivity profile = host.launch(MyProfileActivity.class);
        // userInfo is filled only after the server's reply, so the screen is not ready until it is
        // set.
        host.waitFor(() -> profile.userInfo != null);
        return profile;
    }

    // ---- the jobs ----

    @Test
    public void myProfileShowsMyDataAndChangesMyName() throws Exception {
        logIn("老李", 384);
        me.put("height", 172);
        me.put("region", 41);
        MyProfileActivity profile = myProfile();
        assertEquals("老李", text(profile, R.id.tv_uname));
        // The ID shown is "37" in front of the server's userid.
        assertEquals("37" + me.get("userid"), text(profile, R.id.iuseridtxt));
        assertEquals("男", text(profile, R.id.sextxt));
        assertEquals("172cm", text(profile.profileView.heightView));
        assertEquals("河北石家庄", text(profile.profileView.regionView));
        AreaDao areas = new AreaDao(app);
        // Adds a two-level area, 9001 under 9000 whose parent is NULL, straight into the local
        // database.
        areas.dbHelper.getWritableDatabase().execSQL("insert into m_area (id,name,parent) values (9001,'新区',9000),(9000,'旧区',NULL)");
        // Expects only the child's own name, without 旧区 in front.
        assertEquals("新区", areas.getFullName(9001));

        // The pencil next to the name opens a dialog holding et_uname and an OK button.
        profile.findViewById(R.id.iv_edit_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_uname)).setText("李大哥");
        dialog.findViewById(R.id.btn_ok).performClick();
        host.waitFor(() -> "设置成功".equals(toast()));
        // The new name must reach the server, the header, the local AccountStore and the result
        // returned to the caller.
        assertEquals("李大哥", me.get("name"));
        assertEquals("李大哥", text(profile, R.id.tv_uname));
        assertEquals("李大哥", new AccountStore(app).getUser().getName());
        ShadowActivity shadow = shadowOf(profile);
        // Result code 1 with the name extra is how the caller learns of the change.
        assertEquals(1, shadow.getResultCode());
        assertEquals("李大哥", shadow.getResultIntent().getStringExtra("name"));
    }

    /** Opens the edit form from my profile, as the pencil button in the profile view does. */
    private MyProfileEditActivity editForm(MyProfileActivity profile) throws Exception {
        profile.findViewById(R.id.iv_edit_me).performClick();
        // The edit form is started for a result with request code 1000, and that result is
        // forwarded to the profile further down.
        assertEquals(1000, shadowOf(profile).peekNextStartedActivityForResult().requestCode);
        return (MyProfileEditActivity) host.follow(profile);
    }

    /** Ticks the entries in the multi-choice dialog shown last, then presses the button. */
    private static void tick(int button, String... items) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticking toggles rows of the multi-choice list; the chosen button then decides whether
        // the ticks are kept.
        ListView list = dialog.getListView();
        for (String item : items) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (item.equals(list.getAdapter().getItem(i).toString()))
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editingMyProfileSendsEveryFieldAndMyProfileShowsThem() throws Exception {
        logIn("老李", 384);
        MyProfileActivity profile = myProfile();
        MyProfileEditActivity edit = editForm(profile);
        edit.nameEdit.setText("李大哥");
        edit.birthdayView.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, so 2 is March, shown as 1990年03月05日 and sent as 1990-03-05.
        date.updateDate(1990, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("1990年03月05日", text(edit.birthdayView));
        pick(edit.heightSpinner, "175");
        pick(edit.regionProvSpinner, "河北");
        pick(edit.regionCitySpinner, "唐山");
        assertTrue(AppHost.reads((TextView) edit.regionProvSpinner.getSelectedView()));
        assertTrue(AppHost.reads((TextView) edit.regionCitySpinner.getSelectedView()));
        pick(edit.nativeProvSpinner, "北京");
        // After 北京 is chosen as native province the city spinner is hidden, and native is sent as
        // just "39".
        assertEquals(View.GONE, edit.nativeCitySpinner.getVisibility());
        pick(edit.marriageSpinner, "未婚");
        pick(edit.tradeSpinner, "企业职工");
        pick(edit.eduSpinner, "本科");
        pick(edit.incomeSpinner, "5000-8000");
        pick(edit.houseSpinner, "有");
        pick(edit.carSpinner, "无");
        pick(edit.bloodSpinner, "O");
        pick(edit.partSpinner, "眼睛");
        pick(edit.liveSpinner, "看情况");
        edit.traitView.performClick();
        // 幽默 and 正直 together form the trait mask 6, which matchingTags maps back to the same pair
        // in the other-profile test.
        tick(DialogInterface.BUTTON_POSITIVE, "幽默", "正直");
        // The edit form joins picked traits with ", ", while the profile view below ends each with
        // a space.
        assertEquals("幽默, 正直", text(edit.traitView));
        edit.hobbyView.performClick();
        tick(DialogInterface.BUTTON_POSITIVE, "旅游");
        edit.profileEdit.setText("爱运动");
        edit.contactEdit.setText("13900000000");
        rightButton(edit).performClick();
        host.waitFor(edit::isFinishing);

        Map<String, String> sent = host.api.lastCall("setUserinfo");
        assertEquals("1990-03-05", sent.get("birthday"));
        assertEquals("175", sent.get("height"));
        // 河北 with 唐山 is sent as region "42"; the other enum fields go out as the ids below, and
        // yes or no answers as "1" and "0".
        assertEquals("42", sent.get("region"));
        assertEquals("39", sent.get("native"));
        assertEquals("413", sent.get("mar"));
        assertEquals("469", sent.get("trade"));
        assertEquals("388", sent.get("edu"));
        assertEquals("394", sent.get("incom"));
        assertEquals("1", sent.get("hous"));
        assertEquals("0", sent.get("car"));
        assertEquals("480", sent.get("blood"));
        assertEquals("398", sent.get("part"));
        assertEquals("475", sent.get("live"));
        assertEquals("6", sent.get("trait"));
        // A lone 旅游 gives the hobby mask 8192.
        assertEquals("8192", sent.get("hobby"));
        assertEquals("设置成功", toast());
        assertEquals("李大哥", me.get("name"));

        ShadowActivity result = shadowOf(edit);
        assertEquals(1, result.getResultCode());
        // Robolectric does not deliver the edit form's result itself, so it is passed to the
        // profile with the form's code 1 and intent.
        shadowOf(profile).receiveResult(new Intent(profile, MyProfileEditActivity.class), 1, result.getResultIntent());
        ProfileView shown = profile.profileView;
        assertEquals("李大哥", text(profile, R.id.tv_uname));
        assertEquals("175cm", text(shown.heightView));
        assertEquals("河北唐山", text(shown.regionView));
        assertEquals("北京", text(shown.nativeView));
        assertEquals("未婚", text(shown.marriageView));
        assertEquals("企业职工", text(shown.tradeView));
        assertEquals("本科", text(shown.eduView));
        assertEquals("有", text(shown.houseView));
        // Traits are listed each followed by a space, hence the trailing space.
        assertEquals("幽默 正直 ", text(shown.traitView));
        assertEquals("旅游 ", text(shown.hobbyView));
        assertEquals("爱运动", text(shown.profileView));
        assertEquals("李大哥", new AccountStore(app).getUser().getName());
    }

    @Test
    public void editFormChecksTraitsAndHobbiesAndCancelKeepsTheTicks() throws Exception {
        logIn("老李", 384);
        MyProfileEditActivity edit = editForm(myProfile());
        int saves = count("setUserinfo");
        // Saving with no traits is refused with a toast before anything is sent.
        rightButton(edit).performClick();
        assertEquals("请选择性格，所有资料需完整填写", toast());
        edit.traitView.performClick();
        tick(DialogInterface.BUTTON_POSITIVE, "感性");
        edit.traitView.performClick();
        // Cancelling a later trait dialog discards its 幽默 tick and keeps the earlier 感性, so the
        // mask stays 1.
        tick(DialogInterface.BUTTON_NEGATIVE, "幽默");
        assertEquals(1, edit.traitMask);
        assertEquals("感性", text(edit.traitView));
        rightButton(edit).performClick();
        assertEquals("请选择爱好，所有资料需完整填写", toast());
        // Lets any late request run, so the unchanged setUserinfo count shows nothing was sent.
        AppHost.idle();
        assertEquals(saves, count("setUserinfo"));
        assertFalse(edit.isFinishing());

        edit.hobbyView.performClick();
        tick(DialogInterface.BUTTON_POSITIVE, "读书");
        rightButton(edit).performClick();
        host.waitFor(edit::isFinishing);
        // With both lists filled the save goes through and the mask 1 reaches the server's map as
        // the number 1.
        assertEquals("1", host.api.lastCall("setUserinfo").get("trait"));
        assertEquals(1, me.get("trait"));
    }

    /** An image file the system picker or crop screen hands back. */
    private Intent picked(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // The file is written under the cache directory so the returned Uri points at real PNG
        // bytes.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        return new Intent().setData(Uri.fromFile(file));
    }

    /** Answers the activity the screen started for a result last, as the picker or crop screen would. */
    private ShadowActivity.IntentForResult answer(Activity activity, String name) throws Exception {
        // Takes the intent off the queue, so repeated calls answer the pick request and then the
        // crop request in turn.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, picked(name));
        return asked;
    }

    private MySuccessActivity mySuccess(String profileType) throws Exception {
        // profileType chooses which section of the page is shown: "photo", "gift" or "praise".
        Intent intent = new Intent(app, MySuccessActivity.class).putExtra("profileType", profileType);
        MySuccessActivity page = host.launch(MySuccessActivity.class, intent);
        // user is set only after the server answers.
        host.waitFor(() -> page.user != null);
        return page;
    }

    @Test
    public void photosUploadAsAvatarAndAlbumOpenFullScreenAndDelete() throws Exception {
        logIn("老李", 384);
        String username = (String) me.get("username");
        MySuccessActivity album = mySuccess("photo");
        ProfileViewPhoto photos = album.photoView;
        GridView grid = (GridView) album.findViewById(R.id.gv_alum);
        // Four slots, all "addimg" until photos exist; slot 0 is the avatar and the rest are album
        // photos.
        assertEquals(List.of("addimg", "addimg", "addimg", "addimg"), photos.photoIds);

        grid.performItemClick(null, 0, 0);
        choose("相册");
        assertEquals(Intent.ACTION_PICK, answer(album, "pick.png").intent.getAction());
        // Slot 0 is answered twice, picker then crop, so the avatar is cropped before upload.
        assertEquals("com.android.camera.action.CROP", answer(album, "crop.png").intent.getAction());
        host.waitFor(() -> photos.photoIds.get(0).startsWith("U"));
        // Avatars upload as type "11" and are stored under "U" plus the username.
        assertEquals("11", host.api.lastCall("upload").get("type"));
        assertEquals("U" + username, photos.photoIds.get(0));
        assertNotNull(host.api.files.get("U" + username));
        // The avatar upload sets prostate to 8 on the server and locally, and the page returns
        // result code 1.
        assertEquals(8, me.get("prostate"));
        assertTrue(new AccountStore(app).getUser().isProstate8());
        assertEquals(1, shadowOf(album).getResultCode());

        grid.performItemClick(null, 1, 1);
        choose("相册");
        // Album slots skip the crop: one answered pick uploads at once as type "13".
        answer(album, "album.png");
        host.waitFor(() -> !"addimg".equals(photos.photoIds.get(1)));
        assertEquals("13", host.api.lastCall("upload").get("type"));
        String key = photos.photoIds.get(1);
        // The server's album now holds only the new key.
        assertEquals(List.of(key), me.get("alum"));

        grid.performItemClick(null, 1, 1);
        // Tapping a filled slot opens the full-screen pager instead of the choice dialog.
        ViewPagerActivity pager = (ViewPagerActivity) host.follow(album);
        // The pager holds the avatar and the one album photo and opens on item 1, the tapped album
        // photo.
        assertEquals(2, pager.imageUrls.size());
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(pager.imageUrls.get(1).contains("key=" + key));
        // A tap on the full-screen image closes the pager.
        pager.findViewById(R.id.layout).performClick();
        assertTrue(pager.isFinishing());

        // A long press on a filled slot offers the delete row chosen next.
        photos.onItemLongClick(grid, null, 1, 1);
        choose("删除照片");
        host.waitFor(() -> "addimg".equals(photos.photoIds.get(1)));
        assertEquals(key, host.api.lastCall("delFile").get("key"));
        assertEquals(List.of(), me.get("alum"));
        assertNull(host.api.files.get(key));
        // Deleting reverts the slot to "addimg" and leaves the avatar in slot 0.
        assertEquals(List.of("U" + username, "addimg", "addimg", "addimg"), photos.photoIds);
    }

    @Test
    public void aFailedAlbumUploadLeavesTheEmptySlotsOpen() throws Exception {
        logIn("老李", 384);
        MySuccessActivity album = mySuccess("photo");
        ProfileViewPhoto photos = album.photoView;
        GridView grid = (GridView) album.findViewById(R.id.gv_alum);
        // Every upload now gets "0", which the screen treats as a failed upload.
        host.api.register("upload", call -> "0");
        grid.performItemClick(null, 1, 1);
        choose("相册");
        answer(album, "album.png");
        // Waits until the upload call was answered and the pending bitmap dropped.
        host.waitFor(() -> count("upload") == 1 && photos.pendingBitmap == null);
        // Clearing the dialog record makes the next check prove that the tap opened a fresh
        // dialog.
        ShadowDialog.reset();
        grid.performItemClick(null, 1, 1);
        // The slot stays empty, so the tap offers the photo source choice again instead of opening
        // the pager.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(List.of("addimg", "addimg", "addimg", "addimg"), photos.photoIds);
    }

    private TaProfileActivity taProfile() throws Exception {
        Intent intent = new Intent(app, TaProfileActivity.class).putExtra("user", (String) ta.get("username"))
                .putExtra("name", "小红");
        TaProfileActivity page = host.launch(TaProfileActivity.class, intent);
        // The page is ready once the user's data has arrived and the gift pack request has been
        // made.
        host.waitFor(() -> page.userInfo != null && count("GetUserPack") > 0);
        return page;
    }

    @Test
    public void anotherUsersProfileShowsTheirDataAlbumAndGifts() throws Exception {
        logIn("老李", 384);
        otherUser();
        TaProfileActivity page = taProfile();
        assertEquals("小红", text(page.getWindow().getDecorView().findViewById(R.id.app_title)));
        // The avatar comes first, then album photos, so the pager has two pages.
        assertEquals(List.of("U" + ta.get("username"), "P900"), page.photoList);
        assertEquals(2, page.pageAdapter.getCount());
        ProfileView shown = page.profileView;
        assertEquals("小红", text(shown.nameView));
        assertEquals("165cm", text(shown.heightView));
        assertEquals("河北石家庄", text(shown.regionView));
        assertEquals("本科", text(shown.eduView));
        assertEquals("喜欢旅行", text(shown.profileView));
        assertEquals(1, shown.giftAdapter.getCount());
        assertEquals("巧克力", shown.gifts.get(0).getTitle());
        // tv_tips stays hidden for a user who is not banned, and the action bar is shown.
        assertEquals(View.GONE, page.findViewById(R.id.tv_tips).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.bootbar).getVisibility());
        // Decodes mask 6 against the kindSeven list back into the two trait names picked in the
        // edit test.
        assertEquals("[幽默, 正直]", new ProfileView(page).matchingTags(6, EnumDao.kindSeven).toString());
    }

    @Test
    public void followUnfollowBlockAndUnblockReachTheServer() throws Exception {
        logIn("老李", 384);
        otherUser();
        String taName = (String) ta.get("username");
        TaProfileActivity page = taProfile();
        TextView follow = (TextView) page.findViewById(R.id.btn_att);

        // Counts are read before each tap so waitForMore waits for this tap's own request.
        int before = count("setUser");
        follow.performClick();
        waitForMore("setUser", before);
        // The four setUser types are "0" follow, "2" unfollow, "1" block and "3" unblock.
        assertEquals("0", host.api.lastCall("setUser").get("type"));
        assertEquals(List.of(taName), me.get("follows"));
        // The button flips to 取消关注 and a chat message is sent to the followed user.
        assertEquals("取消关注", text(follow));
        host.waitFor(() -> "设置成功!".equals(toast()));
        host.waitFor(() -> sentTo(taName, "我关注了你，认识一下吧"));

        before = count("setUser");
        follow.performClick();
        waitForMore("setUser", before);
        assertEquals("2", host.api.lastCall("setUser").get("type"));
        assertEquals(List.of(), me.get("follows"));
        assertEquals(app.getString(R.string.icon_att_text), text(follow));

        before = count("setUser");
        page.findViewById(R.id.blacklistReport).performClick();
        choose("屏蔽");
        waitForMore("setUser", before);
        assertEquals("1", host.api.lastCall("setUser").get("type"));
        assertEquals(List.of(taName), me.get("blocks"));
        // The block state is kept in relateDao as the label the menu shows next, 取消屏蔽.
        assertEquals("取消屏蔽", page.relateDao.queryByUsername(taName).getShield());

        before = count("setUser");
        page.findViewById(R.id.blacklistReport).performClick();
        choose("取消屏蔽");
        waitForMore("setUser", before);
        assertEquals("3", host.api.lastCall("setUser").get("type"));
        assertEquals(List.of(), me.get("blocks"));
    }

    private boolean sentTo(String to, String text) {
        // The chat session adds to this list from its own thread, so it is read under the list's
        // lock.
        synchronized (host.chat.sent) {
            for (ChatStandIn.Sent sent : host.chat.sent) {
                // Matches by substring because the sent message may wrap the text in more content.
                if (to.equals(sent.to) && sent.message.contains(text))
                    return true;
            }
        }
        return false;
    }

    @Test
    public void praiseSendsTheChosenImpressionOnce() throws Exception {
        logIn("老李", 384);
        otherUser();
        String taName = (String) ta.get("username");
        TaProfileActivity page = taProfile();
        page.findViewById(R.id.btn_praise).performClick();
        PraiseDialog praise = (PraiseDialog) ShadowDialog.getLatestDialog();
        // The third chip of the praise dialog is sent as tag "2" and as a chat message quoting the
        // impression.
        praise.praiseFlow.getChildAt(2).performClick();
        host.waitFor(() -> sentTo(taName, "【印象】“知性优雅”，期待回复。"));
        assertEquals("2", host.api.lastCall("setTag").get("tag"));
        assertEquals("已发送：【印象】“知性优雅”，期待回复。", toast());
        // relateDao records the praise, and the word flow shows the impression with its count.
        assertEquals(1, page.relateDao.queryByUsername(taName).getPraise());
        host.waitFor(() -> page.profileView.wordFlow.getChildCount() == 1);
        assertEquals("知性优雅 x1", text(page.profileView.wordFlow.getChildAt(0)));

        int dialogs = ShadowDialog.getShownDialogs().size();
        page.findViewById(R.id.btn_praise).performClick();
        // A second tap shows no new dialog, so a user can be praised only once.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aGiftNotOwnedIsBoughtAfterConfirmingAndSent() throws Exception {
        logIn("老李", 384);
        otherUser();
        String taName = (String) ta.get("username");
        TaProfileActivity page = taProfile();
        GoodsGiftDialog gifts = openGifts(page);
        gifts.goodsGrid.performItemClick(null, 0, 0);
        // The gift dialog stays the latest until the confirm dialog appears over it.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != gifts);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确认购买玫瑰花并送给小红", text(confirm.findViewById(R.id.text)));
        // Tapping an item not owned first sends setGift with buy "0", and the reply leads to the
        // purchase confirmation.
        assertEquals("0", host.api.lastCall("setGift").get("buy"));
        int infos = count("getUserinfo");
        // Confirming sends buy "1" and then reloads the user's info, which is what waitForMore
        // watches.
        confirm.findViewById(R.id.dialog_btn_left).performClick();
        waitForMore("getUserinfo", infos);
        assertEquals("1", host.api.lastCall("setGift").get("buy"));
        // Buying this gift takes the balance from 100 to 90.
        assertEquals(90, me.get("balance"));
        assertFalse(gifts.isShowing());
        // ta's gift list grows from the one gift made by otherUser to two.
        host.waitFor(() -> page.profileView.gifts.size() == 2);
        host.waitFor(() -> sentTo(taName, "我送了你1个") && sentTo(taName, "玫瑰花"));
    }

    /** Opens the gift dialog and waits for the catalogue and the goods I own. */
    private GoodsGiftDialog openGifts(TaProfileActivity page) throws Exception {
        // Read before the tap so the wait needs a new getUserGoods call, not one from an earlier
        // opening.
        int owned = count("getUserGoods");
        page.findViewById(R.id.btn_gift).performClick();
        GoodsGiftDialog gifts = (GoodsGiftDialog) ShadowDialog.getLatestDialog();
        // Ready only when all four catalogue items and my owned goods have arrived.
        host.waitFor(() -> gifts.goods.size() == 4 && count("getUserGoods") > owned);
        return gifts;
    }

    @Test
    public void chatButtonOpensTheConversationAndMyOwnPageHasNoActions() throws Exception {
        logIn("老李", 384);
        otherUser();
        TaProfileActivity page = taProfile();
        page.findViewById(R.id.btn_chat).performClick();
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ta.get("username"), chat.getStringExtra("user"));
        assertEquals("小红", chat.getStringExtra("name"));

        Intent mine = new Intent(app, TaProfileActivity.class).putExtra("user", (String) me.get("username"))
                .putExtra("name", "老李").putExtra("nochat", "1");
        TaProfileActivity myPage = host.launch(TaProfileActivity.class, mine);
        assertEquals(View.GONE, myPage.findViewById(R.id.bootbar).getVisibility());
    }

    @Test
    public void reportingAUserSendsTheTextToTheServer() throws Exception {
        logIn("老李", 384);
        otherUser();
        TaProfileActivity page = taProfile();
        page.findViewById(R.id.blacklistReport).performClick();
        choose("举报");
        ReportActivity report = (ReportActivity) host.follow(page);
        report.findViewById(R.id.btn_submit).performClick();
        AppHost.idle();
        // Submitting an empty report sends nothing and leaves the screen open.
        assertEquals(0, count("setMsg"));
        ((EditText) report.findViewById(R.id.et_info)).setText("发广告");
        report.findViewById(R.id.btn_submit).performClick();
        host.waitFor(report::isFinishing);
        assertEquals("举报成功", toast());
        assertEquals("0", host.api.lastCall("setMsg").get("type"));
        // The server stores the report as the reporter's username, a colon and the text.
        assertEquals(List.of(me.get("username") + ":发广告"), ta.get("reports"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mySuccessShowsMyPhotosGiftsOrImpressionsByProfileType() throws Exception {
        logIn("老李", 384);
        // Checked before any tags exist, so the no-impressions text is shown.
        assertTrue(AppHost.reads((TextView) mySuccess("praise").findViewById(R.id.tv_noaward)));
        me.put("alum", new ArrayList<Object>(List.of("P901", "P902")));
        ScreenActions.receiveGift(host.api, me, 0, 3);
        Map<String, Integer> tags = new ConcurrentHashMap<>();
        tags.put("tag1", 2);
        me.put("tags", tags);

        MySuccessActivity photo = mySuccess("photo");
        assertEquals(View.VISIBLE, photo.findViewById(R.id.lay_photo).getVisibility());
        assertEquals(View.GONE, photo.findViewById(R.id.lay_gift).getVisibility());
        assertEquals(View.GONE, photo.findViewById(R.id.lay_wordsflow).getVisibility());
        // Slot 0 stays "addimg" because no avatar file exists, and the two album photos fill slots
        // 1 and 2.
        assertEquals(List.of("addimg", "P901", "P902", "addimg"), photo.photoView.photoIds);
        ((GridView) photo.findViewById(R.id.gv_alum)).performItemClick(null, 2, 2);
        Intent full = shadowOf(photo).getNextStartedActivity();
        // The pager receives only album items; the tapped slot 2 becomes index 1 of that list.
        assertEquals("{'item':'P901'},{'item':'P902'}", full.getStringExtra("alum"));
        assertEquals(1, full.getIntExtra("index", -1));

        MySuccessActivity gift = mySuccess("gift");
        assertEquals(View.VISIBLE, gift.findViewById(R.id.lay_gift).getVisibility());
        assertEquals(View.GONE, gift.findViewById(R.id.lay_photo).getVisibility());
        assertEquals(1, gift.giftAdapter.getCount());
        // The gift made by receiveGift with these arguments is listed as 玫瑰花.
        assertEquals("玫瑰花", gift.gifts.get(0).getTitle());
        assertEquals(View.GONE, gift.findViewById(R.id.tv_nogift).getVisibility());

        MySuccessActivity praise = mySuccess("praise");
        assertEquals(View.VISIBLE, praise.findViewById(R.id.lay_wordsflow).getVisibility());
        assertEquals(View.GONE, praise.findViewById(R.id.lay_gift).getVisibility());
        assertEquals(1, praise.wordFlow.getChildCount());
        // The stored count 2 appears after the impression's name as " x2".
        assertEquals("帅气阳光 x2", text(praise.wordFlow.getChildAt(0)));
        assertEquals(View.GONE, praise.findViewById(R.id.tv_noaward).getVisibility());
    }

    // ---- the rules those jobs rest on ----

    @Test
    public void followingAndPraiseUseTheDailyChatQuotaUnlessACardIsHeld() throws Exception {
        // Sets a daily free-chat allowance of one for this test.
        host.api.register("config", call -> "{'freechat_total':'1'}");
        logIn("老李", 384);
        // The config is stored locally after login, so the test waits for it before counting.
        host.waitFor(() -> "1".equals(new AccountStore(app).getConfig("freechat_total")));
        otherUser();
        TaProfileActivity page = taProfile();
        TextView follow = (TextView) page.findViewById(R.id.btn_att);
        int before = count("setUser");
        follow.performClick();
        waitForMore("setUser", before);
        follow.performClick();
        waitForMore("setUser", before + 1);
        // One follow and one unfollow went through; this third tap is refused with a dialog
        // instead.
        follow.performClick();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您今日的发信体验次数已经用完，请购买看信卡与TA畅聊。", shadowOf(refused).getMessage().toString());
        assertEquals(app.getString(R.string.icon_att_text), text(follow));
        // The dialog's positive button opens the package screen so a card can be bought.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(PayPackageActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        page.findViewById(R.id.btn_praise).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // Praise is refused in the same way, with a new AlertDialog.
        assertTrue(again != refused && again instanceof AlertDialog);
        AppHost.idle();
        // Only the first two taps reached the server.
        assertEquals(before + 2, count("setUser"));

        // Yesterday's count does not hold today.
        new AccountStore(app).putString2("count-key", "20000101");
        follow.performClick();
        waitForMore("setUser", before + 2);
        assertEquals("0", host.api.lastCall("setUser").get("type"));

        // A card holder is not counted.
        AccountStore account = new AccountStore(app);
        // With hascard set, follow and unfollow both pass and neither is counted.
        account.putString2("hascard", "true");
        follow.performClick();
        waitForMore("setUser", before + 3);
        follow.performClick();
        waitForMore("setUser", before + 4);
        assertEquals("0", host.api.lastCall("setUser").get("type"));
    }

    @Test
    public void aGiftIOwnIsGivenAtOnceAndTooLittleBalanceOpensRecharge() throws Exception {
        logIn("老李", 384);
        otherUser();
        // Gives me goods 3, and the returned map is the server's record of that holding.
        Map<String, Object> owned = ScreenActions.giveGift(host.api, me, 3, 1);
        TaProfileActivity page = taProfile();
        GoodsGiftDialog gifts = openGifts(page);
        int sends = count("setGift");
        // Position 3 is the owned gift, so it is sent at once, with no confirm dialog.
        gifts.goodsGrid.performItemClick(null, 3, 3);
        host.waitFor(() -> !gifts.isShowing());
        assertEquals(sends + 1, count("setGift"));
        // Sending uses up the holding, and no coins are charged.
        assertEquals(0, owned.get("deposit"));
        assertEquals(100, me.get("balance"));

        GoodsGiftDialog again = openGifts(page);
        // Now the gift is no longer owned, so the tap asks to buy it.
        again.goodsGrid.performItemClick(null, 3, 3);
        host.waitFor(() -> ShadowDialog.getLatestDialog() != again);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        host.waitFor(() -> !again.isShowing());
        assertEquals("1", host.api.lastCall("setGift").get("buy"));
        // The purchase is refused for lack of balance, the recharge screen opens and the balance
        // stays at 100.
        assertEquals(PayActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals(100, me.get("balance"));
    }

    @Test
    public void aBannedUsersProfileShowsTheNotice() throws Exception {
        logIn("老李", 384);
        otherUser();
        // A banned user's page sets hasBanned and shows the tv_tips notice.
        ta.put("ban", true);
        TaProfileActivity page = taProfile();
        host.waitFor(() -> page.hasBanned);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_tips).getVisibility());
    }
}
