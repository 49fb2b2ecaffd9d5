/*
 * Runs the beach home screen, where the user casts for drift bottles, throws new ones, reads
 * incoming message tips and opens other screens. initData binds the views and creates the shared
 * AccountStore, SoundPool, BottleSlots and LotteryDialog. initListeners must run after it: it
 * connects the chat service, registers the broadcast receiver and starts the network loads that
 * fill the gold count, share info and update check. Counters for fishing, sharing, background
 * music and the sign-in day live in AccountStore, so they survive restarts. Fishing and sending
 * are refused while any of the three bottle or rod animation icons is still on screen.
 */
package com.meta.chat;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.UpdateService;
import com.ralsanix.app.R;

import app.dialog.BottleSlots;
import app.dialog.BottleTypeDialog;
import app.dialog.MessageDialog;
import app.dialog.TipView;

import java.util.List;
import java.util.Random;

import session.BeachView;

import lottery.LotteryDialog;

import app.model.ChatMessage;
import app.model.ChatRecord;
import app.model.JsonItem;
import app.model.UserProfile;
import app.model.VersionInfo;

import app.net.ApiManager;
import app.net.ResponseHandler;

import app.login.ShareDialog;
import app.login.WeixinShare;

import signin.SigninDialog;

import app.storage.AccountStore;
import app.storage.ImageLoader;

import app.util.DateUtils;
import app.util.Logger;
import app.util.NumberParser;

/**
 * 海滩主页面
 */
public class BeachActivity extends BaseActivity implements OnClickListener, BeachView, LotteryDialog.GoldListener, SigninDialog.SigninListener {
    /**
     * Shows goldCount as text; loadFeeAmount and onGoldChanged each set the count and then this
     * view.
     */
    public TextView goldView;

    public Context context;
    public TipView counter;
    public TextView signinDot;
    private SoundPool soundPool;
    public LotteryDialog prizeDialog;
    public TextView sendLabel, getLabel, msgLabel, myLabel;
    private Button actionButton;
    private ImageView fishingIcon, bottleGettingIcon, bottleSendingIcon, balloonIcon;
    private ImageView boatIcon;
    public ImageView musicIcon;
    private ImageView waveIcon, waterIcon;
    public RelativeLayout msgTipLayout;
    private RelativeLayout bottleGroup;

    public TextView msgView;
    /**
     * Local mirror of the user's gold. loadFeeAmount overwrites it with the server value, and
     * onGoldChanged adds deltas from lottery and fishing rewards.
     */
    public int goldCount = 0;
    private BottleSlots bottleSlots;
    private PopupWindow rewardPopup;
    /**
     * Set to five minutes (300000 ms) after the activity object is built, then passed with
     * maxBottles to the config's getBottles when the beach is filled.
     */
    public long endTime = System.currentTimeMillis() + 300000L;
    public int maxBottles = 10;
    /**
     * Created in initData before toggleMusic runs, because toggleMusic and every counter read go
     * through it.
     */
    public AccountStore prefs;

    @Override
    public boolean interceptBack() {
        return false;
    }

    private Boolean hasVisited(int tag) {
        return false;
    }

    private void refreshMyAvatar() {
        // Evicts the 40-pixel avatar from the image memory cache, using the same "px=40&" plus URL
        // key that display builds, so the display call below fetches the current picture instead
        // of the stale bitmap.
        ImageLoader.getInstance(this).removeFromMemory("px=40&" + UserProfile.buildUsernameUrl(prefs.getUsername()));
        UserProfile userProfile = prefs.getUser();
        ImageView myIcon = (ImageView) findViewById(R.id.iv_icon_my);
        ImageLoader.getInstance(this).display(myIcon, UserProfile.buildUsernameUrl(prefs.getUsername()), 40);
        userProfile.isCertified();
    }

    private void refreshHall() {

    }

    private void refreshUser() {

    }

    private void refreshMeet() {

    }

    /**
     * Adds one floating bottle view per message, in list order; an empty list adds nothing.
     */
    private void addBottles(List<ChatMessage> bottleList) {
        for (ChatMessage bottle : bottleList) {
            addBottleView(bottle);
        }
    }

    /**
     * Forwards a "url" extra from the launching intent to WebActivity. A missing or empty url does
     * nothing; "title" may be null. A "to" extra (from the message notification) opens the profile
     * (1) or the chat (2) of its "user"/"name", as MainActivity does.
     */
    private void openLaunchUrl() {
        Intent launchIntent = getIntent();
        int to = launchIntent.getIntExtra("to", 0);
        // The profile or chat branch and the url branch below are independent, so one intent
        // carrying both starts two activities, the web page last.
        if (to == 1 || to == 2) {
            Intent intent = new Intent(this, to == 1 ? TaProfileActivity.class : ChatActivity.class);
            intent.putExtra("user", launchIntent.getStringExtra("user"));
            intent.putExtra("name", launchIntent.getStringExtra("name"));
            startActivity(intent);
        }
        String url = launchIntent.getStringExtra("url");
        String title = launchIntent.getStringExtra("title");
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent();
            intent.setClass(BeachActivity.this, WebActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            startActivity(intent);
        }
    }

    /**
     * Static and never reset, so the count keeps growing across calls and across instances of the
     * activity.
     */
    private static int combinationCount = 0;
    private static int maxSlots = 3;
    /**
     * Enumerates the k-element combinations of seaBottleIds and prints the running total. For
     * example, k = 1 prints "11,12,13,14,15,16," and adds 6 to the count.
     */
    private void printCombinations(int k) {
        combination(0, 1, "", k, seaBottleIds);
        System.out.println("total : " + combinationCount + " result : ");
    }

    private static int [] bottleIds = new int[] {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33};
    private static int [] seaBottleIds = new int[] {11,12,13,14,15,16};
    /**
     * Recurses once per chosen position. len is the number of positions filled so far, and begin
     * is the first index still allowed, so indexes stay in increasing order. When len passes
     * maxLength, the call counts one combination and prints a comma.
     */
    private void combination(int begin, int len, String sb, int maxLength, int[] element) {
        // The upper bound leaves room for the positions still to fill. With 6 elements and
        // maxLength 2, the first position may use indexes 0 to 4 only.
        for(int i = begin; i < element.length + len - maxLength; ++i) {
            if(len < maxLength) {
                combination(i + 1, len + 1, element[i] + " ", maxLength, element);
            } else {
                if (len != maxLength) {
                    ++combinationCount;
                    System.out.print(",");
                    return;
                }
                // sb is replaced rather than appended here, so each completed combination prints
                // only its last element before the comma.
                sb = "" + element[i];
                System.out.print(sb);
                combination(i + 1, len + 1, sb, maxLength, element);
            }
        }
    }

    /**
     * Shows the sign-in dot until the stored "signin" day equals today. Passing true first records
     * today, so the dot hides at once.
     */
    private void refreshSigninDot(boolean isSet) {
        String signinTag = "signin";
        // A two-digit year plus month and day, for example 240315, so the equality test below
        // changes at midnight local time.
        String day = DateUtils.normalizeTimeString(System.currentTimeMillis(), "yyMMdd");
        if (isSet) {
            prefs.putString2(signinTag, day);
        }
        String date = prefs.getString(signinTag, "");
        if (day.equals(date)) {
            signinDot.setVisibility(View.INVISIBLE);
        } else {
            signinDot.setVisibility(View.VISIBLE);
        }
    }

    private long lastBackTime = 0;

    @Override
    public void onDestroy() {
        // soundPool exists only if music was on at least once, since toggleMusic creates it
        // lazily.
        if (soundPool != null) {
            soundPool.release();
        }
        // Pairs with registerReceiver and addListener in initListeners. Both must be undone here
        // or the destroyed activity keeps receiving callbacks.
        unregisterReceiver(updateReceiver);
        app.getService().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back needs two presses within 2000 ms to exit. A press at 0 ms shows the toast, and a
        // press at 1500 ms exits; a second press at 2500 ms only shows the toast again and
        // restarts the window.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - lastBackTime > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackTime = System.currentTimeMillis();
            } else {
                // Stores "first" = 1 before exiting the whole app through the application object.
                new AccountStore(this).putInt2("first", 1);
                finish();
                app.exitApp();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a full-screen gold reward popup with the amount in both text views and the shared
     * BottleSlots view. The last argument decides dismissal: false starts a thread that closes it
     * after 3 seconds, and true leaves it open until the button is pressed.
     */
    @SuppressLint("NewApi")
    private PopupWindow buildRewardPopup(View parent, String moneyStr, String message, boolean isfishing) {
        View view = getLayoutInflater().inflate(R.layout.view_login_reward, null);
        TextView tv_tip = (TextView) view.findViewById(R.id.tv_tip);
        TextView tv_money = (TextView) view.findViewById(R.id.tv_money);
        tv_tip.setText("您人品爆发，打捞到金币" + moneyStr + "枚");
        tv_money.setText(moneyStr);
        LinearLayout container = (LinearLayout) view.findViewById(R.id.container);
        // bottleSlots is one shared view and can have only one parent. Both dismiss paths call
        // removeAllViews so the next popup can add it again without an IllegalStateException.
        container.addView(bottleSlots);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        // Called on every popup, so the slot view restarts each time it is shown again.
        bottleSlots.start(8);
        bottleSlots.setLayerType(View.LAYER_TYPE_NONE, null);

        View btn_ikow = view.findViewById(R.id.btn_ikow);
        btn_ikow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (container != null) {
                    container.removeAllViews();
                }
                getRewardPopup(BeachActivity.this).dismiss();
            }
        });
        // Stored in the rewardPopup field, so the button handler and the timer, which read it
        // through getRewardPopup, dismiss the latest popup built.
        rewardPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        //设置背景
        ColorDrawable cd = new ColorDrawable(this.getResources().getColor(R.color.half_color));
        rewardPopup.setBackgroundDrawable(cd);
        //设置弹出窗体可点击
        rewardPopup.setOutsideTouchable(true);
        // Focusable plus an outside-touchable popup with a background lets a touch outside or the
        // back key close it, too.
        rewardPopup.setFocusable(true);
        rewardPopup.showAtLocation(parent, Gravity.CENTER, 0,0);

        // Sleeps off the UI thread, then hops back with runOnUiThread, because views may only be
        // changed on the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (container != null) {
                                container.removeAllViews();
                            }
                            getRewardPopup(BeachActivity.this).dismiss();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        if (!isfishing) {
            thread.start();
        }
        // A new MediaPlayer is created for each popup, and the shake sound plays at once.
        MediaPlayer.create(this, R.raw.shake).start();
        return rewardPopup;
    }

    /**
     * Adds a signed delta to goldCount. Both the lottery dialog and a gold bottle from fishing
     * report through here, so the shown total stays in step without a new fee request.
     */
    @Override
    public void onGoldChanged(int gold) {
        goldCount = goldCount + gold;
        goldView.setText("" + goldCount);
    }

    /**
     * Handles each pushed chat record on the UI side. It may set an unread flag, may float a new
     * bottle, and for types below 6 shows the tip bar with a click target chosen by type.
     */
    @Override
    public void onMessage(final ChatRecord msg) {
        final int msgType = msg.getMsgType();
        final String name = msg.getName();
        final String user = msg.getUsername();
        final int subType = msg.getSubType();
        final String targetUser = msg.getTargetUser();
        final String targetName = msg.getTargetName();
        AccountStore store = new AccountStore(this);
        // A "meet" extra of "1" wins over the type 6, status 0 case, so a record never sets both
        // hall_unread and meet_unread.
        if (msg.getExtra().getString("meet").equals("1")) {
            store.putInt2("meet_unread", 1);
            refreshMeet();
        } else if (msg.getMsgType() == 6 && msg.getStatus() == 0) {
            store.putInt2("hall_unread", 1);
            refreshHall();
        }
        // Type 2 records also become a floating bottle the user can tap, in addition to the tip
        // bar below.
        if (msgType == 2) {
            addBottleView(new ChatMessage(msg));
        }
        // Each record posts its own 30-second hide timer, and a newer record replaces the click
        // listener. A timer from an earlier record can therefore hide a tip shown later.
        if (msgType < 6) {
            msgTipLayout.setVisibility(View.VISIBLE);
            msgView.setText(msg.getContent());
            msgView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 0 opens a chat and type 1 a profile with the sender. Other types open a
                    // profile only when subType is 5 and a target user is present, and otherwise
                    // the click just hides the tip.
                    if (msgType == 0) {
                        Intent intent = new Intent(BeachActivity.this, ChatActivity.class);
                        intent.putExtra("name", name);
                        intent.putExtra("user", user);
                        startActivity(intent);
                    } else if (msgType == 1) {
                        Intent intent = new Intent(BeachActivity.this, TaProfileActivity.class);
                        intent.putExtra("name", name);
                        intent.putExtra("user", user);
                        startActivity(intent);
                    } else if (subType == 5 && !TextUtils.isEmpty(targetUser)) {
                        Intent intent = new Intent(BeachActivity.this, TaProfileActivity.class);
                        intent.putExtra("user", targetUser);
                        intent.putExtra("name", targetName);
                        startActivity(intent);
                    }
                    msgTipLayout.setVisibility(View.GONE);
                }
            });
            // 30秒后自动隐藏消息提示
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (msgTipLayout != null) {
                        msgTipLayout.setVisibility(View.GONE);
                    }
                }
            }, 30000);
        }
    }

    /**
     * Fetches the "fee" value. A null reply changes nothing. A numeric reply sets goldCount, while
     * a non-numeric one shows "0" on screen and leaves goldCount unchanged.
     */
    public void loadFeeAmount() {
        ResponseHandler handler = new ResponseHandler(context, new ResponseHandler.Callback() {
            @Override
            public void onResponse(int responseCode, Object json, String action) {
                if (json == null){
                    return;
                }
                String goldStr = "0";
                if (NumberParser.isNumeric(json.toString())) {
                    goldStr = json.toString();
                    goldCount = NumberParser.parseInt(goldStr, 0);
                }
                goldView.setText(goldStr);
            }
        }, "fee");
        ApiManager.getInstance().dispatch(handler);
    }

    public String lastSentMsg = "";
    public long lastSentTime = 0l;

    /**
     * Reloaded from prefs at the start of every cast, so the field and the stored value agree
     * after each onFishing call.
     */
    public int fishingCount = 0;
    /**
     * Starts at 1, so a user who never shared still gets topCount casts plus one before the share
     * prompt.
     */
    public int shareCount = 1;

    /**
     * Starts one cast unless an animation is running or the free limit is used up. The rod
     * animation runs first, then the line swings until a random number of swings has passed, and
     * only then is "getBottle" requested.
     */
    @SuppressLint("NewApi")
    public void onFishing() {
        if (bottleGettingIcon.isShown() || fishingIcon.isShown() || bottleSendingIcon.isShown()) {
            return;
        }
        // The limit comes from the "topcount" config and falls back to 5 when it is missing or not
        // numeric.
        int topCount = NumberParser.parseInt(prefs.getConfig("topcount"), 5);
        fishingCount = prefs.getInt("fishingCount", 0);
        shareCount = prefs.getInt("shareCount", 1);
        // The check runs before the increment. With topCount 5 and shareCount 1, stored counts 0
        // to 5 pass, so six casts are allowed and the seventh shows the share prompt. VIP users
        // skip the limit.
        if (fishingCount > topCount * shareCount && !prefs.getUser().isVip()) {
            new MessageDialog(this).setTitleText("提示")
                    .setMessage("分享后获得更多捕捞机会，朋友助力越多，获得次数越多哦！\n开通vip次数不限哦！")
                    .setPositiveButtonText("分享", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showShareDialog();
                        }
                    })
                    .show();
        } else {
            // Counted and saved before the server answers, so a cast that finds nothing still uses
            // up one chance.
            ++fishingCount;
            prefs.putInt2("fishingCount", fishingCount);
            AnimationSet animationSet = new AnimationSet(false);
            // The listener is set on this loaded animation, not on the set, and its end triggers
            // the swinging line.
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_fishingrod);
            animationSet.addAnimation(animation);
            bottleGettingIcon.setVisibility(View.VISIBLE);
            bottleGettingIcon.setAnimation(animationSet);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getBottleGettingIcon(BeachActivity.this).setVisibility(View.GONE);
                    // 设置钓鱼绳动画
                    TranslateAnimation fishAnimation = new TranslateAnimation(0.0f, 100.0f, 0.0f, 0.0f);
                    // One swing lasts 1000 ms and reverses forever, so onAnimationRepeat fires
                    // once per second until the reply clears the animation.
                    fishAnimation.setDuration(1000);
                    final  Random rand = new Random();
                    // A value from 0 to 4. The request goes out after randomSteps plus one
                    // repeats, so the wait is 1 to 5 seconds.
                    final  int randomSteps = rand.nextInt(5);
                    fishAnimation.setRepeatCount(Animation.INFINITE);
                    fishAnimation.setRepeatMode(Animation.REVERSE);
                    fishAnimation.setFillAfter(true); // 让View停留在动画结束点
                    getFishingIcon(BeachActivity.this).setVisibility(View.VISIBLE);
                    getFishingIcon(BeachActivity.this).startAnimation(fishAnimation);
                    // Reset for each cast because throwCount is a field shared with the previous
                    // cast.
                    throwCount = 0;
                    fishAnimation.setAnimationListener(new Animation.AnimationListener() {   // 动画播放listener
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // Example with randomSteps 2: the repeats raise throwCount to 1, 2,
                            // then 3, and on the third repeat 3 > 2 dispatches the request.
                            if (throwCount <= randomSteps) {
                                throwCount++;
                            }
                            if (throwCount > randomSteps) {
                                // Pushing the counter far below randomSteps keeps later repeats,
                                // while the reply is pending, from sending a second request.
                                throwCount = -100;
                                ResponseHandler handler = new ResponseHandler(context, new ResponseHandler.Callback() {
                                    @Override
                                    public void onResponse(int responseCode, Object json, String path) {
                                        // 清除动画效果
                                        getFishingIcon(BeachActivity.this).clearAnimation();
                                        getFishingIcon(BeachActivity.this).setVisibility(View.GONE);
                                        // The animation is cleared before the path check, so the
                                        // line disappears for every reply, including errors.
                                        if (path.equals("getBottle")) {
                                            // Code 1 carries a record. Type 4 means gold, whose
                                            // amount is in msg and is shown in the popup and added
                                            // to the total. Any other type opens the reply dialog
                                            // for the bottle.
                                            if (responseCode == 1) {
                                                ChatRecord record = new ChatRecord(json.toString());
                                                if (record.getMsgType() == 4) {
                                                    showRewardPopup(BeachActivity.this, getFishingIcon(BeachActivity.this), record.getMsg(), "", false);
                                                    onGoldChanged(NumberParser.parseInt(record.getMsg(), 0));
                                                } else {
                                                    ChatMessage bottle = new ChatMessage(record);
                                                    showBottleDialog(bottle);
                                                }
                                            } else if (responseCode == 4) {   // 没可以捕捞的漂流瓶
                                                // Code 4 means nothing was caught. The toast depends
                                                // on the count already stored for this cast: up to 3
                                                // it suggests casting again, and above that it
                                                // suggests throwing a bottle.
                                                if (fishingCount > 3) { // 捕捞次数大于3次
                                                    if (!isFinishing()) {
                                                        showToast("什么都没捞到，去扔一个瓶子去吧！");
                                                    }
                                                } else {
                                                    showToast("什么都没捞到，再捞一次吧！");
                                                }
                                            } else {
                                                showErrorCode(responseCode);
                                            }
                                        }
                                    }
                                },
                                        "getBottle");
                                handler.putHeader("tv", "1");
                                ApiManager.getInstance().dispatch(handler);
                            }
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    public JsonItem shareInfo = null;

    /**
     * Loads the share content for the given index into shareInfo, which showShareDialog later
     * passes to ShareDialog. Only a code 1 reply replaces it, so a failed load keeps the previous
     * value, null at first.
     */
    public void loadShareInfo(int shareCount) {
        ResponseHandler handler = new ResponseHandler(this, new ResponseHandler.Callback() {
            @Override
            public void onResponse(int responseCode, Object json, String path) {
                if (path.equals("GetShare")) {
                    if (responseCode == 1) {
                        shareInfo = new JsonItem(json.toString());
                    }
                }
            }
        }, "GetShare");
        handler.putHeader("index", shareCount);
        ApiManager.getInstance().dispatch(handler);
    }

    public void loadSharedNotice() {
        ResponseHandler handler = new ResponseHandler(this, new ResponseHandler.Callback() {
            @Override
            public void onResponse(int responseCode, Object json, String path) {
                path.equals("Shared");
            }
        }, "Shared");
        ApiManager.getInstance().dispatch(handler);
    }

    /**
     * Runs after a successful share, from the share callback or the wx_share broadcast. It
     * refreshes the share info, notifies the server, resets the free casts to 0 and raises the
     * stored share multiplier by one.
     */
    public void onWxShared() {
        loadShareInfo(shareCount);
        loadSharedNotice();
        fishingCount = 0;
        prefs.putInt2("fishingCount", fishingCount);
        // Written from the field, which onFishing last loaded from prefs. With shareCount 1 the
        // stored value becomes 2, doubling the next limit to topCount times 2.
        prefs.putInt2("shareCount", shareCount + 1);
    }

    /**
     * 瓶子视图动画
     */
    public void playThrowAnimation() {
        // The throw icon stays visible during the animation, which also blocks onFishing and
        // showSendDialog through their isShown checks until onAnimationEnd hides it.
        AnimationSet animationSet = new AnimationSet(false);
        Animation bottleAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_throw_bottle);
        animationSet.addAnimation(bottleAnimation);
        bottleSendingIcon.setVisibility(View.VISIBLE);
        bottleSendingIcon.setAnimation(animationSet);
        bottleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                showToast("瓶子已漂向远方");
                getBottleSendingIcon(BeachActivity.this).setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Opens the reply dialog for a caught or tapped bottle unless the activity is finishing, and
     * hides the message tip in either case.
     */
    public void showBottleDialog(final ChatMessage chat) {
        String name = chat.getName();
        String username = chat.getUsername();
        ReplyBottleDialog replyDialog = new ReplyBottleDialog(this, this, chat, name, username);

        if (!isFinishing()) {
            replyDialog.show();
        }
        replyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        if (msgTipLayout != null) {
            msgTipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Places a 60 by 60 bottle at a random spot in bottleGroup. Tapping it opens the reply dialog,
     * removes the bottle from the config by username and removes the view, so each bottle can be
     * opened once.
     */
    public void addBottleView(final ChatMessage chatMessage) {
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(60, 60);
        final ImageView bottleView = new ImageView(BeachActivity.this);
        bottleView.setImageResource(R.drawable.bottle_h);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        final Random random = new Random();
        // nextInt needs a positive bound, so the display must be wider than 100 pixels. On a
        // 1080-pixel width the left margin falls in 20 to 999 and the top margin in 0 to 199.
        int leftMargin = random.nextInt(width - 100) + 20;
        int topMargin = random.nextInt(200);
        Logger.log("newImageView", leftMargin + " " + topMargin + " 50 50");
        layoutParam.setMargins(leftMargin, topMargin, 50, 50);
        bottleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottleDialog(chatMessage);
                MsApplication.getInstance().getConfig().removeBottle(chatMessage.getUsername());
                getBottleGroup(BeachActivity.this).removeView(bottleView);
            }
        });
        // The view is tagged with the sender's username, the same key the tap handler uses to
        // remove the bottle from the config.
        bottleView.setTag(chatMessage.getUsername());
        bottleGroup.addView(bottleView, layoutParam);
    }

    public void showSendDialog() {
        // Uses the same busy test as onFishing, so the type picker cannot open during any bottle
        // or rod animation.
        if (bottleGettingIcon.isShown() || fishingIcon.isShown() || bottleSendingIcon.isShown()) {
            return;
        }

        new BottleTypeDialog(this) {
            @Override
            public void onTypeSelected(int index) {
                showSendBottleDialog(index);
            }
        }.show();
    }

    public void showSendBottleDialog(final int type) {
        // The chosen type index is passed twice to the dialog.
        SendBottleDialog sendBottleDialog = new SendBottleDialog(this, this, type, type);
        sendBottleDialog.show();
    }

    public void showShareDialog() {
        ShareDialog shareDialog = new ShareDialog(this, shareInfo);
        shareDialog.setCallback(new ShareDialog.ShareCallback() {

            @Override
            public void onShareClick(JsonItem json, int to) {
                WeixinShare share = new WeixinShare(BeachActivity.this);
                // onWxShared runs only when shareWebpage returns true, so a share that fails to
                // start does not reset the cast counter.
                if (share.shareWebpage(BeachActivity.this, to, json)) {
                    onWxShared();
                }
            }
        });
        shareDialog.show();
        shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
    }

    /**
     * Applies the stored "bg_music" option: 0 plays the looping sea sound and shows the on icon,
     * and any other value pauses it and shows the off icon.
     */
    public void toggleMusic() {
        int musicOption = prefs.getInt("bg_music", 0);
        if (musicOption == 0) {
            if (soundPool != null) {
                soundPool.autoResume();
            } else {
                // Created lazily on the first play, with up to 5 streams on the system stream.
                soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);
                final int seaSoundId = soundPool.load(this, R.raw.sea, 2);
                // SoundPool.load works asynchronously, so playback waits 500 ms to give the sample
                // time to load; a loop value of -1 repeats it forever.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSoundPool(BeachActivity.this).play(seaSoundId, 5, 5, 2, -1, 1);
                    }
                }, 500);
            }
            musicIcon.setImageResource(R.drawable.yyk);
        } else {
            if (soundPool != null) {
                soundPool.autoPause();
            }
            musicIcon.setImageResource(R.drawable.yyg);
        }
    }

    /**
     * Offers an update. When the version's flag is set, choosing "later" finishes this activity,
     * so that update cannot be skipped.
     */
    public void showUpdateDialog(final VersionInfo update) {
        MessageDialog dialog = new MessageDialog(this).setTitleText("更新提示");
        dialog.setMessage("发现新版本！" + update.getDescription());
        dialog.setPositiveButtonLabel("更新", new UpdateClickListener(this, update));
        dialog.setNegativeButtonText("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if (update.isFlag()) {
                    finish();
                }
            }
        });
        dialog.show();
    }

    public void showInstallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("更新包下载完成，退出程序进行安装");
        builder.setTitle("更新");
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts the installer intent from UpdateService and closes this screen.
                startActivity(UpdateService.createInstallIntent(BeachActivity.this));
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Called by the download-complete broadcast. A flagged update installs immediately, and others
     * ask first through showInstallDialog. Nothing happens when the application holds no update.
     */
    public void onDownloadComplete() {
        VersionInfo update = ((MsApplication)getApplication()).getUpdater();
        if (update == null) return;
        if (update.isFlag()) {
            Toast.makeText(this, "下载完成，退出程序安装", Toast.LENGTH_SHORT).show();
            startActivity(UpdateService.createInstallIntent(BeachActivity.this));
            finish();
        } else {
            showInstallDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10086 with RESULT_OK starts the download. Any exception from starting
        // it is printed and not rethrown.
        if (requestCode == 10086) {
            if (resultCode == RESULT_OK) {
                try {
                    UpdateService.startDownload(this, ((MsApplication)getApplication()).getUpdater());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks for "getUpdate" and shows the update dialog only when the reported version differs from
     * the installed one according to UpdateService.isLatestVersion.
     */
    public void loadUpdateInfo() {
        ResponseHandler handler = new ResponseHandler(this, new ResponseHandler.Callback() {
            @Override
            public void onResponse(int responseCode, Object target, String action) {
                if (action.equals("getUpdate")) {
                    if (responseCode == 1) {
                        VersionInfo update = new VersionInfo(target.toString());
                        if (!UpdateService.isLatestVersion(BeachActivity.this, update.getVersion())) {
                            showUpdateDialog(update);
                        }
                    }
                }
            }
        }, "getUpdate");
        ApiManager.getInstance().dispatch(handler);
    }

    @Override
    public void onPause() {
        // autoPause pauses every stream of the pool, and onResume resumes them through toggleMusic
        // when music is on.
        if (soundPool != null) {
            soundPool.autoPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Reapplies the stored music option, so a change made on another screen takes effect on
        // return.
        toggleMusic();
        super.onResume();
    }

    public void startCloudAnimation() {
        // Moves the balloon from its start to 80% of the parent's width over 60 seconds, then
        // back, without end.
        TranslateAnimation balloonAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.8f
                , Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        balloonAnimation.setDuration(60000);
        balloonAnimation.setRepeatCount(Animation.INFINITE);
        balloonAnimation.setRepeatMode(Animation.REVERSE);
        balloonAnimation.setFillAfter(true); // 让View停留在动画结束点
        balloonIcon.startAnimation(balloonAnimation);
    }

    public void startSeaAnimation() {
        // Drives the boat's x from -200 to 1500 pixels over 20 seconds at constant speed, then
        // jumps back to -200, so it sails in from off the left edge each cycle.
        ValueAnimator mAnimator = ValueAnimator.ofFloat(-200, 1500);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setDuration(20000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.RESTART);
        mAnimator.start();
        mAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        getBoatIcon(BeachActivity.this).setX((Float) animation
                                .getAnimatedValue());
                    }
                });
    }

    /**
     * Static bridges to private members, used from anonymous inner classes with the activity
     * passed in explicitly.
     */
    public static PopupWindow showRewardPopup(BeachActivity activity, View parent, String moneyStr, String message, boolean showNow) {
        return activity.buildRewardPopup(parent, moneyStr, message, showNow);
    }

    public static ImageView getFishingIcon(BeachActivity activity) {
        return activity.fishingIcon;
    }

    public static ImageView getBoatIcon(BeachActivity activity) {
        return activity.boatIcon;
    }

    public static SoundPool getSoundPool(BeachActivity activity) {
        return activity.soundPool;
    }

    public static PopupWindow getRewardPopup(BeachActivity activity) {
        return activity.rewardPopup;
    }

    public static void onAppChanged(BeachActivity activity) {
        activity.refreshHall();
    }

    public static void onMeetChanged(BeachActivity activity) {
        activity.refreshMeet();
    }

    public static void onAccountChanged(BeachActivity activity) {
        activity.refreshMyAvatar();
    }

    public static void onUserChanged(BeachActivity activity) {
        activity.refreshUser();
    }

    public void onSigninDone() {
    }

    public static Boolean getVisitFlag(BeachActivity activity, int tag) {
        return activity.hasVisited(tag);
    }

    public static void refreshTaBadge(BeachActivity activity) {
        activity.refreshMsgBadge();
    }

    /**
     * Shows the config's top count on the message label, hidden when it is 0.
     */
    private void refreshMsgBadge() {
        int count = MsApplication.getInstance().getConfig().getTopCount();
        msgLabel.setText("" + count);
        if (count == 0) {
            msgLabel.setVisibility(View.INVISIBLE);
        } else {
            msgLabel.setVisibility(View.VISIBLE);
        }
    }

    public static RelativeLayout getBottleGroup(BeachActivity activity) {
        return activity.bottleGroup;
    }

    public static ImageView getBottleSendingIcon(BeachActivity activity) {
        return activity.bottleSendingIcon;
    }

    public static ImageView getBottleGettingIcon(BeachActivity activity) {
        return activity.bottleGettingIcon;
    }

    /**
     * Registered in initListeners for the eight actions added there, and unregistered in
     * onDestroy. Each action refreshes the part of the screen it names.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("BroadcastReceiver", "BroadcastReceiver SigninActivity");
            if ("com.meta.chat.action.visit_changed".equals(intent.getAction())) {
                getVisitFlag(BeachActivity.this, 1);
            } else if ("com.meta.chat.action.ta_changed".equals(intent.getAction())) {
                getVisitFlag(BeachActivity.this, 0);
                refreshTaBadge(BeachActivity.this);
            } else if ("com.meta.chat.action.app_changed".equals(intent.getAction())) {
                onAppChanged(BeachActivity.this);
            } else if ("com.meta.chat.action.meet_changed".equals(intent.getAction())) {
                onMeetChanged(BeachActivity.this);
            } else if ("com.meta.chat.action.account_changed".equals(intent.getAction())) {
                onAccountChanged(BeachActivity.this);
                onUserChanged(BeachActivity.this);
            } else if ("com.meta.chat.action.uid_changed".equals(intent.getAction())) {
                // A uid change refreshes both visit flags, the user, the badge and the avatar
                // together, covering a switch of account.
                getVisitFlag(BeachActivity.this, 0);
                getVisitFlag(BeachActivity.this, 1);
                onUserChanged(BeachActivity.this);
                refreshTaBadge(BeachActivity.this);
                onAccountChanged(BeachActivity.this);
            } else if ("com.meta.chat.action.wx_share".equals(intent.getAction())) {
                onWxShared();
            } else if ("com.meta.chat.action_updatedownload_complete".equals(intent.getAction())) {
                onDownloadComplete();
            }
        }

    };

    /**
     * Shared by the swing listener in onFishing and reset by each cast.
     */
    public int throwCount = 0;
    @Override
    public void onClick(View v) {
        // One intent is reused by every case. The boat, "my" and message entries differ only in
        // the "tag" extra passed to MainActivity.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_boat:
                intent.putExtra("tag", "Meet");
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                break;
            case R.id.view_icon_get:
                onFishing();
                break;
            case R.id.view_icon_send:
                showSendDialog();
                break;
            case R.id.view_icon_my:
                intent.putExtra("tag", "Me");
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                break;
            case R.id.view_icon_msg:
                intent.putExtra("tag", "Message");
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_music:
                // Flips the stored option between 0 and 1, then applies it, so the icon and sound
                // follow the new value.
                if (prefs.getInt("bg_music", 0) == 0) {
                    prefs.putInt2("bg_music", 1);
                } else {
                    prefs.putInt2("bg_music", 0);
                }

                toggleMusic();
                break;
            case R.id.iv_signin:
                SigninDialog signinDialog = new SigninDialog(this);
                signinDialog.show();
                signinDialog.setSigninListener(this);
                // Stores today's date right after opening the dialog, so the red dot hides for the
                // rest of the day.
                refreshSigninDot(true);
                onSigninDone();
                break;
            case R.id.iv_prize:
                // Uses the one LotteryDialog made in initData; its gold listener is this activity.
                prizeDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void initViews() {
        // Sets the layout that every findViewById in initData depends on.
        setContentView(R.layout.activity_beach);
    }

    @Override
    public void initData() {
        // Kept because the network callbacks build ResponseHandler with this context.
        context = this;
        msgTipLayout = (RelativeLayout) findViewById(R.id.msgTip);
        msgView = (TextView) findViewById(R.id.msgView);
        musicIcon = (ImageView) findViewById(R.id.iv_music);
        bottleSendingIcon = (ImageView) findViewById(R.id.bottle_sending);
        bottleGettingIcon = (ImageView) findViewById(R.id.bottle_getting);
        fishingIcon = (ImageView) findViewById(R.id.iv_fishing);
        boatIcon = (ImageView) findViewById(R.id.iv_boat);
        balloonIcon = (ImageView) findViewById(R.id.iv_balloon);
        waveIcon = (ImageView) findViewById(R.id.beach_lang);
        waterIcon = (ImageView) findViewById(R.id.beach_shui);
        bottleGroup = (RelativeLayout) findViewById(R.id.bottle_Group);

        // 四个功能区
        findViewById(R.id.view_icon_send).setOnClickListener(this);
        findViewById(R.id.view_icon_get).setOnClickListener(this);
        findViewById(R.id.view_icon_msg).setOnClickListener(this);
        findViewById(R.id.view_icon_my).setOnClickListener(this);

        boatIcon.setOnClickListener(this);
        musicIcon.setOnClickListener(this);
        findViewById(R.id.iv_signin).setOnClickListener(this);
        this.signinDot = (TextView) findViewById(R.id.tv_signin_new);
        findViewById(R.id.iv_prize).setOnClickListener(this);

        sendLabel = (TextView) findViewById(R.id.tv_icon_send);
        getLabel = (TextView) findViewById(R.id.tv_icon_get);
        msgLabel = (TextView) findViewById(R.id.tv_icon_msg);
        myLabel = (TextView) findViewById(R.id.tv_icon_my);
        this.goldView = (TextView) findViewById(R.id.tv_gold);

        // One animation instance drives both the wave and the water views, so they move in step.
        Animation waveAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_wave);
        waveIcon.startAnimation(waveAnimation);
        waterIcon.startAnimation(waveAnimation);
        // Must come before toggleMusic, which reads "bg_music" from it.
        prefs = new AccountStore(this);
        toggleMusic();
        // A single slot view shared by all reward popups, each of which adds it to its own
        // container.
        bottleSlots = new BottleSlots(this);
        prizeDialog = new LotteryDialog(this);
        prizeDialog.setGoldListener(this);
    }

    @Override
    public void initListeners() {
        // Stored in the base field before anything else, because the service calls here and in
        // onDestroy go through it.
        app = (MsApplication)getApplication();
        // With no current user in ApiManager, the last login saved in AccountStore is bound and,
        // when the service exists, reconnected under that username.
        if (TextUtils.isEmpty(ApiManager.getInstance().getCurrentUserId())) {
            AccountStore lastLogin = new AccountStore(this);
            ApiManager.getInstance().bindAccount(lastLogin);
            if (app.getService() != null) {
                app.getService().connect(lastLogin.getUsername());
            }
        }
        if (app.getService() != null) {
            app.getService().addListener(this);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.meta.chat.action.ta_changed");
        filter.addAction("com.meta.chat.action_updatedownload_complete");
        filter.addAction("com.meta.chat.action.visit_changed");
        filter.addAction("com.meta.chat.action.meet_changed");
        filter.addAction("com.meta.chat.action.app_changed");
        filter.addAction("com.meta.chat.action.account_changed");
        filter.addAction("com.meta.chat.action.uid_changed");
        filter.addAction("com.meta.chat.action.wx_share");

        // Must stay paired with unregisterReceiver in onDestroy.
        registerReceiver(updateReceiver, filter);

        refreshMsgBadge();

        refreshMeet();
        refreshHall();

        refreshMyAvatar();

        refreshSigninDot(false);

        // Fills the beach with at most maxBottles stored bottles, selected with endTime.
        addBottles(MsApplication.getInstance().getConfig().getBottles(endTime, maxBottles));

        loadUpdateInfo();

        // Index 0 loads the first share content, before any share has been counted.
        loadShareInfo(0);

        loadFeeAmount();

        // Run after setup so any launching link or notification target opens on top of a ready
        // beach.
        openLaunchUrl();

        startCloudAnimation();

        if (MsApplication.getInstance().isHuawei()) {
            MsApplication.getInstance().getMetaData("UMENG_CHANNEL").equals("330121");
        }
    }
}
