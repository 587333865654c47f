/*
 * Talks to CoreService over a plain socket: each command goes out as three big-endian ints
 * (version 1, command number, body length) followed by the body, and answers come back with the
 * same header layout until the service closes the connection. The @Before method starts the
 * service the way the app does and waits for its port; the @After method destroys it so the next
 * test can bind again. The receiver test checks the stop and restart broadcasts through the
 * recorded service starts and stops.
 */
package com.um.walking.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.um.walking.Await;
import com.um.walking.data.App;
import com.um.walking.data.BackupCount;
import com.um.walking.data.Storages;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import device.Phone;

/** The PC link: a client on localhost:54731 drives CoreService, ConnectedReceiver restarts or stops it. */
@RunWith(RobolectricTestRunner.class)
public class PcLinkTest {
	private static final Uri SMS = Uri.parse("content://sms");
	private Application app;
	private ServiceController<CoreService> service;

	@Before
	public void startService() throws Exception {
		Phone.setUp();
		app = RuntimeEnvironment.getApplication();
		// as EmptyActivity starts it
		app.startService(new Intent(app, CoreService.class));
		// Only create() runs, with the intent the app recorded, so the service's setup binds the
		// port.
		service = Robolectric.buildService(CoreService.class, shadowOf(app).getNextStartedService()).create();
		// the port is bound before any test can destroy the service, so destroy always frees it
		connect().close();
	}

	@After
	public void stopService() {
		// Frees port 54731 for the next test's service.
		service.destroy();
	}

	@Test
	public void versionAndSmsBackupAnswer() throws Exception {
		assertEquals(Arrays.asList("1.0"), ask(17, null));
		addSms("10086", "1000", "hello");
		// Command 0's single answer must match what SmsBackup exports from the same store.
		assertEquals(Arrays.asList(SmsBackup.getInstance().exportSms()), ask(0, null));
	}

	/** A header that reaches the service in two pieces is read whole. */
	@Test
	public void headerArrivingInPiecesIsStillRead() throws Exception {
		// With split 5 the service first sees only 5 of the 12 header bytes, then the rest 300 ms
		// later.
		assertEquals(Arrays.asList("1.0"), ask(17, null, 5));
	}

	/** The app list gives each package the size its stats hold, not an earlier package's. */
	@Test
	public void appListGivesEachPackageItsOwnSize() throws Exception {
		// Expected sizes are code plus data plus cache: 5000 + 200 + 10 = 5210, and 7 + 0 + 0 = 7.
		addPackage("com.example.a", 5000, 200, 10);
		addPackage("com.example.b", 7, 0, 0);
		// ask runs on its own thread because the answer waits on work the main looper must run,
		// and Await.until idles that looper here.
		FutureTask<List<String>> answer = new FutureTask<List<String>>(() -> ask(2, null));
		new Thread(answer).start();
		// the sizes arrive on the main looper, as Robolectric's package manager posts them there
		Await.until(answer::isDone, 20);
		List<String> sizes = new ArrayList<String>();
		// The app list arrives as one XML answer, parsed back into App entries.
		for (App a : DataParseXml.getInstance().getApp(answer.get().get(0))) {
			sizes.add(a.getName() + "=" + a.getSize());
		}
		assertEquals(Arrays.asList("com.example.a=5210", "com.example.b=7"), sizes);
	}

	@Test
	public void smsRestoreAddsOnlyNewItemsAndEndsAt100() throws Exception {
		addSms("10086", "1000", "old");
		String xml = "<sms>" + sms("10086", "1000", "old") + sms("10010", "2000", "a") + sms("10010", "3000", "b")
				+ "</sms>";
		// One of the three items is already stored, yet progress counts all three: 1/3, 2/3 and
		// 3/3 give 33, 66 and 100.
		assertEquals(Arrays.asList("33", "66", "100"), ask(3, xml));
		Cursor c = app.getContentResolver().query(SMS, null, null, null, null);
		// One old message plus the two new ones: the duplicate was skipped.
		assertEquals(3, c.getCount());
		c.close();
		// nothing to restore still ends at 100
		assertEquals(Arrays.asList("100"), ask(3, null));
	}

	@Test
	public void storageAndCountAnswersParse() throws Exception {
		// Command 16's first answer parses into storage entries; the first entry's four sizes come
		// back as decimal strings.
		Storages s = DataParseXml.getInstance().getStorages(ask(16, null).get(0)).get(0);
		assertEquals(Arrays.asList("8589934592", "4294967296", "8589934592", "4294967296"),
				Arrays.asList(s.getMobile_all(), s.getMobile_availale(), s.getSd_all(), s.getSd_availale()));
		addSms("10086", "1000", "hello");
		// Command 5 gives the counts after one SMS was added.
		BackupCount n = DataParseXml.getInstance().getBackupCount(ask(5, null).get(0)).get(0);
		assertEquals(Arrays.asList("1", "0", "0", "1"),
				Arrays.asList(n.getSms(), n.getContact(), n.getCalllog(), n.getApp()));
	}

	@Test
	public void receiverStopsAndRestartsService() {
		app.sendBroadcast(new Intent("COM.UM.WALKINGASSISTANT.STOP_CORE_SERVICE"));
		shadowOf(Looper.getMainLooper()).idle();
		// Stop gives a recorded stop of CoreService and no new start.
		assertEquals(CoreService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The start from setUp was already taken off the queue, so nothing is left here.
		assertEquals(null, shadowOf(app).peekNextStartedService());

		app.sendBroadcast(new Intent("COM.UM.WALKINGASSISTANT.RESTART_CORE_SERVICE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CoreService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Restart gives a stop followed by a new start.
		assertEquals(CoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private void addSms(String address, String date, String body) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("date", date);
		v.put("body", body);
		v.put("type", "1");
		app.getContentResolver().insert(SMS, v);
	}

	private void addPackage(String name, long code, long data, long cache) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = name;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = name;
		pi.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		pi.applicationInfo.sourceDir = "/data/app/" + name + ".apk";
		PackageStats stats = new PackageStats(name);
		stats.codeSize = code;
		stats.dataSize = data;
		stats.cacheSize = cache;
		// Registering the stats with the package manager is what lets the service read each
		// package's sizes.
		shadowOf(app.getPackageManager()).addPackage(pi, stats);
	}

	private static String sms(String num, String date, String body) {
		// One <s> element in the layout the restore test sends; id is always 1 here.
		return "<s><id>1</id><num>" + num + "</num><date>" + date + "</date><type>1</type><body>" + body
				+ "</body><read>1</read></s>";
	}

	private static List<String> ask(int cmd, String body) throws Exception {
		return ask(cmd, body, 0);
	}

	/**
	 * Sends one command package, its first split bytes apart from the rest when split is above 0,
	 * and returns the bodies of the answers, checking their header.
	 */
	private static List<String> ask(int cmd, String body, int split) throws Exception {
		// A null body is sent as length 0.
		byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
		ByteArrayOutputStream pkg = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(pkg);
		// DataOutputStream writes ints big-endian, four bytes each, so the header is 12 bytes.
		out.writeInt(1);
		out.writeInt(cmd);
		out.writeInt(b.length);
		out.write(b);
		Socket socket = connect();
		try {
			// A read that waits 20 s throws instead of hanging the test.
			socket.setSoTimeout(20000);
			byte[] all = pkg.toByteArray();
			if (split > 0) {
				socket.getOutputStream().write(all, 0, split);
				socket.getOutputStream().flush();
				Thread.sleep(300);
			}
			// Sends whatever was held back; with split 0 this is the whole package.
			socket.getOutputStream().write(all, split, all.length - split);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			List<String> bodies = new ArrayList<String>();
			while (true) {
				int ver;
				try {
					ver = in.readInt();
				} catch (EOFException e) {
					// End of stream between answers ends the reply; an end inside an answer still
					// throws and fails the test.
					return bodies;
				}
				// Every answer carries the service's version and the command it answers.
				assertEquals(BackupManager.VERSION, ver);
				assertEquals(cmd, in.readInt());
				byte[] answer = new byte[in.readInt()];
				in.readFully(answer);
				bodies.add(new String(answer, "UTF-8"));
			}
		} finally {
			socket.close();
		}
	}

	/** Waits until the service's thread accepts. */
	private static Socket connect() throws Exception {
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", 54731);
			} catch (ConnectException e) {
				// Gives up after 201 tries 50 ms apart, about 10 s; other connect errors pass
				// straight up.
				if (i == 200) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}
}
