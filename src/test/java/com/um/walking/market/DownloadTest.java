/*
 * Exercises the ROM download path under Robolectric. A click in the market list queues a record in
 * the download database and starts DownloadService. Its downloader thread fetches the file from
 * StubServer and posts progress to the main looper, where the record and file move to the
 * downloaded state. setUp clears shared preferences, the filedownload table, the
 * DownloadQueueManager singleton and the ROM folder, so each test starts with no records or files.
 * The helpers drive rows, context menus and dialogs, and await keeps idling the main looper, since
 * results posted there are not handled otherwise.
 */
package com.um.walking.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.um.walking.Await;
import com.um.walking.flash.FlashActivity;
import com.um.walking.market.db.DBOperateHelper;
import com.um.walking.market.db.DatabaseOpenHelper;
import com.um.walking.market.download.DownloadQueueManager;
import com.um.walking.market.download.DownloadService;
import com.um.walking.market.download.Downloader;
import com.um.walking.service.R;
import com.um.walking.util.Constants;
import com.um.walking.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import device.Phone;
import server.StubServer;

/** ROM downloads: market, DownloadService and the download manager against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private Context context;
    /**
     * Read-side view of the download records, used to check state and paths after each step.
     */
    private DBOperateHelper db;

    @Before
    public void setUp() {
        Phone.setUp();
        // The server port comes from Constants.URL_ROOT, so the URLs the app builds from that root
        // reach the server unchanged.
        StubServer.ensureRunning(URI.create(Constants.URL_ROOT).getPort());
        context = RuntimeEnvironment.getApplication();
        // Clearing the app's preferences keeps settings written by an earlier test from changing
        // this one.
        context.getSharedPreferences("walkingassistor", Context.MODE_PRIVATE).edit().clear().commit();
        // All rows of filedownload are deleted through a separate helper, which is closed before
        // DBOperateHelper opens its own connection.
        SQLiteDatabase rom = new DatabaseOpenHelper(context).getWritableDatabase();
        rom.delete("filedownload", null, null);
        rom.close();
        db = new DBOperateHelper(context);
        // The queue manager is a process-wide singleton, so tasks cached by an earlier test are
        // dropped here; setCleanData(true) is set just before clearData.
        DownloadQueueManager.getInstance().setCleanData(true);
        DownloadQueueManager.getInstance().clearData();
        // Removing the ROM folder lets the file-exists checks below start from nothing.
        FileUtil.delDir(new File(Constants.DIR_ROM));
    }

    @Test
    public void romChosenInTheMarketDownloadsShowsAsDownloadedAndOpensFlash() throws Exception {
        // The log length is taken first, so the later match only sees lines written during this
        // test.
        long logStart = Await.serverLogLength();
        RomActivity market = market();
        clickDownload(market, 0);
        // Reading the started service consumes that intent; it is kept to run the service by hand
        // later.
        Intent start = shadowOf(market).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        // A second click on the same row only shows the toast saying the task already exists.
        clickDownload(market, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载任务已经存在"));
        // The queued record gives the URL, name, save path and ROM id the checks below compare
        // against.
        DownloadFileItem task = db.getDownLoadingData().get(0);

        join(runService(start));
        // The finished file is expected at DIR_ROM + name + ".zip", and the partial file at the
        // save path must no longer exist.
        File rom = new File(Constants.DIR_ROM + task.getName() + ".zip");
        assertArrayEquals(serverBytes(task.getUrl()), Files.readAllBytes(rom.toPath()));
        assertFalse(new File(task.getSavePath()).exists());
        // After a complete download the record's state is 3.
        assertEquals(3, db.getDownloadFileItem(task.getUrl()).getState());
        assertEquals(1, notifications());
        // (?s) lets .* cross newlines; the trailing "&" after the id means rid=10 would not match
        // a line holding rid=101.
        await(() -> Await.serverLog(logStart).matches("(?s).*report what=3 [^\n]*rid=" + task.getRomId() + "&.*"));

        RomDownloadMgrActivity mgr = Robolectric.buildActivity(RomDownloadMgrActivity.class).setup().get();
        ListView loaded = (ListView) mgr.findViewById(R.id.list_downloaded);
        // The manager opens after the download, so the downloading list is empty.
        assertEquals(0, ((ListView) mgr.findViewById(R.id.list_downloading)).getAdapter().getCount());
        row(loaded, 0).findViewById(R.id.go_flash).performClick();
        Intent flash = shadowOf(mgr).getNextStartedActivity();
        assertEquals(FlashActivity.class.getName(), flash.getComponent().getClassName());
        // The flash screen receives the ROM's full path in the romPath extra.
        assertEquals(rom.getPath(), flash.getStringExtra("romPath"));

        // 文件已被删掉的记录在刷机时被移除
        assertTrue(rom.delete());
        // With the file gone, the click starts no activity and removes both the row and the
        // database record.
        row(loaded, 0).findViewById(R.id.go_flash).performClick();
        assertNull(shadowOf(mgr).getNextStartedActivity());
        assertEquals(0, loaded.getAdapter().getCount());
        assertNull(db.getDownloadFileItem(task.getUrl()));
    }

    /** The manager stays open while the download ends: its row moves to the downloaded list without a layout error. */
    @Test
    public void pausedDownloadContinuesInTheOpenManagerAndMovesToTheDownloadedList() throws Exception {
        RomActivity market = market();
        clickDownload(market, 1);
        Intent start = shadowOf(market).getNextStartedService();
        DownloadFileItem task = db.getDownLoadingData().get(0);
        byte[] whole = serverBytes(task.getUrl());
        FileUtil.makeDir(task.getSavePath());
        // Half the server's bytes are written at the save path, so the download has a partial file
        // to resume from.
        Files.write(new File(task.getSavePath()).toPath(), Arrays.copyOf(whole, whole.length / 2));

        RomDownloadMgrActivity mgr = Robolectric.buildActivity(RomDownloadMgrActivity.class).setup().get();
        ListView loading = (ListView) mgr.findViewById(R.id.list_downloading);
        // The first click pauses the row, and its button then reads 继续 (continue).
        row(loading, 0).findViewById(R.id.mgr_btn).performClick();
        assertEquals("继续", ((Button) row(loading, 0).findViewById(R.id.mgr_btn)).getText().toString());
        ServiceController<DownloadService> service = runService(start);
        // Earlier starts are cleared so the next check sees only the one caused by the continue
        // click.
        shadowOf(mgr).clearStartedServices();
        row(loading, 0).findViewById(R.id.mgr_btn).performClick();
        // continuing starts the service again, in case it has stopped meanwhile
        assertEquals(DownloadService.class.getName(), shadowOf(mgr).getNextStartedService().getComponent().getClassName());
        // 下载线程读完整个文件并结束后，主线程处理进度之前，界面所示的列表不变
        File part = new File(task.getSavePath()), rom = new File(Constants.DIR_ROM + task.getName() + ".zip");
        // Parsed as (file not done and partial short) || thread alive: the loop ends only when the
        // Walking_Downloader thread has finished and the bytes are all on disk. The main looper is
        // not idled here, so progress posted by the thread is still pending.
        while (!rom.exists() && part.length() < whole.length || downloaderRunning()) {
            Thread.sleep(10);
        }
        // The row stays because the final progress has not yet been handled on the main looper.
        assertEquals(1, loading.getAdapter().getCount());
        // join idles the looper, which handles the pending progress and moves the row out of the
        // downloading list.
        join(service);
        assertEquals(0, loading.getAdapter().getCount());

        assertArrayEquals(whole, Files.readAllBytes(rom.toPath()));
        assertEquals(3, db.getDownloadFileItem(task.getUrl()).getState());
        await(() -> "Rom包已经下载完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ((ListView) mgr.findViewById(R.id.list_downloaded)).getAdapter().getCount());
        // No notification remains after this download ends with the manager open.
        assertEquals(0, notifications());
    }

    /** A download that ends while the service runs on keeps the earlier finished ROMs in the downloaded list. */
    @Test
    public void downloadedListHoldsEarlierRomsAfterOneEndsInThisSession() throws Exception {
        // An already finished record, state 3, that must survive the new download's completion.
        storeRom("Earlier", 100, 3);
        RomActivity market = market();
        clickDownload(market, 2);
        DownloadFileItem task = db.getDownLoadingData().get(0);
        // The service is only created, not started, so no download thread runs; progress is fed in
        // by hand below.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Loads the queued task into the manager so onLoadProgress has a current task to match by
        // URL.
        DownloadQueueManager.getInstance().getDownloadTask(context);
        // Length equal to size (10 of 10) reports the download as complete.
        service.onLoadProgress(task.getUrl(), 10, 10);

        List<String> names = new ArrayList<>();
        for (DownloadFileItem item : DownloadQueueManager.getInstance().getDownloadedTask(context))
            names.add(item.getName());
        // Sorting makes the check independent of list order.
        Collections.sort(names);
        assertEquals(Arrays.asList("Earlier", task.getName()), names);
    }

    @Test
    public void downloaderPausedMidwayResumesFromItsPartialFile() throws Exception {
        String url = Constants.URL_ROOT + "rom/rom-102.zip";
        String path = Constants.DIR_ROM + "rom-102.zip";
        List<Thread> listener = new ArrayList<>();
        Downloader first = new Downloader(url, path, context);
        // The listener records its thread and pauses on the first progress, leaving a partial
        // file.
        first.setOnProgressListener((u, length, size) -> {
            listener.add(Thread.currentThread());
            first.pause();
        });
        first.download();
        await(() -> !listener.isEmpty());
        // Exactly one callback arrived, on the main looper's thread, so the pause took effect
        // before another report.
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), listener);
        // The file size is read only after the download thread has ended, so it no longer grows.
        await(() -> !downloaderRunning());
        long part = new File(path).length();
        // The partial file must be non-empty and shorter than the full length of 1572864.
        assertTrue(part > 0 && part < 1572864);
        assertFalse(first.isDownloadComplete());

        List<int[]> calls = new ArrayList<>();
        // A new Downloader on the same path must pick up the partial file.
        Downloader second = new Downloader(url, path, context);
        second.setOnProgressListener((u, length, size) -> calls.add(new int[] {length, size}));
        second.download();
        await(second::isDownloadComplete);
        // The first progress already exceeds the partial size, so counting did not restart from
        // zero.
        assertTrue(calls.get(0)[0] > part);
        // The last callback reports length equal to size, both 1572864.
        assertArrayEquals(new int[] {1572864, 1572864}, calls.get(calls.size() - 1));
        assertArrayEquals(serverBytes(url), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void failedDownloadIsMarkedAndResetQueuesItAgain() throws Exception {
        // A queued record, state 1, for ROM id 999.
        DownloadFileItem task = storeRom("Gone", 999, 1);
        // A bare intent is enough: the service takes its task from the stored record, which ends
        // in state 2 here.
        join(runService(new Intent(context, DownloadService.class)));
        assertEquals(2, db.getDownloadFileItem(task.getUrl()).getState());

        RomDownloadMgrActivity mgr = Robolectric.buildActivity(RomDownloadMgrActivity.class).setup().get();
        // Consumes any service start made while the manager opened, so the check at the end sees
        // only the one caused by the menu.
        shadowOf(mgr).getNextStartedService();
        ListView loading = (ListView) mgr.findViewById(R.id.list_downloading);
        // Restart from the context menu sets the record back to state 1 and starts the service
        // again.
        contextMenu(loading, "重新下载");
        assertEquals(1, db.getDownloadFileItem(task.getUrl()).getState());
        assertEquals(1, DownloadQueueManager.getInstance().getDownloadTask(context).getState());
        assertEquals(DownloadService.class.getName(), shadowOf(mgr).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void downloadIsRefusedOn2GAndWithoutRoomOnTheCard() throws Exception {
        RomActivity market = market();
        // An EDGE mobile connection makes the download click show the net_tip dialog instead.
        Phone.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        clickDownload(market, 1);
        assertEquals(context.getString(R.string.net_tip), dialogText());
        Phone.setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // The card is registered with 1024 blocks, none free or available, so the second click
        // shows the space_small message formatted with "1".
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 0, 0);
        clickDownload(market, 1);
        assertEquals(String.format(context.getString(R.string.space_small), "1"), dialogText());
        // Neither refusal leaves a record or starts the service.
        assertEquals(0, db.getDownloadingCount());
        assertNull(shadowOf(market).getNextStartedService());
    }

    @Test
    public void deletingFromBothListsRemovesRecordsAndFiles() throws Exception {
        RomActivity market = market();
        clickDownload(market, 2);
        // Row 2 is downloaded to the end first, to fill the downloaded list.
        join(runService(shadowOf(market).getNextStartedService()));
        DownloadFileItem done = db.getDownLoadedData().get(0);
        File rom = new File(Constants.DIR_ROM + done.getName() + ".zip");
        assertTrue(rom.exists());
        ListView list = (ListView) market.findViewById(R.id.list_rom);
        // A click on row 1 opens its detail screen, built from the intent the market started.
        list.performItemClick(row(list, 1), 1, 1);
        RomDetailActivity detail = Robolectric.buildActivity(RomDetailActivity.class,
                shadowOf(market).getNextStartedActivity()).setup().get();
        // The download button is pressed only once download_mgr_btn is clickable.
        await(() -> detail.findViewById(R.id.download_mgr_btn).isClickable());
        detail.findViewById(R.id.download).performClick();
        // The service is not run, so this record stays in the downloading list.
        assertEquals(DownloadService.class.getName(), shadowOf(detail).getNextStartedService().getComponent().getClassName());
        DownloadFileItem queued = db.getDownLoadingData().get(0);
        File part = new File(queued.getSavePath());
        // A 100-byte partial file gives the delete something to remove.
        Files.write(part.toPath(), new byte[100]);

        RomDownloadMgrActivity mgr = Robolectric.buildActivity(RomDownloadMgrActivity.class).setup().get();
        ListView loading = (ListView) mgr.findViewById(R.id.list_downloading);
        // The row is paused before it is deleted.
        row(loading, 0).findViewById(R.id.mgr_btn).performClick();
        contextMenu(loading, "删除下载");
        assertEquals(0, loading.getAdapter().getCount());
        assertNull(db.getDownloadFileItem(queued.getUrl()));
        // The file is awaited rather than checked at once, since its removal may happen after the
        // menu click returns.
        await(() -> !part.exists());

        ListView loaded = (ListView) mgr.findViewById(R.id.list_downloaded);
        // The list must lay out its rows before getChildAt(0) returns a view to long-press.
        shadowOf(loaded).populateItems();
        loaded.getChildAt(0).performLongClick();
        assertEquals(context.getString(R.string.del_confirm), dialogText());
        // Confirming removes the row, the record and the finished file.
        clickDialogButton("确定");
        assertEquals(0, loaded.getAdapter().getCount());
        assertNull(db.getDownloadFileItem(done.getUrl()));
        await(() -> !rom.exists());
    }

    /** A download record of that name, ROM id and state, for the stand-in's rom-<id>.zip, put in the database. */
    private DownloadFileItem storeRom(String name, int id, int state) {
        DownloadFileItem item = new DownloadFileItem();
        item.setName(name);
        item.setRomId(id);
        item.setState(state);
        // URL and save path both come from the id: id 100 gives URL_ROOT + "rom/rom-100.zip" and
        // DIR_ROM + "rom-100.zip".
        item.setUrl(Constants.URL_ROOT + "rom/rom-" + id + ".zip");
        item.setSavePath(Constants.DIR_ROM + "rom-" + id + ".zip");
        db.insertData(item);
        return item;
    }

    private RomActivity market() {
        RomActivity market = Robolectric.buildActivity(RomActivity.class).setup().get();
        ListView list = (ListView) market.findViewById(R.id.list_rom);
        // Three rows is the ROM count the server lists for this device; returning earlier would
        // click rows that are not there.
        await(() -> list.getAdapter().getCount() == 3);
        return market;
    }

    private void clickDownload(RomActivity market, int pos) {
        row((ListView) market.findViewById(R.id.list_rom), pos).findViewById(R.id.download_btn).performClick();
        // Idling runs the toasts, dialogs and service starts the click posted before the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ListView list, int pos) {
        // A new row view is built with no view to reuse; it is not a child of the list, but clicks
        // on its buttons still reach the handlers the adapter set.
        return list.getAdapter().getView(pos, null, list);
    }

    /** 长按第一行并选择上下文菜单中的一项 */
    private static void contextMenu(ListView list, String item) {
        // Lays out the list so getChildAt(0) is not null.
        shadowOf(list).populateItems();
        list.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        int i = 0;
        while (!item.equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) i++;
        shadowOf(menu).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText() {
        // Idling first lets a dialog posted by the last click show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString();
    }

    private static void clickDialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.dialog_button_ll);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Clicks each button whose label matches, then idles so the result is handled.
            if (text.equals(((Button) buttons.getChildAt(i)).getText().toString())) buttons.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts DownloadService as the system would: onHandleIntent runs on the IntentService's own thread. */
    private static ServiceController<DownloadService> runService(Intent intent) {
        // The start uses flags 0 and start id 1.
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private static boolean downloaderRunning() {
        // The download thread is found by its name among all live threads.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Walking_Downloader"));
    }

    private int notifications() {
        // Counts the notifications the shadow NotificationManager still holds.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /** Idles the main looper, where the progress arrives, until the service stops itself; then destroys it. */
    private static void join(ServiceController<DownloadService> service) {
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        // Destroying the controller ends the service's lifecycle once it has stopped.
        service.destroy();
    }

    private static byte[] serverBytes(String url) throws Exception {
        // Fetches the body straight over HTTP, outside the app, as the expected file content.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static void await(BooleanSupplier done) {
        // The 20-second deadline fails the test instead of letting it hang.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each round idles the main looper, where the download thread posts its results, then
            // sleeps 20 ms.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle after the condition holds runs work posted by the last step before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
