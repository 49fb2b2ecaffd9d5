/*
 * Hosts the bottom TabHost for the Beach, Message and Me tabs and swaps the matching fragments in
 * realtabcontent, with a tab-less Meet fragment reachable by tag. onCreate restores the stored
 * account if none is bound, builds the tabs and applies the launch intent. It then refreshes the
 * badges and registers changeReceiver. After that, broadcasts and onMessage from the application
 * service keep the unread badges, the Message and Me fragments and a tip banner in step. Hall and
 * meet badge flags live in AccountStore and the message count in the application config. Fragments
 * are found by their tab tag, so the tag used in onTabChanged must match those lookups.
 */
package com.meta.chat;

import session.BeachView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import app.base.EmptyTabContentFactory;
import app.dialog.TipView;
import app.model.ChatRecord;
import app.net.ApiManager;
import app.storage.AccountStore;
import app.util.CommonUtils;
import app.util.Logger;

import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MainActivity extends FragmentActivity implements TabHost.OnTabChangeListener, BeachView {

    /**
     * Tab tags double as fragment tags and, with a Fragment suffix, as the class names
     * instantiated in onTabChanged.
     */
    public static final String TAB_BEACH = "Beach";
    public static final String TAB_MESSAGE = "Message";
    public static final String TAB_ME = "Me";
    /** Meets have no tab; MeetFragment is shown in the tab content area when asked for by tag. */
    public static final String TAB_MEET = "Meet";
    public TextView closeView;
    public TextView msgView;
    public TextView hallUnreadBadge;
    public boolean beachVisited = false;
    public RelativeLayout msgTipLayout;
    public TextView meetUnreadBadge;
    /**
     * Each action refreshes only the views it concerns. uid_changed refreshes everything that
     * depends on the current user, since LoginActivity sends it after a new sign-in.
     */
    public BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("BroadcastReceiver", "BroadcastReceiver MainActivity");
            if ("com.meta.chat.action.visit_changed".equals(intent.getAction())) {
                notifyMessageTab(1);
            } else if ("com.meta.chat.action.ta_changed".equals(intent.getAction())) {

                notifyMessageTab(0);
                refreshMessageCount();

            } else if ("com.meta.chat.action.app_changed".equals(intent.getAction())) {
                refreshHallBadge();


            } else if ("com.meta.chat.action.meet_changed".equals(intent.getAction())) {
                refreshMeetBadge();

            } else if ("com.meta.chat.action.account_changed".equals(intent.getAction())) {
                refreshMeBadge();
                refreshMeFragment();

            } else if ("com.meta.chat.action.uid_changed".equals(intent.getAction())) {
                notifyMessageTab(0);
                notifyMessageTab(1);
                refreshMeFragment();
                refreshMessageCount();
                refreshMeBadge();
            }


        }
    };
    /**
     * Insertion order of these maps sets the tab order: Beach is index 0, Message 1 and Me 2,
     * which handleLaunchIntent relies on.
     */
    public LinkedHashMap<String, Integer> tabIcons;
    public LinkedHashMap<String, String> tabTitles;
    public TabHost tabHost;
    public MsApplication app;
    /**
     * Holds the last selected tag. A tag from a launch intent persists here, so a later intent
     * without one reselects it.
     */
    private String currentTab = "Beach";
    private long lastBackPressTime = 0;
    public TextView messageTabLabel;
    public TextView meTabLabel;
    public TipView fragmentHolder;


    /**
     * Reads the tag extra to choose a tab and the to extra to open a further screen on top. For
     * example, tag Me while Message is current gives index 2, so setCurrentTab fires onTabChanged.
     * Tag Message while Message is current calls onTabChanged directly to bring its fragment back
     * over Meet.
     */
    private void handleLaunchIntent(Intent intent) {

        String tag = intent.getStringExtra("tag");
        if (!TextUtils.isEmpty(tag))
            currentTab = tag;

        int tabIndex = CommonUtils.indexOf(currentTab, tabTitles.keySet());

        // Selecting the tab that is already current fires no change, so its fragment (which Meet
        // may be covering) is shown directly; Beach (index 0) is left alone.
        if (tabIndex != -1 && tabIndex != tabHost.getCurrentTab())
            tabHost.setCurrentTab(tabIndex);
        else if (tabIndex > 0 || TAB_MEET.equals(currentTab))
            onTabChanged(currentTab);

        // A value of 1 opens TaProfileActivity and 2 opens ChatActivity; both receive the user and
        // name extras of the launch intent.
        int to = intent.getIntExtra("to", 0);

        if (to > 0) {
            Intent i = new Intent();
            if (to == 1) {

                i.setClass(this, TaProfileActivity.class);
            } else if (to == 2) {

                i.setClass(this, ChatActivity.class);
            }
            i.putExtra("user", intent.getStringExtra("user"));
            i.putExtra("name", intent.getStringExtra("name"));
            startActivity(i);

        }
        refreshMeetBadge();
        refreshHallBadge();

    }

    private void setupTabs() {
        tabTitles = new LinkedHashMap<String, String>();
        tabTitles.put(TAB_BEACH, getString(R.string.beach));
        tabTitles.put(TAB_MESSAGE, getString(R.string.message));
        tabTitles.put(TAB_ME, getString(R.string.settings));

        LayoutInflater inflater = LayoutInflater.from(this);

        tabIcons = new LinkedHashMap<String, Integer>();
        tabIcons.put(TAB_BEACH,
                R.drawable.tab_xml_wall);
        tabIcons.put(TAB_MESSAGE,
                R.drawable.tab_xml_message);
        tabIcons.put(TAB_ME,
                R.drawable.tab_xml_settings);

        // Reaches the TabWidget as the third child of the TabHost's first LinearLayout, so this
        // depends on the view order in activity_main.
        TabWidget tabWidget = (TabWidget) ((LinearLayout) tabHost.getChildAt(0)).getChildAt(2);
        for (String tag : tabTitles.keySet()) {
            RelativeLayout layout = (RelativeLayout) inflater.inflate(
                    R.layout.item_tab, tabWidget, false);

            // item_tab is read by position: child 0 is the icon, child 1 the title and child 2 the
            // badge label, which is kept only for Message and Me.
            TextView titleView = (TextView) layout.getChildAt(1);
            ImageView iconView = (ImageView) layout.getChildAt(0);

            TextView msgLabel = (TextView) layout.getChildAt(2);
            if (tag.equals(TAB_MESSAGE)) {
                messageTabLabel = msgLabel;
                messageTabLabel.setBackgroundResource(R.drawable.tab_icon);
            } else if (tag.equals(TAB_ME)) {
                meTabLabel = msgLabel;
                meTabLabel.setBackgroundResource(R.drawable.tab_settings_icon_war);
            }
            iconView.setBackgroundResource(tabIcons.get(tag));
            titleView.setText(tabTitles.get(tag));

            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
            tabSpec.setIndicator(layout);
            // Tab content is an empty placeholder; the visible page is the fragment managed in
            // onTabChanged.
            tabSpec.setContent(new EmptyTabContentFactory(getBaseContext()));
            tabHost.addTab(tabSpec);
        }
    }

    /**
     * Forwards a visibility change (0 or 1 from the callers here) to MessageFragment if it has
     * been created, and reports whether it was.
     */
    private Boolean notifyMessageTab(int mid) {
        MessageFragment mf = (MessageFragment) getSupportFragmentManager()
                .findFragmentByTag(TAB_MESSAGE);
        if (mf != null) {
            mf.onVisibilityChanged(mid);
            return true;
        }

        return false;
    }

    private void refreshMeFragment() {
        MeFragment mf = (MeFragment) getSupportFragmentManager()
                .findFragmentByTag(TAB_ME);
        if (mf != null) {
            mf.initPage();
        }

    }

    /**
     * Does nothing while hallUnreadBadge is null. Otherwise the badge is visible only when the
     * stored flag is 1; a missing key reads as -1 and hides it.
     */
    private void refreshHallBadge() {

        if (hallUnreadBadge == null)
            return;

        AccountStore pref = new AccountStore(this);
        int exist = pref.getInt("hall_unread", -1);
        if (exist == 1)
            hallUnreadBadge.setVisibility(View.VISIBLE);
        else
            hallUnreadBadge.setVisibility(View.INVISIBLE);
    }

    /**
     * Same rule as the hall badge, driven by the meet_unread flag that onMessage sets for meet
     * messages.
     */
    private void refreshMeetBadge() {

        if (meetUnreadBadge == null)
            return;

        AccountStore pref = new AccountStore(this);
        int exist = pref.getInt("meet_unread", -1);
        if (exist == 1)
            meetUnreadBadge.setVisibility(View.VISIBLE);
        else
            meetUnreadBadge.setVisibility(View.INVISIBLE);
    }

    /**
     * Requires setupTabs to have assigned messageTabLabel. A count of 0 hides the label; otherwise
     * it shows the number, so 3 displays "3".
     */
    private void refreshMessageCount() {
        int unreadCount = MsApplication.getInstance().getConfig().getUnreadCount();
        messageTabLabel.setText(unreadCount + "");
        if (unreadCount == 0)
            messageTabLabel.setVisibility(View.INVISIBLE);
        else
            messageTabLabel.setVisibility(View.VISIBLE);

    }

    /**
     * Clears the stored account unread state as well as hiding the label, so every call, including
     * the one in onCreate, consumes that state.
     */
    private void refreshMeBadge() {

        new AccountStore(this).clearAccountUnread();
        meTabLabel.setVisibility(View.INVISIBLE);


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        app = (MsApplication) getApplication();
        // When ApiManager has no user yet, such as after a process restart, the account saved in
        // AccountStore is bound. If the service exists, it is bound to the same username.
        if (TextUtils.isEmpty(ApiManager.getInstance().getCurrentUserId())) {
            AccountStore pref = new AccountStore(this);
            ApiManager.getInstance().bindAccount(pref);
            if (app.getService() != null)
                app.getService().bindUser(pref.getUsername());
        }

        if (app.getService() != null)
            app.getService().setMessageListener(this);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        // The listener is set before setupTabs, so TabHost's automatic selection of the first
        // added tab (Beach) reaches onTabChanged and uses up the beachVisited flag.
        tabHost.setOnTabChangedListener(this);
        setupTabs();

        // Must follow setupTabs because the tab index is looked up in tabTitles.
        handleLaunchIntent(getIntent());

        refreshMessageCount();

        refreshMeetBadge();
        refreshHallBadge();
        refreshMeBadge();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.meta.chat.action.ta_changed");
        filter.addAction("com.meta.chat.action_updatedownload_complete");
        filter.addAction("com.meta.chat.action.visit_changed");
        filter.addAction("com.meta.chat.action.meet_changed");
        filter.addAction("com.meta.chat.action.app_changed");
        filter.addAction("com.meta.chat.action.account_changed");
        filter.addAction("com.meta.chat.action.uid_changed");
        // Registered here and unregistered in onDestroy, so broadcasts reach the activity for its
        // whole lifetime, not only while it is visible.
        registerReceiver(changeReceiver, filter);

        msgTipLayout = (RelativeLayout) findViewById(R.id.msgTip);

        msgView = (TextView) findViewById(R.id.msgView);
        closeView = (TextView) findViewById(R.id.close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                msgTipLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(changeReceiver);
        // Detaches this activity from the service's listeners so onMessage is no longer delivered
        // to a destroyed activity.
        app.getService().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunchIntent(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onTabChanged(String tabId) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = null;

        currentTab = tabId;

        // The first Beach selection happens during setup; later ones open BeachActivity
        if (tabId.equals(TAB_BEACH)) {
            if (!beachVisited) {
                beachVisited = true;

            } else {
                Intent intent = new Intent();
                intent.setClass(this, BeachActivity.class);
                startActivity(intent);

            }

            return;
        }

        // Meet is appended so its fragment is hidden when another tab is chosen and shown when
        // asked for by tag, though it has no tab.
        List<String> tags = new ArrayList<String>(tabTitles.keySet());
        tags.add(TAB_MEET);
        for (String tag : tags) {
            fragment = fm.findFragmentByTag(tag);

            // The match ignores case, while a new fragment is added under tabId itself, which is
            // the tag the lookups elsewhere use.
            if (tabId.equalsIgnoreCase(tag)) {
                if (fragment == null) {
                    try {
                        // Builds the class name from the tag, so Message becomes
                        // com.meta.chat.MessageFragment, and creates it with its no-argument
                        // constructor.
                        fragment = (Fragment) Class.forName(
                                "com.meta.chat." + tag + "Fragment")
                                .newInstance();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    ft.add(R.id.realtabcontent, fragment, tabId);

                } else {
                    ft.show(fragment);
                }
            } else {
                if (fragment != null)
                    ft.hide(fragment);
            }

        }

        // commitAllowingStateLoss lets the switch run even after state has been saved, as when
        // onNewIntent arrives while stopped; the change may then be missing after a restore.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onMessage(final ChatRecord msg) {

        // Types 0 and 1 are forwarded to MessageFragment, the same values the broadcasts use for
        // ta_changed and visit_changed.
        final int type = msg.getMsgType();
        if (type < 2)
            notifyMessageTab(type);

        AccountStore pref = new AccountStore(this);
        // A message flagged meet never sets the hall flag, even when it is type 6 in room 0. The
        // flags stay 1 until cleared elsewhere.
        if (msg.getOptionsJson().getString("meet").equals("1")) {
            pref.putInt2("meet_unread", 1);
            refreshMeetBadge();
        } else if (msg.getMsgType() == 6 && msg.getRoom() == 0) {
            pref.putInt2("hall_unread", 1);
            refreshHallBadge();
        }

        // Messages from admin can grant card or VIP status, recorded in AccountStore; only the
        // card also updates the application config.
        if (msg.getTaName().equals("admin")) {
            if (msg.getOptionsJson().getString("card").equals("1")) {
                pref.putString2("hascard", "true");
                MsApplication.getInstance().getConfig().updateCard();
            }
            if (msg.getOptionsJson().getString("vip").equals("1"))
                pref.putString2("isvip", "true");

        }

        // Values are copied into finals so the banner click later uses this message's data.
        final String name = msg.getName();
        final String user = msg.getTaName();

        final int tagType = msg.getTagType();
        final String tagHead = msg.getTagHead();
        final String tagValue = msg.getTagValue();

        // Types below 6 show the tip banner. Each message replaces the click listener, so the
        // banner always acts on the latest one.
        if (type < 6) {
            msgTipLayout.setVisibility(View.VISIBLE);
            msgView.setText(msg.getDisplayText());
            msgView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (type == 0) {
                        Intent intent = new Intent(MainActivity.this,
                                ChatActivity.class);
                        intent.putExtra("name", name);
                        intent.putExtra("user", user);
                        startActivity(intent);

                    } else if (type == 1) {
                        Intent intent = new Intent(MainActivity.this,
                                TaProfileActivity.class);
                        intent.putExtra("name", name);
                        intent.putExtra("user", user);
                        startActivity(intent);

                    } else {
                        // Other types open a profile only for tag type 5 with a non-empty tagHead,
                        // using tagHead as user and tagValue as name. The banner is hidden after
                        // any click.
                        if (tagType == 5) {
                            if (!TextUtils.isEmpty(tagHead)) {
                                Intent intent = new Intent(MainActivity.this,
                                        TaProfileActivity.class);
                                intent.putExtra("user", tagHead);
                                intent.putExtra("name", tagValue);
                                startActivity(intent);
                            }
                        }
                    }
                    msgTipLayout.setVisibility(View.GONE);
                }
            });

        }

    }

}
