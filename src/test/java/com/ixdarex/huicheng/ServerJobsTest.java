/*
 * Robolectric tests run the app's network jobs against a GateServer, which is started fresh before
 * each test and stopped after it. A RecordingDoors provider is registered under the app's Doors
 * authority so the tests can see every cursor the app opens. Requests go out on background
 * threads, and Screen.until pumps the main looper until a reply has changed a toast, a label or
 * the drawn doors. The login helper chains get-code and login, then waits for the phone's doors
 * and a closed channel. The door tests build on that helper and read door states from the image
 * names in the screen lines.
 */
package com.ixdarex.huicheng;

import static com.ixdarex.huicheng.ScreensTest.open;
import static com.ixdarex.huicheng.ScreensTest.screen;
import static com.ixdarex.huicheng.ScreensTest.text;
import static com.ixdarex.huicheng.ScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.huicheng.bean.DoorInfo;
import com.huicheng.provider.DBHelper;
import com.huicheng.provider.Doors;
import com.huicheng.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import gate.GateServer;

/* 经过替身门禁服务器的功能：获取验证码、登录、门列表、门状态、开门，以及没有服务器应答时 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	private GateServer server;
	private RecordingDoors doors;

	@Before
	public void startServer() throws Exception {
		server = GateServer.start();
		// The subclass replaces the app's provider for this authority, so every query the app
		// makes goes through it.
		doors = Robolectric.setupContentProvider(RecordingDoors.class, "com.huicheng.provider.Doors");
	}

	@After
	public void stopServer() throws Exception {
		// The channel is stopped before the server, so no app thread is still reading when the
		// sockets close.
		if (NetOpFunc.tcpchan != null) {
			NetOpFunc.StopTcpChannel();
		}
		server.stop();
	}

	private static Register_activity askCode(String phone) {
		Register_activity register = open(Register_activity.class, null);
		type(register, R.id.phoneNum_input, phone);
		register.findViewById(R.id.get_code_btn).performClick();
		return register;
	}

	private static boolean toast(String text) throws Exception {
		// Waits up to about five seconds for this exact latest toast, and returns false rather
		// than failing.
		return Screen.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	// 以服务器发来的验证码登录，主界面载入该手机的门
	private static ActivityController<EntranceGuard_activity> mainScreenAfterLogin() throws Exception {
		Register_activity register = askCode("13800000001");
		assertTrue(toast("验证码已发送，请注意查收"));
		// The code the screen kept from the server's reply is typed back, so login succeeds with
		// whatever random code was sent.
		type(register, R.id.verification_input, String.valueOf(register.verifyCode_fromServer));
		register.findViewById(R.id.register_btn).performClick();
		Intent intent = shadowOf(register).getNextStartedActivity();
		ActivityController<EntranceGuard_activity> main = Robolectric.buildActivity(EntranceGuard_activity.class, intent).setup();
		// Waiting for the last door of the second cell and for tcpchan to be cleared means the
		// door-list reply has been drawn and stored.
		assertTrue(Screen.until(() -> screen(main.get()).contains("[carport_door_off_line] 车库入口") && NetOpFunc.tcpchan == null));
		return main;
	}

	private static List<String> cell(List<String> screen, String cellName) {
		// Returns the three lines after the cell name, since each cell in the test data has three
		// doors.
		int at = screen.indexOf(cellName);
		return screen.subList(at + 1, at + 4);
	}

	@Test
	public void registeredPhoneGetsCodeAndLogsInWithIt() throws Exception {
		Register_activity register = askCode("13800000001");
		assertTrue(toast("验证码已发送，请注意查收"));
		assertTrue(text(register, R.id.get_code_btn).endsWith("秒后重新发送"));
		assertEquals("13800000001", AppUtils.getValue(register, "phoneNum", ""));
		int code = register.verifyCode_fromServer;
		// The wrong code is the sent code plus one. 999999 wraps to 100000 so the wrong code stays
		// six digits and passes the format check.
		type(register, R.id.verification_input, String.valueOf(code == 999999 ? 100000 : code + 1));
		register.findViewById(R.id.register_btn).performClick();
		assertEquals("验证码填写错误，请重新输入", ShadowToast.getTextOfLatestToast());
		type(register, R.id.verification_input, String.valueOf(code));
		register.findViewById(R.id.register_btn).performClick();
		Intent main = shadowOf(register).getNextStartedActivity();
		assertEquals(EntranceGuard_activity.class.getName(), main.getComponent().getClassName());
		assertEquals("13800000001", main.getStringExtra("phoneNum_register"));
		// Sixty seconds of looper time run the countdown out, after which the button offers to
		// resend.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("重新发送验证码", text(register, R.id.get_code_btn));
	}

	@Test
	public void unregisteredPhoneIsToldAndTheCountdownStops() throws Exception {
		Register_activity register = askCode("13700000000");
		assertTrue(toast("未登录的手机号,请先到管理处登录手机号！"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// For an unregistered phone the countdown is stopped, so after sixty seconds the label has
		// still not turned to resend.
		assertNotEquals("重新发送验证码", text(register, R.id.get_code_btn));
	}

	@Test
	public void mainScreenLoadsStoresAndGroupsThePhonesDoors() throws Exception {
		List<String> screen = screen(mainScreenAfterLogin().get());
		// Before any states arrive, the doors keep the order they were sent in and all show
		// offline.
		assertEquals(List.of("[gate_door_off_line] 南大门", "[unit_door_off_line] 1栋1单元", "[carport_door_off_line] 地下车库"),
				cell(screen, "阳光花园"));
		assertEquals(List.of("[gate_door_off_line] 北大门", "[unit_door_off_line] 3栋2单元", "[carport_door_off_line] 车库入口"),
				cell(screen, "翠湖小区"));
		Cursor doors = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT cellName, doorName, deviceId, doorImageType FROM DoorTable", null);
		// Six rows are stored, three doors for each of two cells. The last row is the last door
		// sent, and its image type 2 goes with the carport pictures.
		assertEquals(6, doors.getCount());
		doors.moveToLast();
		assertEquals("翠湖小区 车库入口 CUI-CAR-01 2", doors.getString(0) + " " + doors.getString(1) + " "
				+ doors.getString(2) + " " + doors.getInt(3));
	}

	@Test
	public void onResumeDoorImagesShowStatesOnlineFirst() throws Exception {
		ActivityController<EntranceGuard_activity> main = mainScreenAfterLogin();
		// Resuming sends a state request for the stored doors.
		main.pause().resume();
		assertTrue(Screen.until(() -> NetOpFunc.tcpchan == null && screen(main.get()).contains("[gate_door_on_line] 南大门")));
		// Six per-device lookups are expected, one for each door in the state reply. Every cursor
		// the app opened must be closed by then.
		assertEquals(6, doors.byDevice.size());
		doors.assertAllClosed();
		List<String> screen = screen(main.get());
		// After states arrive, each cell lists its online doors first. Within the online and the
		// offline groups, the earlier order is kept.
		assertEquals(List.of("[gate_door_on_line] 南大门", "[carport_door_on_line] 地下车库", "[unit_door_off_line] 1栋1单元"),
				cell(screen, "阳光花园"));
		assertEquals(List.of("[unit_door_on_line] 3栋2单元", "[gate_door_off_line] 北大门", "[carport_door_off_line] 车库入口"),
				cell(screen, "翠湖小区"));
	}

	@Test
	public void onResumeDoorImagesFollowStatesStoredMeanwhile() throws Exception {
		ActivityController<EntranceGuard_activity> main = mainScreenAfterLogin();
		// With the server stopped no state reply can come, so the screen must follow the table
		// alone.
		server.stop();
		ContentValues online = new ContentValues();
		// onLine 0 is the value the screen draws as online.
		online.put("onLine", 0);
		new DBHelper(main.get()).getWritableDatabase().update("DoorTable", online, "deviceId = 'CUI-GATE-01'", null);
		main.pause().resume();
		assertTrue(Screen.until(() -> cell(screen(main.get()), "翠湖小区").get(0).equals("[gate_door_on_line] 北大门")));
	}

	// 记下应用打开的游标，门状态应答为每个设备打开的另记一份
	public static class RecordingDoors extends Doors {
		final List<Cursor> byDevice = new ArrayList<Cursor>();
		final List<Cursor> all = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
			// Only the per-device lookup uses this exact selection string, so it must match the
			// app's text character for character.
			if ("deviceId like ?".equals(selection)) {
				byDevice.add(c);
			}
			// Every cursor is kept, whether per-device or not, so assertAllClosed can check that
			// none was left open.
			all.add(c);
			return c;
		}

		void assertAllClosed() {
			for (Cursor c : all) {
				assertTrue(c.isClosed());
			}
		}
	}

	@Test
	public void tappingADoorStoresLastVisitAndShowsItOpeningForTwoSeconds() throws Exception {
		// Done before the screen opens, so the lastvisit stored on the tap comes from a real
		// current time.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // 宿主的时钟从 1970 年开始
		EntranceGuard_activity main = mainScreenAfterLogin().get();
		GridView sun = findGrid(main.getWindow().getDecorView(), "南大门");
		// Position 0 of the first cell's grid is its gate door.
		sun.performItemClick(sun.getChildAt(0), 0, 0);
		assertTrue(Screen.until(() -> screen(main).contains("[gate_door_opening] 南大门")));
		Cursor door = new DBHelper(main).getReadableDatabase()
				.rawQuery("SELECT lastvisit FROM DoorTable WHERE deviceId = 'SUN-GATE-01'", null);
		door.moveToFirst();
		assertTrue(door.getLong(0) > 0);
		// Two seconds of looper time later, the opening picture goes back to online.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(screen(main).contains("[gate_door_on_line] 南大门"));
		doors.assertAllClosed();
	}

	// 只带手机号启动、没有登录过时，没有保存的手机号，开门请求发不出
	@Test
	public void tappingADoorWithNoStoredPhoneSaysItFailed() throws Exception {
		EntranceGuard_activity main = open(EntranceGuard_activity.class,
				new Intent().putExtra("phoneNum_register", "13800000001"));
		// Doors still load for the phone passed in the intent.
		assertTrue(Screen.until(() -> screen(main).contains("[gate_door_off_line] 南大门") && NetOpFunc.tcpchan == null));
		GridView sun = findGrid(main.getWindow().getDecorView(), "南大门");
		sun.performItemClick(sun.getChildAt(0), 0, 0);
		// The toast is read straight after the click, with no waiting, so the refusal comes before
		// any request.
		assertEquals("开门失败，请重新登录", ShadowToast.getTextOfLatestToast());
	}

	private static GridView findGrid(View view, String doorName) {
		// A grid matches when the first item of its adapter is a DoorInfo with this door name.
		// Every GridView on screen is cast that way.
		if (view instanceof GridView && ((DoorInfo) ((GridView) view).getAdapter().getItem(0)).getDoorName().equals(doorName)) {
			return (GridView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GridView grid = findGrid(((ViewGroup) view).getChildAt(i), doorName);
				if (grid != null) {
					return grid;
				}
			}
		}
		return null;
	}

	@Test
	public void withNoServerAnsweringNothingHappensUntilItIsBack() throws Exception {
		server.stop();
		Register_activity register = askCode("13800000001");
		// Gives the request thread time to fail to connect before the looper runs.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// No toast is ever shown, yet the countdown still runs out to the resend label.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("重新发送验证码", text(register, R.id.get_code_btn));
		// A new server on the same ports answers the next request from the same screen.
		server = GateServer.start();
		register.findViewById(R.id.get_code_btn).performClick();
		assertTrue(toast("验证码已发送，请注意查收"));
	}
}
