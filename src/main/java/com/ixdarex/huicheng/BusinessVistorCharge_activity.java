/*
 * Shows a visitor recharge form in which the user picks a residential area and a recharge amount
 * from two drop-down popup lists and types a phone number. onCreate inflates both popup content
 * views once, wires every click handler, and leaves the PopupWindow objects null. Each PopupWindow
 * is created on the first tap of its anchor row and reused after that. A list item tap closes the
 * popup and writes the choice into the form. onClick reads all three inputs, then either goes back
 * to the user centre or passes the inputs to the payment report.
 */
package com.ixdarex.huicheng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BusinessVistorCharge_activity extends Activity implements OnClickListener{
	ImageView recharge_back;
	private LinearLayout visitor_config;
	private RelativeLayout chooseCellName_layout,recharge_num,recharMount_layout,alipay_recharge,weixin_recharge;
	private LinearLayout chooseCellNameLayout,rechargeMountLayout;
	private ListView cellNames_pop_listView, rechargeMounts_pop_listView;
	private View cellName_popView, rechargeMount_popView;
	private PopupWindow cellName_popupWindow, rechargeMount_popupWindow;
	private EditText recharge_phone_num;
	private TextView cellNameText,rechargeMountText,valid_period;
	LayoutInflater layoutInflater ;
	/**
	 * Display names for the area popup; the list position picked is used directly as an index into
	 * this array.
	 */
	private String [] popupWindowCellNames = {"小区一","小区二","小区三","小区四","小区五","小区六","小区七","小区八"};
	/**
	 * Recharge options; the text up to and including the first "元" is what the form shows as the
	 * chosen amount.
	 */
	private String [] popupWindowChargeNums = {"10元，+10天","20元，+30天","30元，+50天","50元，+80天","100元，+200天"};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.business_visitor_charge_activity);
		layoutInflater =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		visitor_config = (LinearLayout)findViewById(R.id.visitor_config);
		
		chooseCellName_layout = (RelativeLayout)visitor_config.findViewById(R.id.select_residence_name);
		// The popup content views are inflated here, before any tap, so their ListViews exist and
		// can get item listeners during onCreate.
		cellName_popView = LayoutInflater.from(this).inflate(R.layout.choose_cell_popupwindow, null);
		chooseCellNameLayout = (LinearLayout)chooseCellName_layout.findViewById(R.id.chooseCellNameLayout);
		cellNames_pop_listView = (ListView)cellName_popView.findViewById(R.id.choose_cell_popupwindow_display);
		cellNameText = (TextView)chooseCellName_layout.findViewById(R.id.chooseCellName_text);
		
		recharge_num = (RelativeLayout)visitor_config.findViewById(R.id.recharge_num);
		recharge_phone_num = (EditText)visitor_config.findViewById(R.id.recharge_phone_num);
		
		recharMount_layout = (RelativeLayout)visitor_config.findViewById(R.id.recharge_mount);
		rechargeMount_popView = LayoutInflater.from(this).inflate(R.layout.recharge_mount_popupwindow, null);
		rechargeMountLayout = (LinearLayout)recharMount_layout.findViewById(R.id.recharge_mount_Layout);
		rechargeMounts_pop_listView = (ListView)rechargeMount_popView.findViewById(R.id.recharge_mount_popupwindow_display);
		rechargeMountText = (TextView)recharMount_layout.findViewById(R.id.choose_recharge_mount_text);
		valid_period = (TextView)recharMount_layout.findViewById(R.id.valid_period);
		
		alipay_recharge = (RelativeLayout)visitor_config.findViewById(R.id.alipay_recharge);
		weixin_recharge = (RelativeLayout)visitor_config.findViewById(R.id.weixin_recharge);
		recharge_back = (ImageView)findViewById(R.id.recharge_back);
		chooseCellName_layout.setOnClickListener(this);
		recharge_num.setOnClickListener(this);
		recharge_back.setOnClickListener(this);
		alipay_recharge.setOnClickListener(this); 
		weixin_recharge.setOnClickListener(this); 
		// Tapping the inner row toggles the area popup; the outer chooseCellName_layout goes to
		// the activity's onClick instead.
		chooseCellNameLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				initPopupWindow_CellName();
			}
		});
		cellNames_pop_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// cellName_popupWindow cannot be null here because the list is only visible inside
				// the popup that initPopupWindow_CellName created.
				cellName_popupWindow.dismiss();
				cellNameText.setText(popupWindowCellNames[position]);
			}
		});
		rechargeMountLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				initPopupWindow_RechargeMount();
			}
		});
		rechargeMounts_pop_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				rechargeMount_popupWindow.dismiss();
				// Keeps the text through "元": for "20元，+30天" indexOf gives 2, so substring(0,3) is
				// "20元"; an option without "元" gives indexOf -1 and an empty string.
				String money = popupWindowChargeNums[position].substring(0,popupWindowChargeNums[position].indexOf("元")+1);
				rechargeMountText.setText(money);
			}
		});
	}
	
	/*弹出小区名的popwin*/
	private void initPopupWindow_CellName() {
		// A new adapter is set on every tap; it reads the fixed array, so the rows stay the same.
		PopupWindowAdapter_CellName adapter = new PopupWindowAdapter_CellName();
		cellNames_pop_listView.setAdapter(adapter);
		if (cellName_popupWindow == null) {
			// Built on first use, when the anchor has been laid out, so getWidth gives the real
			// row width and the popup matches it; the focusable flag lets the popup take touches.
			cellName_popupWindow = new PopupWindow(cellName_popView,chooseCellNameLayout.getWidth(),LayoutParams.WRAP_CONTENT,true);
			// A non-null background lets the PopupWindow close itself when the user touches
			// outside it.
			cellName_popupWindow.setBackgroundDrawable(new BitmapDrawable()); 
		}
		// Tapping the anchor while the popup is open closes it, so the row acts as a toggle.
		if(cellName_popupWindow.isShowing()){
			cellName_popupWindow.dismiss();
		}else{
			// The offset of -10 pulls the popup 10 pixels up so it overlaps the anchor's bottom
			// edge.
			cellName_popupWindow.showAsDropDown(chooseCellNameLayout,0,-10); 
		}
	}
	/*Popwindow显示adapter*/
	private class PopupWindowAdapter_CellName extends BaseAdapter {
		@Override
		public int getCount() {
			return popupWindowCellNames.length;
		}
		@Override
		public Object getItem(int position) {
			return popupWindowCellNames[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row keeps its ViewHolder in its tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.home_popupwindow_item,null);
			    holder = new ViewHolder();
			    holder.name = (TextView)convertView.findViewById(R.id.home_popupwindow_item_name);
			    convertView.setTag(holder);
			} else {
			    holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(popupWindowCellNames[position]);
			return convertView;
		}
		class ViewHolder {
			TextView name;
		}
	} 

	/*弹出充值金额的popwin*/
	private void initPopupWindow_RechargeMount() {
		PopupWindowAdapter_RechargeMount adapter = new PopupWindowAdapter_RechargeMount();
		rechargeMounts_pop_listView.setAdapter(adapter);
		if (rechargeMount_popupWindow == null) {
			// Same lazy set-up as the area popup, sized to the width of the amount row.
			rechargeMount_popupWindow = new PopupWindow(rechargeMount_popView,rechargeMountLayout.getWidth(),LayoutParams.WRAP_CONTENT,true);
			rechargeMount_popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}
		if(rechargeMount_popupWindow.isShowing()){
			rechargeMount_popupWindow.dismiss();
		}else{
			rechargeMount_popupWindow.showAsDropDown(rechargeMountLayout,0,-10); 
		}
	}
	/*Popwindow显示adapter*/
	private class PopupWindowAdapter_RechargeMount extends BaseAdapter {
		@Override
		public int getCount() {
			return popupWindowChargeNums.length;
		}
		@Override
		public Object getItem(int position) {
			return popupWindowChargeNums[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.recharge_mount_popupwindow_item,null);
			    holder = new ViewHolder();
			    // The amount item layout must contain a view with this id; otherwise holder.name
			    // is null and setText throws.
			    holder.name = (TextView)convertView.findViewById(R.id.home_popupwindow_item_name);
			    convertView.setTag(holder);
			} else {
			    holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(popupWindowChargeNums[position]);
			return convertView;
		}
		class ViewHolder {
			TextView name;
		}
	}
	
	
	@Override
	public void onClick(View arg0) {
		Intent myIntent = new Intent();
		// All three inputs are read before the switch, so every branch sees the values on screen
		// at the moment of the tap.
		String cellName = cellNameText.getText().toString();
		String rechargeMount = rechargeMountText.getText().toString();
		String phoneNum = recharge_phone_num.getText().toString();
		switch (arg0.getId()) {
		case R.id.recharge_back:
			// Starts the user centre as a new activity; this activity is not finished and stays on
			// the back stack.
			myIntent.setClass(BusinessVistorCharge_activity.this, UserCenter_activity.class);
			startActivity(myIntent);
			break;
		case R.id.alipay_recharge:		/*点击支付宝充值*/
			setPayResult2Server(cellName,rechargeMount,phoneNum);
			break;
		case R.id.weixin_recharge:		/*点击微信充值*/
			
			break;
			
		}
	}
	
	/*小区名、充值金额、手机号码的支付结果上报，目前直接返回0*/
	private int setPayResult2Server(String cellName,String rechargeMount,String phoneNum) {
		return 0;
	}
}
