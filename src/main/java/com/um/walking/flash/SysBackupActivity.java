/*
 * Starts a system backup through OsOperater and shows its progress, its failures and the dialogs
 * for cancelling, retrying or continuing. The start button builds a timestamped folder path, calls
 * doOperate with operation 2, that path and the handler, then switches to the progress view.
 * Messages on the handler are dispatched by what: 103 moves the three step tips forward, 102
 * carries a result code that opens a dialog, and 104 and 105 take and drop a screen wake lock.
 * isStarting is set only in showStepView. It decides whether leaving asks for confirmation and
 * cancels the operation, or simply finishes.
 */
package com.um.walking.flash;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.um.walking.entry.QaActivity;
import com.um.walking.service.R;
import com.um.walking.ui.custom.CustomAlertDialog;
import com.um.walking.ui.custom.StepView;
import com.um.walking.util.Constants;
import com.um.walking.util.PckInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SysBackupActivity extends Activity {
    private View back;
    private Button backup;
    private Button selectBtn;

    private View beforeLayout;
    private View afterLayout;

    private StepView stepView;
    private TextView tipTv;
    private TextView tip1Tv;
    /**
     * Two labels on the step bar. showStepView resets the first one with unFinish when it returns
     * to the start view.
     */
    private StepView.Step[] steps;
    /**
     * Three tip rows, one per stage. showTips switches each row's icon, spinner and text color by
     * index.
     */
    private TipItem[] tipItems;
    /**
     * Prompt for leaving during a backup. It is created once and reused, and
     * handleMsgFromFlashResult dismisses it when a result code arrives.
     */
    private CustomAlertDialog alertDialog;

    /**
     * True from the moment the backup starts until showStepView(0) returns to the start view.
     */
    private Boolean isStarting = false;
    /**
     * Screen wake lock taken on message 104 and released on 105.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sys_backup);
        PckInfo.activityList.add(this);

        beforeLayout = findViewById(R.id.rom_flash_before_ll);
        backup = (Button) findViewById(R.id.rom_flash_start_flash_btn);
        backup.setText(getString(R.string.start_backup));
        selectBtn = (Button) findViewById(R.id.rom_flash_select_rom_btn);
        selectBtn.setVisibility(View.GONE);
        // 提示文字
        tip1Tv = (TextView) findViewById(R.id.custom_tip1);
        tip1Tv.setText(getString(R.string.sys_backup_tip1));
        tipTv = (TextView) findViewById(R.id.rom_flash_tips_tv);
        tipTv.setText(getString(R.string.sys_backup_tip));

        // 提示步骤
        afterLayout = findViewById(R.id.custom_after);
        stepView = (StepView) findViewById(R.id.sys_backup_stepview);
        // Rows 0 to 2 are filled from the layout ids below in the same order that showTips walks
        // them.
        tipItems = new TipItem[3];
        for (int i = 0; i < tipItems.length; i++) {
            tipItems[i] = new TipItem();
        }

        tipItems[0].finishIcon = findViewById(R.id.custom_finish1);
        tipItems[0].progressBar = findViewById(R.id.custom_pro1);
        tipItems[0].message = ((TextView) findViewById(R.id.custom_step_tip1));

        tipItems[1].finishIcon = findViewById(R.id.custom_finish2);
        tipItems[1].progressBar = findViewById(R.id.custom_pro2);
        tipItems[1].message = ((TextView) findViewById(R.id.custom_step_tip2));

        tipItems[2].finishIcon = findViewById(R.id.custom_finish3);
        tipItems[2].progressBar = findViewById(R.id.custom_pro3);
        tipItems[2].message = ((TextView) findViewById(R.id.custom_step_tip3));

        tipItems[0].message.setText(getString(R.string.sys_backup_step_tip1));
        tipItems[1].message.setText(getString(R.string.sys_backup_step_tip2));
        tipItems[2].message.setText(getString(R.string.sys_backup_step_tip3));

        // 步骤条
        steps = new StepView.Step[2];
        // Step is an inner class of StepView, so each instance is created through stepView.new and
        // added in display order.
        steps[0] = stepView.new Step("备份准备");
        steps[1] = stepView.new Step("完成");
        for (int i = 0; i < steps.length; i++)
            stepView.addStep(steps[i]);

        back = findViewById(R.id.sys_back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                interceptBackup();
            }
        });

        backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = generateBackupFilePath();
                if (!android.text.TextUtils.isEmpty(path)) {
                    // Only a leading "/mnt" is cut off: "/mnt/sdcard/x/" becomes "/sdcard/x/".
                    // Paths without it pass through unchanged.
                    if (path.startsWith("/mnt"))
                        path = path.substring(4);
                    // The handler passed here receives progress and results. The view switches to
                    // the first tip right away, without waiting for any reply.
                    OsOperater.getInstance().doOperate(
                            2, path, handler);
                    showStepView(1);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        interceptBackup();
    }

    /**
     * Both the back button and the system back key come here. While a backup runs, the user is
     * asked first: button 0 returns to the start view and calls cancelFlush, while the other
     * button only closes the prompt and lets the backup go on. When nothing runs, the activity
     * just finishes.
     */
    private void interceptBackup() {
        if (isStarting) {
            if (null == alertDialog)
                alertDialog = new CustomAlertDialog(this);
            alertDialog.setMessage(getString(R.string.sys_backup_intercepted_tip));
            // Cancelling the prompt instead of choosing a button also resets the view and calls
            // cancelFlush, through FlashErrorDialogCancelListener.
            alertDialog
                    .setOnCancelListener(new FlashErrorDialogCancelListener());
            alertDialog
                    .setButtons(
                            new String[] {
                                    getString(R.string.dialog_button_confirm),
                                    getString(R.string.dialog_button_cancel) },
                            new CustomAlertDialog.CustomOnClickListener() {
                                @Override
                                public void onClick(Dialog dialog, int which) {
                                    if (0 == which) {
                                        dialog.dismiss();
                                        showStepView(0);
                                        OsOperater.getInstance().cancelFlush();
                                    } else {
                                        dialog.dismiss();
                                    }
                                }
                            });
            alertDialog.show();
        } else
            finish();
    }

    /**
     * 根据当前日期,生成备份的文件路径
     */
    public String generateBackupFilePath() {
        // The folder name joins the local time to the second with manufacturer and model, spaces
        // turned into underscores, and ends with a slash. For example, maker "Foo Bar" and model
        // "X 1" give DIR_SYSTEM_BACKUP + "<yyyy-MM-dd-HH-mm-ss>-Foo_Bar_X_1/".
        String filePrex = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")
                .format(new Date());
        String deviceName = (Build.MANUFACTURER + "_" + Build.MODEL)
                .replaceAll(" ", "_");
        return Constants.DIR_SYSTEM_BACKUP + filePrex + "-" + deviceName + "/";
    }

    /**
     * Advances the tip rows from step reports. Step 0 with success highlights row 1, step 6 with
     * success highlights row 2, and step 9 with result 10004 opens a dialog. Other reports change
     * nothing. The cast throws for anything that is not a CallbackInfo.
     */
    protected void showViewByFlashingStep(Object obj) {
        OsOperater.CallbackInfo stepResult = (OsOperater.CallbackInfo) obj;
        if (stepResult.step == 0 && stepResult.isSuccess) {
            showTips(1);
        } else if (stepResult.step == 6 && stepResult.isSuccess) {
            showTips(2);
        } else if (stepResult.step == 9 && stepResult.data instanceof Integer) {
            Integer resultType = (Integer) stepResult.data;
            // The dialog is built only while the activity is not finishing.
            if (resultType == 10004 && !isFinishing()) {
                CustomAlertDialog dialog = new CustomAlertDialog(
                        SysBackupActivity.this);
                dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
                dialog.setMessage(getString(R.string.sys_backup_check_network_tips));
                dialog.setButtons(new String[] {
                        getString(R.string.network_setting),
                        getString(R.string.dialog_button_continue) },
                        new CustomAlertDialog.CustomOnClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int which) {
                                // The settings button leaves this dialog open, so it is still
                                // there when the user comes back. The other button closes it and
                                // calls continueFlash.
                                if (0 == which)
                                    startActivity(new Intent(
                                            Settings.ACTION_WIRELESS_SETTINGS));
                                else {
                                    dialog.dismiss();
                                    OsOperater.getInstance().continueFlash();
                                }
                            }
                        });
                dialog.show();
            }
        }
    }

    /**
     * 0 刷机详情界面, 1 进度显示界面
     * 
     * @param tag
     */
    private void showStepView(int tag) {
        // Any tag other than 0 is treated as the progress view, and entering that view restarts
        // the tips at row 0.
        if (tag == 0) {
            isStarting = false;
            steps[0].unFinish();
            beforeLayout.setVisibility(View.VISIBLE);
            afterLayout.setVisibility(View.GONE);
        } else {
            isStarting = true;
            beforeLayout.setVisibility(View.GONE);
            afterLayout.setVisibility(View.VISIBLE);
            showTips(0);
        }
    }

    /**
     * Turns a result code from message 102 into a dialog. Nothing happens while the activity is
     * finishing, when obj is not a CallbackInfo, or when its data is not an Integer. Most of these
     * dialogs return to the start view when closed with a button.
     */
    protected void handleMsgFromFlashResult(Object obj) {
        if (!isFinishing() && obj instanceof OsOperater.CallbackInfo) {
            int type;
            OsOperater.CallbackInfo info = (OsOperater.CallbackInfo) obj;
            if (info.data instanceof Integer) {
                type = (Integer) info.data;
                // The leave prompt is closed first so it does not sit over the result dialog.
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();
            } else
                return;

            switch (type) {
            case 1002: {
                CustomAlertDialog dialog = new CustomAlertDialog(this);
                String message = getString(R.string.sys_backup_error_not_enough);
                // The value 400 fills the string's format placeholder. String.format ignores the
                // extra argument if the string has none.
                dialog.setMessage(String.format(message, 400));
                dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
                dialog.setButtons(new String[] { getString(R.string.i_know) },
                        new CustomAlertDialog.CustomOnClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int which) {
                                dialog.dismiss();
                                showStepView(0);
                            }
                        });
                dialog.show();
                break;
            }
            case 1001: {
                CustomAlertDialog dialog = new CustomAlertDialog(this);
                dialog.setMessage(getString(R.string.sys_backup_error_not_mount));
                dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
                dialog.setButtons(new String[] { getString(R.string.i_know) },
                        new CustomAlertDialog.CustomOnClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int which) {
                                dialog.dismiss();
                                showStepView(0);
                            }
                        });
                dialog.show();
                break;
            }
            case 1006: {
                CustomAlertDialog dialog = new CustomAlertDialog(this);
                dialog.setMessage(getString(R.string.sys_backup_error_root_tips));
                dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
                dialog.setButtons(new String[] {
                        getString(R.string.how_to_solve),
                        getString(R.string.confirm) }, new CustomAlertDialog.CustomOnClickListener() {
                    @Override
                    public void onClick(Dialog dialog, int which) {
                        // The first button opens QaActivity and leaves isStarting as it is. The
                        // second button returns to the start view.
                        if (0 == which) {
                            dialog.dismiss();
                            startActivity(new Intent(SysBackupActivity.this,
                                    QaActivity.class));
                        } else {
                            dialog.dismiss();
                            showStepView(0);
                        }
                    }
                });
                dialog.show();
                break;
            }

            case 1000: {
                CustomAlertDialog dialog = new CustomAlertDialog(this);
                String message = getString(R.string.sys_backup_error_battery);
                dialog.setMessage(String.format(message, 30));
                dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
                dialog.setButtons(new String[] { getString(R.string.i_know) },
                        new CustomAlertDialog.CustomOnClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int which) {
                                dialog.dismiss();
                                showStepView(0);
                            }
                        });
                dialog.show();
                break;
            }
            case 1003: {
                CustomAlertDialog dialog = new CustomAlertDialog(this);
                dialog.setMessage(getString(R.string.flash_error_network));
                dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
                dialog.setButtons(new String[] {
                        getString(R.string.network_setting),
                        getString(R.string.dialog_button_retry) },
                        new CustomAlertDialog.CustomOnClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int which) {
                                if (0 == which) {
                                    startActivity(new Intent(
                                            Settings.ACTION_WIRELESS_SETTINGS));
                                } else {
                                    dialog.dismiss();
                                    // Retry builds a new path with the current time and restarts
                                    // operation 2, exactly as the start button does. The settings
                                    // button leaves this dialog open.
                                    String path = generateBackupFilePath();
                                    if (!android.text.TextUtils.isEmpty(path)) {
                                        if (path.startsWith("/mnt"))
                                            path = path.substring(4);
                                        OsOperater
                                                .getInstance()
                                                .doOperate(
                                                        2,
                                                        path, handler);
                                        showStepView(1);
                                    }
                                }
                            }
                        });
                dialog.show();
                break;
            }

            case 1004: {
                CustomAlertDialog dialog = new CustomAlertDialog(this);
                dialog.setMessage(getString(R.string.flash_error_server));
                dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
                dialog.setButtons(new String[] { getString(R.string.confirm) },
                        new CustomAlertDialog.CustomOnClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int which) {
                                dialog.dismiss();
                                showStepView(0);
                            }
                        });
                dialog.show();
                break;
            }

            case 1005: {
                CustomAlertDialog dialog = new CustomAlertDialog(this);
                dialog.setMessage(getString(R.string.sys_backup_error_not_support));
                dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
                dialog.setButtons(new String[] { getString(R.string.i_know) },
                        new CustomAlertDialog.CustomOnClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int which) {
                                dialog.dismiss();
                                showStepView(0);
                            }
                        });
                dialog.show();
                break;
            }
            // Codes without a case show nothing, though the leave prompt has already been
            // dismissed above.
            default:
                break;
            }
        }

    }

    /**
     * Rows before index are marked done, the row at index becomes active with the focus color and
     * spinner, and later rows stay idle. For index 1, row 0 shows its finish icon, row 1 its
     * spinner, and row 2 neither.
     */
    private void showTips(int index) {
        final int count = tipItems.length;
        int normalColor = getResources().getColor(R.color.text_def);
        int focusColor = getResources().getColor(R.color.text_foucs);
        for (int i = 0; i < count; i++) {
            if (i < index) {
                tipItems[i].finishIcon.setVisibility(View.VISIBLE);
                tipItems[i].message.setTextColor(normalColor);
                tipItems[i].progressBar.setVisibility(View.INVISIBLE);
            } else if (i == index) {
                tipItems[i].finishIcon.setVisibility(View.INVISIBLE);
                tipItems[i].message.setTextColor(focusColor);
                tipItems[i].progressBar.setVisibility(View.VISIBLE);
            } else {
                tipItems[i].finishIcon.setVisibility(View.INVISIBLE);
                tipItems[i].message.setTextColor(normalColor);
                tipItems[i].progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Created on the main thread when the activity is constructed, so handleMessage runs there
     * whichever thread sends the message. what values other than 102 to 105 are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 显示步骤提示
            case 103:
                showViewByFlashingStep(msg.obj);
                break;
            // 显示结果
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
     * Set on every dialog in this activity. Cancelling any of them, for example with the back key,
     * returns to the start view and calls cancelFlush, even where the dialog's buttons would only
     * return to the start view.
     */
    class FlashErrorDialogCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            showStepView(0);
            OsOperater.getInstance().cancelFlush();
        }
    }

    /**
     * Views of one tip row, filled in onCreate.
     */
    class TipItem {
        TextView message;
        View finishIcon;
        View progressBar;
    }

    /**
     * Takes a new lock on each call. SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full
     * brightness, ACQUIRE_CAUSES_WAKEUP turns it on when acquired, and ON_AFTER_RELEASE keeps it
     * on briefly after release. acquire has no timeout, so the lock stays held until
     * cancelScreenOn releases it. The app needs the WAKE_LOCK permission.
     */
    private void retainScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "walking");
        wakeLock.acquire();
    }

    /**
     * Releases only a lock that is still held, so a 105 with no earlier 104, or a repeated 105,
     * does nothing.
     */
    private void cancelScreenOn() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    @Override
    protected void onDestroy() {
        // Removes the entry that onCreate added to PckInfo.activityList.
        PckInfo.activityList.remove(this);
        super.onDestroy();
    }
}
