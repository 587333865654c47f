/*
 * Tests the app's server jobs under Robolectric against StubServer, and in one case against a
 * local JDK HttpServer. setUp resets the device, makes sure the server runs on
 * Constants.URL_ROOT's port and records the log length. Each test then checks only its own
 * requests through Await.serverLog(logStart). Most tests build an activity or dialog, wait with
 * Await.until for its asynchronous load, and then check views, toasts, started intents or log
 * lines.
 */
package com.um.walking.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.um.walking.Await;
import com.um.walking.entry.DeviceInfoActivity;
import com.um.walking.entry.EntryActivity;
import com.um.walking.entry.FeedbackDialog;
import com.um.walking.image.ImageLoaderImpl;
import com.um.walking.image.StoreImpl;
import com.um.walking.market.RomActivity;
import com.um.walking.market.RomDetailActivity;
import com.um.walking.market.RomImageActivity;
import com.um.walking.service.R;
import com.um.walking.ui.EmptyActivity;
import com.um.walking.ui.custom.CustomAlertDialog;
import com.um.walking.update.VerUpdater;
import com.um.walking.util.Constants;
import com.um.walking.util.StreamUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import device.Phone;
import server.StubServer;

/**
 * The jobs that go through the app's server, run against the stand-in (stubs/server): ROM list and
 * detail, device name, reports, feedback and the update check.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * Server log length at test start; log checks read only what came after it.
	 */
	private long logStart;

	@Before
	public void setUp() {
		Phone.setUp();
		StubServer.ensureRunning(URI.create(Constants.URL_ROOT).getPort());
		logStart = Await.serverLogLength();
	}

	@Test
	public void romListShowsThisDevicesRomsAndARowOpensItsDetail() {
		RomActivity list = Robolectric.buildActivity(RomActivity.class).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.list_rom);
		// The server lists three ROMs for the default device.
		Await.until(() -> listView.getAdapter().getCount() == 3);
		View row = listView.getAdapter().getView(1, null, listView);
		// Row 1 is the "Pure AOSP" entry, with its OS and size joined in the info text.
		assertEquals("Pure AOSP", ((TextView) row.findViewById(R.id.rom_name)).getText().toString());
		assertEquals("Android 4.1.1, 1MB", ((TextView) row.findViewById(R.id.rom_info)).getText().toString());
		assertEquals(View.GONE, list.findViewById(R.id.empty_tip).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.loading_tip).getVisibility());

		// A click on position 1 opens the detail screen for ROM 102, with its download URL as an
		// extra.
		listView.performItemClick(null, 1, 1);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(RomDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(102, detail.getIntExtra("romId", -1));
		assertTrue(detail.getStringExtra("downUrl").endsWith("/rom/rom-102.zip"));
	}

	@Test
	public void deviceWithoutRomsShowsTheEmptyTip() {
		// With a device name the server has no ROMs for, the list stays empty and shows the empty
		// tip without an error toast.
		ShadowSystemProperties.override("ro.product.device", "unsupported");
		RomActivity list = Robolectric.buildActivity(RomActivity.class).setup().get();
		View emptyTip = list.findViewById(R.id.empty_tip);
		Await.until(() -> emptyTip.getVisibility() == View.VISIBLE);
		assertEquals(0, ((ListView) list.findViewById(R.id.list_rom)).getAdapter().getCount());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void romDetailShowsTheRomsFieldsAndScreenshots() {
		RomDetailActivity detail = Robolectric.buildActivity(RomDetailActivity.class, romIntent(101)).setup().get();
		TextView name = (TextView) detail.findViewById(R.id.rom_title);
		// The title is the marker that the detail has loaded; the other fields are read after it.
		Await.until(() -> "Lite ROM".equals(name.getText().toString()));
		assertEquals("更新时间 : 2012-08-15", text(detail, R.id.rom_date));
		assertEquals("系统版本 : Android 4.0.4", text(detail, R.id.rom_os));
		assertEquals("适配机型 : RobolectricRobo One", text(detail, R.id.rom_device));
		assertEquals("下载ROM包(已下载1280次)", text(detail, R.id.download));
		// three screenshots; the four URLs ending in "/" are left out
		Gallery gallery = (Gallery) detail.findViewById(R.id.gallery);
		assertEquals(3, gallery.getAdapter().getCount());

		// Tapping a screenshot opens a dialog whose gallery holds the same three images.
		gallery.performItemClick(null, 0, 0);
		Dialog viewer = ShadowDialog.getLatestDialog();
		assertTrue(viewer.isShowing());
		assertEquals(3, ((Gallery) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getAdapter()
				.getCount());
	}

	/**
	 * Each screenshot shown is the 240x320 image the server sent: inline as it arrives, then full
	 * screen once the loader already holds it.
	 */
	@Test
	public void screenshotsShowTheServersImagesOnceLoaded() {
		RomDetailActivity detail = Robolectric.buildActivity(RomDetailActivity.class, romIntent(101)).setup().get();
		Gallery gallery = (Gallery) detail.findViewById(R.id.gallery);
		// The adapter may still be null before the detail loads, hence the null check ahead of the
		// count.
		Await.until(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 3 && showsServerImages(gallery));
		ArrayList<String> urls = new ArrayList<String>();
		for (int i = 1; i <= 3; i++)
			urls.add(Constants.URL_ROOT + "img/shot_101_" + i + ".png");
		for (int index = 0; index < 3; index++) {
			// Each full-screen view gets the start index and the URL list under the
			// "com.um.walking.service.urls" key.
			Intent intent = new Intent(detail, RomImageActivity.class).putExtra("index", index)
					.putStringArrayListExtra("com.um.walking.service.urls", urls);
			Gallery full = (Gallery) Robolectric.buildActivity(RomImageActivity.class, intent).setup().get()
					.findViewById(R.id.gallery);
			Await.until(() -> showsServerImages(full));
		}
	}

	/** Whether every image the gallery shows is a screenshot from the server, not the placeholder. */
	private static boolean showsServerImages(Gallery gallery) {
		for (int i = 0; i < gallery.getChildCount(); i++) {
			Drawable shown = ((ImageView) gallery.getChildAt(i)).getDrawable();
			// Any child that is not a 240x320 bitmap makes the whole check false.
			if (!(shown instanceof BitmapDrawable) || ((BitmapDrawable) shown).getBitmap().getWidth() != 240
					|| ((BitmapDrawable) shown).getBitmap().getHeight() != 320)
				return false;
		}
		// An empty gallery returns false, so a gallery with no images yet does not pass.
		return gallery.getChildCount() > 0;
	}

	/** A query holding a slash, a phone without a card, a cache folder that is gone: no crash, the image comes. */
	@Test
	public void imagesComeWithASlashInTheQueryAndWithoutCardOrCacheFolder() throws Exception {
		Drawable[] got = new Drawable[2];
		// asyncLoad may return an image it already holds; otherwise the callback fills got[0].
		Drawable held = ImageLoaderImpl.getInstance().asyncLoad(Constants.URL_ROOT + "img/slash.png?a=b/c",
				(d, u) -> got[0] = d);
		got[0] = held != null ? held : got[0];
		// The card is removed before a second loader is built through the private constructor, so
		// this loader starts without a card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Constructor<ImageLoaderImpl> noCard = ImageLoaderImpl.class.getDeclaredConstructor();
		noCard.setAccessible(true);
		noCard.newInstance().asyncLoad(Constants.URL_ROOT + "img/nocard.png", (d, u) -> got[1] = d);
		Await.until(() -> got[0] != null && got[1] != null);
		// The image loaded without a card is still the server's 240-wide image.
		assertEquals(240, ((BitmapDrawable) got[1]).getBitmap().getWidth());

		File folder = new File(Constants.DIR_WUKONG_IMAGE + "gone");
		StoreImpl store = new StoreImpl(folder.getPath());
		// The folder exists once StoreImpl is built, since delete returns true; freeDisk must then
		// cope with it being gone.
		assertTrue(folder.delete());
		store.freeDisk();
	}

	/** Replies without a length are read whole, an empty 200 fails, and a copy skips its whole offset. */
	@Test
	public void bodiesWithoutALengthAreReadWholeAndAnEmptyOneFails() throws Exception {
		// Five ints and the two bytes of "ok" make 22 bytes; execGet must give 7 as the first
		// record and "ok" as the second.
		byte[] records = ByteBuffer.allocate(22).putInt(0).putInt(4).putInt(7).putInt(1).putInt(2).put("ok".getBytes())
				.array();
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/chunked", ex -> {
			// A length of 0 makes the JDK server send a chunked body with no Content-Length.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(records);
			ex.close();
		});
		http.createContext("/empty", ex -> {
			// A length of -1 sends no body at all.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		http.start();
		try {
			String root = "http://localhost:" + http.getAddress().getPort();
			List<byte[]> got = ServerImpl.getInstance().execGet(root + "/chunked");
			assertEquals(7, ByteBuffer.wrap(got.get(0)).getInt());
			assertEquals("ok", new String(got.get(1)));
			try {
				ServerImpl.getInstance().execGet(root + "/empty");
				fail();
			} catch (WalkingException e) {
				// An empty 200 reply fails with code -1.
				assertEquals(-1, e.getCode());
			}
			File file = new File(Constants.DIR_WUKONG_RECOVERY + "chunked.img");
			// fileDownload must write the chunked body byte for byte.
			assertTrue(ServerImpl.getInstance().fileDownload(root + "/chunked", file.getPath()));
			assertArrayEquals(records, Files.readAllBytes(file.toPath()));
		} finally {
			http.stop(0);
		}

		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream("0123456789".getBytes()), 4);
		in.read(); // "123" stays in the buffer, so one skip gives only 3
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Offset 5 counts from position 1, so the copy starts at "6"; with -1 it copies to the
		// end.
		StreamUtil.streamCopy(in, out, 5, -1, new byte[16]);
		assertEquals("6789", out.toString());
	}

	@Test
	public void unknownRomIdGivesTheErrorToast() {
		// ROM id 999 gives the error toast and leaves the title empty.
		RomDetailActivity detail = Robolectric.buildActivity(RomDetailActivity.class, romIntent(999)).setup().get();
		Await.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(detail.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(detail, R.id.rom_title));
	}

	@Test
	public void deviceInfoShowsTheServersNameAndFallsBackOffline() {
		DeviceInfoActivity online = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
		TextView name = (TextView) online.findViewById(R.id.device_name);
		Await.until(() -> "Robo One".equals(name.getText().toString()));

		// The cached device info is cleared so the offline screen cannot reuse the name just
		// fetched.
		online.getSharedPreferences("deviceInfo", Context.MODE_PRIVATE).edit().clear().commit();
		// With no network the name is built from local device fields.
		Phone.setNetwork(-1, 0);
		DeviceInfoActivity offline = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
		assertEquals("Robolectric robolectric", text(offline, R.id.device_name));
	}

	@Test
	public void launchAndFirstRunReportsReachTheServer() {
		// With isRunning false, the launch from EmptyActivity goes on to send its reports.
		EntryActivity.isRunning = false;
		Robolectric.buildActivity(EmptyActivity.class).setup();
		// Idling three seconds of looper time runs delayed posts, such as the report sends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Await.until(() -> Await.serverLog(logStart).contains("report what=15 tools=0") && Await.serverLog(logStart).contains("report what=6 tools=0"));
	}

	@Test
	public void feedbackReachesTheServer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FeedbackDialog dialog = new FeedbackDialog(activity);
		dialog.show();
		// nanoTime makes the content unique, so the log match cannot hit a line from another test.
		String content = "重启后黑屏 " + System.nanoTime();
		((EditText) dialog.findViewById(R.id.input)).setText(content);
		dialog.findViewById(R.id.submit).performClick();
		Await.until(() -> !dialog.isShowing());
		assertEquals("谢谢你的支持，你的反馈信息我们将及时为你跟进。", ShadowToast.getTextOfLatestToast());
		// The trailing space in the match keeps a longer logged content from matching too.
		assertTrue(Await.serverLog(logStart).contains("feedback content=" + content + " "));
	}

	@Test
	public void emptyFeedbackIsRefusedWithoutARequest() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FeedbackDialog dialog = new FeedbackDialog(activity);
		dialog.show();
		dialog.findViewById(R.id.submit).performClick();
		// An empty input only shows a toast.
		assertEquals("请填入反馈内容.", ShadowToast.getTextOfLatestToast());
		// no progress dialog, hence no task
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void automaticCheckOffersTheUpdateAndAcceptingInstallsIt() {
		ActivityController<EntryActivity> entry = startEntryNeedingCheck();
		// The offer is a CustomAlertDialog; waiting on the type skips any other dialog shown
		// first.
		Await.until(() -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(text(offer, R.id.dialog_content).startsWith("发现新版本 1.1"));

		button(offer, "立即更新").performClick();
		// Peek waits without consuming, so the install intent can still be read below.
		Await.until(() -> shadowOf(entry.get()).peekNextStartedActivity() != null);
		Intent install = shadowOf(entry.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The APK is saved in the ROM folder as walking-1.1.apk, and all 4096 bytes arrive.
		assertEquals(new File(Constants.DIR_ROM, "walking-1.1.apk"), apk);
		assertEquals(4096, apk.length());
		// The activity is torn down so it does not carry into other tests.
		entry.pause().stop().destroy();
	}

	@Test
	public void automaticCheckStaysSilentWhenUpToDate() {
		// Setting the installed version to 1.1 makes it match the server's offer.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.1";
		ActivityController<EntryActivity> entry = startEntryNeedingCheck();
		waitForBackgroundTasks();
		// The check is still sent; only the dialog and the toast are missing.
		assertTrue(Await.serverLog(logStart).contains("request /Service/GetVersion.aspx"));
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getLatestToast());
		entry.pause().stop().destroy();
	}

	@Test
	public void checkAskedByTheUserSaysWhenUpToDate() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.1";
		// With false as the second argument, the up-to-date result shows a toast instead of
		// staying silent as the automatic check does.
		new VerUpdater(Robolectric.buildActivity(Activity.class).setup().get(), false).execute();
		Await.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("当前已是最新版本。", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	private ActivityController<EntryActivity> startEntryNeedingCheck() {
		// The flag is committed before EntryActivity starts, so its startup runs the version
		// check.
		RuntimeEnvironment.getApplication().getSharedPreferences("walkingassistor", Context.MODE_PRIVATE).edit()
				.putBoolean("need_ver_update", true).commit();
		return Robolectric.buildActivity(EntryActivity.class).setup();
	}

	private static Intent romIntent(int id) {
		// The image and download URLs are built from the id, matching the server's paths for that
		// ROM.
		return new Intent(RuntimeEnvironment.getApplication(), RomDetailActivity.class).putExtra("romId", id)
				.putExtra("imgUrl", Constants.URL_ROOT + "img/thumb_" + id + ".png")
				.putExtra("downUrl", Constants.URL_ROOT + "rom/rom-" + id + ".zip");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static Button button(Dialog d, String label) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		// Searches the whole dialog window for views with that label; found.get(0) throws when
		// there is none.
		d.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		return (Button) found.get(0);
	}

	/** Lets the AsyncTasks queued so far finish and deliver their results. */
	private static void waitForBackgroundTasks() {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown fires only after
		// every task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		try {
			assertTrue(done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// Idling then delivers those tasks' results on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

}
