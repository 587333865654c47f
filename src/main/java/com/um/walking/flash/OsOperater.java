package com.um.walking.flash;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.um.walking.GlobalApp;
import com.um.walking.data.RecoveryPlan;
import com.um.walking.protocol.ParameterList;
import com.um.walking.protocol.ServerImpl;
import com.um.walking.util.Constants;
import com.um.walking.util.NetUtil;
import com.um.walking.util.SDCardUtil;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Flashes a ROM zip (type 1), backs the system up (2) or restores it (3) through the recovery: it
 * checks the phone, gets the recovery plan (and the recovery when the phone has none), writes the
 * recovery's command and reboots into it. It works on its own thread and tells the handler 104
 * when it starts, 103 after each step, 102 when a step fails (data: the code) and 105 at the end.
 */
public class OsOperater {
    /**
     * One shared instance, so cancelFlush and continueFlash reach the flags of the running
     * operation.
     */
    private static final OsOperater instance = new OsOperater();
    private static final String RECOVERY_COMMAND_FILE = "/cache/recovery/extendedcommand";
    /** The recovery's command for types 1, 2 and 3; %s is the path. */
    private static final String[] RECOVERY_COMMANDS = { null, "install_zip(\"%s\")",
            "backup_rom(\"%s\")", "restore_rom(\"%s\")" };

    /**
     * Set on the caller's thread and read on the worker, hence volatile.
     */
    private volatile boolean isCancelled;
    /** The step 9 wait for the network, released by continueFlash or cancelFlush. */
    private volatile CountDownLatch networkWait;

    public static OsOperater getInstance() {
        return instance;
    }

    public void doOperate(final int type, final String path, final Handler handler) {
        // Cleared before the thread starts, so a cancel from an earlier run does not stop this
        // one.
        isCancelled = false;
        new Thread() {
            @Override
            public void run() {
                handler.sendEmptyMessage(104);
                operate(type, path, handler);
                // Sent after every return of operate, whether it finished, failed or was
                // cancelled.
                handler.sendEmptyMessage(105);
            }
        }.start();
    }

    /** Stops the operation before its next step; once the reboot is sent it has no effect. */
    public void cancelFlush() {
        // The flag is set before the wait is released, so the woken worker sees it and stops.
        isCancelled = true;
        continueFlash();
    }

    /** Goes on past the step 9 question about the network. */
    public void continueFlash() {
        // This is null until the first step 9 wait, and then nothing is released.
        CountDownLatch wait = networkWait;
        if (wait != null)
            wait.countDown();
    }

    private void operate(int type, String path, Handler handler) {
        Context context = GlobalApp.getContext();
        int code = check(context);
        if (code != 0) {
            report(handler, 102, 0, false, code);
            return;
        }
        report(handler, 103, 0, true, null);

        // A plan kept on the phone skips both the network question and server step 1.
        RecoveryPlan plan = RecoveryPlan.getRecoveryPlanFromLocal();
        if (plan == null && !NetUtil.isNetConnected(context)) {
            // The worker stays blocked until continueFlash or cancelFlush. Continuing without a
            // network still goes on to ask the server.
            networkWait = new CountDownLatch(1);
            report(handler, 103, 9, false, 10004);
            await(networkWait);
        }
        // A cancel given during the network wait ends the operation here.
        if (isCancelled)
            return;
        if (plan == null) {
            CallbackInfo info = askServer(1,
                    ParameterList.getInstance().getString("ro.product.device"));
            if (isCancelled)
                return;
            if (!info.isSuccess) {
                report(handler, 102, 1, false, info.data);
                return;
            }
            plan = new RecoveryPlan();
            RecoveryPlan.parseRecoveryPlan(plan, (List<byte[]>) info.data);
        }
        // This also applies to a plan read from the phone.
        if (!plan.isSucceed()) {
            report(handler, 102, 1, false, 1005);
            return;
        }
        report(handler, 103, 1, true, plan);

        // Steps 4 and 5 run only when the phone has no recovery.
        if (!plan.isHadRecovery() && !isCancelled) {
            CallbackInfo info = askServer(4, plan.getRecoveryUrl());
            if (isCancelled)
                return;
            if (!info.isSuccess) {
                report(handler, 102, 4, false, info.data);
                return;
            }
            report(handler, 103, 4, true, info.data);
            String image = Constants.DIR_WUKONG_RECOVERY + plan.getRecoveryUrl();
            if (!runStep(handler, 5, String.format(plan.getFlashCmd(), image)))
                return;
        }
        // Each ' becomes '\'' so the path stays inside echo's single quotes. For example, type 1
        // with a'b gives echo 'install_zip("a'\''b")'.
        String command = String.format(RECOVERY_COMMANDS[type], path).replace("'", "'\\''");
        // The reboot is sent only when the command file was written.
        if (runStep(handler, 6, "echo '" + command + "' > " + RECOVERY_COMMAND_FILE))
            runStep(handler, 7, plan.getRebootCmd());
    }

    /**
     * Step 0: 1000 battery under 30%, 1001 no card, 1002 under 400 MB free, 1006 no root; 0 when
     * all pass.
     */
    private int check(Context context) {
        // The checks run in order, and the first failing one gives the code.
        Intent battery = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        // Integer percent of level over scale, e.g. level 59 of scale 200 gives 5900/200 = 29,
        // under 30, so 1000. Without a battery intent this check is skipped.
        if (battery != null
                && battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                        / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100) < 30)
            return 1000;
        if (!SDCardUtil.isSDCardExist())
            return 1001;
        if (SDCardUtil.getAvailableCapacity() < 400)
            return 1002;
        // Only 2, a root shell answering as uid 0, passes.
        if (RootChecker.getRootType() != 2)
            return 1006;
        return 0;
    }

    /** Runs a root command as the given step; false when cancelled or when su fails it (1006). */
    private boolean runStep(Handler handler, int step, String command) {
        // Cancel is checked before each root command, so a step already running completes.
        if (isCancelled)
            return false;
        // null means su could not run the command or ended with a non-zero code.
        if (RootChecker.runAsRoot(command) == null) {
            report(handler, 102, step, false, 1006);
            return false;
        }
        report(handler, 103, step, true, null);
        return true;
    }

    /**
     * Starts ServerImpl's step 1 (recovery plan of the device arg) or step 4 (recovery image at
     * the URL arg) on the main thread, where its AsyncTask answers, and waits for the callback.
     */
    private CallbackInfo askServer(final int step, final String arg) {
        final CallbackInfo result = new CallbackInfo();
        final CountDownLatch done = new CountDownLatch(1);
        final IOsOperaterCallback callback = new IOsOperaterCallback() {
            @Override
            public void callback(int s, int arg, boolean isSuccess, Object data) {
                result.step = s;
                result.isSuccess = isSuccess;
                result.data = data;
                done.countDown();
            }
        };
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (step == 1)
                    ServerImpl.getInstance().getRecoveryInfo(arg, null, callback);
                else
                    ServerImpl.getInstance().getRecovery(arg, null, callback);
            }
        });
        // If this wait is interrupted, result keeps isSuccess false and data null.
        await(done);
        return result;
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is kept and the caller goes on as if released.
            Thread.currentThread().interrupt();
        }
    }

    private static void report(Handler handler, int what, int step, boolean isSuccess, Object data) {
        CallbackInfo info = new CallbackInfo();
        info.step = step;
        info.isSuccess = isSuccess;
        info.data = data;
        // msg.obj is a CallbackInfo, as the class comment describes.
        handler.obtainMessage(what, info).sendToTarget();
    }

    public static class CallbackInfo {
        public int step;
        public boolean isSuccess;
        public Object data;
    }
}
