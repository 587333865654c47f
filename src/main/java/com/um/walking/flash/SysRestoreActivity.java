/*
 * Runs a two-stage restore screen. The user picks one backup folder from a list and confirms, and
 * the folder's path goes to OsOperater.doOperate with operation code 3 and this activity's
 * handler. OsOperater then posts messages back to that handler: 103 moves the three progress rows
 * on, 102 carries result codes that open dialogs, and 104 and 105 take and release a wake lock.
 * The isStarting flag, set only in showStepView, decides whether back simply finishes the activity
 * or first asks to cancel the running restore. Cancelling any of these dialogs returns to the
 * selection view.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.um.walking.entry.QaActivity;
import com.um.walking.service.R;
import com.um.walking.ui.custom.CustomAlertDialog;
import com.um.walking.ui.custom.StepView;
import com.um.walking.util.Constants;
import com.um.walking.util.PckInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SysRestoreActivity extends Activity {
    StepView stepView;

    private StepView.Step[] steps;

    private View restoreStep1;
    private View restoreStep2;
    private ListView list;
    private Button next;
    /**
     * Holds the bare folder name shown in the list, not a full path; it is null while no row is
     * checked. The row click handler keeps Next enabled exactly when this is non-null.
     */
    private String path;
    /**
     * Created on first use and reused for the cancel prompt; handleMsgFromFlashResult dismisses it
     * when a result arrives.
     */
    private CustomAlertDialog alertDialog;

    private TextView tip1;
    private TipItem[] tipItems;

    private PowerManager.WakeLock wakeLock;

    /**
     * Groups the three views of one progress row so showTips can switch a row between done, active
     * and idle.
     */
    class TipItem {
        View finishIcon;
        TextView message;
        View progressBar;
    }
    
    /**
     * data and checkState are parallel lists: checkState.get(i) is the checkbox state of
     * data.get(i). Sorting data later keeps them aligned only because every entry is still false
     * at that point.
     */
    private ArrayList<File> data = new ArrayList<File>();
    private ArrayList<Boolean> checkState = new ArrayList<Boolean>();
    
    /**
     * True from showStepView(1) until showStepView(0); interceptRestore reads it to choose between
     * prompting and finishing.
     */
    private Boolean isStarting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sys_restore);
        // Registers this activity in the shared PckInfo.activityList; onDestroy removes it again.
        PckInfo.activityList.add(this);
        stepView = (StepView) findViewById(R.id.sys_restore_stepview);
        restoreStep1 = findViewById(R.id.sys_restore_step1);
        restoreStep2 = findViewById(R.id.custom_after);

        tip1 = (TextView) findViewById(R.id.custom_tip1);
        tip1.setText(getString(R.string.sys_restore_tip1));
        // The three rows must match the three tip views wired below, and showTips walks all of
        // them.
        tipItems = new TipItem[3];
        for (int i = 0; i < 3; i++) {
            tipItems[i] = new TipItem();
        }

        tipItems[0].finishIcon = findViewById(R.id.custom_finish1);
        tipItems[0].progressBar = findViewById(R.id.custom_pro1);
        tipItems[0].message = (TextView) findViewById(R.id.custom_step_tip1);
        
        tipItems[1].finishIcon = findViewById(R.id.custom_finish2);
        tipItems[1].progressBar = findViewById(R.id.custom_pro2);
        tipItems[1].message = (TextView) findViewById(R.id.custom_step_tip2);

        tipItems[2].finishIcon = findViewById(R.id.custom_finish3);
        tipItems[2].progressBar = findViewById(R.id.custom_pro3);
        tipItems[2].message = (TextView) findViewById(R.id.custom_step_tip3);

        tipItems[0].message.setText(getString(R.string.sys_restore_step_tip1));
        tipItems[1].message.setText(getString(R.string.sys_restore_step_tip2));
        tipItems[2].message.setText(getString(R.string.sys_restore_step_tip3));

        steps = new StepView.Step[3];
        steps[0] = stepView.new Step("选择文件");
        steps[1] = stepView.new Step("准备还原");
        steps[2] = stepView.new Step("完成");
        
        
        for (int i = 0; i < steps.length; i++) {
        	stepView.addStep(steps[i]);
        }

        // initDataList can hide Next when no backups exist. Its row listener uses the next field,
        // which initSelect assigns, but it only runs on later clicks.
        initDataList();
        // next button
        initSelect();
        // back button
        ImageButton back = (ImageButton) findViewById(R.id.sys_restore_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interceptRestore();
            }
        });
    }
    
    private void initSelect() {
        next = (Button) findViewById(R.id.sys_restore_next);
        // Nothing is selected yet during onCreate, so Next starts disabled until a row is checked.
        if (path == null) {
            next.setEnabled(false);
        }
        
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.size() == 0) {
                    SysRestoreActivity.this.findViewById(R.id.sys_restore_next).setVisibility(
                            View.GONE);
                    SysRestoreActivity.this.findViewById(R.id.sys_restore_list_empty).setVisibility(
                            View.VISIBLE);
                } else {
                    CustomAlertDialog dialog = new CustomAlertDialog(SysRestoreActivity.this);
                    dialog.setMessage(getString(R.string.sys_restore_next_tip));
                    dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
                    dialog.setButtons(new String[] {
                            getString(R.string.confirm), getString(R.string.dialog_button_cancel)
                    }, new CustomAlertDialog.CustomOnClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int tag) {
                            if (tag == 0) {
                                dialog.dismiss();
                                // path is only the folder name, so it is appended to the backup
                                // directory. A leading "/mnt" is cut off, e.g. "/mnt/sdcard/b1"
                                // becomes "/sdcard/b1".
                                String p = Constants.DIR_SYSTEM_BACKUP + path;
                                if (p != null && p.startsWith("/mnt")) {
                                	p = p.substring(4);
                                }
                                // Starts operation 3 asynchronously; progress and results come
                                // back through handler. The progress view is shown right after,
                                // which also sets isStarting.
                                OsOperater.getInstance().doOperate(3, p, handler);
                                
                                showStepView(1);
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        interceptRestore();
    }

    /**
     * While a restore is running, back asks for confirmation. Confirming returns to the selection
     * view and calls cancelFlush; otherwise the activity finishes.
     */
    private void interceptRestore() {
        if (isStarting) {
            if (alertDialog == null) {
                alertDialog = new CustomAlertDialog(this);
            }
            // Message, cancel listener and buttons are applied again on every call because the
            // dialog object is reused.
            alertDialog.setMessage(getString(R.string.sys_restore_intercepted_tip));
            alertDialog.setOnCancelListener(new FlashErrorDialogCancelListener());
            alertDialog.setButtons(new String[] {
                    getString(R.string.dialog_button_confirm), getString(R.string.dialog_button_cancel)
            }, new CustomAlertDialog.CustomOnClickListener() {
                @Override
                public void onClick(Dialog dialog, int tag) {
                    if (tag == 0) {
                        dialog.dismiss();
                        showStepView(0);
                        // cancel
                        OsOperater.getInstance().cancelFlush();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            alertDialog.show();
        } else {
            finish();
        }
    }

    /**
     * Maps OsOperater step updates onto the progress rows. Step 0 succeeding makes row 1 active,
     * and step 6 succeeding makes row 2 active. Step 9 with Integer 10004 opens a dialog offering
     * wireless settings or continueFlash. Any other step is ignored. obj must be a CallbackInfo,
     * or the cast throws ClassCastException.
     */
    protected void showViewByFlashingStep(Object obj) {
        OsOperater.CallbackInfo stepResult = (OsOperater.CallbackInfo) obj;
        if (stepResult.step == 0 && stepResult.isSuccess) {
        	showTips(1);
        } else if (stepResult.step == 6 && stepResult.isSuccess) {
        	showTips(2);
        } else if (stepResult.step == 9 && stepResult.data instanceof Integer) {
          	Integer resultType = (Integer)stepResult.data;
        	// The dialog is skipped once the activity is finishing.
        	if (resultType == 10004 && !isFinishing()) {
		    	CustomAlertDialog dialog = new CustomAlertDialog(this);
		    	dialog.setMessage(getString(R.string.sys_restore_check_network_tips));
		    	dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
		    	dialog.setButtons(new String[] {
		            getString(R.string.network_setting), getString(R.string.dialog_button_continue)
		    	}, new CustomAlertDialog.CustomOnClickListener() {
		    		@Override
		    		public void onClick(Dialog dialog, int tag) {
		    			if (tag == 0) {
		    				// The dialog stays open here, so it is still showing when the user
		    				// comes back from settings.
		    				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));						        
		    			} else {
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
     * Fills data with the subdirectories of the backup directory, each unchecked, and ignores
     * plain files. An empty result hides Next and shows the empty-list view instead.
     */
    private void initDataList() {
        File file = new File(Constants.DIR_SYSTEM_BACKUP);
        if (file.exists()) {
            for (File f : file.listFiles()) {
                if (f.isDirectory()) {
                    data.add(f);
                    checkState.add(false);
                }
            }
        }
        
        if (data.size() <= 0) {
            findViewById(R.id.sys_restore_next).setVisibility(View.GONE);
            findViewById(R.id.sys_restore_list_empty).setVisibility(View.VISIBLE);
        } else {
            // newest backups first
            Collections.sort(data, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    long l = lhs.lastModified();
                    long r = rhs.lastModified();
                    // Compares instead of subtracting, so large long differences cannot overflow
                    // an int. For example, l=100 and r=200 gives 1, so the newer rhs sorts first.
                    return r > l ? 1 : (r < l ? -1 : 0);
                }
            });
        }
        
        list = (ListView) findViewById(R.id.sys_restore_list);
        final FileAdapter fileAdapter = new FileAdapter();
        list.setAdapter(fileAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Relies on getView having stored a ViewHolder as the row's tag.
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.checkBox.toggle();
                // Enforces single selection: all rows are cleared, then the clicked row takes its
                // toggled state. With row 2 checked, clicking row 0 leaves only row 0 checked;
                // clicking a checked row again leaves none checked.
                if (checkState.size() > 0) {
                    for (int i = 0; i < checkState.size(); i++) {
                        if (checkState.get(i) == true) {
                            checkState.set(i, false);
                        }
                    }
                }
                
                checkState.set(position, holder.checkBox.isChecked());
                
                if (holder.checkBox.isChecked()) {
                    // The displayed name is f.getName() from getView, which is why path holds only
                    // the folder name.
                    path = holder.nameView.getText().toString();
                    next.setEnabled(true);
                } else {
                    path = null;
                    next.setEnabled(false);
                }
                // Redraws every row so checkboxes cleared above also show as unchecked.
                fileAdapter.notifyDataSetChanged();
            }
        });
    }
    
	/**
	 * Index 0 goes back to file selection and clears isStarting. Any other index hides the list,
	 * shows the progress rows with row 0 active, and sets isStarting. The chosen path is kept
	 * either way, so a retry can reuse it.
	 */
	private void showStepView(int index) {
		if (index == 0) {
			isStarting = false;
			steps[0].unFinish();
			restoreStep1.setVisibility(View.VISIBLE);
			restoreStep2.setVisibility(View.GONE);
		} else {
			isStarting = true;
			steps[0].finish();
			restoreStep1.setVisibility(View.GONE);
			restoreStep2.setVisibility(View.VISIBLE);
			showTips(0);
		}
	}

	/**
	 * Turns a result code from OsOperater into a dialog. It returns early if the activity is
	 * finishing or the data is not an Integer. Codes without a case show nothing and leave the
	 * progress view as it is.
	 */
	protected void handleMsgFromFlashResult(Object obj) {
		if (isFinishing()) {
			return;
		}

		if (obj instanceof OsOperater.CallbackInfo) {
			OsOperater.CallbackInfo info = (OsOperater.CallbackInfo) obj;
			if (!(info.data instanceof Integer)) {
				return;
			}
			
			int type = ((Integer) info.data).intValue();
			// Closes a pending cancel prompt, so it does not stay open over the result dialog.
			if (alertDialog != null && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}

			switch (type) {
			case 1001:
				CustomAlertDialog dialog = new CustomAlertDialog(this);
				dialog.setMessage(getString(R.string.sys_restore_error_not_mount));
				dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
				dialog.setButtons(new String[] { getString(R.string.i_know) },
						new CustomAlertDialog.CustomOnClickListener() {
							@Override
							public void onClick(Dialog dialog, int tag) {
								dialog.dismiss();
								showStepView(0);
							}
						});
				dialog.show();
				break;
			case 1002:
				dialog = new CustomAlertDialog(this);
				String message = getString(R.string.sys_restore_error_not_enough);
				// The message resource is a format string, and 400 fills its placeholder.
				dialog.setMessage(String.format(message, 400));
				dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
				dialog.setButtons(new String[] { getString(R.string.i_know) },
						new CustomAlertDialog.CustomOnClickListener() {
							@Override
							public void onClick(Dialog dialog, int tag) {
								dialog.dismiss();
								showStepView(0);
							}
						});
				dialog.show();
				break;
			case 1000:
		    	dialog = new CustomAlertDialog(this);
		    	message = getString(R.string.sys_restore_error_battery);
		    	// Same pattern as above, with 30 as the format argument.
		    	dialog.setMessage(String.format(message, 30));
		    	dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
		    	dialog.setButtons(new String[] {
		            getString(R.string.i_know)
		    	}, new CustomAlertDialog.CustomOnClickListener() {
		    		@Override
		    		public void onClick(Dialog dialog, int tag) {
		    			dialog.dismiss();
		    			showStepView(0);
		    		}
		    	});
		    	dialog.show();
		    	break;
			case 1003:
				dialog = new CustomAlertDialog(this);
				dialog.setMessage(getString(R.string.flash_error_network));
				dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
				dialog.setButtons(new String[] {
						getString(R.string.network_setting),
						getString(R.string.dialog_button_retry) },
						new CustomAlertDialog.CustomOnClickListener() {
							@Override
							public void onClick(Dialog dialog, int tag) {
								if (tag == 0) {
									startActivity(new Intent(
											Settings.ACTION_WIRELESS_SETTINGS));
								} else {
									// Retry repeats the same doOperate call as the Next
									// confirmation, using the path that is still stored.
									dialog.dismiss();
									String p = Constants.DIR_SYSTEM_BACKUP
											+ path;
									if (p != null && p.startsWith("/mnt")) {
										p = p.substring(4);
									}
									OsOperater.getInstance().doOperate(3, p,
											handler);
									showStepView(1);
								}
							}
						});
				dialog.show();
				break;
			case 1004:
				dialog = new CustomAlertDialog(this);
				dialog.setMessage(getString(R.string.flash_error_server));
				dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
				dialog.setButtons(new String[] { getString(R.string.confirm) },
						new CustomAlertDialog.CustomOnClickListener() {
							@Override
							public void onClick(Dialog dialog, int tag) {
								dialog.dismiss();
								showStepView(0);
							}
						});
				dialog.show();
				break;
			case 1005:
				dialog = new CustomAlertDialog(this);
				dialog.setMessage(getString(R.string.sys_restore_error_not_support));
				dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
				dialog.setButtons(new String[] { getString(R.string.i_know) },
						new CustomAlertDialog.CustomOnClickListener() {
							@Override
							public void onClick(Dialog dialog, int tag) {
								dialog.dismiss();
								showStepView(0);
							}
						});
				dialog.show();
				break;
			case 1006:
				dialog = new CustomAlertDialog(this);
				dialog.setMessage(getString(R.string.sys_restore_error_root_tips));
				dialog.setOnCancelListener(new FlashErrorDialogCancelListener());
				dialog.setButtons(new String[] {
						getString(R.string.how_to_solve),
						getString(R.string.confirm) },
						new CustomAlertDialog.CustomOnClickListener() {
							@Override
							public void onClick(Dialog dialog, int tag) {
								// This button opens QaActivity without calling showStepView(0), so
								// the progress view and isStarting stay as they are.
								if (tag == 0) {
									dialog.dismiss();
									startActivity(new Intent(
											SysRestoreActivity.this,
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
		}
	}
    
	/**
	 * Rows before index show the finish icon, the row at index is highlighted with its progress
	 * bar, and later rows stay idle. For index 1, row 0 is done, row 1 is active and row 2 is
	 * idle.
	 */
	private void showTips(int index) {
		int len = tipItems.length;
		int def = getResources().getColor(R.color.text_def);
		int focus = getResources().getColor(R.color.text_foucs);

		for (int i = 0; i < len; i++) {
			if (i < index) {
				tipItems[i].finishIcon.setVisibility(View.VISIBLE);
				tipItems[i].message.setTextColor(def);
				tipItems[i].progressBar.setVisibility(View.INVISIBLE);
			} else if (i == index) {
				tipItems[i].finishIcon.setVisibility(View.INVISIBLE);
				tipItems[i].message.setTextColor(focus);
				tipItems[i].progressBar.setVisibility(View.VISIBLE);
			} else {
				tipItems[i].finishIcon.setVisibility(View.INVISIBLE);
				tipItems[i].message.setTextColor(def);
				tipItems[i].progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}
	
    /**
     * Codes 102–105 come from OsOperater. 103 is a step update and 102 a result; 104 and 105 take
     * and release the wake lock.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any other what value is ignored.
            switch (msg.what) {
            // Step messages only move the steps on; error codes come as 102.
            case 103:
                showViewByFlashingStep(msg.obj);
                break;
            case 102:
            	handleMsgFromFlashResult(msg.obj);
                break;
            case 104:
            	// Each 104 builds a new wake lock and stores it in wakeLock.
            	retainScreenOn();
      	        break;
            case 105:
            	cancelScreenOn();
      	        break;
            }
        }
    };
    
    /**
     * Every dialog on this screen uses this listener, including the Next confirmation shown before
     * any restore starts. Cancelling always resets to selection and calls cancelFlush.
     */
    class FlashErrorDialogCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            showStepView(0);
            OsOperater.getInstance().cancelFlush();
    	}	
    }
    
    private class ViewHolder {
        TextView nameView;
        CheckBox checkBox;
    }
    
    private class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return data.size();
        }
        
        /**
         * Returns the position itself rather than the File; callers read data directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled rows reuse their holder. The view lookups and setTag still run every time,
            // so every row has a filled holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.sysbackup_list_item, null);
                holder = new ViewHolder();
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.nameView = (TextView) convertView.findViewById(R.id.sys_backup_item_name);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.sys_backup_item_check);
            convertView.setTag(holder);
            
            File f = data.get(position);
            holder.nameView.setText(f.getName());
            // The checkbox comes from checkState, not from the recycled view, so reused rows never
            // show a stale check.
            holder.checkBox.setChecked(checkState.get(position));
            
            return convertView;
        }
    }
    
	/**
	 * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on and keeps it on;
	 * ON_AFTER_RELEASE keeps it lit briefly after release.
	 */
	private void retainScreenOn() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(   
		PowerManager.FULL_WAKE_LOCK   
		| PowerManager.ACQUIRE_CAUSES_WAKEUP   
		| PowerManager.ON_AFTER_RELEASE, "walking");    
		wakeLock.acquire();   
	}
	
	private void cancelScreenOn() {
		// The isHeld check makes a 105 harmless when no lock is held, e.g. with no prior 104 or a
		// repeated 105.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
    }

    @Override
    protected void onDestroy() {
        PckInfo.activityList.remove(this);
        super.onDestroy();
    }
}
