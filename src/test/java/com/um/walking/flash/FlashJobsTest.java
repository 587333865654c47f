/*
 * Runs flash, system backup and system restore through their activities and OsOperater, then
 * checks the root commands by reading the su log kept next to the executable named by the
 * walking.su property. setUp records that log's length in logStart, and suLog returns only lines
 * written after it, without blank and exit lines. Operations finish asynchronously: waitForEnd
 * polls until the latest wake lock is released, and operate collects handler messages until what
 * 105 arrives. The recoveryPlan and walkingassistor preferences are cleared and the
 * user-instructions prompt is marked as already shown, except in the test that clears it again.
 */
package com.um.walking.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.um.walking.Await;
import com.um.walking.entry.EntryActivity;
import com.um.walking.service.R;
import com.um.walking.util.Constants;
import com.um.walking.util.FileUtil;
import com.um.walking.util.RootCheckerUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import device.Phone;
import server.StubServer;

/**
 * Flashing, system backup and restore through OsOperater, the stand-in server's recovery plan and
 * the stand-in su (stubs/device/su), whose log shows the root commands.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashJobsTest {
    /**
     * SU is read once when the class loads; tests that point walking.su elsewhere restore it to
     * this value in finally blocks.
     */
    private static final String SU = System.getProperty("walking.su");
    /**
     * The log file is resolved relative to the su executable's directory, two levels up and into
     * target.
     */
    private static final File SU_LOG = new File(new File(SU).getParentFile(), "../../target/su.log");
    private static final String REBOOT = "reboot recovery";
    /**
     * Each recovery command is echoed in single quotes into /cache/recovery/extendedcommand; this
     * suffix closes the quote and adds the redirection.
     */
    private static final String COMMAND_FILE = "' > /cache/recovery/extendedcommand";

    private Context context;
    private long logStart;

    @Before
    public void setUp() {
        Phone.setUp();
        StubServer.ensureRunning(URI.create(Constants.URL_ROOT).getPort());
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("recoveryPlan", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("walkingassistor", Context.MODE_PRIVATE).edit().clear().commit();
        // Marking the instructions as not to be shown again keeps them off flash screens opened by
        // later tests.
        context.getSharedPreferences("user_config_sp", Context.MODE_PRIVATE).edit()
                .putBoolean("not_show_anymore_protocol", true).commit();
        // The log file grows across tests, so only bytes past this offset belong to the current
        // test; a missing file gives length 0.
        logStart = SU_LOG.length();
    }

    @Test
    public void zipChosenFromTheHomeScreenIsFlashedThroughTheRecovery() throws Exception {
        // Clearing user_config_sp again makes the UserInstructionsDialog appear on the flash
        // screen.
        context.getSharedPreferences("user_config_sp", Context.MODE_PRIVATE).edit().clear().commit();
        String zip = makeZip(Constants.DIR_ROM + "flash-me.zip", "META-INF/com/google/android/update-binary");
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        entry.findViewById(R.id.flash).performClick();
        Intent open = shadowOf(entry).getNextStartedActivity();
        assertEquals(FlashActivity.class.getName(), open.getComponent().getClassName());
        FlashActivity flash = Robolectric.buildActivity(FlashActivity.class, open).setup().get();

        // The instructions dialog is searched among all shown dialogs, not taken as the latest,
        // because other dialogs may follow it; its box is checked before its button is pressed.
        Dialog instructions = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof UserInstructionsDialog).findFirst().get();
        ((CheckBox) instructions.findViewById(R.id.user_instructions_cb)).setChecked(true);
        instructions.findViewById(R.id.user_instructions_btn).performClick();

        flash.findViewById(R.id.rom_flash_select_rom_btn).performClick();
        Intent select = shadowOf(flash).getNextStartedActivityForResult().intent;
        RomSelectActivity chooser = Robolectric.buildActivity(RomSelectActivity.class, select).setup().get();
        ListView roms = (ListView) chooser.findViewById(R.id.rom_select_list);
        // The ROM list fills asynchronously; once it has more than one row, the row whose fileName
        // is flash-me.zip is searched for, and the loop runs off the end and throws if it is
        // absent.
        Await.until(() -> roms.getAdapter().getCount() > 1);
        int row = 0;
        while (!"flash-me.zip".equals(((RomSelectActivity.RomItemInfo) roms.getAdapter().getItem(row)).fileName))
            row++;
        roms.performItemClick(null, row, 0);
        // The chooser's result intent is passed back to the flash screen by hand, since the two
        // activities are built separately.
        shadowOf(flash).receiveResult(select, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        flash.findViewById(R.id.rom_flash_start_flash_btn).performClick();
        waitForEnd();
        // The expected su session is id for the root check, flash_image with the recovery image
        // under DIR_WUKONG_RECOVERY, the install_zip command for the chosen zip, then the reboot.
        assertEquals(Arrays.asList("id",
                "flash_image recovery " + Constants.DIR_WUKONG_RECOVERY + "recovery-robolectric.img",
                "echo 'install_zip(\"" + zip + "\")" + COMMAND_FILE, REBOOT), suLog());
        assertTrue(new File(Constants.DIR_WUKONG_RECOVERY + "recovery-robolectric.img").length() > 0);
        // A finished flash must record time_last_flash, the value ScreensTest's tip test orders
        // against the restore time.
        assertTrue(context.getSharedPreferences("walkingassistor", Context.MODE_PRIVATE).getLong("time_last_flash", 0) > 0);
    }

    @Test
    public void backupGoesIntoANewDatedFolder() {
        SysBackupActivity backup = Robolectric.buildActivity(SysBackupActivity.class).setup().get();
        backup.findViewById(R.id.rom_flash_start_flash_btn).performClick();
        waitForEnd();
        List<String> log = suLog();
        assertEquals(REBOOT, log.get(log.size() - 1));
        // Only the last two lines are checked: the folder must be DIR_SYSTEM_BACKUP plus six
        // dash-separated date fields, such as 2012-10-01-08-00-00, then a dash, a name without
        // slashes and a closing slash; Pattern.quote keeps the directory path literal.
        String command = log.get(log.size() - 2);
        assertTrue(command, command.matches("echo 'backup_rom\\(\""
                + Pattern.quote(Constants.DIR_SYSTEM_BACKUP) + "\\d{4}(-\\d\\d){5}-[^/]+/\"\\)" + COMMAND_FILE));
    }

    @Test
    public void restoreOfAChosenBackupReachesTheReboot() {
        // The folder name uses the same dated form that the backup regex expects.
        File folder = startRestore("2012-10-01-08-00-00-Maker_Phone");
        waitForEnd();
        List<String> log = suLog();
        assertEquals("echo 'restore_rom(\"" + folder.getPath() + "\")" + COMMAND_FILE, log.get(log.size() - 2));
        assertEquals(REBOOT, log.get(log.size() - 1));
    }

    @Test
    public void chosenBackupsAreDeleted() throws Exception {
        File keep = new File(Constants.DIR_SYSTEM_BACKUP + "2012-01-01-00-00-00-keep");
        File drop = new File(Constants.DIR_SYSTEM_BACKUP + "2012-01-02-00-00-00-drop");
        keep.mkdirs();
        new File(drop, "system.img").mkdirs();
        SysBackupMgrActivity mgr = Robolectric.buildActivity(SysBackupMgrActivity.class).setup().get();
        ListView list = (ListView) mgr.findViewById(R.id.sys_backup_list);
        // The row is found by reading each row view's name text; selecting it and pressing delete
        // must remove only that folder, including its content.
        int row = rowOf(list, drop.getName(), R.id.sys_backup_item_name);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        mgr.findViewById(R.id.sys_backup_delete).performClick();
        assertFalse(drop.exists());
        assertTrue(keep.isDirectory());

        // a backup path that is a plain file lists nothing
        File base = new File(Constants.DIR_SYSTEM_BACKUP);
        // Replacing the backup directory with a plain file must leave the list empty with its
        // empty view visible; the file is deleted in finally so later tests can create the
        // directory again.
        FileUtil.delDir(base);
        try {
            assertTrue(base.createNewFile());
            SysBackupMgrActivity none = Robolectric.buildActivity(SysBackupMgrActivity.class).setup().get();
            assertEquals(View.VISIBLE, none.findViewById(R.id.sys_backup_list_empty).getVisibility());
        } finally {
            base.delete();
        }
    }

    /** The network question that arrives after the screen is left is not shown on it. */
    @Test
    public void networkQuestionIsNotShownOnALeftScreen() {
        SysBackupActivity backup = Robolectric.buildActivity(SysBackupActivity.class).setup().get();
        // The screen is finished before its handler receives the question message; idling the main
        // looper delivers it, and no dialog may appear.
        backup.finish();
        OsOperater.CallbackInfo question = new OsOperater.CallbackInfo();
        question.step = 9;
        question.data = 10004;
        backup.handler.obtainMessage(103, question).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    /** Each failed check stops at step 0 with its code, and no command reaches su. */
    @Test
    public void failedChecksStopWithTheirCodeBeforeAnyRootCommand() throws Exception {
        String zip = makeZip(Constants.DIR_ROM + "checks.zip", "META-INF/com/google/android/update-binary");
        String notExecutable = new File(new File(SU).getParentFile(), "Phone.java").getPath();
        // Each case pairs a trigger with its expected data code: battery, card and space change
        // the simulated phone, and the two paths point walking.su at a missing file or at a file
        // that is not executable.
        Object[][] cases = { { "battery", 1000 }, { "card", 1001 }, { "space", 1002 },
                { "/no/such/su", 1006 }, { notExecutable, 1006 } };
        for (Object[] c : cases) {
            // Phone.setUp runs per case, so the previous case's battery, storage or stats change
            // does not carry into the next.
            Phone.setUp();
            if (c[0].equals("battery"))
                Phone.setBattery(29);
            else if (c[0].equals("card"))
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            else if (c[0].equals("space"))
                ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 21, 99999, 99999);
            else
                System.setProperty("walking.su", (String) c[0]);
            try {
                List<Message> messages = operate(1, zip);
                // Every failure must yield exactly the messages 104, 102 and 105 in that order,
                // with the 102 message carrying a CallbackInfo with step 0 and the case's code.
                assertEquals(c[0] + " gives", Arrays.asList(104, 102, 105), whats(messages));
                OsOperater.CallbackInfo info = (OsOperater.CallbackInfo) messages.get(1).obj;
                assertEquals(0, info.step);
                assertEquals(c[0] + " gives", c[1], info.data);
                // An empty su log shows the operation stopped before su ran at all, not even the
                // id root check.
                assertEquals(c[0] + " logs", Arrays.asList(), suLog());
                // For the two su-path cases, checkRootType must also report false.
                if (c[0].toString().startsWith("/"))
                    assertFalse(RootCheckerUtil.checkRootType());
            } finally {
                System.setProperty("walking.su", SU);
            }
        }
        // getRootType must give 0 for a missing su, 1 for a non-executable file and 2 for the test
        // su, each read by rootTypeWith with walking.su swapped in and then restored.
        assertEquals(Arrays.asList(0, 1, 2),
                Arrays.asList(rootTypeWith("/no/such/su"), rootTypeWith(notExecutable), rootTypeWith(SU)));
        assertTrue(RootCheckerUtil.checkRootType());
    }

    @Test
    public void unsupportedPhoneIsToldSoAndNoRootCommandIsSent() throws Exception {
        // With ro.product.device overridden, only the id root check may reach su, the
        // not-supported message must show, and no recovery plan may be stored.
        ShadowSystemProperties.override("ro.product.device", "unsupported");
        FlashActivity flash = flashActivity(makeZip(Constants.DIR_ROM + "x.zip",
                "META-INF/com/google/android/updater-script"));
        flash.findViewById(R.id.rom_flash_start_flash_btn).performClick();
        waitForEnd();
        assertEquals(flash.getString(R.string.flash_error_not_support), dialogText());
        assertEquals(Arrays.asList("id"), suLog());
        clickDialogButton(0);
        assertEquals(View.VISIBLE, flash.findViewById(R.id.rom_flash_before_ll).getVisibility());
        assertTrue(context.getSharedPreferences("recoveryPlan", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    /** Without network or stored plan it asks first: cancelling stops it, continuing goes on. */
    @Test
    public void withoutNetworkItAsksThenCancelStopsAndContinueGoesOn() throws Exception {
        // With Phone.setNetwork(-1, 0) and no stored plan, since setUp cleared recoveryPlan,
        // starting must ask the network question first.
        Phone.setNetwork(-1, 0);
        FlashActivity flash = flashActivity(makeZip(Constants.DIR_ROM + "y.zip",
                "META-INF/com/google/android/update-binary"));
        View start = flash.findViewById(R.id.rom_flash_start_flash_btn);

        start.performClick();
        Await.until(() -> flash.getString(R.string.flash_check_network_tips).equals(dialogText()));
        // Back on the question replaces it with the intercepted tip; that tip's first button ends
        // the operation after only id.
        flash.onBackPressed();
        assertEquals(flash.getString(R.string.flash_intercepted_tip), dialogText());
        clickDialogButton(0);
        waitForEnd();
        assertEquals(Arrays.asList("id"), suLog());
        assertEquals(View.VISIBLE, flash.findViewById(R.id.rom_flash_before_ll).getVisibility());

        start.performClick();
        Await.until(() -> flash.getString(R.string.flash_check_network_tips).equals(dialogText()));
        // The second button continues: the test waits until the reboot reaches the log, then for
        // the wake lock release.
        clickDialogButton(1);
        Await.until(() -> suLog().contains(REBOOT));
        waitForEnd();
    }

    /** Back on the network question of a flash, a backup or a restore ends the operation past the root check. */
    @Test
    public void backOnTheNetworkQuestionEndsTheOperation() throws Exception {
        Phone.setNetwork(-1, 0);
        FlashActivity flash = flashActivity(makeZip(Constants.DIR_ROM + "z.zip", "META-INF/com/google/android/update-binary"));
        flash.findViewById(R.id.rom_flash_start_flash_btn).performClick();
        // Flash, backup and restore are each run with their own question string, one after
        // another, in the same test.
        backOnQuestion(R.string.flash_check_network_tips);

        SysBackupActivity backup = Robolectric.buildActivity(SysBackupActivity.class).setup().get();
        backup.findViewById(R.id.rom_flash_start_flash_btn).performClick();
        backOnQuestion(R.string.sys_backup_check_network_tips);

        startRestore("2012-10-02-08-00-00-Maker_Phone");
        backOnQuestion(R.string.sys_restore_check_network_tips);
    }

    /** Waits for the question, presses Back on it, and sees 105 release the screen with only the root check sent. */
    private void backOnQuestion(int question) {
        Await.until(() -> context.getString(question).equals(dialogText()));
        ShadowDialog.getLatestDialog().onBackPressed();
        waitForEnd();
        assertEquals(Arrays.asList("id"), suLog());
        // Moving logStart lets the next operation's suLog start from an empty slice.
        logStart = SU_LOG.length();
    }

    @Test
    public void zipWithoutUpdateBinaryIsRefused() throws Exception {
        FlashActivity flash = flashActivity(makeZip(Constants.DIR_ROM + "photos.zip", "DCIM/1.jpg"));
        // The refusal toast already appears when the screen opens; pressing start then reports no
        // ROM, and the pre-flash view stays visible.
        assertEquals(flash.getString(R.string.flash_not_zip), ShadowToast.getTextOfLatestToast());
        flash.findViewById(R.id.rom_flash_start_flash_btn).performClick();
        assertEquals(flash.getString(R.string.flash_no_rom), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, flash.findViewById(R.id.rom_flash_before_ll).getVisibility());
    }

    private static int rootTypeWith(String su) {
        System.setProperty("walking.su", su);
        try {
            // The finally block restores SU even if getRootType throws.
            return RootChecker.getRootType();
        } finally {
            System.setProperty("walking.su", SU);
        }
    }

    private FlashActivity flashActivity(String romPath) {
        Intent intent = new Intent(context, FlashActivity.class).putExtra("romPath", romPath);
        return Robolectric.buildActivity(FlashActivity.class, intent).setup().get();
    }

    private static String makeZip(String path, String entry) throws Exception {
        new File(path).getParentFile().mkdirs();
        // try-with-resources closes the stream, which finishes the zip; the archive holds one
        // entry of one byte.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(1);
        }
        return path;
    }

    /** Runs OsOperater on the main looper's handler and returns its messages up to 105. */
    private static List<Message> operate(int type, String path) {
        List<Message> messages = new ArrayList<Message>();
        // Messages are copied with Message.obtain because the looper recycles each original after
        // handleMessage returns.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        // doOperate reports to this handler on the main looper; Await.until then polls until 105
        // is among the collected whats.
        OsOperater.getInstance().doOperate(type, path, handler);
        Await.until(() -> whats(messages).contains(105));
        return messages;
    }

    private static List<Integer> whats(List<Message> messages) {
        List<Integer> whats = new ArrayList<Integer>();
        for (Message m : messages)
            whats.add(m.what);
        return whats;
    }

    private List<String> suLog() {
        try {
            byte[] all = SU_LOG.exists() ? Files.readAllBytes(SU_LOG.toPath()) : new byte[0];
            // Only bytes past logStart are decoded; a log shorter than logStart makes new String
            // throw, and that is rethrown as an AssertionError.
            String added = new String(all, (int) logStart, all.length - (int) logStart, "UTF-8");
            List<String> lines = new ArrayList<String>(Arrays.asList(added.split("\n")));
            // removeAll drops every blank line and every exit line, not just the first of each.
            lines.removeAll(Arrays.asList("", "exit"));
            return lines;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for 105: the screen's wake lock, taken on 104, is released again. */
    private static void waitForEnd() {
        Await.until(() -> {
            // Only the latest wake lock is checked; null means none was taken yet, so waiting
            // continues until one exists and is no longer held.
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            return lock != null && !lock.isHeld();
        });
    }

    /** Opens the restore screen on a new backup folder of that name, picks it and confirms; returns the folder. */
    private static File startRestore(String name) {
        File folder = new File(Constants.DIR_SYSTEM_BACKUP + name);
        // mkdirs returns false for an existing folder, so isDirectory also accepts a folder left
        // by an earlier run.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        SysRestoreActivity restore = Robolectric.buildActivity(SysRestoreActivity.class).setup().get();
        ListView list = (ListView) restore.findViewById(R.id.sys_restore_list);
        int row = rowOf(list, folder.getName(), R.id.sys_backup_item_name);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        restore.findViewById(R.id.sys_restore_next).performClick();
        // The first button of the dialog shown after next is pressed; clickDialogButton then idles
        // the main looper.
        clickDialogButton(0);
        return folder;
    }

    private static int rowOf(ListView list, String name, int textId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(textId)).getText().toString()))
                return i;
        }
        throw new AssertionError(name + " not listed");
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null is returned when no dialog exists or it is hidden, so Await.until conditions
        // comparing this text simply stay false.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString();
    }

    private static void clickDialogButton(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.dialog_button_ll)).getChildAt(index).performClick();
        // Idling runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
