/*
 * Displays a user's profile as labelled rows, a tag-chip cloud and a gift grid inside an inflated
 * layout. The constructors inflate the layout and bind the views. Callers then call applyState to
 * choose edit or view mode and which sections stay, and then setUser to fill the rows. The
 * logged-in account read from AccountStore decides whether contact details are shown or masked,
 * and which label array names the tag counts. Replies to a settings request come back through
 * onResponse, which only shows a success toast.
 */
package com.meta.chat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.GiftAdapter;
import app.adapter.ItemAdapter;
import app.chatstore.AreaDao;
import app.chatstore.EnumDao;
import app.config.AppConfig;
import app.model.JsonRecord;
import app.model.Product;
import app.model.TypedNode;
import app.model.UserProfile;
import app.net.ResponseHandler;
import app.storage.AccountStore;
import app.util.Logger;
import app.util.NumberParser;

import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

import java.util.LinkedList;
import java.util.List;

public class ProfileView extends LinearLayout implements View.OnClickListener,
		ResponseHandler.Callback2 {
	private TextView loginDateView;
	private TextView editView;
	private GridView giftGrid;
	public FlowView wordFlow;
	public TextView nameView;
	public TextView ageView;
	public TextView regionView;
	public TextView marriageView;
	public TextView tradeView;
	public TextView heightView;
	public TextView nativeView;
	public TextView eduView;
	public TextView incomeView;
	public TextView houseView;
	public TextView constellationView;
	public TextView partView;
	public TextView carView;
	public TextView bloodView;
	public TextView liveView;
	public TextView traitView;
	public TextView hobbyView;
	public TextView profileView;
	private TextView contactView;
	/**
	 * The same list object backs giftAdapter, so setUser refills it in place rather than assigning
	 * a new list.
	 */
	public List<Product> gifts = new LinkedList<>();
	public UserProfile user;
	public EnumDao dictionary;
	public AreaDao areaDao;
	public ItemAdapter itemAdapter;
	public GiftAdapter giftAdapter;
	/**
	 * Set only by applyState; showField and setUser read it.
	 */
	public Boolean editState = false;

	/**
	 * Returns the dictionary entries of type_id whose id is a bit flag contained in trait.
	 * Example: trait 6 against ids 2, 4 and 8 keeps 2 and 4 (6&2==2, 6&4==4, 6&8==0). Because
	 * trait must also be strictly greater than the id, trait 4 does not match id 4.
	 */
	public List<TypedNode> matchingTags(int trait, int type_id) {
		List<TypedNode> kinds = dictionary.queryByType(type_id);

		List<TypedNode> list = new LinkedList<>();
		for (TypedNode kind : kinds) {
			int kind_id = kind.getId();
			if (trait > kind_id && ((trait & kind_id) == kind_id)) {
				list.add(kind);
			}
		}
		return list;
	}

	public void setOnClickListenerEdit(android.view.View.OnClickListener l) {
		editView.setOnClickListener(l);
	}

	public void setOnClickListenerVip(android.view.View.OnClickListener l) {
		contactView.setOnClickListener(l);
	}

	/**
	 * A null or empty dictionary lookup falls back to the fixed label "不限", so the caller always
	 * gets text to show.
	 */
	private String dictLabel(int id, int typeId) {
		String label = dictionary.getNameByIdAndType(id, typeId);
		return TextUtils.isEmpty(label) ? "不限" : label;
	}

	@Override
	@SuppressLint("ShowToast")
	public void onResponse(int status, Object body, String type) {
		if (status == 1) {
			int res = Integer.valueOf(body.toString());
			if (res == 1)
				Toast.makeText(context, "设置成功", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Must run after inflation, because findViewById searches the children that setupContentView
	 * attached. It also builds giftAdapter on the shared gifts list.
	 */
	private void bindViews() {

		nameView = (TextView) findViewById(R.id.tv_name);

		ageView = (TextView) findViewById(R.id.tv_age);

		regionView = (TextView) findViewById(R.id.tv_region);
		marriageView = (TextView) findViewById(R.id.tv_mar);
		tradeView = (TextView) findViewById(R.id.tv_trade);
		heightView = (TextView) findViewById(R.id.tv_height);
		nativeView = (TextView) findViewById(R.id.tv_native);
		eduView = (TextView) findViewById(R.id.tv_edu);

		incomeView = (TextView) findViewById(R.id.tv_incom);

		houseView = (TextView) findViewById(R.id.tv_isHous);

		constellationView = (TextView) findViewById(R.id.tv_constellation);

		partView = (TextView) findViewById(R.id.tv_part);

		carView = (TextView) findViewById(R.id.tv_isCar);

		bloodView = (TextView) findViewById(R.id.tv_blood);

		liveView = (TextView) findViewById(R.id.tv_isLive);

		traitView = (TextView) findViewById(R.id.tv_trait);

		hobbyView = (TextView) findViewById(R.id.tv_hobby);

		profileView = (TextView) findViewById(R.id.tv_profile);
		contactView = (TextView) findViewById(R.id.tv_profile_contact);
		loginDateView = (TextView) findViewById(R.id.tv_profile_logindate);
		editView = (TextView) findViewById(R.id.iv_edit_me);
		wordFlow = (FlowView) findViewById(R.id.tv_wordflow);

		// the flow view reports its measured height; resize the container to fit it
		wordFlow.setCallback(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// msg.obj carries the measured height as text, with 0 passed as the fallback. The
				// height is written straight into the wordsflow container's layout params.
				final int height = NumberParser.toInt(msg.obj.toString(), 0);
				LinearLayout rl = (LinearLayout) findViewById(R.id.wordsflow);
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) rl
						.getLayoutParams();
				linearParams.height = height;
				rl.setLayoutParams(linearParams);
				return false;
			}
		});

		giftGrid = (GridView) findViewById(R.id.gv_gift);
		giftAdapter = new GiftAdapter(context, gifts);
		giftGrid.setAdapter(giftAdapter);
	}

	/**
	 * Visibility only narrows. Edit mode hides the award and gift sections whatever giftstate
	 * says, and a false infostate or giftstate hides its section. No call makes a hidden section
	 * visible again.
	 */
	public void applyState(Boolean edit, Boolean infostate, Boolean giftstate) {
		editState = edit;

		if (edit) {
			editView.setVisibility(TextView.VISIBLE);
			findViewById(R.id.award).setVisibility(GONE);
			findViewById(R.id.gift).setVisibility(GONE);
		} else {
			editView.setVisibility(TextView.GONE);
		}
		if (infostate == false) {
			findViewById(R.id.lay_info_me).setVisibility(GONE);
		}
		if (giftstate == false) {
			findViewById(R.id.award).setVisibility(GONE);
			findViewById(R.id.gift).setVisibility(GONE);
		}
	}

	/**
	 * Reads editState, so applyState must run before setUser for empty rows to be hidden correctly.
	 * Callers pass int+"" for age and height, which is never empty, so those rows always show (an
	 * age of 0 shows as "0岁").
	 */
	public void showField(int layId, TextView tv, String value, String sign) {
		if (TextUtils.isEmpty(value)) {
			// When AppConfig.appId is "1", empty rows stay visible even outside edit mode.
			if (editState == false && !AppConfig.appId.equals("1"))
				findViewById(layId).setVisibility(GONE);
		} else {
			// The suffix is appended directly, e.g. "170" with "cm" shows "170cm".
			tv.setText(value + sign);
		}
	}

	/**
	 * Set by both constructors and setupContentView. setUser and the gift adapter use it for
	 * resources and new views.
	 */
	public Context context;

	/**
	 * Inflating with this as the root attaches view_profile's children to this layout, which
	 * bindViews then looks up.
	 */
	private void setupContentView(Context context) {
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.view_profile, this);

		bindViews();
	}

	/**
	 * Needs the views bound by construction and reads editState, so applyState is expected to have
	 * run. A new AccountStore is opened on every call.
	 */
	public void setUser(final UserProfile user) {
		final AccountStore session = new AccountStore(context);
		this.user = user;

		if (user.isVip()) {
			findViewById(R.id.tv_vip).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.tv_vip).setVisibility(View.GONE);
		}

		Drawable drawable = null;
		// A sex value of 384 gives the male icon and a blue age badge. Every other value, 385
		// included, gives the female icon and a pink badge.
		if (user.getSex() == 384) {
			drawable = context.getResources().getDrawable(R.drawable.male);
			ageView.setBackgroundResource(R.drawable.bg_radius_blue);
		} else {
			drawable = context.getResources().getDrawable(R.drawable.female);
			ageView.setBackgroundResource(R.drawable.bg_radius_pink);
		}
		// setCompoundDrawables draws nothing unless bounds are set, so each icon gets explicit
		// pixel bounds.
		drawable.setBounds(0, 0, 30, 30);
		ageView.setCompoundDrawables(drawable, null, null, null);

		Drawable addressdrawable = context.getResources().getDrawable(
				R.drawable.addressicon);
		addressdrawable.setBounds(0, 0, 30, 40);
		regionView.setCompoundDrawables(addressdrawable, null, null, null);

		nameView.setText(user.getName());

		showField(R.id.lay_age, ageView, (user.getAge() + ""), "岁");

		showField(R.id.lay_height, heightView, (user.getHeight() + ""), "cm");

		showField(R.id.lay_region, regionView, user.getRegionName(), "");

		showField(R.id.lay_native, nativeView, user.getNativeName(), "");

		showField(R.id.lay_mar, marriageView, user.getMarriage(), "");

		showField(R.id.lay_trade, tradeView, user.getTradeName(), "");

		showField(R.id.lay_edu, eduView, user.getEdu(), "");

		showField(R.id.lay_incom, incomeView, user.getIncome(), "");

		showField(R.id.lay_isHous, houseView, user.getHousing(), "");

		showField(R.id.lay_isCar, carView, user.getCar(), "");

		showField(R.id.lay_part, partView, user.getPart(), "");

		showField(R.id.lay_blood, bloodView, user.getBlood(), "");

		showField(R.id.lay_isLive, liveView, user.getLive(), "");

		showField(R.id.lay_constellation, constellationView, user.getZodiac(),
				"");

		// The admin account and edit mode hide the contact and login rows entirely. Otherwise a
		// VIP viewer sees the mobile number and last login date in black, and any other viewer
		// sees the masked prompt in pink.
		if (user.getUsername().equals("admin") || editState) {
			findViewById(R.id.lay_contact_info).setVisibility(GONE);
			findViewById(R.id.lay_login_info).setVisibility(GONE);
		} else if (session.getUser().isVip() || editState) {
			contactView.setText(user.getMobile());
			contactView.setTextColor(Color.BLACK);
			loginDateView.setText(user.getLoginDate());
			loginDateView.setTextColor(Color.BLACK);
		} else {
			contactView.setText("VIP会员可见 >>");
			contactView.setTextColor(Color.parseColor("#ff8080"));
			loginDateView.setText("VIP会员可见 >>");
			loginDateView.setTextColor(Color.parseColor("#ff8080"));
		}

		// Each trait gets a trailing space, so [a, b] becomes "a b ". An empty list stays "",
		// which lets showField treat the row as empty.
		String traits = "";
		for (int i = 0; i < user.getTraits().size(); i++) {
			traits += user.getTraits().get(i).toString() + " ";
		}
		showField(R.id.lay_trait, traitView, traits, "");

		String hobbies = "";
		for (int i = 0; i < user.getHobbies().size(); i++) {
			hobbies += user.getHobbies().get(i).toString() + " ";
		}
		showField(R.id.lay_hobby, hobbyView, hobbies, "");

		showField(R.id.lay_profile, profileView, user.getProfileRaw(), "");

		// count tracks how many chips were added. The code after the try block uses it to choose
		// between the chips and the placeholder.
		JsonRecord tags = user.getTags();
		int count = 0;
		try {
			int resid = R.array.arr_man;
			// Own profile with viewer sex 385, or another user's profile with viewer sex 384, uses
			// arr_women. Every other combination keeps arr_man.
			boolean isMe = session.getUsername().equals(user.getUsername());
			if ((session.getUser().getSex() == 385 && isMe)
					|| (session.getUser().getSex() == 384 && !isMe))
				resid = R.array.arr_women;
			String[] typeArr = MsApplication.getInstance().getResources()
					.getStringArray(resid);
			// Old chips are removed first, so repeated setUser calls do not stack tags.
			wordFlow.removeAllViews();
			// Key "tagN" is read for each N below the number of values, and entry N of the label
			// array names it.
			for (int j = 0; j < tags.getValues().size(); j++) {
				String name = "tag" + j;
				int tagcount = tags.getInt(name);
				// Only positive counts become chips, e.g. tag2 = 3 shows label 2 followed by "
				// x3".
				if (tagcount > 0) {
					TextView tagItem = new TextView(context);
					tagItem.setBackgroundResource(R.drawable.bg_radius_white);
					tagItem.setPadding(10, 5, 10, 5);
					tagItem.setText(typeArr[j] + " x" + tags.getString(name));
					tagItem.setTextColor(Color.parseColor("#666666"));
					tagItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
					tagItem.setOnClickListener(this);
					wordFlow.addView(tagItem);
					count++;
				}
			}
		} catch (Exception e) {
			Logger.error("ProfileView", e.toString());
		}
		// With at least one chip, the placeholder hides and a container shorter than 160 pixels is
		// set to 300. The flow view's height callback in bindViews can resize it again later.
		if (count != 0) {
			findViewById(R.id.tv_noaward).setVisibility(GONE);
			LinearLayout rl = (LinearLayout) findViewById(R.id.wordsflow);
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) rl
					.getLayoutParams();

			if (linearParams.height < 160) {
				linearParams.height = 300;
				rl.setLayoutParams(linearParams);

			}
		} else {
			findViewById(R.id.tv_noaward).setVisibility(VISIBLE);
		}

		// Refilled in place because giftAdapter holds this list. With no gifts, the grid is
		// hidden.
		gifts.clear();
		gifts.addAll(user.getGifts());
		if (gifts.size() > 0) {
			giftGrid.setVisibility(VISIBLE);
			giftAdapter.notifyDataSetChanged();
			findViewById(R.id.tv_nogift).setVisibility(GONE);
		} else {
			findViewById(R.id.gv_gift).setVisibility(GONE);
		}
	}

	/**
	 * Tag chips register this as their click listener; it takes no action.
	 */
	public void onClick(View v) {

	}

	/**
	 * Used for XML inflation. The dictionary store is opened before inflating, because
	 * matchingTags and dictLabel read it.
	 */
	public ProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		areaDao = new AreaDao(context);
		dictionary = new EnumDao(context);

		setupContentView(context);
	}

	/**
	 * Same setup as the XML constructor, for creation in code.
	 */
	public ProfileView(Context context) {
		super(context);

		this.context = context;
		areaDao = new AreaDao(context);
		dictionary = new EnumDao(context);

		setupContentView(context);
	}

}
