/*
 * Shows a dialog for composing and sending a bottle message, and leaves the actual send to
 * subclasses through onSend and onCancelClick. The constructor reads the sendsty config and the
 * user's gender to pick one of two modes. One is free text input with style chips and an optional
 * coin stepper. The other is a list of preset texts fetched from the server by loadBottleWords. In
 * both modes OK sends whatever is in contentInput, along with selectedIndex and selectedCoins,
 * which the chips and the stepper update as the user taps.
 */
package app.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsanix.app.R;

import java.util.ArrayList;

import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.AccountStore;
import app.util.NumberParser;

/**
 * 通用发自己的瓶子
 */
public abstract class BottleSendDialog2 extends Dialog implements View.OnClickListener {
	public Context context;
	public EditText contentInput;
	public ListView messageList; 
	public LinearLayout inputLayout;
	public LinearLayout listLayout;
	public Button okButton;
	public Button cancelButton;
	public ArrayList<String> messages=new ArrayList<String>();
	public ArrayAdapter<String> messageAdapter;
	public int viewMode=1; 
	
	public int selectedIndex = 0;  //选中的样式下标
	public int selectedCoins=0;  //底价，红包数金币
	public int minCoins=10;     //至少需要多少个金币
	/**
	 * Order matters: a chip's position in this array is the selectedIndex handed to onSend, so
	 * reordering the array changes the style codes that are sent.
	 */
	private int []styleIds=new int[]{R.id.tv_send_happy,R.id.tv_send_trouble,R.id.tv_send_worry,R.id.tv_send_loli,R.id.tv_send_maiden,R.id.tv_send_mature,R.id.tv_send_boy,R.id.tv_send_young,R.id.tv_send_old};

	public BottleSendDialog2(Context context,int sty) {
		super(context, R.style.mian_dialog);
		this.context = context;
		setCancelable(true);
		setContentView(R.layout.dialog_bottle_template_send);
		// 初始化一些必要控件
		
		initViews();

		WindowManager.LayoutParams lay = getWindow().getAttributes();
		lay.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lay.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lay); 
		//根据配置决定是否要隐藏填写
		AccountStore store=new AccountStore(context);
		// A missing or unparsable config yields 0, which keeps input mode. A value of 3 always
		// switches to the preset list, while 1 and 2 do so only for gender codes 384 and 385
		// respectively. For example, confstyle 1 with gender 385 stays in input mode.
		int confstyle=NumberParser.toInt(store.getConfig("sendsty"),0);
		int sex=store.getUser().getGender();
		boolean needBuySty=(confstyle==3)||	(confstyle==1&&sex==384) ||(confstyle==2&&sex==385);
		if(!needBuySty){
			 setInputVisible(true);
		}else{
			setInputVisible(false);
			loadBottleWords();
			// The early return skips the coin bar lookups and the chip listeners, so in list mode
			// selectedIndex and selectedCoins keep their default of 0.
			return;
		}
		
		 
		 numberBar=(LinearLayout)findViewById(R.id.bar_number);
		 tipsText=(TextView)findViewById(R.id.tv_sty_tips);
		 minusButton=(TextView)findViewById(R.id.tv_minus);
		 numberText=(TextView)findViewById(R.id.tv_number);
		 plusButton=(TextView)findViewById(R.id.tv_plus);
		 numberTipText=(TextView)findViewById(R.id.tv_number_tip);
		 minusButton.setOnClickListener(this);
		 plusButton.setOnClickListener(this);  
		 // sty picks the preset. 1 preselects chip 0, 2 preselects chip 3 or 6 by gender and
		 // charges minCoins, and 3 shows the coin stepper. 0 and any other value leave
		 // selectedCoins at 0.
		 if(sty==0){
			 tipsText.setText("缘分从这此开始......");
		 }else if(sty==1){
			 findViewById(R.id.lay_sty_xinqing).setVisibility(View.VISIBLE);
			 ((TextView) findViewById(styleIds[0])).setBackgroundResource(R.drawable.bg_hello_select); 
			 tipsText.setText("");
		 }else if(sty==2&&store.getUser().getGender()==384){
			 findViewById(R.id.lay_sty_woman).setVisibility(View.VISIBLE);
			 ((TextView) findViewById(styleIds[3])).setBackgroundResource(R.drawable.bg_hello_select); 
			 selectedIndex=3;
			 tipsText.setText("需要"+minCoins+"个金币");
			 selectedCoins= minCoins;
		 }else if(sty==2&&store.getUser().getGender()==385){
			 findViewById(R.id.lay_sty_man).setVisibility(View.VISIBLE);
			 ((TextView) findViewById(styleIds[6])).setBackgroundResource(R.drawable.bg_hello_select); 
			 selectedIndex=6; 
			 tipsText.setText("需要"+minCoins+"个金币");
			 selectedCoins=minCoins;
		 }else if(sty==3){
			 tipsText.setText("发起提问瓶");  
			setMinCount(minCoins);
		 }
		 for(int i=0;i<styleIds.length;i++){
			((TextView) findViewById(styleIds[i])).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Acts like a radio group: the tapped chip gets the selected background and
					// every other chip is cleared, including chips in groups that are hidden.
					for(int j=0;j<styleIds.length;j++){
						if(v.getId()==styleIds[j]){
							((TextView) findViewById(styleIds[j])).setBackgroundResource(R.drawable.bg_hello_select); 
							selectedIndex=j;	
						}else{
							((TextView) findViewById(styleIds[j])).setBackgroundResource( R.color.transparent); 
						}
						
					}
				}
			});
		}
	 
		
	}

	private TextView minusButton;
	private TextView plusButton;
	private TextView numberText;
	public LinearLayout numberBar;
	private TextView numberTipText;
	public TextView tipsText;

	private void initViews() {
		inputLayout=(LinearLayout)findViewById(R.id.et_lay);
		listLayout=(LinearLayout)findViewById(R.id.list_lay);
		
		
		contentInput = (EditText) findViewById(R.id.et_uname); 
		 
		messageAdapter=new ArrayAdapter<String>(context, R.layout.item_message_bottle, messages);
		messageList=(ListView)findViewById(R.id.msgList);
		messageList.setAdapter(messageAdapter);
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only visible rows exist as children, so child i stands for adapter position
				// firstVisible + i. For example, with first visible position 5, tapping position 7
				// highlights child 2 and clears the rest.
				for(int i=0;i<parent.getChildCount();i++){ 
					View child=parent.getChildAt(i);
					if(position==parent.getFirstVisiblePosition()+i){
						child.setBackgroundColor(Color.parseColor("#eeeeee"));
					}else{
						child.setBackgroundColor(0);
						} 
				}
				// Tapping a preset copies it into contentInput, because OK always sends
				// contentInput's text.
				contentInput.setText(messages.get(position));
			}
			
		});
		okButton = (Button) findViewById(R.id.btn_ok);
		cancelButton = (Button) findViewById(R.id.btn_cancel); 
	 
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Because the text is trimmed, whitespace-only text counts as empty and shows the
				// toast instead of sending. The dialog closes only after onSend returns.
				String content= contentInput.getText().toString().trim();
				if (!content.equals("")) {
					onSend(content,selectedIndex,selectedCoins); 
					dismiss();
				}else{
					Toast.makeText(context, "瓶子是空的，说点什么吧", Toast.LENGTH_SHORT).show();
				}
				 
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCancelClick();
				dismiss();
			}
		});
	 
		
	}
	/**设置可见。true：填写状态
	 * @param flag
	 */
	private void setInputVisible(boolean flag){
    	// viewMode records which mode is shown: 0 for the input form and 1 for the preset list.
    	// The field starts at 1 until the constructor calls this method.
    	if(flag){
    		inputLayout.setVisibility(View.VISIBLE);
    		listLayout.setVisibility(View.GONE);
    		viewMode=0;
    	}else{
    		inputLayout.setVisibility(View.GONE);
    		listLayout.setVisibility(View.VISIBLE);
    		viewMode=1;
    	}
    }
	/**
	 * 获取预设文字,版本为2
	 */
	public void loadBottleWords(){
		
		ResponseHandler handler=new ResponseHandler(context, new ResponseHandler.Callback2() {
			
			@Override
			public void onResponse(int requestCode, Object attach, String requestTag) {
				// Only a successful reply (code 1) to this request is handled. Any other code
				// leaves the list empty and the input hidden.
				if(requestTag.equals("GetBottleWords")&&requestCode==1){
					// An empty reply falls back to the input form so the user can still type,
					// though the chips and coin bar stay unwired.
					if(TextUtils.isEmpty(attach.toString())){
						setInputVisible(true);
					}else{
						// Presets arrive as one string separated by semicolons, so "a;b" adds two
						// rows. Entries are appended, so repeated calls add duplicates.
						for(String item:attach.toString().split(";")){
							messages.add(item);
						}
						messageAdapter.notifyDataSetChanged();
						//默认选中第一个消息
						messageList.post(new Runnable() {
							public void run() {
								messageList.performItemClick(messageList.getChildAt(0), 0, messageList
										.getItemIdAtPosition(0));
							}
						});
						 
						
					}
				}
			}
		}, "GetBottleWords");
		// Asks for version 2 of the preset words.
		handler.putHeader("v", "2"); 
		ApiManager.getInstance().dispatch(handler);
	}
	/** 显示金币数量栏
	 * @param minCount 至少需要多少个金币
	 */
	public void setMinCount(int minCount){
		 // Resets selectedCoins to the minimum and marks the minus button selected to show the
		 // floor is reached. This needs the input-mode views that the constructor looks up.
		 numberBar.setVisibility(View.VISIBLE); 
		 minCoins=minCount;
		 selectedCoins=minCount;
		 numberTipText.setText("币（至少"+minCount+"个）");
		 numberText.setText(minCount+"");
		 minusButton.setSelected(true);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		 
		case R.id.tv_minus:
			// Coins move in steps of minCoins and never drop below it. For example, with minCoins
			// 10, plus twice gives 30, minus gives 20, and minus again gives 10 and marks minus
			// selected; a further minus does nothing.
			if(selectedCoins > minCoins){
				selectedCoins=selectedCoins-minCoins;
				numberText.setText(selectedCoins+"");
				if(selectedCoins<=minCoins){
					minusButton.setSelected(true);
				}
			}
			break;
		case R.id.tv_plus:
			// No upper bound is applied here.
			selectedCoins=selectedCoins+minCoins;
			numberText.setText(selectedCoins+"");
			if(selectedCoins>minCoins){
				minusButton.setSelected(false);
			} 
			break;
		}
		
	}
	/**
	 * 点击确定发送
	 * @param content 发送的内容
	 * @param sty  样式下标
	 * @param money 红包数
	 */
	public abstract void onSend(String content,int sty, int money);

	/**
	 * 点击取消
	 */
	public abstract void onCancelClick();

}
