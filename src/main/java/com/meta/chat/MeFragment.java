/*
 * Shows the signed-in user's own page: name, ID line, photo, coin balance, follow and fan counts
 * and up to three recent visitors, and sends taps on its entries to other screens. initData wires
 * the click handlers and calls initPage, which reads the account and fills in the name and photo.
 * initViews fires four server requests, and each reply comes back through onResponse, matched by
 * the action string given to its ResponseHandler. Screens started for a result with codes 1000 and
 * 2000 report back through onActivityResult, which refreshes the name or evicts and reloads the
 * photo. The account field is shared by the name, photo, visitor and profile code and is
 * reassigned in initData, in initPage and after a failed share.
 */
package com.meta.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.VisitAdapter;
import app.config.AppConfig;
import app.login.ShareDialog;
import app.login.WeixinShare;
import app.model.ChatSession;
import app.model.JsonItem;
import app.model.JsonRecord;
import app.model.UserProfile;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.AccountStore;
import app.storage.ImageLoader;
import app.util.Logger;
import app.util.NumberParser;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.ModifyGridView;
import com.meta.chat.view.ProfileViewPhoto;
import com.ralsanix.app.R;

import java.util.ArrayList;
import java.util.List;

public class MeFragment extends BaseFragment implements View.OnClickListener, ResponseHandler.Callback2 {
    public AccountStore account;
    public String userName = "", userInfoJson = "";
    public TextView goldText;
    public UserProfile userInfo;
    public List<ChatSession> visitors;
    public VisitAdapter visitAdapter;
    public ModifyGridView visitGrid;
    /**
     * Callback for a photo view. After a new photo is saved, it drops the cached 45-pixel
     * thumbnail, reloads it and broadcasts account_changed. It also routes the photo view's
     * activity launches through this fragment, so their results reach onActivityResult here.
     */
    public ProfileViewPhoto.PhotoChangedListener photoListener = new ProfileViewPhoto.PhotoChangedListener() {

        @Override
        public void onPhotoChanged(String newLocalFile) {
            // The removal comes before loadPhoto so that the old entry under this key is not shown
            // again. The 45 matches the size that loadPhoto asks display for.
            ImageLoader.getInstance(appContext).removeFromMemory("px=45&" + UserProfile.buildUsernameUrl(account.getUsername()));
            loadPhoto();
            appContext.sendBroadcast(new Intent("com.meta.chat.action.account_changed"));
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            MeFragment.this.startActivityForResult(intent, requestCode);
        }
    };

    @Override
    public void initData() {
        findView(R.id.tv_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(appContext, SettingsActivity.class);
                startActivity(intent);
            }
        });
        // Read here so that handlers such as tv_myhome have an account; initPage reads it again
        // right after.
        account = new AccountStore(appContext);
        findView(R.id.lay_talks).setOnClickListener(this);
        findView(R.id.lay_Attents).setOnClickListener(this);
        findView(R.id.lay_fans).setOnClickListener(this);
        findView(R.id.lay_gold).setOnClickListener(this);
        findView(R.id.tv_myhome).setOnClickListener(this);
        findView(R.id.tv_editmyinfo).setOnClickListener(this);
        findView(R.id.tv_myalum).setOnClickListener(this);
        findView(R.id.tv_mygift).setOnClickListener(this);
        findView(R.id.tv_mypraise).setOnClickListener(this);
        findView(R.id.tv_myservice).setOnClickListener(this);
        findView(R.id.gold_amount).setOnClickListener(this);
        findView(R.id.senior_member).setOnClickListener(this);
        findView(R.id.share).setOnClickListener(this);
        findView(R.id.tv_coupon).setOnClickListener(this);
        findView(R.id.tv_gzh).setOnClickListener(this);
        // Kept in a field because every fee reply rewrites this text.
        goldText = (TextView) findView(R.id.tv_gold_amount);

        initPage();

    }

    @Override
    public void onResponse(int code, Object info, String action) {
        // Dismissed for every reply, whichever action it answers, before any parsing that could
        // throw.
        dismissProgress();
        try {
            // Each branch matches an action string passed to a ResponseHandler in the request
            // methods below, and an unknown action changes nothing. userInfoJson keeps the raw
            // reply text so tv_editmyinfo can hand it to the edit screen.
            if (action.equals("getUserInfo")) {
                if (code == 1) {
                    userInfoJson = info.toString();
                    userInfo = new UserProfile(info.toString());
                    ((TextView) findView(R.id.userNameTitle)).setText(userInfo.getName());
                }
            } else if (action.equals("fee")) {
                // A short balance such as "0" or "25" arrives as the status itself, so the reply
                // text is read whatever the code; failures carry no text.
                if (info instanceof String) {
                    int money = NumberParser.parseInt(info.toString(), 0);
                    // Negative values are clamped, so -5 shows as 0个金币 while 25 shows as 25个金币.
                    if (money < 0)
                        money = 0;
                    goldText.setText(money + "个金币");
                }
            } else if (action.equals("GetUserPack")) {
                if (code == 1) {
                    // tv_talks is always set to 0 here; the other three counters come from the
                    // follow, fans and balance fields of the reply.
                    JsonRecord item = new JsonItem(info.toString());
                    ((TextView) findView(R.id.tv_talks)).setText("0");
                    ((TextView) findView(R.id.tv_Attents)).setText(item.getString("follow"));
                    ((TextView) findView(R.id.tv_fans)).setText(item.getString("fans"));
                    ((TextView) findView(R.id.tv_gold)).setText(item.getString("balance"));
                }
            } else if (action.equals("GetVisit")) {
                if (code == 1) {
                    JsonRecord item = new JsonItem(info.toString());
                    // The list field holds the visitor array that setupVisitList parses.
                    String userList = item.getString("list");
                    setupVisitList(userList);
                }
            }
        } catch (Exception e) {
            // Any parse or view error is logged and swallowed, so a malformed reply leaves the
            // views as they were.
            Logger.error("MyProfileActivity", "processData() :" + e.toString());
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.activity_my, parent, false);
    }

    @Override
    public void initViews() {
        // Nothing here waits between requests. Each reply's branch in onResponse touches only its
        // own views, so none of them depends on another's result.
        requestUserInfo();
        requestBalance();
        requestUserPack();
        requestVisits();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Code 1000 is used when starting MyProfileActivity and MyProfileEditActivity, and the
            // new name is read from the name extra. Code 2000 comes from the album screen and
            // repeats what photoListener does. Both need resultCode 1, and a null data for 1000
            // throws and is caught below.
            if (requestCode == 1000 && resultCode == 1) {
                ((TextView) findView(R.id.userNameTitle)).setText(data.getStringExtra("name"));
            } else if (requestCode == 2000 && resultCode == 1) {
                ImageLoader.getInstance(appContext).removeFromMemory(
                        "px=45&" + UserProfile.buildUsernameUrl(account.getUsername()));
                loadPhoto();
                appContext.sendBroadcast(new Intent("com.meta.chat.action.account_changed"));
            }
            Logger.debug("onActivityResult", "requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // One Intent is built per click, and its target is chosen by view id; ids without a case
        // reach default and start nothing.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.lay_userinfo:
                intent.setClass(appContext, MyProfileActivity.class);
                startActivityForResult(intent, 1000);
                break;
            case R.id.lay_Attents:
                intent.setClass(appContext, UserListActivity.class);
                // sty is 0 here, 1 for fans and 2 for the visitor list opened from setupVisitList.
                intent.putExtra("sty", 0);
                startActivity(intent);
                break;
            case R.id.letter_monthly:
                intent.setClass(appContext, MsApplication.getInstance().getPayPackageClass());
                startActivity(intent);
                break;
            case R.id.lay_fans:
                intent.setClass(appContext, UserListActivity.class);
                intent.putExtra("sty", 1);
                startActivity(intent);
                break;
            case R.id.lay_gold:
            case R.id.gold_amount:
                intent.setClass(appContext, MsApplication.getInstance().getPayActivityClass());
                startActivity(intent);
                break;
            case R.id.senior_member:
                intent.setClass(appContext, MsApplication.getInstance().getPackageActivityClass());
                startActivity(intent);
                break;
            case R.id.share:
                ShareDialog shareDialog = new ShareDialog(getActivity(), null);
                shareDialog.setCallback(new ShareDialog.ShareCallback() {

                    @Override
                    public void onShareClick(JsonItem json, int shareType) {
                        // When shareWebpage returns false, only account is reloaded from storage
                        // and nothing is shown to the user.
                        WeixinShare share = new WeixinShare(appContext);
                        boolean result = share.shareWebpage(appContext, shareType, json);
                        if (!result) {
                            account = new AccountStore(appContext);
                        }
                    }

                });
                shareDialog.show();
                shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }

                });
                break;
            case R.id.toAccount:
                intent.setClass(appContext, AccountActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_coupon:
                intent.setClass(appContext, CouponListActivity.class);
                intent.putExtra("gid", "0");
                startActivity(intent);
                break;
            case R.id.tv_editmyinfo:
                intent.setClass(appContext, MyProfileEditActivity.class);
                // Passes the last raw getUserInfo reply, which is still an empty string if none
                // has arrived.
                intent.putExtra("userInfo", userInfoJson);
                startActivityForResult(intent, 1000);
                break;
            case R.id.tv_myhome:
                intent.setClass(appContext, TaProfileActivity.class);
                // Opens the user's own public profile, with the username and display name taken
                // from the stored account and nochat set to 1.
                intent.putExtra("user", account.getUsername());
                intent.putExtra("name", account.getUser().getName());
                intent.putExtra("nochat", "1");
                startActivity(intent);
                break;
            case R.id.tv_myalum:
                intent.setClass(appContext, MySuccessActivity.class);
                intent.putExtra("profileType", "photo");
                // Started for result 2000 so that a photo change made there reloads the thumbnail
                // here.
                startActivityForResult(intent, 2000);
                break;
            case R.id.tv_mygift:
                intent.setClass(appContext, MySuccessActivity.class);
                intent.putExtra("profileType", "gift");
                startActivity(intent);
                break;
            case R.id.tv_mypraise:
                intent.setClass(appContext, MySuccessActivity.class);
                intent.putExtra("profileType", "praise");
                startActivity(intent);
                break;
            case R.id.tv_myservice:
                intent.setClass(appContext, AccountActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    public void requestBalance() {
        // No headers are set; the reply is handled in the fee branch of onResponse.
        ResponseHandler handler = new ResponseHandler(appContext, this, "fee");
        ApiManager.getInstance().dispatch(handler);
    }

    private void requestUserInfo() {
        ResponseHandler handler = new ResponseHandler(appContext, this, "getUserInfo");
        // The current user id is sent under the username header.
        handler.putHeader("username", ApiManager.getInstance().getCurrentUserId());
        // The format header is a template of brace placeholders, with tagged sections for cond,
        // tags, gifts, alum, Relate and counter, naming the user fields requested.
        // requestUserInfoWithFlag sends the same text, and the two must stay identical because
        // both replies go through the getUserInfo branch.
        handler.putHeader(
                "format",
                "{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
        ApiManager.getInstance().dispatch(handler);
    }

    /**
     * Same request as requestUserInfo, except that the handler priority is set from flag.
     */
    public void requestUserInfoWithFlag(int flag) {
        ResponseHandler handler = new ResponseHandler(appContext, this, "getUserInfo");
        handler.putHeader("username", ApiManager.getInstance().getCurrentUserId());
        handler.putHeader(
                "format",
                "{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
        handler.setPriority(flag);
        ApiManager.getInstance().dispatch(handler);
    }

    public void requestUserPack() {
        ResponseHandler handler = new ResponseHandler(appContext, this, "GetUserPack");
        // Unlike requestUserInfo, this sends the current user id under the userid header.
        handler.putHeader("userid", ApiManager.getInstance().getCurrentUserId());
        ApiManager.getInstance().dispatch(handler);
    }

    public void requestVisits() {
        ResponseHandler handler = new ResponseHandler(appContext, this, "GetVisit");
        ApiManager.getInstance().dispatch(handler);
    }

    public void initPage() {
        // Rereads account so the name and photo reflect the latest stored user. onReady then runs
        // as an empty hook that a subclass may override.
        account = new AccountStore(appContext);
        showUserName();
        loadPhoto();
        onReady();
    }

    public void loadPhoto() {
        try {
            ImageView userPhoto = (ImageView) findView(R.id.iv_my_photo);
            // A null result from display is treated as no image, and the bg_userinfo placeholder
            // is shown; any exception leaves the view untouched.
            if (ImageLoader.getInstance(appContext).display(userPhoto,
                    UserProfile.buildUsernameUrl(account.getUsername()), 45) == null) {
                userPhoto.setImageResource(R.drawable.bg_userinfo);
            }
        } catch (Exception e) {
        }
    }

    public void showUserName() {
        ((TextView) findView(R.id.userNameTitle)).setText(account.getUser().getName());
        // ID 由应用编号、性别位和用户编号拼成
        if (account.getUser().getSex() == 384) {
            ((TextView) findView(R.id.iuseridtxt)).setText("I D："
                    + AppConfig.appId + "7" + account.getUser().getUserId());
        } else {
            ((TextView) findView(R.id.iuseridtxt)).setText("I D："
                    + AppConfig.appId + "6" + account.getUser().getUserId());
        }

    }


    public void onReady() {
    }

    private void setupVisitList(String json) {
        visitGrid = (ModifyGridView) findView(R.id.visitList);
        // VIP users get the 查看 label and a tap opening the visitor list (sty 2); others are sent
        // to the package screen. The listener is replaced on every GetVisit reply.
        if (account.getUser().isVip()) {
            ((TextView) findView(R.id.tv_visitList_look)).setText("查看");
            findView(R.id.lay_visitList).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(appContext, UserListActivity.class);
                    intent.putExtra("sty", 2);
                    startActivity(intent);
                }
            });
        } else {
            findView(R.id.lay_visitList).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(appContext, MsApplication.getInstance().getPackageActivityClass());
                    startActivity(intent);
                }
            });
        }
        // visitors is rebuilt on each reply: a parsed list of five keeps entries 0, 1 and 2, while
        // a list of two is copied whole.
        visitors = new ArrayList<ChatSession>();
        List<ChatSession> parsed = JsonRecord.parseArray(json, ChatSession.creator());
        // 最多显示前三个访客
        if (parsed.size() > 3) {
            visitors.add(parsed.get(0));
            visitors.add(parsed.get(1));
            visitors.add(parsed.get(2));
        } else {
            visitors.addAll(parsed);
        }
        // An empty list sets no adapter, so whatever the grid showed before stays in place.
        if (visitors.size() != 0) {
            visitAdapter = new VisitAdapter(appContext, visitors);
            visitGrid.setAdapter(visitAdapter);
        }
    }
}
