/*
 * Lets the signed-in user edit their own profile and send it to the server. initData parses the
 * profile passed in the intent, initForm builds every spinner, dialog and listener, and
 * bindUserInfo then pre-selects the saved values. Each listener records its choice in a matching
 * field: an id, list position, height in cm, area node or a summed mask for traits and hobbies.
 * The confirm button runs validateInput and then submitProfile, which sends one tagged request.
 * onResponse later handles that request's reply, stores the nickname and returns the new profile
 * to the caller.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import app.base.MasterActivity;
import app.chatstore.AreaDao;
import app.chatstore.EnumDao;
import app.model.CategoryNode;
import app.model.TypedNode;
import app.model.UserProfile;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.AccountStore;
import app.util.CommonUtils;
import app.util.Logger;
import app.util.SpinnerUtils;

import com.meta.chat.view.CustomSpinner;
import com.ralsanix.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves as the network callback for its own save request and as the click listener for the
 * birthday field.
 */
public class MyProfileEditActivity extends MasterActivity implements
		ResponseHandler.Callback2, OnClickListener {

	/**
	 * -1 means no choice has been reported yet. Each spinner listener overwrites its field: height
	 * in cm, house and car as list positions, the rest as dictionary ids. validateInput rejects
	 * any field still at -1.
	 */
	public int heightValue = -1;
	public int marriageValue = -1;
	public int tradeValue = -1;
	public int eduValue = -1;
	public int incomeValue = -1;
	public int houseValue = -1;
	public int carValue = -1;
	public int bloodValue = -1;
	public int partValue = -1;
	public int liveValue = -1;
	/**
	 * Parsed from the intent extra in initData. The trait and hobby dialogs read it each time they
	 * open to decide which boxes start checked.
	 */
	public UserProfile userInfo;
	public EnumDao dictionary;
	public AreaDao areaDb;
	/**
	 * Sum of the ids of the checked traits, which getTraitItems decodes bit by bit. It stays -1
	 * until the trait dialog is first opened.
	 */
	public int traitMask = -1;
	public int hobbyMask = -1;
	public int traitCount = 0;
	public int hobbyCount = 0;
	public Context context;
	public EditText nameEdit;
	public EditText contactEdit;
	public CustomSpinner heightSpinner;
	public CustomSpinner regionProvSpinner;
	public CustomSpinner regionCitySpinner;
	public CustomSpinner nativeProvSpinner;
	public CustomSpinner nativeCitySpinner;
	public CustomSpinner marriageSpinner;
	public CustomSpinner tradeSpinner;
	public CustomSpinner eduSpinner;
	public CustomSpinner incomeSpinner;
	public CustomSpinner houseSpinner;
	public CustomSpinner carSpinner;
	public CustomSpinner bloodSpinner;
	public CustomSpinner partSpinner;
	public CustomSpinner liveSpinner;
	public TextView traitView;
	public TextView hobbyView;
	public TextView birthdayView;
	public EditText profileEdit;
	/**
	 * Copied from the name field in submitProfile so that onResponse can store it and return it
	 * after the reply arrives.
	 */
	public String nickname = "";
	/**
	 * Holds the province chosen on the current-residence spinner, replaced by a city once the city
	 * spinner reports one. Its id is the value submitted as the region.
	 */
	public CategoryNode selectedRegion = CategoryNode.createUnlimited();
	public CategoryNode selectedNative = CategoryNode.createUnlimited();
	/**
	 * City id to re-select whenever the province spinner reloads its cities. It starts as the
	 * saved profile's region and then follows the user's city choice.
	 */
	public int regionId;
	public int nativeId;

	/**
	 * A single Date that the date picker changes in place, so the picker always opens on the last
	 * chosen day.
	 */
	public Date birthday;

	// trait item checked
	public boolean traitChecked[];
	/**
	 * Names shown in the trait dialog, parallel by index to traitChecked and to the item list the
	 * dialog was built from. Both arrays are rebuilt on every opening.
	 */
	public String traitNames[];
	// hobby item checked
	public boolean hobbyChecked[];
	public String hobbyNames[];

	/**
	 * Pushes a parsed profile into the widgets built by initForm. It must run after initForm,
	 * because every spinner needs its adapter before anything can be selected.
	 */
	private void bindUserInfo(UserProfile userInfo) {
		Logger.debug("userInfo", userInfo.toString());
		setBirthday(userInfo);
		SpinnerUtils.selectByValue(heightSpinner, userInfo.getHeight()+"");
		// setArea selects only the province. The city follows when the province listener loads
		// its cities and applies nativeId or regionId.
		setArea(context, nativeProvSpinner, userInfo.getInt("native"));
		setArea(context, regionProvSpinner, userInfo.getInt("region"));
		SpinnerUtils.selectByCode(marriageSpinner, userInfo.getMarriage());
		SpinnerUtils.selectByCode(tradeSpinner, userInfo.getTradeName());
		SpinnerUtils.selectByCode(eduSpinner, userInfo.getEdu());
		SpinnerUtils.selectByCode(incomeSpinner, userInfo.getIncome());
		SpinnerUtils.selectByValue(houseSpinner, userInfo.getHouse());
		SpinnerUtils.selectByValue(carSpinner, userInfo.getCar());
		SpinnerUtils.selectByCode(bloodSpinner, userInfo.getBlood());
		SpinnerUtils.selectByCode(partSpinner, userInfo.getPart());
		SpinnerUtils.selectByCode(liveSpinner, userInfo.getLive());
		SpinnerUtils.setTextFromList(traitView, userInfo.getTraits());
		SpinnerUtils.setTextFromList(hobbyView, userInfo.getHobbies());
		nameEdit.setText(userInfo.getName());
		profileEdit.setText(userInfo.getProfileRaw());
		contactEdit.setText(userInfo.getMobile());
	}

	/**
	 * Finds every widget and assigns its adapter and listener. It uses context, so initData must
	 * set that field first.
	 */
	private void initForm() {
		nameEdit = (EditText) findViewById(R.id.et_uname);
		birthdayView = (TextView) findViewById(R.id.birthday);
		heightSpinner = (CustomSpinner) findViewById(R.id.height);
		regionProvSpinner = (CustomSpinner) findViewById(R.id.region_prov);
		regionProvSpinner.setItemsTitle("省份");

		regionCitySpinner = (CustomSpinner) findViewById(R.id.region_city);
		regionCitySpinner.setItemsTitle("城市");
		nativeProvSpinner = (CustomSpinner) findViewById(R.id.native_prov);
		nativeProvSpinner.setItemsTitle("省份");
		nativeCitySpinner = (CustomSpinner) findViewById(R.id.native_city);
		nativeCitySpinner.setItemsTitle("城市");
		marriageSpinner = (CustomSpinner) findViewById(R.id.s_mar);
		marriageSpinner.setItemsTitle("婚史");

		tradeSpinner = (CustomSpinner) findViewById(R.id.s_trade);
		tradeSpinner.setItemsTitle("行业");

		eduSpinner = (CustomSpinner) findViewById(R.id.s_edu);
		eduSpinner.setItemsTitle("学历");
		
		incomeSpinner = (CustomSpinner) findViewById(R.id.s_incom);
		incomeSpinner.setItemsTitle("收入");
		
		houseSpinner = (CustomSpinner) findViewById(R.id.s_hous);
		houseSpinner.setItemsTitle("住房");
		
		carSpinner = (CustomSpinner) findViewById(R.id.s_car);
		carSpinner.setItemsTitle("汽车");
		   
		bloodSpinner = (CustomSpinner) findViewById(R.id.s_blood);
		bloodSpinner.setItemsTitle("血型");
		
		partSpinner = (CustomSpinner) findViewById(R.id.s_part);
		partSpinner.setItemsTitle("美丽部位");
		
		liveSpinner = (CustomSpinner) findViewById(R.id.s_live);
		liveSpinner.setItemsTitle("婚前同居");
		
		traitView = (TextView) findViewById(R.id.s_trait);
		birthdayView.setOnClickListener(this);
		nameEdit.setOnClickListener(this);

		setTitleText("基本资料");
		// The confirm button validates the form, then sends every recorded field value together
		// with the current text of the name, profile and contact boxes.
		setRightButtonRes(R.string.icon_ok, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every field must be filled; validateInput shows what is missing.
				if (!validateInput())
					return;
				String signature="这人很懒，什么都没写";
				if(!profileEdit.getText().toString().equals("")){
					signature = profileEdit.getText().toString();
				}
				submitProfile(nameEdit.getText().toString(),
						CommonUtils.formatTime(birthday.getTime(), "yyyy-MM-dd"),
						heightValue,
						selectedRegion.getId(),
						selectedNative.getId(), marriageValue,
						tradeValue, eduValue,
						incomeValue, houseValue,
						carValue, bloodValue, partValue, liveValue,
						traitMask, hobbyMask,signature,contactEdit.getText().toString());
				// The loading indicator shown here is dismissed in onResponse when the response
				// arrives.
				showLoading();
			}
		});

		// init trait dialog
		traitView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// init
				final int maskOnOpen = traitMask;
				// The mask is rebuilt from the saved profile's traits each time the dialog opens,
				// not from choices confirmed in an earlier opening.
				traitMask = 0;
				final List<TypedNode> items = dictionary
						.queryByType(EnumDao.kindSeven);
				traitNames = new String[items.size()];
				traitChecked = new boolean[items.size()];
				// For each dictionary item, scans the profile's traits for a matching id. A match
				// checks the box and adds the id to the mask. For example, saved traits with ids 2
				// and 8 give a mask of 10.
				for (int i = 0; i < items.size(); i++) {
					traitNames[i] = items.get(i).getValue();
					traitChecked[i] = false;
					for (int j = 0; j < userInfo.getTraits().size(); j++) {
						if (userInfo.getTraits().get(j).getId() == items.get(i)
								.getId()) {
							traitMask += userInfo.getTraits().get(j).getId();
							traitChecked[i] = true;
						}
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMultiChoiceItems(traitNames, traitChecked,
						new OnMultiChoiceClickListener() {

							// The dialog keeps the traitChecked array it was given in step with
							// the boxes. The mask therefore gains an item's id on check and loses
							// it on uncheck, so it stays the sum of the checked ids.
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								if (traitChecked[which]) {
									traitMask += items.get(which).getId();
								} else {
									traitMask -= items.get(which).getId();
								}

							}
						});
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// With a mask of 0 the text is left as it was. Otherwise the
								// checked items are decoded back from the mask and shown.
								if (traitMask != 0) {
									// * parse traitMask to items
									String s = getTraitItems(traitMask)
											.toString();
									// The list's string form is wrapped in square brackets, and
									// the substring drops the first and last characters. For
									// example, "[a, b]" is shown as "a, b".
									traitView.setText(s.substring(1,
											s.length() - 1));
								}
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancel restores the mask from before the dialog opened,
								// matching traitView's unchanged text.
								traitMask = maskOnOpen;
							}
						});
				Dialog customDialog = builder.create();
				customDialog.show();
			}
		});
		hobbyView = (TextView) findViewById(R.id.s_hobby);
		hobbyView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// init
				final int maskOnOpen = hobbyMask;
				// Starts from 0 and is rebuilt from the saved profile's hobbies, the same way the
				// trait dialog does it.
				hobbyMask = 0;
				final List<TypedNode> items = dictionary
						.queryByType(EnumDao.kindEight);
				hobbyNames = new String[items.size()];
				hobbyChecked = new boolean[items.size()];
				for (int i = 0; i < items.size(); i++) {
					hobbyNames[i] = items.get(i).getValue();
					hobbyChecked[i] = false;
					for (int j = 0; j < userInfo.getHobbies().size(); j++) {
						if (userInfo.getHobbies().get(j).getId() == items.get(i)
								.getId()) {
							hobbyMask += userInfo.getHobbies().get(j).getId();
							hobbyChecked[i] = true;
						}
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMultiChoiceItems(hobbyNames, hobbyChecked,
						new OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								// The hobbyChecked entry already holds the box's new state, so the
								// mask gains or loses this item's id to match.
								if (hobbyChecked[which]) {
									hobbyMask += items.get(which).getId();
									System.err.println(hobbyMask);
								} else {
									hobbyMask -= items.get(which).getId();
									System.err.println(hobbyMask);
								}

							}
						});
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Only a non-zero mask changes the text, which is built from the
								// decoded items with the list brackets removed.
								if (hobbyMask != 0) {
									// * parse hobbyMask to items
									String s = getHobbyItems(hobbyMask)
											.toString();
									hobbyView.setText(s.substring(1,
											s.length() - 1));
								}
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancel restores the mask from before the dialog opened,
								// matching hobbyView's unchanged text.
								hobbyMask = maskOnOpen;
							}
						});
				Dialog customDialog = builder.create();
				customDialog.show();
			}
		});
		profileEdit = (EditText) findViewById(R.id.et_profile);
		contactEdit = (EditText) findViewById(R.id.et_contact_info);
		dictionary = new EnumDao(context);
		areaDb = new AreaDao(context);
		// Parent id -1 lists the top-level areas. The same list backs both province spinners.
		List<CategoryNode> provinces = areaDb.listByParent(-1);

		// current residence: province, then its cities
		regionProvSpinner.setAdapter(new ArrayAdapter<CategoryNode>(context,
				R.layout.dialog_list_item, provinces));
		regionProvSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The province itself is recorded first, so it is the submitted area when it has
				// no cities or before a city is reported.
				selectedRegion = (CategoryNode) parent.getItemAtPosition(position);
				List<CategoryNode> cities = areaDb.listByParent(selectedRegion.getId());
				// With no child cities, the city spinner and its linked view are hidden, and
				// selectedRegion stays the province.
				if (cities.size() == 0) {
					findViewById(R.id.rlink).setVisibility(View.GONE);
					regionCitySpinner.setVisibility(View.GONE);
				} else {
					findViewById(R.id.rlink).setVisibility(View.VISIBLE);
					regionCitySpinner.setVisibility(View.VISIBLE);
					// Each province change installs a new city adapter, then tries to re-select
					// regionId. If that id is not among the cities, the spinner keeps its own
					// default selection.
					regionCitySpinner.setAdapter(new ArrayAdapter<CategoryNode>(context,
							R.layout.dialog_list_item, cities));
					SpinnerUtils.selectById(regionCitySpinner, regionId);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		regionCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Both branches take the city now shown, which replaces the province as the
				// submitted region.
				if (position > 0) {
					selectedRegion = (CategoryNode) parent.getItemAtPosition(position);
				} else {
					selectedRegion = (CategoryNode) regionCitySpinner.getSelectedItem();
				}
				// Remembered so that reloading this province's cities selects the same city again.
				regionId = selectedRegion.getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// hometown: province, then its cities
		nativeProvSpinner.setAdapter(new ArrayAdapter<CategoryNode>(context,
				R.layout.dialog_list_item, provinces));
		nativeProvSpinner.setAdapter(new ArrayAdapter<CategoryNode>(context,
				R.layout.dialog_list_item, provinces));
		nativeProvSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// As with residence, the province is recorded first and is replaced by a city when
				// one is chosen.
				selectedNative = (CategoryNode) parent.getItemAtPosition(position);
				List<CategoryNode> cities = areaDb.listByParent(selectedNative.getId());
				if (cities.size() == 0) {
					findViewById(R.id.nlink).setVisibility(View.GONE);
					nativeCitySpinner.setVisibility(View.GONE);
				} else {
					findViewById(R.id.nlink).setVisibility(View.VISIBLE);
					nativeCitySpinner.setVisibility(View.VISIBLE);
					nativeCitySpinner.setAdapter(new ArrayAdapter<CategoryNode>(context,
							R.layout.dialog_list_item, cities));
					// Re-selects the saved or last chosen hometown city within the newly loaded
					// list.
					SpinnerUtils.selectById(nativeCitySpinner, nativeId);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		nativeCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position > 0) {
					selectedNative = (CategoryNode) parent.getItemAtPosition(position);
				} else {
					selectedNative = (CategoryNode) nativeCitySpinner.getSelectedItem();
				}
				// Kept for re-selection when the hometown province's cities are reloaded.
				nativeId = selectedNative.getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Captured as final so that each listener can map a spinner position straight to the item
		// at that index in its list.
		final List<TypedNode> marriages = dictionary.queryByType(EnumDao.kindMarriage);
		final List<TypedNode> trades = dictionary.queryByType(EnumDao.kindTrade);
		final List<TypedNode> edus = dictionary.queryByType(EnumDao.kindEdu);
		final List<TypedNode> incomes = dictionary.queryByType(EnumDao.kindIncome);
		List<String> houses = new ArrayList<String>();
		houses.add("无");
		houses.add("有");
		List<String> cars = new ArrayList<String>();
		cars.add("无");
		cars.add("有");
		List<String> hasOptions = new ArrayList<String>();
		hasOptions.add("无");
		hasOptions.add("有");
		final List<TypedNode> bloods = dictionary.queryByType(EnumDao.kindBlood);
		final List<TypedNode> parts = dictionary.queryByType(EnumDao.kindPart);
		final List<TypedNode> lives = dictionary.queryByType(EnumDao.kindLive);

		// heights in cm, with open ends below 150 and above 190
		final List<String> heights = new ArrayList<String>();
		heights.add("150以下");
		// The heights 150 to 190 are listed one per centimetre, so with the two open ends the list
		// has 43 entries.
		for (int i = 150; i <= 190; i++) {
			heights.add(String.valueOf(i));
		}
		heights.add("190以上");
		heightSpinner.setAdapter(new ArrayAdapter<String>(context,
				R.layout.dialog_list_item, heights));
		heightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps the label back to a number. Position 0, the lower open end, gives 0,
				// position 42, the upper open end, gives 300, and position 1 gives 150.
				String s = heights.get(position);
				if (s.equals("150以下")) {
					heightValue = 0;
				} else if (s.equals("190以上")) {
					heightValue = 300;
				} else {
					heightValue = Integer.valueOf(s);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		marriageSpinner.setAdapter(new ArrayAdapter<TypedNode>(context,
				R.layout.dialog_list_item, marriages));
		marriageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores the dictionary id of the chosen entry, not its position.
				marriageValue = marriages.get(position).getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		tradeSpinner.setAdapter(new ArrayAdapter<TypedNode>(context,
				R.layout.dialog_list_item, trades));
		tradeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				tradeValue = trades.get(position).getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		eduSpinner.setAdapter(new ArrayAdapter<TypedNode>(context,
				R.layout.dialog_list_item, edus));
		eduSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				eduValue = edus.get(position).getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		incomeSpinner.setAdapter(new ArrayAdapter<TypedNode>(context,
				R.layout.dialog_list_item, incomes));
		incomeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				incomeValue = incomes.get(position).getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		houseSpinner.setAdapter(new ArrayAdapter<String>(context,
				R.layout.dialog_list_item, houses));
		houseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The list is ["无", "有"], so 0 records none and 1 records has.
				houseValue = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		carSpinner.setAdapter(new ArrayAdapter<String>(context,
				R.layout.dialog_list_item, cars));
		carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Same two-entry list as house: position 0 is none and 1 is has.
				carValue = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		bloodSpinner.setAdapter(new ArrayAdapter<TypedNode>(context,
				R.layout.dialog_list_item, bloods));
		bloodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				bloodValue = bloods.get(position).getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		partSpinner.setAdapter(new ArrayAdapter<TypedNode>(context,
				R.layout.dialog_list_item, parts));
		partSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				partValue = parts.get(position).getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		liveSpinner.setAdapter(new ArrayAdapter<TypedNode>(context,
				R.layout.dialog_list_item, lives));
		liveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				liveValue = lives.get(position).getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Decodes a mask into the hobby items whose ids are all set in it. If the ids are 1, 2 and 4,
	 * a mask of 5 returns the items with ids 1 and 4, because 5 & 2 is 0. A negative mask, such as
	 * the initial -1, returns no items, because the mask is then below every positive id.
	 */
	public List<TypedNode> getHobbyItems(int maskHobby) {
		final List<TypedNode> items = dictionary.queryByType(EnumDao.kindEight);
		List<TypedNode> hobbyListItems = new LinkedList<TypedNode>();
		for (TypedNode c_hobby : items) {
			int stored = c_hobby.getId();
			// id值为有效值，且当前值包含该id
			if (maskHobby >= stored && (maskHobby & stored) == stored) {
				hobbyListItems.add(c_hobby);
			}
		}
		return hobbyListItems;
	}

	/**
	 * Same decoding for traits. A mask of 6 with ids 1, 2 and 4 returns the items with ids 2 and
	 * 4.
	 */
	public List<TypedNode> getTraitItems(int maskTrait) {
		final List<TypedNode> items = dictionary
				.queryByType(EnumDao.kindSeven);
		List<TypedNode> traitListItems = new LinkedList<TypedNode>();
		for (TypedNode c_trait : items) {
			int stored = c_trait.getId();
			// id值为有效值，且当前值包含该id
			if (maskTrait >= stored && (maskTrait & stored) == stored) {
				traitListItems.add(c_trait);
			}
		}
		return traitListItems;
	}

	@SuppressLint("SimpleDateFormat")
	public void setBirthday(UserProfile userInfo) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			birthday = format.parse(userInfo.getString("birthday"));
		} catch (ParseException e) {
			// date parsed error, manually set date to year-20
			e.printStackTrace();
			// Falls back to today with the year moved back 20. Date.getYear counts from 1900, so
			// subtracting 20 keeps the same base.
			birthday = new Date();
			birthday.setYear(new Date().getYear() - 20);

		}
		Logger.debug("setbirthday",
				birthday.getYear() + "-" + birthday.getMonth() + "-"
						+ birthday.getDay());
		// The label uses the year, month and day characters, while the request sends the date as
		// yyyy-MM-dd.
		birthdayView.setText(CommonUtils.formatTime(birthday.getTime(),
				"yyyy年MM月dd日"));
	}

	/**
	 * Selects the province for an area id. A city id selects its parent province, and a top-level
	 * id selects itself. Any lookup failure is logged and leaves the spinner unchanged.
	 */
	public void setArea(Context context, CustomSpinner spPro, int area) {
		try {
			AreaDao cityTable = new AreaDao(context);
			CategoryNode cityItem = null;
			int rootId;
			if (area == -1) {
				// With no saved area (-1), the first child of the root node is used as the
				// default.
				rootId = cityTable.findById(-1).getChildren().get(0).getId();
			} else {
				rootId = area;
			}
			cityItem = cityTable.findById(rootId);
			// A positive parent id marks a city. Its parent is looked up and that parent's id is
			// selected.
			if (cityItem.getParentId() > 0) {
				selectSpinnerItem(spPro, cityTable.findById(
						cityItem.getParentId()).getId());
			} else {
				selectSpinnerItem(spPro, cityItem.getId());
			}
		} catch (Exception ex) {
			Logger.error("MyProfileEditActivity", "setArea() :" + ex.toString());
		}
	}

	/**
	 * Selects the province or city entry whose id equals the given value.
	 * 
	 * @param sp
	 *            selectedSpinner
	 * @param value
	 */
	public void selectSpinnerItem(CustomSpinner sp, int value) {
		try {
			// Does nothing for a missing spinner or adapter, or for the unset value -1.
			if (sp == null || value == -1 || sp.getAdapter() == null) {
				return;
			}
			// Linear scan that selects the first adapter entry whose node id matches. When nothing
			// matches, the selection stays as it was.
			for (int i = 0; i < sp.getAdapter().getCount(); i++) {
				if (((CategoryNode) (sp.getAdapter().getItem(i))).getId() == value) {
					sp.setSelection(i);
					break;
				}
			}
		} catch (Exception ex) {
			Logger.error("MyProfileEditActivity",
					"setSelectionArea() :" + ex.toString());
		}
	}

	/**
	 * Builds one request whose headers carry every profile value and hands it to the shared
	 * ApiManager. The reply arrives asynchronously in onResponse.
	 */
	public void submitProfile(
			String nick,
			String birthday,
			int height,
			int region,
			int nativePlace,
			int marriage,
			int trade,
			int edu,
			int income,
			int house,
			int car,
			int blood,
			int part,
			int live,
			int trait,
			int hobby,
			String profile,
			String contactInformation) {
		// The nickname is kept so that onResponse can store it and hand it back after a successful
		// save.
		nickname = nick;
		// The tag "setUserinfo" is the value onResponse checks to recognise this response.
		ResponseHandler request = new ResponseHandler(context, this, "setUserinfo");
		// Placeholders in the "format" template use the same short keys as the value headers set
		// below, such as mar, incom, hous and mob.
		request.putHeader(
				"format",
				"{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
		request.putHeader("name", nick);
		request.putHeader("birthday", birthday);
		request.putHeader("height", height);
		request.putHeader("region", region);
		request.putHeader("native", nativePlace);
		request.putHeader("mar", marriage);
		request.putHeader("trade", trade);
		request.putHeader("edu", edu);
		request.putHeader("incom", income);
		request.putHeader("hous", house);
		request.putHeader("car", car);
		request.putHeader("blood", blood);
		request.putHeader("part", part);
		request.putHeader("live", live);
		request.putHeader("trait", trait);
		request.putHeader("hobby", hobby);
		request.putHeader("profile", profile);
		// The contact text is sent under the key "mob".
		request.putHeader("mob", contactInformation);
		ApiManager.getInstance().dispatch(request);
	}
	/**
	 * Checks the fields in a fixed order and shows a toast for the first missing one. An empty
	 * trait or hobby label counts as missing.
	 */
	public Boolean validateInput(){
		Logger.debug("submitCheck", "resultHei:"+heightValue+" RegionArea:"+selectedRegion.getId()
				+" NativeArea:" + selectedNative.getId() + " resultMar:"
				+ marriageValue + " resultTrade:" + tradeValue + " resultEdu:"
				+ eduValue + " resultIncom:" + incomeValue + " resultHous:"
				+ houseValue + " resultCar:" + carValue + " resultBlood:"
				+ bloodValue + " resultPart:" + partValue + " resultLive:"
				+ liveValue + " s_trait:" + traitView.getText().toString()
				+ " s_hobby:" +hobbyView.getText().toString());
		// -1 means the spinner never reported a choice, and an area id of 0 or -1 (the unlimited
		// node) counts as unset. The first missing field stops the check with its own message.
		if (heightValue == -1) {
			showToast("请选择身高" + "，所有资料需完整填写");
			return false;
		} else if (selectedRegion.getId() <= 0) {
			showToast("请选择现居" + "，所有资料需完整填写");
			return false;
		} else if (selectedNative.getId() <= 0) {
			showToast("请选择故乡" + "，所有资料需完整填写");
			return false;
		} else if (marriageValue == -1) {
			showToast("请选择婚史" + "，所有资料需完整填写");
			return false;
		} else if (tradeValue == -1) {
			showToast("请选择行业" + "，所有资料需完整填写");
			return false;
		}else if (eduValue == -1) {
			showToast("请选择学历" + "，所有资料需完整填写");
			return false;
		}else if (incomeValue == -1) {
			showToast("请选择收入" + "，所有资料需完整填写");
			return false;
		}else if (houseValue == -1) {
			showToast("请选择住房" + "，所有资料需完整填写");
			return false;
		}else if (carValue == -1) {
			showToast("请选择汽车" + "，所有资料需完整填写");
			return false;
		}else if (bloodValue == -1) {
			showToast("请选择血型" + "，所有资料需完整填写");
			return false;
		}else if (partValue == -1) {
			showToast("请选择魅力部位" + "，所有资料需完整填写");
			return false;
		}else if (liveValue == -1) {
			showToast("请选择婚前同居" + "，所有资料需完整填写");
			return false;
		} else if (traitView.getText().toString().equals("")) {
			showToast("请选择性格" + "，所有资料需完整填写");
			return false;
		} else if (hobbyView.getText().toString().equals("")) {
			showToast("请选择爱好" + "，所有资料需完整填写");
			return false;
		}else if(profileEdit.getText().toString().equals("")){
			profileEdit.setText("  ");
			return true;
		}else if(contactEdit.getText().toString().equals("")){
			contactEdit.setText("  ");
			return true;
		}
		return true;
	}

	@Override
	public void initListeners() {
	}

	@Override
	public void initData() {
		// context must be set first, because initForm uses it for both DAOs and every adapter.
		context = this;
		Intent intent = getIntent();
		String userInfoResponse = intent.getStringExtra("userInfo");
		// The extra holds the profile as a string, which UserProfile parses.
		userInfo = new UserProfile(userInfoResponse);
		// Seeded before initForm so that the first city lists loaded by the province listeners
		// re-select the saved cities.
		regionId = userInfo.getInt("region");
		nativeId = userInfo.getInt("native");
		// initForm looks up views by id, so the layout set in initViews must already be in place.
		initForm();
		bindUserInfo(userInfo);
	}

	@Override
	public void initViews() {
		// Supplies the layout holding every view id that initForm looks up.
		setContentView(R.layout.dialog_profile);
	}

	@Override
	public boolean interceptBack() {
		return false;
	}

	@Override
	public void onResponse(int status, Object obj, String tag) {
		// Hides the loading indicator before the tag check.
		dismissLoading();
		if (tag.equals("setUserinfo")) {
			// A status of 1 means the save succeeded. Any other value shows the failure toast
			// and keeps the screen open.
			if (status == 1) {
				showToast("设置成功");
				
				AccountStore store = new AccountStore(this);
				// The new nickname is stored under "name" in the account store.
				store.putString2("name", nickname);
				
				// hand the updated profile back to the caller
				Intent i = new Intent();
				i.putExtra("u", obj.toString());
				i.putExtra("name",nickname);
				// Result code 1 with the reply under "u" and the name under "name" tells the
				// caller the save succeeded.
				setResult(1, i);
				finish();
			} else {
				showToast("设置失败");
			}
		}
	}

	@Override
	public void onClick(View v) {
		// nameEdit also sends clicks here, but only the birthday view opens a dialog.
		if (v.getId() == R.id.birthday) {
			onCreateDialog(v.getId()).show();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(int id) {
		// A new picker is built on each click and starts on the current birthday. The id argument
		// is not used.
		return new DatePickerDialog(this,
				new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int yy, int mm, int dd) {
						// The picker reports the real year and a zero-based month, while Date
						// stores years from 1900. For example, choosing 8 March 1995 gives yy=1995
						// and mm=2, stored as year 95 and month 2.
						birthday.setYear(yy - 1900);
						birthday.setMonth(mm);
						birthday.setDate(dd);
						birthdayView.setText(CommonUtils.formatTime(
								birthday.getTime(), "yyyy年MM月dd日"));
					}
				},
				birthday.getYear() + 1900, // initial date
				birthday.getMonth(), birthday.getDate());
	}
}
