/*
 * Robolectric tests drive the screens that need no server. Each test builds an activity with
 * setup, clicks views or sends keys, and then checks the visible lines, the next started intent,
 * toasts, preferences and the door table. State is seeded by writing DoorTable rows or preferences
 * before a screen opens. The small helpers for opening, typing and reading are static so that
 * ServerJobsTest reuses them. After each test the static NetOpFunc channel is stopped if one is
 * set.
 */
package com.ixdarex.huicheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huicheng.provider.DBHelper;
import com.huicheng.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/* 不需要服务器的界面：启动、网络提示、用户中心、退出、常见问题、商务访客充值、登录界面的检查、返回键 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopChannel() {
		// tcpchan is static, so a channel left set by one test would still be set in the next.
		if (NetOpFunc.tcpchan != null) {
			NetOpFunc.StopTcpChannel();
		}
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() runs the activity through create, start, resume and visible, so its views are
		// laid out when returned.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static String started(Activity from) {
		// This throws NullPointerException when nothing was started, so it is only called after a
		// click that must start a screen.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static List<String> screen(Activity a) {
		return Screen.lines(a.getWindow().getDecorView());
	}

	@Test
	public void launcherShowsStoredDoorsAtOnce() {
		// onLine 0 in this row must be drawn with the online picture, as the last check of this
		// test expects.
		new DBHelper(app).getWritableDatabase().execSQL("INSERT INTO DoorTable (doorImageType, cellName, doorName,"
				+ " deviceId, doorValidTime, ownerType, cellId, lastvisit, onLine)"
				+ " VALUES (1, '阳光花园', '1栋1单元', 'SUN-UNIT-0101', '2027-12-31', 0, 1, 0, 0)");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(EntranceGuard_activity.class.getName(), launch.getComponent().getClassName());
		EntranceGuard_activity main = open(EntranceGuard_activity.class, launch);
		// Runs work the screen posted while coming up, so the stored doors are drawn before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(main).contains("门禁控制"));
		assertTrue(screen(main).contains("阳光花园"));
		assertTrue(screen(main).contains("[unit_door_on_line] 1栋1单元"));
	}

	@Test
	public void launcherWithNeitherPhoneNorDoorsShowsAnEmptyList() {
		EntranceGuard_activity main = open(EntranceGuard_activity.class, null);
		shadowOf(Looper.getMainLooper()).idle();
		// With no phone in the intent and no stored doors, no door fragment is added. The screen
		// shows only the user-centre link and the title.
		assertNull(main.getFragmentManager().findFragmentByTag("门禁"));
		assertEquals(List.of("[register_people_bg] 用户中心", "门禁控制"), screen(main));
	}

	@Test
	public void netTipShowsWithoutNetworkOpensSettingsAndHidesOnResume() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		int[] tips = { R.id.register_net_tips, R.id.entrance_net_tips };
		List<Class<? extends Activity>> screens = List.of(Register_activity.class, EntranceGuard_activity.class);
		for (int i = 0; i < tips.length; i++) {
			// The network is marked down before each screen is built, because the tip is decided
			// while the screen comes up.
			cm.setDefaultNetworkActive(false);
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(screens.get(i)).setup();
			View tip = screen.get().findViewById(tips[i]);
			assertEquals(View.VISIBLE, tip.getVisibility());
			tip.performClick();
			assertEquals(Settings.ACTION_SETTINGS, shadowOf(screen.get()).getNextStartedActivity().getAction());
			cm.setDefaultNetworkActive(true);
			// Pausing and resuming makes the screen check the network again. The same tip view
			// must hide without the screen being rebuilt.
			screen.pause().resume();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.GONE, tip.getVisibility());
		}
	}

	@Test
	public void mainScreenLeadsToUserCentreWhoseRowsOpenEachScreen() {
		EntranceGuard_activity main = open(EntranceGuard_activity.class, null);
		main.findViewById(R.id.register_logo).performClick();
		Intent toCentre = shadowOf(main).getNextStartedActivity();
		assertEquals(UserCenter_activity.class.getName(), toCentre.getComponent().getClassName());
		UserCenter_activity centre = open(UserCenter_activity.class, toCentre);
		int[] rows = { R.id.user_register, R.id.visitor_config, R.id.problem_help };
		List<Class<? extends Activity>> screens = List.of(Register_activity.class,
				BusinessVistorCharge_activity.class, CommonQuestionHelp_activity.class);
		for (int i = 0; i < rows.length; i++) {
			centre.findViewById(rows[i]).performClick();
			Intent next = shadowOf(centre).getNextStartedActivity();
			assertEquals(screens.get(i).getName(), next.getComponent().getClassName());
			// Opening each target checks that it can be built from the intent it was sent.
			open(screens.get(i), next);
		}
	}

	@Test
	public void backArrowsOpenUserCentre() {
		int[] arrows = { R.id.register_page_back, R.id.common_quesition_back, R.id.recharge_back };
		List<Class<? extends Activity>> screens = List.of(Register_activity.class,
				CommonQuestionHelp_activity.class, BusinessVistorCharge_activity.class);
		for (int i = 0; i < arrows.length; i++) {
			Activity screen = open(screens.get(i), null);
			assertTrue(screen(screen).contains("[page_title_back_btn_bg] 返回"));
			screen.findViewById(arrows[i]).performClick();
			assertEquals(UserCenter_activity.class.getName(), started(screen));
		}
	}

	@Test
	public void backTwiceWithinTwoSecondsGoesHome() {
		EntranceGuard_activity main = open(EntranceGuard_activity.class, null);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press is consumed. It shows a toast and neither finishes the screen nor
		// starts anything.
		assertTrue(main.dispatchKeyEvent(back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
		// The looper clock has not moved, so this second press falls within two seconds and starts
		// an intent with the home category.
		main.dispatchKeyEvent(back);
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void faqShowsEightQuestionsExpandedAndKeepsThemSo() {
		CommonQuestionHelp_activity faq = open(CommonQuestionHelp_activity.class, null);
		ExpandableListView list = faq.findViewById(R.id.my_expandableListView);
		assertEquals(8, list.getExpandableListAdapter().getGroupCount());
		assertTrue(screen(faq).contains("Q1：慧城APP具体是干什么的？"));
		// Index 3 is the start of the first answer, which is on screen only because the groups are
		// already expanded.
		assertTrue(screen(faq).get(3).startsWith("“慧城” 是一种针对住宅小区"));
		// Clicking a group header would normally collapse it. This screen must keep all eight
		// groups open.
		list.performItemClick(list.getChildAt(0), 0, 0);
		for (int i = 0; i < 8; i++) {
			assertTrue(list.isGroupExpanded(i));
		}
	}

	@Test
	public void rechargeChoosersSetCellAndAmount() {
		BusinessVistorCharge_activity charge = open(BusinessVistorCharge_activity.class, null);
		int[] choosers = { R.id.chooseCellNameLayout, R.id.recharge_mount_Layout };
		int[] lists = { R.id.choose_cell_popupwindow_display, R.id.recharge_mount_popupwindow_display };
		// The cell chooser lists eight cells and the amount chooser five. The picks are positions
		// 2 and 4.
		int[] counts = { 8, 5 };
		int[] chosen = { R.id.chooseCellName_text, R.id.choose_recharge_mount_text };
		String[] expected = { "小区三", "100元" };
		for (int i = 0; i < choosers.length; i++) {
			charge.findViewById(choosers[i]).performClick();
			PopupWindow popup = shadowOf(app).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			ListView items = popup.getContentView().findViewById(lists[i]);
			assertEquals(counts[i], items.getAdapter().getCount());
			items.performItemClick(null, i == 0 ? 2 : 4, 0);
			// Picking an item dismisses the popup and copies the item's text to the chooser's
			// label.
			assertFalse(popup.isShowing());
			assertEquals(expected[i], text(charge, chosen[i]));
		}
		type(charge, R.id.recharge_phone_num, "13800000001");
		charge.findViewById(R.id.alipay_recharge).performClick();
		// Even with a valid phone typed, the pay button starts no activity.
		assertNull(shadowOf(charge).getNextStartedActivity());
	}

	@Test
	public void registerRefusesBadPhoneAndCode() {
		Register_activity register = open(Register_activity.class, null);
		// Each row gives the field to fill, its text and the expected toast. Phone rows click the
		// get-code button and code rows click the register button.
		String[][] cases = { // 输入框, 输入, 按钮, 提示
				{ "phone", "", "手机号不能为空" },
				{ "phone", "12345", "手机号格式错误,请输入正确的手机号码" },
				{ "code", "", "手机号和验证码不能为空" },
				{ "code", "12a45", "验证码格式错误，请重新输入" },
				{ "code", "000000", "验证码填写错误，请重新输入" }, // 未向服务器要过验证码
				{ "code", "123456", "验证码填写错误，请重新输入" } }; // 测试验证码只在可调试的版本中有效
		// Fields keep their text across rows, so the code rows run with the phone field still
		// holding 12345.
		for (String[] c : cases) {
			boolean phone = c[0].equals("phone");
			type(register, phone ? R.id.phoneNum_input : R.id.verification_input, c[1]);
			register.findViewById(phone ? R.id.get_code_btn : R.id.register_btn).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// No row may start an activity or the countdown, so the get-code button keeps its first
		// label.
		assertNull(shadowOf(register).getNextStartedActivity());
		assertEquals("获取验证码", text(register, R.id.get_code_btn));
	}

	@Test
	public void testCodeClearsDoorsAndLogsIn() {
		// The flag is set before the screen opens, so the screen sees it when it checks the code.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // 可调试的版本
		new DBHelper(app).getWritableDatabase().execSQL("INSERT INTO DoorTable (doorName) VALUES ('南大门')");
		Register_activity register = open(Register_activity.class, null);
		type(register, R.id.phoneNum_input, "13800000001");
		type(register, R.id.verification_input, "123456");
		register.findViewById(R.id.register_btn).performClick();
		Intent main = shadowOf(register).getNextStartedActivity();
		assertEquals(EntranceGuard_activity.class.getName(), main.getComponent().getClassName());
		assertEquals("13800000001", main.getStringExtra("phoneNum_register"));
		// Login stores the success flag under this key, spelled exactly as here.
		assertEquals(true, AppUtils.getValue(app, "login_seccess", false));
		// The seeded row is gone, because logging in deletes every stored door.
		assertEquals(0, new DBHelper(app).getReadableDatabase().rawQuery("SELECT * FROM DoorTable", null).getCount());
	}

	@Test
	public void loginTipShowsThePhoneOnlyWhenLoggedIn() {
		// With no stored phone the tip asks for a number. With both keys set, it names the stored
		// phone.
		assertTrue(text(open(Register_activity.class, null), R.id.register_tip).startsWith("请您输入手机号码"));
		AppUtils.setValue(app, "phoneNum", "13800000001");
		AppUtils.setValue(app, "login_seccess", true);
		assertTrue(text(open(Register_activity.class, null), R.id.register_tip).startsWith("您当前登陆使用的手机号码是：13800000001，"));
	}
}
