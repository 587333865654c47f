/*
 * Drives the home, settings and advanced-tools activities under Robolectric. It clicks list rows
 * and buttons and checks the class of each next started activity through assertStarted. setUp
 * clears the "walkingassistor" preferences and PckInfo.activityList and records the server log
 * length, so each test sees only its own screens and report lines. Work that finishes later, such
 * as the update check and the tool reports sent to StubServer, is awaited with Await.until. The
 * quit and destroy tests require PckInfo.activityList to end empty. The last test changes
 * preference timestamps and a backup file to switch the home tip image.
 */
package com.um.walking.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.um.walking.Await;
import com.um.walking.backup.BackupActivity;
import com.um.walking.backup.RestroeActivity;
import com.um.walking.flash.AdvancedToolsActivity;
import com.um.walking.flash.FlashActivity;
import com.um.walking.flash.SysBackupActivity;
import com.um.walking.flash.SysBackupMgrActivity;
import com.um.walking.flash.SysRestoreActivity;
import com.um.walking.market.RomActivity;
import com.um.walking.market.RomDetailActivity;
import com.um.walking.service.R;
import com.um.walking.ui.custom.ColorRollLine;
import com.um.walking.ui.custom.CustomAlertDialog;
import com.um.walking.ui.custom.StepView;
import com.um.walking.util.Constants;
import com.um.walking.util.FileUtil;
import com.um.walking.util.PckInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

import device.Phone;
import server.StubServer;

/** Home, settings and advanced tools: each row and button opens its screen; quitting closes them all. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private long logStart;

	@Before
	public void setUp() {
		Phone.setUp();
		// StubServer is started on the port taken from Constants.URL_ROOT, so the app's requests
		// to that root reach it; ensureRunning is called before every test.
		StubServer.ensureRunning(URI.create(Constants.URL_ROOT).getPort());
		// Clearing these preferences removes a quit_app flag or flash and restore timestamps left
		// by an earlier test, which the quit and tip tests below read.
		RuntimeEnvironment.getApplication().getSharedPreferences("walkingassistor", Context.MODE_PRIVATE).edit().clear().commit();
		// activityList is static and outlives one test; without clearing it, the emptiness checks
		// would also see activities built by earlier tests.
		PckInfo.activityList.clear();
		// Only server log text past this offset is searched in the tools test, so reports from
		// earlier tests cannot satisfy its wait.
		logStart = Await.serverLogLength();
	}

	@Test
	public void homeRowsAndButtonsOpenTheirScreens() {
		EntryActivity home = Robolectric.buildActivity(EntryActivity.class).setup().get();
		// The home list must have exactly four rows, and rows 0 to 3 must open these four screens
		// in this order.
		assertOpens(home, R.id.entry_list, RomActivity.class, BackupActivity.class, RestroeActivity.class,
				AdvancedToolsActivity.class);
		home.findViewById(R.id.flash).performClick();
		assertStarted(home, FlashActivity.class);
		home.findViewById(R.id.setting).performClick();
		assertStarted(home, SettingActivity.class);
	}

	@Test
	public void settingsRowsOpenTheGuideQaFeedbackAndAnUpdateCheck() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView list = (ListView) setting.findViewById(R.id.setting_list);
		// The settings rows are chosen by position alone here, with a null view passed as the row.
		list.performItemClick(null, 0, 0);
		Intent guide = assertStarted(setting, GuideActivity.class);
		// The guide opened from settings carries is_from_setting=true, which GuideTest relies on
		// when its enter button only closes the guide.
		assertTrue(guide.getBooleanExtra("is_from_setting", false));
		list.performItemClick(null, 1, 1);
		assertStarted(setting, QaActivity.class);
		list.performItemClick(null, 2, 2);
		// Row 2 shows a FeedbackDialog instead of starting an activity, so it is checked through
		// ShadowDialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof FeedbackDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// the stand-in server offers 1.1 to the installed 1.0
		list.performItemClick(null, 3, 3);
		// The update answer arrives asynchronously, so the test waits until the latest dialog is a
		// CustomAlertDialog before reading its dialog_content text.
		Await.until(() -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
		assertTrue(text(ShadowDialog.getLatestDialog(), R.id.dialog_content).startsWith("发现新版本 1.1"));
		setting.findViewById(R.id.setting_back).performClick();
		assertTrue(setting.isFinishing());
	}

	@Test
	public void toolsRowsOpenTheirScreensAndReportTheTool() {
		AdvancedToolsActivity tools = Robolectric.buildActivity(AdvancedToolsActivity.class).setup().get();
		assertOpens(tools, R.id.tools_list, SysBackupActivity.class, SysRestoreActivity.class,
				SysBackupMgrActivity.class, DeviceInfoActivity.class);
		// Each tool row must produce one report line with what=7 and its row index; the trailing
		// space in each pattern keeps tools=1 from matching a longer index such as tools=10.
		Await.until(() -> Await.serverLog(logStart).contains("report what=7 tools=0 ") && Await.serverLog(logStart).contains("report what=7 tools=1 ")
				&& Await.serverLog(logStart).contains("report what=7 tools=2 ") && Await.serverLog(logStart).contains("report what=7 tools=3 "));
		tools.findViewById(R.id.tools_back).performClick();
		assertTrue(tools.isFinishing());
	}

	@Test
	public void backOnHomeAsksThenClosesEveryScreen() {
		EntryActivity home = Robolectric.buildActivity(EntryActivity.class).setup().get();
		Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Activity tools = Robolectric.buildActivity(AdvancedToolsActivity.class).setup().get();

		// The first back press shows the quit dialog; its cancel button must leave home and both
		// other screens open.
		home.onBackPressed();
		dialogButton(home.getString(R.string.dialog_button_cancel)).performClick();
		assertFalse(home.isFinishing() || setting.isFinishing() || tools.isFinishing());

		home.onBackPressed();
		// Confirm must finish every registered screen, including setting and tools that home never
		// started, empty activityList and store quit_app=true.
		dialogButton(home.getString(R.string.dialog_button_confirm)).performClick();
		assertTrue(home.isFinishing() && setting.isFinishing() && tools.isFinishing());
		assertTrue(PckInfo.activityList.isEmpty());
		assertTrue(home.getSharedPreferences("walkingassistor", Context.MODE_PRIVATE).getBoolean("quit_app", false));
	}

	/** A screen closed without the quit question, also home rebuilt on rotation, leaves the list of open screens. */
	@Test
	public void closedScreensLeaveTheOpenScreenList() {
		// recreate() destroys home and builds a new instance, as on rotation, then destroy() ends
		// the new one; both instances must drop out of the list.
		Robolectric.buildActivity(EntryActivity.class).setup().recreate().destroy();
		Robolectric.buildActivity(RomActivity.class).setup().destroy();
		// RomDetailActivity is given romId, imgUrl and downUrl extras, with both URLs under
		// Constants.URL_ROOT so StubServer answers them.
		Robolectric.buildActivity(RomDetailActivity.class, new Intent().putExtra("romId", 101)
				.putExtra("imgUrl", Constants.URL_ROOT + "img/thumb_101.png")
				.putExtra("downUrl", Constants.URL_ROOT + "rom/rom-101.zip")).setup().destroy();
		Robolectric.buildActivity(SysBackupMgrActivity.class).setup().destroy();
		// Arrays.asList() with no arguments is an empty list; on failure the message prints
		// whatever entries stayed registered.
		assertEquals(Arrays.asList(), PckInfo.activityList);
	}

	/** One step draws, buttons set again replace the old ones, and a restarted colour line runs one loop. */
	@Test
	public void customViewsDrawOneStepResetButtonsAndRollOnce() {
		// A bare Activity hosts the custom views, so no app layout is involved.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		StepView steps = new StepView(a);
		steps.addStep(steps.new Step("完成"));
		// Measuring exactly 300 by 60 before draw gives the single step a size; the test passes as
		// long as drawing one step does not throw.
		steps.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		steps.draw(new Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888)));

		CustomAlertDialog dialog = new CustomAlertDialog(a);
		dialog.setButtons(new String[] { "确定", "取消" }, null);
		dialog.show();
		// resetViews after show must leave two buttons in the row, not four, so the earlier
		// buttons are replaced and not appended to.
		dialog.resetViews();
		assertEquals(2, ((ViewGroup) dialog.findViewById(R.id.dialog_button_ll)).getChildCount());

		ColorRollLine line = new ColorRollLine(a);
		// After start, start, finish, start, exactly one ColorRollLine$UIUpdateThread may be
		// alive; threads are found by scanning every live thread's class name, with 5 passed to
		// Await.until as the limit.
		line.startDrawing();
		line.startDrawing();
		line.finishDrawing();
		line.startDrawing();
		try {
			Await.until(() -> Thread.getAllStackTraces().keySet().stream()
					.filter(t -> t.getClass().getName().endsWith("ColorRollLine$UIUpdateThread")).count() == 1, 5);
		} finally {
			// finishDrawing in finally stops the drawing thread even when the wait fails, so it
			// does not outlive the test.
			line.finishDrawing();
		}
	}

	@Test
	public void homeTipChangesAfterAFlashWhenAUserBackupExists() throws Exception {
		// Deleting all three user backup folders first ensures only the contact file written below
		// counts as a backup.
		for (String dir : new String[] { Constants.DIR_USERDATA_BACKUP_CONTACT, Constants.DIR_USERDATA_BACKUP_SMS,
				Constants.DIR_USERDATA_BACKUP_CALLLOG }) {
			FileUtil.delDir(new File(dir));
		}
		File contacts = new File(Constants.DIR_USERDATA_BACKUP_CONTACT);
		contacts.mkdirs();
		Files.write(new File(contacts, "contact.xml").toPath(), new byte[] { 1 });
		try {
			prefs(2, 1); // restored after the last flash
			ActivityController<EntryActivity> home = Robolectric.buildActivity(EntryActivity.class).setup();
			ImageView tip = (ImageView) home.get().findViewById(R.id.tip_flash);
			// With restore time 2 later than flash time 1, the home tip must not be the restore
			// tip.
			assertNotEquals(R.drawable.tip_entry_flash_restroe, shadowOf(tip.getDrawable()).getCreatedFromResId());

			prefs(1, 2); // flashed since
			// The prefs now give flash 2 after restore 1; pause and resume alone must update the
			// tip, without rebuilding the activity.
			home.pause().resume();
			assertEquals(R.drawable.tip_entry_flash_restroe, shadowOf(tip.getDrawable()).getCreatedFromResId());
		} finally {
			FileUtil.delDir(contacts);
		}
		// The prefs still say flashed after restore, but with the contact file gone a fresh home
		// must not show the restore tip.
		EntryActivity noBackup = Robolectric.buildActivity(EntryActivity.class).setup().get();
		ImageView tip = (ImageView) noBackup.findViewById(R.id.tip_flash);
		assertNotEquals(R.drawable.tip_entry_flash_restroe, shadowOf(tip.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Both timestamps are written in one commit; only their order matters to the tip test.
	 */
	private static void prefs(long restore, long flash) {
		RuntimeEnvironment.getApplication().getSharedPreferences("walkingassistor", Context.MODE_PRIVATE).edit()
				.putLong("time_last_user_restore", restore).putLong("time_last_flash", flash).commit();
	}

	/** Clicks each row of the list in turn and checks the screen it starts. */
	private static void assertOpens(Activity activity, int listId, Class<?>... targets) {
		ListView list = (ListView) activity.findViewById(listId);
		assertEquals(targets.length, list.getCount());
		for (int i = 0; i < targets.length; i++) {
			// A real row view from the adapter is passed to performItemClick, unlike the settings
			// test, which passes null.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			assertStarted(activity, targets[i]);
		}
	}

	private static Intent assertStarted(Activity activity, Class<?> target) {
		// getNextStartedActivity takes the intent off the shadow's queue, so consecutive calls
		// check each started screen once, in order.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(target.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static Button dialogButton(String label) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Buttons are matched by label inside dialog_button_ll; if none matches, the
		// AssertionError names the missing label.
		ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.dialog_button_ll);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			Button b = (Button) buttons.getChildAt(i);
			if (label.equals(b.getText().toString())) {
				return b;
			}
		}
		throw new AssertionError("no button " + label);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

}
