/*
 * Shows the user center screen without a title bar and opens the login, business visitor charge or
 * common question screen for the button that was tapped.
 */
package com.ixdarex.huicheng;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

public class UserCenter_activity extends Activity implements OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or Android throws when the
		// feature is requested.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_center_activity);
		
		findViewById(R.id.user_register).setOnClickListener(this);
		findViewById(R.id.visitor_config).setOnClickListener(this);
		findViewById(R.id.problem_help).setOnClickListener(this);
	}
	
	/* 实现onClick方法 */
	@Override
	public void onClick(View arg0) {
		// Only the three views registered in onCreate send clicks here, so each click sets one
		// target class before startActivity.
		Intent myIntent = new Intent();
		switch (arg0.getId()) {
			case R.id.user_register:		/*用户登录*/
				myIntent.setClass(UserCenter_activity.this, Register_activity.class);
				break;
			case R.id.visitor_config:		/*商务访客充值*/
				myIntent.setClass(UserCenter_activity.this, BusinessVistorCharge_activity.class);
				break;
			case R.id.problem_help:		/*常见问题*/
				myIntent.setClass(UserCenter_activity.this, CommonQuestionHelp_activity.class);
				break;
		}
		startActivity(myIntent);
	}
}
