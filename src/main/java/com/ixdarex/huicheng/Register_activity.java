/*
 * Drives a phone-number verification screen: the user enters a number, requests a code over TCP,
 * then types that code to log in. Tapping the get-code button checks and saves the number, builds
 * an encrypted request in getVerifyCode, and starts a 60-second countdown that locks the button.
 * The server reply arrives on myHandler, which reads the message id and result from fixed byte
 * offsets and keeps the returned code in verifyCode_fromServer. Tapping the login button compares
 * the typed code with that stored value. On a match it clears the local door table, saves the
 * login flag and opens the entrance-guard screen, while mHandler only shows or hides the network
 * warning bar.
 */
package com.ixdarex.huicheng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huicheng.provider.DBHelper;
import com.huicheng.utils.AppUtils;
import com.huicheng.utils.Utils;

public class Register_activity extends Activity implements OnClickListener{
	public static final String TAG = "RejisterPage";
	TextView register_tips;
	EditText phoneNum_ediText;
	EditText verification_ediText;	
	ImageView back_imageView;
	RelativeLayout net_tips;
	Button getCode_btn;
	Button register_btn;
	String phoneNum;
	String verifyCode;
	int verifyCode_fromServer = -1; // 收到服务器的验证码之前，不与任何输入相同
	
	public String ip = "www.iotgate.example";
	public int port = GlobalConstants.serverPort_register;
	
	/**
	 * Countdown shared by the click handler, which starts it after a request is sent, and by
	 * myHandler, which cancels it when the server reports result 2.
	 */
	private TimeCount timeCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//initialize the window
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_page_activity); 
		// 60 * 1000 ms in total with a 1000 ms tick gives about 60 button updates, one per second.
		timeCount = new TimeCount(60 * 1000, 1000);
		
		// Views must be looked up before the listeners below are attached, or the fields would
		// still be null.
		initializeViews();
		
		net_tips.setOnClickListener(this);
		getCode_btn.setOnClickListener(this);
		register_btn.setOnClickListener(this);
		
		// 所有后台线程在此处理
		mHandler = new MyHandler();
		// Receives the reply that NetOpFunc.SendMsgByTcp delivers for getVerifyCode; the raw bytes
		// come under the key NetRcvData.
		myHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				Log.e(TAG, "myHandler : ");
				
				byte[] rcvData = msg.getData().getByteArray("NetRcvData");
				
				Log.e(TAG, "rcvData len : " + rcvData.length);
				
				// Message id is a big-endian short at offsets 4 and 5, and masking stops sign
				// extension: bytes 0x01, 0x80 give 0x100 | 0x80 = 384, where an unmasked 0x80
				// would turn into -128 and flood the high bits.
				short msgId = (short) (((rcvData[4]<<8) & 0xff00) |  (rcvData[5] & 0x00ff));
				Log.e(TAG, "Received Msg: " + msgId);
				switch (msgId) 
				{		
				case GlobalConstants.SERVER_APP_VERIFY_CODE_ACK: {
					// Result is a big-endian int at offsets 44 to 47; the top byte needs no mask
					// because the shift by 24 already fills the high bits.
					int result = (rcvData[44] << 24) + ((rcvData[45] << 16) & 0x00ff0000) + ((rcvData[46] << 8) & 0x0000ff00)   
							+ (rcvData[47] & 0x000000ff);

					Log.e(TAG, "Received result: " + result);
					
					switch(result){
					case 0:
						Toast.makeText(Register_activity.this, "验证码已发送，请注意查收", Toast.LENGTH_LONG).show();
						// Result 0 carries the code as a big-endian int at offsets 48 to 51;
						// storing it here is what lets a later login tap match.
						verifyCode_fromServer = (rcvData[48] << 24) + ((rcvData[49] << 16) & 0x00ff0000) + ((rcvData[50] << 8) & 0x0000ff00)   
								+ (rcvData[51] & 0x000000ff);
						break;
					case 1:
						Toast.makeText(Register_activity.this, "未知的错误", Toast.LENGTH_LONG).show();
						break;
					case 2:
						// Cancelling stops the per-second button updates of the countdown.
						timeCount.cancel();
						Toast.makeText(Register_activity.this, "未登录的手机号,请先到管理处登录手机号！", Toast.LENGTH_LONG).show();
						break;
					default:
						break;
					}
					
					// The channel is closed after any verify-code reply, whatever its result.
					NetOpFunc.StopTcpChannel();
				}
					break;
				default:
					break;
				}
		
				super.handleMessage(msg);
			}
		};
		// 返回键
		ImageView back_img = (ImageView) findViewById(R.id.register_page_back);
		// The back arrow opens the user-centre screen as a new activity rather than finishing this
		// one.
		back_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到用户中心界面
				Intent intent = new Intent(Register_activity.this, UserCenter_activity.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//检查当前网络状态
		boolean isNetViable = checkNetworkAvailable(this);
		if (isNetViable == true) {
			// Runs on every resume, so coming back from system settings re-checks the network and
			// updates the warning bar through mHandler.
			Message msg = mHandler.obtainMessage();
			msg.what = 289; // 网络可用，隐藏网络提示信息
			mHandler.sendMessage(msg); 
		} else {
			Message msg = mHandler.obtainMessage();
			msg.what = 290; // 网络不可用，需要弹出网络异常提示信息
			mHandler.sendMessage(msg); 
		}
	}
	
	
	private void initializeViews() {
		register_tips = (TextView) findViewById(R.id.register_tip);
		// The stored flag picks the tip text: a logged-in user sees the saved number, everyone
		// else sees the login instructions.
		boolean login_seccess = (Boolean) AppUtils.getValue(this, "login_seccess", false);
		if (login_seccess){
			String phoneNum = (String) AppUtils.getValue(this, "phoneNum", "");
			String tipString = "您当前登陆使用的手机号码是："  + phoneNum + "，如果要更换，请重新执行下面的登录流程。";
			register_tips.setText(tipString);
		}else {
			String tipString = "请您输入手机号码，在点击“获取验证码”后，我们会给您发送短信，填写短信中的验证码，点击登录即可。如果登录时提示“手机号码没有注册”，请让有注册的用户使用“添加亲友号码”功能增加您的手机号码，或到小区物业管理处注册，多谢！";
			register_tips.setText(tipString);
		}

		net_tips = (RelativeLayout) findViewById(R.id.register_net_tips);
		// Only shows the bar here; hiding it is left to onResume, which runs after onCreate.
		if (!checkNetworkAvailable(this)) { //提示用户网络断开，然后触发开启网络设置界面
			net_tips.setVisibility(View.VISIBLE);
		}
		back_imageView = (ImageView) findViewById(R.id.register_back); 
		phoneNum_ediText = (EditText) findViewById(R.id.phoneNum_input);
		verification_ediText = (EditText) findViewById(R.id.verification_input);
		getCode_btn = (Button) findViewById(R.id.get_code_btn);
		register_btn = (Button) findViewById(R.id.register_btn);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_net_tips: {
			Intent intent = null;
			// Builds above API 13 open the general settings screen, older ones the wireless
			// settings.
			if (Build.VERSION.SDK_INT > 13) { //判断手机当前安卓版本号
				intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			}else{
				intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			}
			startActivity(intent);
		}
			break;
		case R.id.get_code_btn: 
			// Empty input and numbers rejected by Utils.isMobileNO stop here without sending; a
			// valid number is saved before the request, so it is kept even if sending fails.
			phoneNum = phoneNum_ediText.getText().toString();
			if(phoneNum == null || phoneNum.equals("")){
				Toast.makeText(this, "手机号不能为空", Toast.LENGTH_LONG).show();
			}else {
				boolean mobileNO = Utils.isMobileNO(phoneNum);
				if(mobileNO == false){
					Toast.makeText(this, "手机号格式错误,请输入正确的手机号码", Toast.LENGTH_LONG).show();
					break;
				}else {
					AppUtils.setValue(this, "phoneNum", phoneNum);//保存用户输入的手机号
					// 向服务器发送请求
					try {
						getVerifyCode(phoneNum);
						// The countdown starts only if getVerifyCode returns without throwing; an
						// exception shows the retry toast instead.
						timeCount.start();// 开启倒计时
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, "获取验证码失败，请稍后重试", Toast.LENGTH_LONG).show();
					}
				} 
			}
			break;
		case R.id.register_btn: {
			// The typed code must pass Utils.checkCode before Integer.valueOf parses it.
			verifyCode = verification_ediText.getText().toString();
			if(verifyCode == null || verifyCode.equals("")){
				Toast.makeText(this, "手机号和验证码不能为空", Toast.LENGTH_LONG).show();
			}else {
				boolean validCode = Utils.checkCode(verifyCode);
				if(validCode == false){
					Toast.makeText(this, "验证码格式错误，请重新输入", Toast.LENGTH_LONG).show();
					break;
				}
				int verify_Code = Integer.valueOf(verifyCode);
				// 验证码正确，开启登录流程
				if((verify_Code == verifyCode_fromServer)){
					// 清空本地数据库中的门禁数据
					DBHelper dbHelper = new DBHelper(this);
					// Old door rows are deleted before login so the next screen starts from an
					// empty DoorTable.
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					if(db != null){
						db.delete("DoorTable", null, null);
					}
					dbHelper.close();
					// phoneNum here comes from the last get-code tap, not from the field's current
					// text.
					Intent intent = new Intent(this,EntranceGuard_activity.class);
					intent.putExtra("phoneNum_register", phoneNum);
					// 设置登录成功状态
					AppUtils.setValue(this, "login_seccess", true);
					startActivity(intent);
					
				}
				else if (verify_Code == 123456 && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
					//提供验证码方便测试（仅限可调试的版本）
					phoneNum = phoneNum_ediText.getText().toString();
					AppUtils.setValue(this, "phoneNum", phoneNum); //保存用户输入的手机号
					// 清空本地数据库中的门禁数据
					DBHelper dbHelper = new DBHelper(this);
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					if(db != null){
						db.delete("DoorTable", null, null);
					}
					dbHelper.close();
					Intent intent = new Intent(this,EntranceGuard_activity.class);
					intent.putExtra("phoneNum_register", phoneNum);
					// 设置登录成功状态
					AppUtils.setValue(this, "login_seccess", true);
					startActivity(intent);
				}else {
					Toast.makeText(this, "验证码填写错误，请重新输入", Toast.LENGTH_LONG).show();
				}
			}
		}
			break;

		default:
			break;
		}
	}
	
	/*
	 * 自定义一个内部非静态类TimeCount
	 */
	class TimeCount extends CountDownTimer{
		public TimeCount(long millisInFuture, long countDownInterval){
			super(millisInFuture, countDownInterval);
		}
		/**
		 * Each tick disables the button and shows whole seconds left, e.g. 59000 ms left shows 59;
		 * onFinish then restores the resend label and makes the button clickable again.
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			getCode_btn.setClickable(false);
			getCode_btn.setText(millisUntilFinished / 1000 + "秒后重新发送");
		}

		@Override
		public void onFinish() {
			getCode_btn.setText("重新发送验证码");
			getCode_btn.setClickable(true); // 重新发送验证码
		}
	}
	
	/**
	 * Builds a request of a header, the phone number as a long and a zero reserved int, pads and
	 * encrypts it, then sends it; the reply comes back later on myHandler, and the return value is
	 * always 0.
	 */
	public int getVerifyCode(String phoneNum) throws Exception{
		
		byte[] buf = new byte[256];
		short len = 0;
		
		// Long.valueOf throws on a non-numeric string; the caller catches that and shows the
		// failure toast.
		long phone = Long.valueOf(phoneNum);	
		int reserved = 0;
		short app_version_code = (short)Utils.getVersionCode(this);
		String app_version_name = Utils.getVersionName(this);
		short app_version = Utils.string2Short(app_version_name);
		Log.e(TAG, "phone :" + phone);
		Log.e(TAG, "app_version_code :" + app_version_code);
		/* N.B. 
		 * 加入UserId, App_Version
		 * 填充数据包头
		 */
		byte[] user_id = new byte[16];
		byte[] def_str = new byte[16];
		def_str[0] = (byte) 0xff;
		def_str[1] = (byte) 0xff;
		def_str[2] = (byte) 0xff;
		def_str[3] = (byte) 0xff;
		def_str[4] = (byte) 0xff;
		def_str[5] = (byte) 0xff;
		def_str[6] = (byte) 0xff;
		def_str[7] = (byte) 0xff;
		def_str[8] = (byte) 0xff;
		def_str[9] = (byte) 0xff;
		def_str[10] = (byte) 0xff;
		def_str[11] = (byte) 0xff;
		// The return value of each ConstructNetPack call is added to len, which then serves as the
		// next write offset, so the fields are laid out in call order.
		len += NetOpFunc.ConstructNetPack_MsgHead(buf, buf.length, 0, GlobalConstants.APP_SERVER_VERIFY_CODE_REQUEST, user_id, def_str, app_version);
		/*
		 *  填充用户手机id == > phone
		 */
		len += NetOpFunc.ConstructNetPack_long(buf, buf.length, len, phone);
		// After the reserved int, the total len minus 16 is written at offset 16 as the body
		// length; for example, a len of 40 stores 24.
		len += NetOpFunc.ConstructNetPack_int(buf, buf.length, len, reserved);
		/* 设置数据包包体的长度 */
		NetOpFunc.ConstructNetPack_short(buf, buf.length, 16, (short)(len-16));		
		
		Log.e(TAG, "len :" + len);

		//AES加密
		int buffSendLen = 0;  // 要发送出去的数据，建议在加密前先做字节对齐，防止加密出错。按照16字节分段加密，不够的补零。
		// Rounds len up to a multiple of 16: 37 gives 37 + 16 - 5 = 48, while 32 stays 32.
		if ((len % 16) != 0) {
			buffSendLen = len + 16 - (len % 16);
		} else {
			buffSendLen = len;
		}
		byte[] bufSend = new byte[buffSendLen];
		for (int i = 0; i < len; i++) {
			bufSend[i] = buf[i]; //拷贝要发送的数据
		}
		if (len < buffSendLen) {
			for (int i = len; i < buffSendLen; i++) {
				bufSend[i] = (byte) 0x00; //加密前：补零
			}
		}
		
		Log.e(TAG,"buffSendLen : " + buffSendLen);
		byte[] bufSend_encrypt = Utils.encrypt(bufSend); //加密

		// The length passed is the padded length buffSendLen, and replies go to myHandler.
		NetOpFunc.SendMsgByTcp(myHandler,ip, port, bufSend_encrypt, buffSendLen); //发送给服务器数据
		
		return 0;
	}
	
	/**
	 * 检测当前网络是否连接　需要: ACCESS_NETWORK_STATE and INTERNET
	 * 
	 * @param context
	 * @return true 当前网络可用
	 */
	public static boolean checkNetworkAvailable(Context context) {
		// Returns true at the first connected network that is Wi-Fi or mobile; other connected
		// types are skipped, and a null manager or a null network list gives false.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null ) {
			NetworkInfo[] info = manager.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED){
						NetworkInfo netWorkInfo = info[i];
						if (netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
								return true;
						} else if (netWorkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
								return true;
						}
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Created in onCreate, so it handles messages on the UI thread; 289 hides the warning bar, 290
	 * shows it, and other values are ignored.
	 */
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what) 
			{
			case 289: 
				net_tips.setVisibility(View.GONE);		
				break;
			case 290: 
				net_tips.setVisibility(View.VISIBLE);		
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Assigned in onCreate, which the activity lifecycle runs before onResume posts to it.
	 */
	public MyHandler mHandler;
	public Handler myHandler;
}
