/*
 * Collects the criteria for a desired partner: ranges for age and height, current and native
 * region chosen as a province and then a city, marriage, trade, education and income options, and
 * an intro text. bindViews fills every spinner from EnumDao, AreaDao or built number lists, and in
 * most of them the first entry is an unlimited choice. Selection listeners keep selectedRegion and
 * selectedNativeRegion current and shorten the maximum age and height lists so they start at the
 * chosen minimum. On submit the spinner positions become ids and numbers that are passed to the
 * abstract submit, and then the dialog closes.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.chatstore.AreaDao;
import app.chatstore.EnumDao;
import app.model.CategoryNode;
import app.model.TypedNode;
import app.util.NumberParser;

import com.meta.chat.view.CustomSpinner;
import com.ralsanix.app.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class ProfileTaDialog extends Dialog {
	public Context context;
	public Button submitButton, cancelButton;
	public CustomSpinner ageMinSpinner, ageMaxSpinner;
	public CustomSpinner heightMinSpinner, heightMaxSpinner;
	public CustomSpinner regionProvSpinner, regionCitySpinner;
	public CustomSpinner nativeProvSpinner, nativeCitySpinner;
	public CustomSpinner incomeSpinner;
	public CustomSpinner eduSpinner;
	public CustomSpinner tradeSpinner;
	public CustomSpinner marriageSpinner;
	public EditText introEdit;
	
	public int ageMinValue = 0;
	public int ageMaxValue = 0;
	public int minHeight = 0;
	public int maxHeight = 0;
	
	/**
	 * Both regions start out unlimited, so submit always has a node id to read even if no province
	 * was touched.
	 */
	public CategoryNode selectedRegion = CategoryNode.createUnlimited();
	public CategoryNode selectedNativeRegion = CategoryNode.createUnlimited();
	
	public List<CategoryNode> provinceList = new ArrayList<CategoryNode>();
	public List<CategoryNode> cityList = new ArrayList<CategoryNode>();
	public List<TypedNode> marriageOptions;
	public List<TypedNode> tradeOptions;
	public List<TypedNode> eduOptions;
	public List<TypedNode> incomeOptions;
	
	public EnumDao optionRepository;
	public AreaDao regionRepository;
	
	/**
	 * Both lists are filled in bindViews: heights run from "150以下" through 151 to 189 and then
	 * "190以上", and ages are "不限" followed by 16 to 99.
	 */
	public List<String> ageItems = new LinkedList<String>();
	public List<String> heightItems = new LinkedList<String>();
	
	public ProfileTaDialog(Context context) {
		super(context, R.style.custom_dialog);
		this.context = context;
		setCancelable(true);
		setContentView(R.layout.dialog_profile_ta);
		bindViews();
		WindowManager windowManager = (WindowManager) context
		.getSystemService(Context.WINDOW_SERVICE);
	    int height=windowManager.getDefaultDisplay().getHeight();
		int width=windowManager.getDefaultDisplay().getWidth();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// The window is sized to 9/10 of the display in each direction, so 1080×1920 gives
		// 972×1728.
		p.width = width*9/10; 
		p.height = height*9/10; 
		getWindow().setAttributes(p);
	}

	@SuppressLint("WrongViewCast")
	private void bindViews(){
		ageMinSpinner=(CustomSpinner) findViewById(R.id.age1);
		ageMaxSpinner=(CustomSpinner) findViewById(R.id.age2);
		heightMinSpinner=(CustomSpinner) findViewById(R.id.hei1);
		heightMaxSpinner=(CustomSpinner) findViewById(R.id.hei2);
		regionProvSpinner=(CustomSpinner) findViewById(R.id.region_prov);  
		regionCitySpinner=(CustomSpinner) findViewById(R.id.region_city);
		nativeProvSpinner =(CustomSpinner) findViewById(R.id.native_prov);
		nativeCitySpinner =(CustomSpinner) findViewById(R.id.native_city);
		marriageSpinner = (CustomSpinner) findViewById(R.id.s_mar);
		tradeSpinner =(CustomSpinner)findViewById(R.id.s_trade);
		eduSpinner =(CustomSpinner)findViewById(R.id.s_edu);
		incomeSpinner =(CustomSpinner)findViewById(R.id.s_incom);
		introEdit=(EditText) findViewById(R.id.et_ta_profile);
		submitButton=(Button) findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty intro only shows a toast and keeps the dialog open, so nothing is
				// submitted.
				if(introEdit.getText().toString().equals("")){
					Toast.makeText(context, "请重新填写", Toast.LENGTH_SHORT).show();}
				else{
					//判断身高
					int minheightIndex =heightMinSpinner.getSelectedItemPosition();
					int maxheightIndex =heightMaxSpinner.getSelectedItemPosition();
					//身高min
					if(minheightIndex==0){minHeight=0;}//不限
					else {	
							if(minheightIndex==heightItems.size()-1){//最后一项是190以上
							minHeight=250;
							}
							else minHeight=NumberParser.parseInt(heightMinSpinner.getSelectedItem().toString(), 0);
						}
					//身高max
					if(maxheightIndex==0){maxHeight=0;}//不限
					else {	
							// The maximum list is rebuilt whenever a minimum is chosen, so its
							// last index comes from the spinner's current count and not from
							// heightItems. After a minimum of 170 the list is "不限", 170 to 189 and
							// "190以上", which is 22 entries, so index 21 gives 250.
							if(maxheightIndex==heightMaxSpinner.getCount()-1){//最后一项是190以上
								maxHeight=250;
							}
							else maxHeight=NumberParser.parseInt(heightMaxSpinner.getSelectedItem().toString(), 0);
						}
					
					// "不限" cannot be parsed and falls back to 0, so an unlimited bound is sent as
					// 0, while "25" is sent as 25.
					int minAge=NumberParser.parseInt(ageMinSpinner.getSelectedItem().toString(),0);
					int maxAge=NumberParser.parseInt(ageMaxSpinner.getSelectedItem().toString(),0);
					
					int region=selectedRegion.getId();
					int nregion=selectedNativeRegion.getId();
					// The spinner position can index the option list directly, because each list
					// got its unlimited entry at index 0 before it was set as that spinner's
					// adapter.
					int marriage=marriageOptions.get(marriageSpinner.getSelectedItemPosition()).getId();
					int education=eduOptions.get(eduSpinner.getSelectedItemPosition()).getId();
					int trade=tradeOptions.get(tradeSpinner.getSelectedItemPosition()).getId();
					int income=incomeOptions.get(incomeSpinner.getSelectedItemPosition()).getId();
					String profile=introEdit.getText().toString();		
					// submit is called before dismiss, so a subclass still sees the dialog's
					// fields as they were chosen.
					ProfileTaDialog.this.submit(minAge,maxAge,minHeight,maxHeight,region,nregion,marriage,education,trade,income,profile);
					ProfileTaDialog.this.dismiss();								
				}
			}			
		});
		cancelButton=(Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfileTaDialog.this.dismiss();				
			}
		});

		// The same views are looked up again here so that each spinner gets its title.
		regionProvSpinner=(CustomSpinner) findViewById(R.id.region_prov);
		regionProvSpinner.setItemsTitle("省份");
		regionCitySpinner=(CustomSpinner) findViewById(R.id.region_city);
		regionCitySpinner.setItemsTitle("城市");
		nativeProvSpinner =(CustomSpinner) findViewById(R.id.native_prov);
		nativeProvSpinner.setItemsTitle("省份");
		nativeCitySpinner =(CustomSpinner) findViewById(R.id.native_city);
		nativeCitySpinner.setItemsTitle("城市");
		marriageSpinner = (CustomSpinner) findViewById(R.id.s_mar);
		marriageSpinner.setItemsTitle("婚史");
		tradeSpinner =(CustomSpinner)findViewById(R.id.s_trade);
		tradeSpinner.setItemsTitle("行业");
		eduSpinner =(CustomSpinner)findViewById(R.id.s_edu);
		eduSpinner.setItemsTitle("学历");
		incomeSpinner =(CustomSpinner)findViewById(R.id.s_incom);
		incomeSpinner.setItemsTitle("收入");
		
		
		optionRepository = new EnumDao(context);
		regionRepository = new AreaDao(context);
		// The list fetched with parent id -1 serves as the province list. An unlimited entry is
		// put at index 0, so position 0 always means no limit.
		List<CategoryNode> provinces = regionRepository.findByParent(-1);
		provinces.add(0,CategoryNode.createUnlimited());
		regionProvSpinner.setAdapter(new ArrayAdapter<CategoryNode>(context, R.layout.dialog_list_item, provinces));
		// The city spinner is hidden unless the province spinner reports a position other than 0.
		if(regionProvSpinner.getSelectedItemPosition()!=0)
			regionCitySpinner.setVisibility(View.VISIBLE);
		else regionCitySpinner.setVisibility(View.GONE);
		regionProvSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Going back to the unlimited province resets the selection and hides both the
				// rlink row and the city spinner.
				if(position==0){
					selectedRegion = CategoryNode.createUnlimited();
					findViewById(R.id.rlink).setVisibility(View.GONE);
					regionCitySpinner.setVisibility(View.GONE);
				}
				else {
					// The chosen province is held as the region until a city is picked, and its
					// cities are looked up by the province id.
					selectedRegion = (CategoryNode)arg0.getItemAtPosition(position);
					List<CategoryNode> cities = regionRepository.findByParent(selectedRegion.getId());
					// The unlimited entry goes first, so the city row starts on it. A size of 1
					// therefore means the province has no cities, and the city row stays hidden.
					cities.add(0,CategoryNode.createUnlimited());
					if(cities.size()==1){
						findViewById(R.id.rlink).setVisibility(View.GONE);
						regionCitySpinner.setVisibility(View.GONE);
					}
					else{
						findViewById(R.id.rlink).setVisibility(View.VISIBLE);
						regionCitySpinner.setVisibility(View.VISIBLE);
						// Each chosen province builds a new city adapter, so the city list always
						// belongs to the current province.
						regionCitySpinner.setAdapter(new ArrayAdapter<CategoryNode>(context, R.layout.dialog_list_item, cities));
						}
					}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		regionCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// A city replaces the province node held in selectedRegion; the unlimited city
				// keeps the province.
				if(position>0){
					selectedRegion = (CategoryNode)arg0.getItemAtPosition(position);
				}else selectedRegion = (CategoryNode)regionProvSpinner.getSelectedItem();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		// The native province spinner shares the provinces list with the region spinner, so both
		// show the same entries with the unlimited one first.
		nativeProvSpinner.setAdapter(new ArrayAdapter<CategoryNode>(context, R.layout.dialog_list_item, provinces));
		if(nativeProvSpinner.getSelectedItemPosition()!=0)
			nativeCitySpinner.setVisibility(View.VISIBLE);
		else nativeCitySpinner.setVisibility(View.GONE);
		nativeProvSpinner.setAdapter(new ArrayAdapter<CategoryNode>(context, R.layout.dialog_list_item, provinces));
		// Works like the region province listener, but updates selectedNativeRegion and uses the
		// nlink row and the native city spinner.
		nativeProvSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if(position==0){
					selectedNativeRegion = CategoryNode.createUnlimited();
					findViewById(R.id.nlink).setVisibility(View.GONE);
					nativeCitySpinner.setVisibility(View.GONE);
				}
				else {
					selectedNativeRegion = (CategoryNode)arg0.getItemAtPosition(position);
					List<CategoryNode> cities = regionRepository.findByParent(selectedNativeRegion.getId());
					cities.add(0,CategoryNode.createUnlimited());
					if(cities.size()==1){
						findViewById(R.id.nlink).setVisibility(View.GONE);
						nativeCitySpinner.setVisibility(View.GONE);
					}
					else{
						findViewById(R.id.nlink).setVisibility(View.VISIBLE);
						nativeCitySpinner.setVisibility(View.VISIBLE);
						nativeCitySpinner.setAdapter(new ArrayAdapter<CategoryNode>(context, R.layout.dialog_list_item, cities));
						}
					}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});	
		nativeCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// Position 0, the unlimited city, puts back the province that is currently
				// selected.
				if(position>0){
					selectedNativeRegion = (CategoryNode)arg0.getItemAtPosition(position);
				}
				else selectedNativeRegion = (CategoryNode)nativeProvSpinner.getSelectedItem();	
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {	
			}		
		});
		
		// Each option list gets an unlimited entry at index 0, so the spinner positions line up
		// with the indexes read at submit.
		marriageOptions = optionRepository.queryByType(EnumDao.kindMarriage);
		marriageOptions.add(0,TypedNode.createUnlimited());
		tradeOptions = optionRepository.queryByType(EnumDao.kindTrade);
		tradeOptions.add(0,TypedNode.createUnlimited());
		eduOptions = optionRepository.queryByType(EnumDao.kindEdu);
		eduOptions.add(0,TypedNode.createUnlimited());
		incomeOptions = optionRepository.queryByType(EnumDao.kindIncome);
		incomeOptions.add(0,TypedNode.createUnlimited());
		
		// The loop adds 151 to 189, so heightItems has 41 entries.
		heightItems.add("150以下");
		for (int i=151; i<190; ++i)
			heightItems.add(String.valueOf(i));
		heightItems.add("190以上");
		
		ageItems.add("不限");
		for(int j=16;j<100;j++){
			ageItems.add(String.valueOf(j));
		}
		
		heightMinSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item, heightItems));
		heightMaxSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item, heightItems));
		heightMinSpinner.setSelection(0);
		heightMaxSpinner.setSelection(0);
		// Choosing a minimum height rebuilds the maximum list as "不限" followed by that height up
		// to 189 and "190以上". "150以下" falls back to 150 and "190以上" to 190.
		heightMinSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {	
					List<String> maxHeightItems = new LinkedList<String>();
					maxHeightItems.add("不限");
					 // Picking "175" gives orign 175 and a list of 17 entries: "不限", 175 to 189
					 // and "190以上". Picking "190以上" falls back to 190 and leaves only "不限" and
					 // "190以上".
					 int orign = NumberParser.parseInt(arg0.getItemAtPosition(position).toString(), position==0 ? 150 : 190);
					for (int i=orign; i < 190; ++i)
						maxHeightItems.add(String.valueOf(i));
					maxHeightItems.add("190以上");
					heightMaxSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item, maxHeightItems));
				}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {		
			}		
		});
		
		ageMinSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item, ageItems));
		ageMaxSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item, ageItems));
		ageMinSpinner.setSelection(0);
		ageMaxSpinner.setSelection(0);
		ageMinSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {	
					// The maximum ages are "不限" followed by the chosen minimum up to 99, with no
					// open top entry as the heights have.
					List<String> maxagelist = new LinkedList<String>();
					maxagelist.add("不限");
					// "不限" falls back to 16, so the full range 16 to 99 comes back. Picking 30
					// gives "不限" and 30 to 99, which is 71 entries.
					int orign = NumberParser.parseInt(arg0.getItemAtPosition(position).toString(), 16);
					for (int i=orign; i < 100; ++i)
						maxagelist.add(i+"");
					ageMaxSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item, maxagelist));
				}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {		
			}		
		});
		
		// Each option spinner starts on its unlimited entry at position 0.
		marriageSpinner.setAdapter(new ArrayAdapter<TypedNode>(context, R.layout.dialog_list_item, marriageOptions));
		marriageSpinner.setSelection(0);
		
		tradeSpinner.setAdapter(new ArrayAdapter<TypedNode>(context, R.layout.dialog_list_item, tradeOptions));
		tradeSpinner.setSelection(0);
		eduSpinner.setAdapter(new ArrayAdapter<TypedNode>(context, R.layout.dialog_list_item, eduOptions));
		eduSpinner.setSelection(0);
		incomeSpinner.setAdapter(new ArrayAdapter<TypedNode>(context, R.layout.dialog_list_item, incomeOptions));
		incomeSpinner.setSelection(0);
	
	}
	/**
	 * Receives 0 for any unlimited age or height bound and 250 for the top height entry. The
	 * region ids belong to the chosen city, the chosen province or the unlimited node.
	 */
	public abstract void submit(int minAge, int maxAge, int minHeight, int maxHeight, int region, int nregion, 
			int marriage, int education, int trade, int income, String profile);
}
