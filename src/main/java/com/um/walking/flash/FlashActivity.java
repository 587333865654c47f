/*
 * Drives a ROM flash from this screen: a ROM path arrives from the "romPath" extra or from
 * RomSelectActivity's result, setRom accepts it only as a flashable zip, and the start button
 * hands it to OsOperater with the activity's handler. OsOperater's messages come back through that
 * handler: 103 advances the three progress tips, 102 carries a failure code that opens a dialog,
 * and 104 and 105 take and release a screen wake lock. isStarting, set only by showStepView,
 * decides whether back simply closes the screen or asks to cancel; every cancel path returns to
 * the start layout and calls cancelFlush.
 */
package com.um.walking.flash;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.um.walking.entry.QaActivity;
import com.um.walking.service.R;
import com.um.walking.ui.custom.CustomAlertDialog;
import com.um.walking.ui.custom.StepView;
import com.um.walking.util.PckInfo;
import com.um.walking.util.ZipUtil;

import java.io.File;

/**
 * Flashes a ROM zip through OsOperater and shows its progress, in the manner of SysBackupActivity.
 * The ROM comes from the "romPath" extra or from RomSelectActivity.
 */
public class FlashActivity extends Activity {
    /**
     * Request code passed to RomSelectActivity and checked again in onActivityResult.
     */
    private static final int REQUEST_SELECT_ROM = 1;

    /**
     * beforeLayout holds the ROM choice and start button, afterLayout the progress; showStepView
     * shows exactly one of them.
     */
    private View beforeLayout;
    private View afterLayout;
    private TextView tipTv;
    private StepView.Step[] steps;
    /**
     * Three progress rows, in the order of the ids and texts arrays in onCreate, driven by
     * showTips.
     */
    private TipItem[] tipItems;
    /**
     * The cancel confirmation, made on first need and reused; a failure dialog dismisses it if it
     * is still showing.
     */
    private CustomAlertDialog alertDialog;

    /** The flashable zip chosen, or null. */
    private String romPath;
    /** true only while a flash is running; back or cancel then asks for confirmation. */
    private boolean isStarting = false;
    /**
     * Taken on message 104 and released on 105; null until the first 104.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sys_backup);
        PckInfo.activityList.add(this);
        ((TextView) findViewById(R.id.sys_backup_title)).setText("刷机");

        beforeLayout = findViewById(R.id.rom_flash_before_ll);
        afterLayout = findViewById(R.id.custom_after);
        tipTv = (TextView) findViewById(R.id.rom_flash_tips_tv);
        tipTv.setText(getString(R.string.flash_tip));
        ((TextView) findViewById(R.id.custom_tip1)).setText(getString(R.string.flash_tip1));

        // Each row is finish icon, progress bar, text, in the order the TipItem fields are filled
        // below; the row count must match texts and tipItems.
        int[][] ids = { { R.id.custom_finish1, R.id.custom_pro1, R.id.custom_step_tip1 },
                { R.id.custom_finish2, R.id.custom_pro2, R.id.custom_step_tip2 },
                { R.id.custom_finish3, R.id.custom_pro3, R.id.custom_step_tip3 } };
        int[] texts = { R.string.flash_step_tip1, R.string.flash_step_tip2, R.string.flash_step_tip3 };
        tipItems = new TipItem[3];
        for (int i = 0; i < tipItems.length; i++) {
            tipItems[i] = new TipItem();
            tipItems[i].finishIcon = findViewById(ids[i][0]);
            tipItems[i].progressBar = findViewById(ids[i][1]);
            tipItems[i].message = (TextView) findViewById(ids[i][2]);
            tipItems[i].message.setText(getString(texts[i]));
        }

        StepView stepView = (StepView) findViewById(R.id.sys_backup_stepview);
        steps = new StepView.Step[2];
        steps[0] = stepView.new Step("刷机准备");
        steps[1] = stepView.new Step("完成");
        for (int i = 0; i < steps.length; i++)
            stepView.addStep(steps[i]);

        findViewById(R.id.sys_back_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                interceptFlash();
            }
        });
        findViewById(R.id.rom_flash_select_rom_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(FlashActivity.this, RomSelectActivity.class),
                        REQUEST_SELECT_ROM);
            }
        });
        Button start = (Button) findViewById(R.id.rom_flash_start_flash_btn);
        start.setText(getString(R.string.start_flash));
        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without an accepted ROM the flash does not start; only a toast is shown.
                if (romPath == null)
                    Toast.makeText(FlashActivity.this, R.string.flash_no_rom, Toast.LENGTH_SHORT).show();
                else
                    startFlash();
            }
        });

        if (getIntent().hasExtra("romPath"))
            setRom(getIntent().getStringExtra("romPath"));
        // The instructions dialog opens on every visit until the flag in user_config_sp is true.
        if (!getSharedPreferences("user_config_sp", MODE_PRIVATE).getBoolean(
                "not_show_anymore_protocol", false))
            new UserInstructionsDialog(this).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_ROM && resultCode == RESULT_OK && data != null)
            setRom(data.getStringExtra("romPath"));
    }

    /**
     * Takes path as the ROM when it is a flashable zip (it holds the update-binary or the
     * updater-script); otherwise refuses it with a message.
     */
    private void setRom(String path) {
        String meta = "META-INF/com/google/android/";
        // Either entry is enough; a zip lacking both is refused and the previous choice, if any,
        // is kept.
        if (ZipUtil.ContainEntry(path, meta + "update-binary")
                || ZipUtil.ContainEntry(path, meta + "updater-script")) {
            romPath = path;
            // For "/sdcard/rom.zip" the tip ends with a blank line and "rom.zip".
            tipTv.setText(getString(R.string.flash_tip) + "\n\n" + new File(path).getName());
        } else {
            Toast.makeText(this, R.string.flash_not_zip, Toast.LENGTH_SHORT).show();
        }
    }

    /** Operation 1 flashes the zip; "/mnt/sdcard/x" is given as "/sdcard/x", as the other screens do. */
    private void startFlash() {
        String path = romPath;
        // romPath itself is not changed, so each call, including the retry after code 1003, strips
        // the four characters from the original path.
        if (path.startsWith("/mnt"))
            path = path.substring(4);
        OsOperater.getInstance().doOperate(1, path, handler);
        // Switches to the progress layout with the first tip active and marks the flash as running
        // for interceptFlash.
        showStepView(1);
    }

    @Override
    public void onBackPressed() {
        interceptFlash();
    }

    private void interceptFlash() {
        if (!isStarting) {
            finish();
            return;
        }
        if (null == alertDialog)
            alertDialog = new CustomAlertDialog(this);
        alertDialog.setMessage(getString(R.string.flash_intercepted_tip));
        // Cancelling the dialog counts as aborting, the same as the confirm button.
        alertDialog.setOnCancelListener(new FlashErrorDialogCancelListener());
        alertDialog.setButtons(new String[] { getString(R.string.dialog_button_confirm),
                getString(R.string.dialog_button_cancel) },
                new CustomAlertDialog.CustomOnClickListener() {
                    @Override
                    public void onClick(Dialog dialog, int which) {
                        dialog.dismiss();
                        // Button 0 is confirm: return to start and stop the flash; the other
                        // button only closes the dialog and the flash goes on.
                        if (0 == which) {
                            showStepView(0);
                            OsOperater.getInstance().cancelFlush();
                        }
                    }
                });
        alertDialog.show();
    }

    /** 0 shows the start layout, any other value the progress with the first tip active. */
    private void showStepView(int tag) {
        isStarting = tag != 0;
        beforeLayout.setVisibility(isStarting ? View.GONE : View.VISIBLE);
        afterLayout.setVisibility(isStarting ? View.VISIBLE : View.GONE);
        // The progress rows are not reset here; the next start calls showTips(0), which does that.
        if (isStarting)
            showTips(0);
        else
            steps[0].unFinish();
    }

    /** Tips before index are done, the one at index is active, later ones idle. */
    private void showTips(int index) {
        int def = getResources().getColor(R.color.text_def);
        int focus = getResources().getColor(R.color.text_foucs);
        // For index 1: row 0 shows its finish icon, row 1 its progress bar and the focus color,
        // row 2 neither, in the default color.
        for (int i = 0; i < tipItems.length; i++) {
            tipItems[i].finishIcon.setVisibility(i < index ? View.VISIBLE : View.INVISIBLE);
            tipItems[i].progressBar.setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
            tipItems[i].message.setTextColor(i == index ? focus : def);
        }
    }

    protected void showViewByFlashingStep(Object obj) {
        OsOperater.CallbackInfo stepResult = (OsOperater.CallbackInfo) obj;
        // Only successful steps 0 and 6 move the tips, to rows 1 and 2; other steps change nothing
        // on screen except step 7 and step 9 below.
        if (stepResult.step == 0 && stepResult.isSuccess) {
            showTips(1);
        } else if (stepResult.step == 6 && stepResult.isSuccess) {
            showTips(2);
        } else if (stepResult.step == 7 && stepResult.isSuccess) {
            // the reboot into the recovery is sent: EntryActivity's tip reads this time
            getSharedPreferences("walkingassistor", MODE_PRIVATE).edit()
                    .putLong("time_last_flash", System.currentTimeMillis()).commit();
        } else if (stepResult.step == 9 && Integer.valueOf(10004).equals(stepResult.data) && !isFinishing()) {
            // Shown for step 9 only when data is the Integer 10004; null or other-typed data fails
            // equals without a cast, and no dialog is opened for a finishing activity.
            CustomAlertDialog dialog = new CustomAlertDialog(this);
            dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
            dialog.setMessage(getString(R.string.flash_check_network_tips));
            dialog.setButtons(new String[] { getString(R.string.network_setting),
                    getString(R.string.dialog_button_continue) },
                    new CustomAlertDialog.CustomOnClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int which) {
                            // settings leave the dialog open, so the user can still continue
                            if (0 == which) {
                                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                            } else {
                                dialog.dismiss();
                                // Only the continue button resumes the flash; cancelling this
                                // dialog aborts it through the shared cancel listener.
                                OsOperater.getInstance().continueFlash();
                            }
                        }
                    });
            dialog.show();
        }
    }

    /** Shows the dialog for a failure code: retry for the network, help for root, else back to start. */
    protected void handleMsgFromFlashResult(Object obj) {
        // Ignored while finishing or when data is not an Integer, so no dialog and no reset happen
        // then.
        if (isFinishing() || !(obj instanceof OsOperater.CallbackInfo)
                || !(((OsOperater.CallbackInfo) obj).data instanceof Integer))
            return;
        final int type = (Integer) ((OsOperater.CallbackInfo) obj).data;
        String message;
        String[] buttons = { getString(R.string.i_know) };
        switch (type) {
        case 1000:
            // The format fills 30 into flash_error_battery; 1002 below fills 400 into its message
            // the same way.
            message = String.format(getString(R.string.flash_error_battery), 30);
            break;
        case 1001:
            message = getString(R.string.flash_error_not_mount);
            break;
        case 1002:
            message = String.format(getString(R.string.flash_error_not_enough), 400);
            break;
        case 1003:
            message = getString(R.string.flash_error_network);
            buttons = new String[] { getString(R.string.network_setting),
                    getString(R.string.dialog_button_retry) };
            break;
        case 1004:
            message = getString(R.string.flash_error_server);
            buttons = new String[] { getString(R.string.confirm) };
            break;
        case 1005:
            message = getString(R.string.flash_error_not_support);
            break;
        case 1006:
            message = getString(R.string.flash_error_root_tips);
            buttons = new String[] { getString(R.string.how_to_solve), getString(R.string.confirm) };
            break;
        default:
            // An unknown code returns without a dialog, leaving the screen and any flash state as
            // they are.
            return;
        }
        // Closes a pending cancel confirmation so it does not stay open beneath the failure
        // dialog.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        CustomAlertDialog dialog = new CustomAlertDialog(this);
        dialog.setMessage(message);
        dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
        dialog.setButtons(buttons, new CustomAlertDialog.CustomOnClickListener() {
            @Override
            public void onClick(Dialog dialog, int which) {
                // For 1003, button 0 opens network settings and leaves this dialog open, so the
                // user can come back and retry.
                if (type == 1003 && 0 == which) {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    return;
                }
                dialog.dismiss();
                if (type == 1003) {
                    // Retry starts again from the saved romPath and resets the tips to the first
                    // row.
                    startFlash();
                } else {
                    // For 1006, button 0 also opens the Q&A page; every non-1003 click then resets
                    // to the start layout without calling cancelFlush.
                    if (type == 1006 && 0 == which)
                        startActivity(new Intent(FlashActivity.this, QaActivity.class));
                    showStepView(0);
                }
            }
        });
        dialog.show();
    }

    /**
     * Created while the activity is built on the main thread, so each message is handled on that
     * thread and may touch views; other what values are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 103:
                showViewByFlashingStep(msg.obj);
                break;
            case 102:
                handleMsgFromFlashResult(msg.obj);
                break;
            case 104:
                retainScreenOn();
                break;
            case 105:
                cancelScreenOn();
                break;
            }
        }
    };

    /**
     * Used by all three dialogs, so cancelling any of them aborts the flash and shows the start
     * layout.
     */
    class FlashErrorDialogCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            showStepView(0);
            OsOperater.getInstance().cancelFlush();
        }
    }

    class TipItem {
        TextView message;
        View finishIcon;
        View progressBar;
    }

    private void retainScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The flags turn the screen on and keep it bright while held, and keep it on a short time
        // after release.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "walking");
        wakeLock.acquire();
    }

    private void cancelScreenOn() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    @Override
    protected void onDestroy() {
        PckInfo.activityList.remove(this);
        super.onDestroy();
    }
}
