/*
 * Shows the user's doors and keeps them in step with a remote server over encrypted TCP. On
 * create, it counts the rows behind Doors.CONTENT_URI. If there are none, it asks the server for
 * the door list; otherwise it shows the door fragment at once. Every reply reaches myHandler as a
 * byte array under "NetRcvData". The handler reads a big-endian message id and then does one of
 * three things: stores parsed door records and builds the fragment, updates online states in
 * DoorTable and the fragment, or briefly marks an opened door. Both request builders write a
 * header, body fields and the body length at offset 16, zero-pad to a multiple of 16 bytes and
 * encrypt before sending.
 */
package com.ixdarex.huicheng;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.Toast;

import com.huicheng.bean.DoorInfo;
import com.huicheng.provider.DBHelper;
import com.huicheng.provider.Doors;
import com.huicheng.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class EntranceGuard_activity extends Activity implements
		OnTabChangeListener {
	/**
	 * Time of the last back press, in milliseconds. It starts at 0, so the first press always
	 * lands in the toast branch of onKeyDown.
	 */
	private long exitTime = 0;
	private FrameLayout frameLayout_service;
	private FrameLayout FrameLayout_flat;
	private ImageView register_logo;
	private TabHost mTabHost;
	public static final String TAG = "EntranceGuard_activity";
	/**
	 * Local what-codes that onResume posts to mHandler; they are only compared against msg.what.
	 */
	private static final int ISNET = 0x123;
	private static final int NONET = 0x124;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	/**
	 * Each successful door-info reply appends to this list, and addData2DB then inserts every
	 * entry it holds.
	 */
	List<DoorInfo> doorInfoList;
	RelativeLayout net_tips;
	String phoneNum_register;
	public String ip = "gate-server.example";
	/**
	 * Door-info requests go to port_doorInfo and status queries to port_doorOnLine. port_doorOpen
	 * is only handed to the fragment in initFragments.
	 */
	public int port_doorInfo = GlobalConstants.serverPort_doorInfo;
	public int port_doorOpen = GlobalConstants.serverPort_doorOpen;
	public int port_doorOnLine = GlobalConstants.serverPort_doorOnLine;
	/**
	 * mHandler only toggles the network banner, while myHandler receives every TCP reply and is
	 * passed to both SendMsgByTcp and the fragment.
	 */
	public MyHandler mHandler;
	public Handler myHandler;
	int moderm_flag = 0;

	/**
	 * Stays null until initFragments runs; the online and open reply branches call
	 * refreshDoorStatus on it.
	 */
	private Flat_Fragment flat_Fragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate");
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.entrance_guard_activity);
		FrameLayout_flat = (FrameLayout) findViewById(R.id.tab1);

		fragmentManager = getFragmentManager();
		setupTabs();
		// queryInfoFromServer parses this with Long.valueOf, so a missing or non-numeric extra
		// throws there; the try block around that call catches it.
		phoneNum_register = getIntent().getStringExtra("phoneNum_register");
		doorInfoList = new ArrayList<DoorInfo>();
		
		getSrcId();

		register_logo = (ImageView) findViewById(R.id.register_logo);
		net_tips = (RelativeLayout) findViewById(R.id.entrance_net_tips);

		// 离网检测
		if (!checkNetworkAvailable(this)) {

			// onResume sets the banner again through mHandler, so this only covers the time before
			// the first resume.
			net_tips.setVisibility(View.VISIBLE);

		}

		mHandler = new MyHandler();
		// Runs on the looper of the thread that built it, here the main thread, so it may touch
		// views and fragments directly.
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				Log.e(TAG, "myHandler : ");
				Bundle bundle = msg.getData();
				byte[] rcvData = bundle.getByteArray("NetRcvData");
				// The message id sits at bytes 4 and 5, so shorter or missing payloads are passed
				// straight to the base handler.
				if (rcvData == null || rcvData.length < 6) {
					super.handleMessage(msg);
					return;
				}
				Log.e(TAG, "rcvData len : " + rcvData.length);
				// 从信息体中取出消息ID
				byte[] byte_msgId = new byte[2];
				byte_msgId[0] = rcvData[4];
				byte_msgId[1] = rcvData[5];
				// Masking keeps a negative low byte from sign-extending over the high byte; for
				// example, bytes 0x12 and 0x9A give 0x129A.
				short msgId = (short) ((byte_msgId[0] << 8 & 0xff00) | (byte_msgId[1] & 0xff));
				Log.e(TAG, "Received Msg: " + msgId);
				switch (msgId) {
				case GlobalConstants.SERVER_APP_DOOR_INFO_ACK:
					// 显示门的列表
					int result_DoorInfo = rcvData.length < 56 ? -1 : (rcvData[44] << 24)
							+ (rcvData[45] << 16 & 0xff0000)
							+ (rcvData[46] << 8 & 0xff00) + (rcvData[47] & 0xff);
					Log.e(TAG, "Received result: " + result_DoorInfo);
					switch (result_DoorInfo) {
					case 0x0:
						// 解析得到门信息
						int doorNum = (rcvData[52] << 24)
								+ (rcvData[53] << 16 & 0xff0000)
								+ (rcvData[54] << 8 & 0xff00)
								+ (rcvData[55] & 0xff);
						Log.e(TAG, "门的数目： " + doorNum);
						for (int i_DoorInfo = 0; i_DoorInfo < doorNum
								&& 184 + 128 * i_DoorInfo <= rcvData.length; i_DoorInfo++) {
							// Each record holds a 4-byte image type, a 48-byte cell name, a
							// 32-byte door name, a 16-byte device id, a 20-byte validity field, a
							// 4-byte owner type and a 4-byte cell id, which adds up to 128 bytes.
							int aucDoorImageType = (rcvData[56 + 128 * i_DoorInfo] << 24)
									+ (rcvData[57 + 128 * i_DoorInfo] << 16 & 0xff0000)
									+ (rcvData[58 + 128 * i_DoorInfo] << 8 & 0xff00)
									+ (rcvData[59 + 128 * i_DoorInfo] & 0xff);
							byte[] cellName = Arrays.copyOfRange(rcvData, 60
									+ 128 * i_DoorInfo, 60 + 128 * i_DoorInfo + 48);
							byte[] aucDoorName = Arrays.copyOfRange(rcvData, 108
									+ 128 * i_DoorInfo, 140 + 128 * i_DoorInfo);
							byte[] aucDeviceID = Arrays.copyOfRange(rcvData, 140
									+ 128 * i_DoorInfo, 156 + 128 * i_DoorInfo);
							byte[] doorvalidTime = Arrays.copyOfRange(rcvData, 156
									+ 128 * i_DoorInfo, 176 + 128 * i_DoorInfo);
							int owner_type = (rcvData[176 + 128 * i_DoorInfo] << 24)
									+ (rcvData[177 + 128 * i_DoorInfo] << 16 & 0xff0000)
									+ (rcvData[178 + 128 * i_DoorInfo] << 8 & 0xff00)
									+ (rcvData[179 + 128 * i_DoorInfo] & 0xff);
							int cell_id = (rcvData[180 + 128 * i_DoorInfo] << 24)
									+ (rcvData[181 + 128 * i_DoorInfo] << 16 & 0xff0000)
									+ (rcvData[182 + 128 * i_DoorInfo] << 8 & 0xff00)
									+ (rcvData[183 + 128 * i_DoorInfo] & 0xff);
							DoorInfo doorInfo = new DoorInfo();
							doorInfo.setDoorImageType(aucDoorImageType);
							// String.trim strips every leading and trailing character up to
							// U+0020, which includes the zero padding of these fixed fields.
							doorInfo.setCellName(new String(cellName).trim());
							doorInfo.setDoorName(new String(aucDoorName).trim());
							doorInfo.setDeviceId(aucDeviceID);
							doorInfo.setDoorValidTime(doorvalidTime);
							doorInfo.setOwnerType(owner_type);
							doorInfo.setCellId(cell_id);
							// New doors start with lastVisit 0 and online 1 until a status reply
							// overwrites onLine.
							doorInfo.setLastVisit(0);
							doorInfo.setOnline(1);
							Log.e(TAG, "=========第" + (i_DoorInfo + 1)
									+ "条门信息记录=========");
							Log.e(TAG, "图片类型: " + aucDoorImageType);
							Log.e(TAG, "小区名： " + new String(cellName).trim());
							Log.e(TAG, "门名字： " + new String(aucDoorName).trim());
							Log.e(TAG, "设备号： " + new String(aucDeviceID).trim());
							Log.e(TAG, "有效期： " + new String(doorvalidTime).trim());
							Log.e(TAG, "用户类型： " + owner_type);
							Log.e(TAG, "小区号： " + cell_id);

							doorInfoList.add(doorInfo);
						}
						Log.e(TAG, "doorInfoList len: " + doorInfoList.size());
						// 将门数据存到DB中
						addData2DB(doorInfoList);
						// 查询所有的门的状态
						try {
							// The status query runs right after the insert, so its reply can
							// update the rows just written.
							queryStatusOfDoors();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 跳转到门列表fragment
						initFragments();

						// Hide and show in one transaction leave the fragment visible.
						fragmentTransaction = fragmentManager.beginTransaction()
								.hide(flat_Fragment);
						fragmentTransaction.show(flat_Fragment)
								.commitAllowingStateLoss();

						break;
					default:

						break;
					}
					break;
				case GlobalConstants.SERVER_APP_DOOR_ONLINE_ACK:
					// The device count is at 44..47, and replies under 48 bytes count as 0. Each
					// entry is 20 bytes from byte 48: a 16-byte id plus a 4-byte state. Entry 1
					// uses bytes 68..87, so it needs 88 bytes, matching the bound 68 + 20*i.
					int deviceNum = rcvData.length < 48 ? 0 : (rcvData[44] << 24)
							+ (rcvData[45] << 16 & 0xff0000)
							+ (rcvData[46] << 8 & 0xff00) + (rcvData[47] & 0xff);
					Log.e(TAG, "Received deviceNum: " + deviceNum);
					DBHelper dbHelper = new DBHelper(EntranceGuard_activity.this);
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					for (int i = 0; i < deviceNum && 68 + 20 * i <= rcvData.length; i++) {
						// 更新门的在线状态
						byte[] deviceId = Arrays.copyOfRange(rcvData, 48 + 20 * i,
								64 + 20 * i);
						int deviceState = (rcvData[64 + 20 * i] << 24)
								+ (rcvData[65 + 20 * i] << 16 & 0xff0000)
								+ (rcvData[66 + 20 * i] << 8 & 0xff00)
								+ (rcvData[67 + 20 * i] & 0xff);
						Log.e(TAG, "Received deviceId: " + new String(deviceId).trim());
						Log.e(TAG, "Received deviceState: " + deviceState);
						String did = new String(deviceId).trim();
						ContentValues values = new ContentValues();
						values.put("onLine", deviceState);
						// The key is the trimmed id string, the same form addData2DB stores, so a
						// reply id matches the stored row.
						db.update("DoorTable", values, "deviceId = ?",
								new String[]{did});
						
						// 刷新界面
						Uri mUri = Doors.CONTENT_URI;
						String[] mProjection = { "doorImageType",
								"cellName", "doorName",
								"deviceId", "doorValidTime",
								"ownerType", "cellId",
								"onLine" };
						ContentResolver cr_Doors = getContentResolver();
						// 获取查询游标对象
						Cursor mCursor = cr_Doors.query(mUri, mProjection, "deviceId like ?",
								new String[]{did}, null);			
						String cell_Name = null;
						if (mCursor != null) {
							if (mCursor.moveToFirst()) {
								cell_Name = mCursor
										.getString(mCursor
												.getColumnIndexOrThrow("cellName"));
								flat_Fragment.refreshDoorStatus(cell_Name, deviceId,
										deviceState, 0);
							}
							mCursor.close();
						}

					}
					db.close();
					dbHelper.close();
					// 停止Tcp线程
					NetOpFunc.StopTcpChannel();
					break;
				case GlobalConstants.SERVER_APP_DOOR_OPEN_ACK:
					// Same result field as the door-info reply; replies shorter than 48 bytes give
					// -1 and skip the refresh.
					int result_OpenDoor = rcvData.length < 48 ? -1 : (rcvData[44] << 24)
							+ (rcvData[45] << 16 & 0xff0000)
							+ (rcvData[46] << 8 & 0xff00) + (rcvData[47] & 0xff);
					Log.e(TAG, "Received result: " + result_OpenDoor);
					switch (result_OpenDoor) {
					case 0x0:
						// 开门后，刷新界面
						String cellName_openDoor = null;
						// The device id is read from the reply's bytes 8 to 23, and the cell name
						// is then looked up by that id.
						byte[] deviceId_openDoor = Arrays.copyOfRange(rcvData, 8,
								24);
						String device_Id_openDoor = new String(deviceId_openDoor)
								.trim();
						Uri mUri_openDoor = Doors.CONTENT_URI;
						String[] mProjection_openDoor = { "doorImageType",
								"cellName", "doorName",
								"deviceId", "doorValidTime",
								"ownerType", "cellId",
								"onLine" };
						ContentResolver cr_Doors_openDoor = getContentResolver();
						// 获取查询游标对象
						Cursor mCursor_openDoor = cr_Doors_openDoor.query(mUri_openDoor,
								mProjection_openDoor,
								"deviceId like ?",
								new String[] { device_Id_openDoor }, null);
						if (mCursor_openDoor != null) {
							if (mCursor_openDoor.moveToFirst()) {
								cellName_openDoor = mCursor_openDoor
										.getString(mCursor_openDoor
												.getColumnIndexOrThrow("cellName"));
								// The last argument is 1 here and goes back to 0 two seconds later
								// through the delayed call below.
								flat_Fragment.refreshDoorStatus(cellName_openDoor,
										deviceId_openDoor, 0, 1);
							}
							mCursor_openDoor.close();
						}
						// Final copies are needed so the delayed Runnable can capture these
						// values.
						final String cellName = cellName_openDoor;
						final byte[] devId_ = deviceId_openDoor;
						// A Handler made here binds to the current looper, the main one, so the
						// delayed refresh also runs on the UI thread.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								flat_Fragment.refreshDoorStatus(cellName, devId_, 0, 0);
							}
						}, 2000);
						break;

					default:
						break;
					}
					// 停止Tcp线程
					NetOpFunc.StopTcpChannel();
					break;
				default:

					break;
				}
				super.handleMessage(msg);
			}
		};

		// The row count decides the start-up path: no rows means fetch from the server, otherwise
		// show the stored doors.
		Uri mUri = Doors.CONTENT_URI;
		String[] mProjection = { "doorName" };
		ContentResolver cr = getContentResolver();
		Cursor mCursor = cr.query(mUri, mProjection, null, null, null);
		int doorCount = mCursor.getCount();
		mCursor.close();
		if (doorCount == 0) // 数据库没有门信息
		{
			// 向服务器请求所有门信息
			try {
				queryInfoFromServer(phoneNum_register);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.e(TAG, "queryInfoFromServer");

		} else { // 数据库有门信息
			initFragments();
			fragmentTransaction = fragmentManager.beginTransaction().hide(
					flat_Fragment);
			// A plain commit is enough here because onCreate runs before any state is saved.
			fragmentTransaction.show(flat_Fragment).commit();
		}

		net_tips.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent;
				// Above SDK 13 this opens the general settings screen; older versions open the
				// wireless settings.
				if (Build.VERSION.SDK_INT > 13) {
					intent = new Intent(Settings.ACTION_SETTINGS);
				} else {
					intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				}
				startActivity(intent);
			}
		});

		register_logo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The logo opens UserCenter_activity.
				Intent intent = new Intent();
				intent.setClass(EntranceGuard_activity.this,
						UserCenter_activity.class);
				startActivity(intent);
			}
		});

	}

	protected void onStart() {
		super.onStart();
		Log.e(TAG, "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");

		// 判断是否在线
		if (checkNetworkAvailable(this)) {
			// 在线
			Message msg = mHandler.obtainMessage();
			msg.what = ISNET;
			mHandler.sendMessage(msg);
		} else {
			// 不在线
			Message msg = mHandler.obtainMessage();
			msg.what = NONET;
			mHandler.sendMessage(msg);
		}
		// 查询所有的门的状态
		try {
			// Runs on every resume, including the first one after onCreate. With an empty table
			// the query goes out with a device count of 0.
			queryStatusOfDoors();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	@Override
	protected void onPause() {
		Log.e(TAG, "onPause");
		super.onPause();
	}

	protected void onStop() {
		Log.e(TAG, "onStop");
		super.onStop();
	}

	// 捕获返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Two presses within 2000 ms bring up the home screen without finishing this activity. For
		// example, presses at 10000 and 11500 ms go home, but a second press at 12500 shows the
		// toast again. Both paths return true, so the press is consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);

			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	// 将门数据存入数据库(保存本地)
	private void addData2DB(List<DoorInfo> doorInfoList) {
		// Opens its own writable database and closes it after the loop. Each entry becomes one
		// INSERT with every value bound as a string; device id and validity bytes are decoded and
		// trimmed first.
		DBHelper dbHelper = new DBHelper(EntranceGuard_activity.this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		for (int i = 0; i < doorInfoList.size(); i++) {
			String sql = "INSERT INTO DoorTable ("
					+ "doorImageType" + "," + "cellName"
					+ ", " + "doorName" + ","
					+ "deviceId" + "," + "doorValidTime"
					+ "," + "ownerType" + "," + "cellId"
					+ "," + "lastvisit" + ", "+"onLine"+")"
					+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
			db.execSQL(sql, new Object[] {
					String.valueOf(doorInfoList.get(i).getDoorImageType()),
					String.valueOf(doorInfoList.get(i).getCellName()),
					String.valueOf(doorInfoList.get(i).getDoorName()),
					new String(doorInfoList.get(i).getDeviceId()).trim(),
					new String(doorInfoList.get(i).getDoorValidTime()).trim(),
					String.valueOf(doorInfoList.get(i).getOwnerType()),
					String.valueOf(doorInfoList.get(i).getCellId()),
					String.valueOf(doorInfoList.get(i).getLastVisit()),
					String.valueOf(doorInfoList.get(i).getOnline()) });
			Log.e(TAG, "初始状态位："+doorInfoList.get(i).getOnline());
			Log.e(TAG, "插入数据库的条目：" + i);
		}
		db.close();
		dbHelper.close();
	}

	/**
	 * 设置tab页
	 */
	private void setupTabs() {
		// setup() is required before addTab when the TabHost is found by id. There is one tab, and
		// its tag equals its title, which onTabChanged compares against.
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup();
		String[] title = new String[] { "门禁控制" };
		int[] tabIds = new int[] { R.id.tab1 };
		for (int i = 0; i < title.length; i++) {
			Button button = new Button(this);
			button.setText(title[i]);
			button.setTextSize(18);
			button.setTextColor(getResources().getColor(
					R.color.page_title_text_color));
			button.setBackgroundColor(getResources().getColor(
					R.color.page_title_bg));
			mTabHost.addTab(mTabHost.newTabSpec(title[i]).setIndicator(button)
					.setContent(tabIds[i]));
		}
		mTabHost.setCurrentTab(0);
		mTabHost.setOnTabChangedListener(this);
	}

	public void initFragments() {
		// Every call builds a new fragment with myHandler, ip and port_doorOpen, so the fragment's
		// own requests report back to myHandler. The new fragment is added to the tab1 container.
		flat_Fragment = Flat_Fragment.newInstance(EntranceGuard_activity.this,
				myHandler, ip, port_doorOpen);
		int contentViewID = R.id.tab1;
		String fragmentTag = "门禁";
		FragmentTransaction trans = fragmentManager.beginTransaction();
		trans.add(contentViewID, flat_Fragment, fragmentTag);
		trans.commitAllowingStateLoss();
	}

	/**
	 * Only the ISNET and NONET codes have an effect; any other what value is ignored.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int state = msg.what;

			if (state == ISNET) {
				net_tips.setVisibility(View.GONE);
			}

			if (state == NONET) {
				net_tips.setVisibility(View.VISIBLE);
			}

		}

	}

	// 向服务器请求该用户的所有门信息
	public int queryInfoFromServer(String UserPhoneID) throws Exception {
		// 1.构建服务器检测包结构
		byte[] buf = new byte[256];
		// buf_len counts bytes written; each ConstructNetPack call returns its byte count, and
		// that count is added to give the next offset.
		short buf_len = 0;
		// Throws NumberFormatException for a null or non-numeric phone number, before any packet
		// is built.
		long UserID = Long.valueOf(UserPhoneID);

		String app_version_name = Utils.getVersionName(this);
		Log.e(TAG, "app_version_name :" + app_version_name);
		short verSion = Utils.string2Short(app_version_name);
		Log.e(TAG, "phone :" + UserID);
		Log.e(TAG, "app_version_code :" + verSion);

		// 请求门信息的消息类型
		short EventType = GlobalConstants.APP_SERVER_DOOR_INFO_REQUEST;

		// The request id is the current Unix time in seconds.
		int RequestID = getCurrentSeconds();
		int Reserved = 0;

		// 源ID全为0，目的ID前12字节为0xff
		byte[] src_ID = new byte[16];

		byte[] dest_ID = new byte[16];
		dest_ID[0] = (byte) 0xff;
		dest_ID[1] = (byte) 0xff;
		dest_ID[2] = (byte) 0xff;
		dest_ID[3] = (byte) 0xff;
		dest_ID[4] = (byte) 0xff;
		dest_ID[5] = (byte) 0xff;
		dest_ID[6] = (byte) 0xff;
		dest_ID[7] = (byte) 0xff;
		dest_ID[8] = (byte) 0xff;
		dest_ID[9] = (byte) 0xff;
		dest_ID[10] = (byte) 0xff;
		dest_ID[11] = (byte) 0xff;

		// The header goes at offset 0. The body follows it: an 8-byte user id, a 4-byte request id
		// and a 4-byte reserved zero.
		buf_len += NetOpFunc.ConstructNetPack_MsgHead(buf, buf.length, 0,
				EventType, src_ID, dest_ID, verSion);
		buf_len = (short) (buf_len + NetOpFunc.ConstructNetPack_long(buf, buf.length,
				buf_len, UserID));
		buf_len = (short) (buf_len + NetOpFunc.ConstructNetPack_int(buf, buf.length,
				buf_len, RequestID));
		buf_len = (short) (buf_len + NetOpFunc.ConstructNetPack_int(buf, buf.length,
				buf_len, Reserved));
		// Written last, once the total is known. The length excludes the first 16 bytes, so a
		// 40-byte packet records 24.
		NetOpFunc.ConstructNetPack_short(buf, buf.length, 16,
				(short) (buf_len - 16));

		// 构建固定长度包
		int buffSendLen = 0;// 需要发送的
		// Rounds up to a multiple of 16; for example, 50 bytes gives 50 + 16 - 2 = 64.
		if (buf_len % 16 != 0) {
			buffSendLen = buf_len + 16 - (buf_len % 16);
		} else {
			buffSendLen = buf_len;
		}

		byte[] bufSend = new byte[buffSendLen];
		// 注意 不足16* 以后 的全部是0x0 而不是异或
		int i = 0;
		for (; i < buf_len; i++) {
			bufSend[i] = buf[i];
		}
		if (buf_len < buffSendLen) {
			for (i = buf_len; i < buffSendLen; i++) {
				bufSend[i] = (byte) 0;
			}
		}
		Log.e(TAG, "buffSendLen : " + buffSendLen);
		// 加密选项
		byte[] bufSend_encrypt = Utils.encrypt(bufSend);
		// 发送信息出去
		NetOpFunc.SendMsgByTcp(myHandler, ip, port_doorInfo, bufSend_encrypt, buffSendLen);
		return 0;
	}

	// 当前时间（秒）
	private int getCurrentSeconds() {
		Date calendar = new Date();
		Log.e(TAG, ",  calendar: " + calendar);
		long msTime = calendar.getTime();
		// The milliseconds are divided by 1000 and then narrowed to int.
		int dwSec = (int) (msTime / 1000);
		return dwSec;
	}

	// 向服务器查询所有门的在线状态
	public int queryStatusOfDoors() throws Exception {
		Log.e(TAG, "queryStatusOfDoors :queryStatusOfDoors");
		// 1.构建服务器检测包结构
		byte[] buf = new byte[1664];
		short buf_len = 0;

		String app_version_name = Utils.getVersionName(this);
		short verSion = Utils.string2Short(app_version_name);
		Log.e(TAG, "app_version_code " + verSion);
		// 查询设备在线状态的消息类型
		short EventType = GlobalConstants.APP_SERVER_DOOR_ONLINE_REQUEST;

		int Reserved = 0;
		// 设备号
		List<byte[]> deviceIdList = getAllDeviceIdFromDB();
		int deviceNum = deviceIdList.size();

		Log.e(TAG, "allDeviceIdList.size() :" + deviceIdList.size());

		// Unlike the door-info request, this packet carries a time-and-random source id from
		// getSrcId.
		byte[] src_ID = getSrcId();
		byte[] dest_ID = new byte[16];
		dest_ID[0] = (byte) 0xff;
		dest_ID[1] = (byte) 0xff;
		dest_ID[2] = (byte) 0xff;
		dest_ID[3] = (byte) 0xff;
		dest_ID[4] = (byte) 0xff;
		dest_ID[5] = (byte) 0xff;
		dest_ID[6] = (byte) 0xff;
		dest_ID[7] = (byte) 0xff;
		dest_ID[8] = (byte) 0xff;
		dest_ID[9] = (byte) 0xff;
		dest_ID[10] = (byte) 0xff;
		dest_ID[11] = (byte) 0xff;

		buf_len += NetOpFunc.ConstructNetPack_MsgHead(buf, buf.length, 0,
				EventType, src_ID, dest_ID, verSion);
		// The body is the device count, then each id padded to DEVICEID_LEN bytes, then a reserved
		// zero int.
		buf_len = (short) (buf_len + NetOpFunc.ConstructNetPack_int(buf, buf.length,
				buf_len, deviceNum));

		for (byte[] deviceId : deviceIdList) {
			buf_len = (short) (buf_len + NetOpFunc.ConstructNetPack_bytes(buf,
					buf.length, buf_len, deviceId, GlobalConstants.DEVICEID_LEN));
		}

		buf_len = (short) (buf_len + NetOpFunc.ConstructNetPack_int(buf, buf.length,
				buf_len, Reserved));

		NetOpFunc.ConstructNetPack_short(buf, buf.length, 16,
				(short) (buf_len - 16));

		// 构建固定长度包
		int buffSendLen = 0;// 需要发送的
		if (buf_len % 16 != 0) {
			buffSendLen = buf_len + 16 - (buf_len % 16);
		} else {
			buffSendLen = buf_len;
		}

		byte[] bufSend = new byte[buffSendLen];
		// 注意 不足16* 以后 的全部是0x0 而不是异或
		int i = 0;
		for (; i < buf_len; i++) {
			bufSend[i] = buf[i];
		}
		if (buf_len < buffSendLen) {
			for (i = buf_len; i < buffSendLen; i++) {
				bufSend[i] = (byte) 0;
			}
		}
		Log.e(TAG, "buffSendLen : " + buffSendLen);
		// 加密选项
		byte[] bufSend_encrypt = Utils.encrypt(bufSend);
		// 发送信息出去
		NetOpFunc.SendMsgByTcp(myHandler, ip, port_doorOnLine, bufSend_encrypt, buffSendLen); 
		return 0;
	}

	// 获取本地数据库 所有的门的设备号
	private List<byte[]> getAllDeviceIdFromDB() {
		List<byte[]> deviceIdList = new ArrayList<byte[]>();
		Uri mUri_Info = Doors.CONTENT_URI;
		String[] mProjection_Info = { "deviceId" };
		ContentResolver cr = getContentResolver();
		// 获取查询游标对象
		Cursor mCursor = cr.query(mUri_Info, mProjection_Info, null, null, null);
		Log.e(TAG, "getAllDeviceIdFromDB查询结果getCount：：" + mCursor.getCount());
		Log.e(TAG,
				"getAllDeviceIdFromDB查询结果getColumnCount：：" + mCursor.getColumnCount());
		// On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop is skipped
		// and an empty list is returned.
		mCursor.moveToFirst();
		// 数据库中设备号
		for (; !mCursor.isAfterLast(); mCursor.moveToNext()) {
			String deviceName_S = mCursor.getString(mCursor
					.getColumnIndexOrThrow("deviceId"));
			Log.e(TAG, "查询所有的设备号：" + deviceName_S);
			// Uses the platform default charset. Stored ids must be at most DEVICEID_LEN bytes
			// long for the copy to fit, and the rest is zero-filled.
			byte[] device_Id = deviceName_S.getBytes();
			byte[] device_id = new byte[GlobalConstants.DEVICEID_LEN];
			for (int k = 0; k < device_Id.length; k++) {
				device_id[k] = device_Id[k];
			}
			for (int m = device_Id.length; m < GlobalConstants.DEVICEID_LEN; m++) {
				device_id[m] = 0;
			}
			deviceIdList.add(device_id);

		}
		mCursor.close();
		Log.e(TAG, "getAllDeviceIdFromDB deviceIdList：：" + deviceIdList.size());
		return deviceIdList;
	}

	// 检测网络是否可用
	public static boolean checkNetworkAvailable(Context context) {
		// Returns true only when some network reports CONNECTED and is Wi-Fi or mobile. Other
		// types, a null manager or a null array all give false.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						if (info[i].getType() == ConnectivityManager.TYPE_WIFI) {
							return true;
						}
						if (info[i].getType() == ConnectivityManager.TYPE_MOBILE) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private static byte[] getSrcId() {
		// Bytes 0..3 are zero, 4..11 hold the current millisecond time big-endian, and 12..15 hold
		// a random int. For example, time 0x0102030405060708 fills bytes 4..11 with 01 through 08.
		byte[] src_ID = new byte[16];
		Random random = new Random();
		int intNum = random.nextInt();
		Date calendar = new Date();
		Log.e(TAG, ",  calendar: " + calendar);
		long msTime = calendar.getTime();
		src_ID[0] = 0;
		src_ID[1] = 0;
		src_ID[2] = 0;
		src_ID[3] = 0;
		src_ID[4] = (byte) ((msTime >>> 56) & 0xFF);
		src_ID[5] = (byte) ((msTime >>> 48) & 0xFF);
		src_ID[6] = (byte) ((msTime >>> 40) & 0xFF);
		src_ID[7] = (byte) ((msTime >>> 32) & 0xFF);
		src_ID[8] = (byte) ((msTime >>> 24) & 0xFF);
		src_ID[9] = (byte) ((msTime >>> 16) & 0xFF);
		src_ID[10] = (byte) ((msTime >>> 8) & 0xFF);
		src_ID[11] = (byte) ((msTime >>> 0) & 0xFF);
		src_ID[12] = (byte) ((intNum >>> 24) & 0xFF);
		src_ID[13] = (byte) ((intNum >>> 16) & 0xFF);
		src_ID[14] = (byte) ((intNum >>> 8) & 0xFF);
		src_ID[15] = (byte) ((intNum >>> 0) & 0xFF);
		return src_ID;
	}

	@Override
	public void onTabChanged(String tabId) {
		// Both tags make the logo visible; setupTabs only creates the first one.
		if (tabId.equals("门禁控制")) {
			register_logo.setVisibility(View.VISIBLE);
		}

		if (tabId.equals("便民服务")) {
			register_logo.setVisibility(View.VISIBLE);

		}

	}

}
