/*
 * Builds the device query string sent with server requests. It identifies the device by its device
 * id or a fallback ID, then adds platform, model, screen, SIM, network and version fields, a
 * timestamp, and an MD5 signature over ID, platform, model and timestamp. One shared instance
 * serves all callers, and getCurrentParameter re-reads the application context on every call.
 */
package com.um.walking.protocol;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.um.walking.GlobalApp;
import com.um.walking.util.EncryptorUtil;
import com.um.walking.util.NetUtil;
import com.um.walking.util.PckInfo;
import com.um.walking.util.TimeUtil;

public class ParameterList {
    private static final String UNKNOWN = "unknown";
    private static final ParameterList instance = new ParameterList();
    private Context context;

    public static ParameterList getInstance() {
        return instance;
    }

    /**
     * Same string as getCurrentParameter, with a leading "?" and every space removed so it can be
     * appended straight onto a URL; model names containing spaces lose them here.
     */
    public String getRequestParameter() {
        return "?" + getCurrentParameter().replaceAll(" ", "");
    }

    /**
     * Joins the key=value pairs with "&", without a leading "?" and without stripping spaces; each
     * call reads the current time into rnd, so the cert value changes whenever rnd does.
     */
    public String getCurrentParameter() {
        context = GlobalApp.getContext();
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();

        // Fallback when no device id is available: the Android ID from the settings provider.
        if (imei == null)
            imei = Settings.System.getString(context
                    .getContentResolver(), Settings.Secure.ANDROID_ID);

        if (imei == null) {
            // pad or cut the serial number to 15 characters
            String uniqueId = SystemProperties.get("ro.serialno", "000000000000000");
            int len = uniqueId.length();

            if (len > 15)
                uniqueId = uniqueId.substring(0, 15);

            // Each pass appends one "0" and re-reads the length, e.g. a 6-character serial
            // "ABC123" becomes "ABC123000000000"; a serial that was longer than 15 was cut above
            // and skips the loop, because len still holds its old length.
            for (; len < 15; len = uniqueId.length()) {
                StringBuffer sb = new StringBuffer();

                sb.append(uniqueId).append("0");
                uniqueId = sb.toString();
            }

            imei = uniqueId;
        }

        // e.g. "AND_19" on SDK level 19.
        String pf = "AND_" + Build.VERSION.SDK_INT;
        String md = Build.MODEL;
        // Spaces and dots are removed from the manufacturer, e.g. "Foo Inc." becomes "FooInc".
        String mf = Build.MANUFACTURER.replaceAll(" ", "").replaceAll("\\.", "");

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        String imsi = tm.getSubscriberId();
        int op = getOP(tm.getSimOperator());
        String cc = "86";
        int nt = NetUtil.getNetWorkType(context);

        String rnd = TimeUtil.getNow();

        StringBuilder sb = new StringBuilder();

        sb.append("imei=" + imei);
        sb.append("&pf=" + pf);
        sb.append("&md=" + md);
        sb.append("&mf=" + mf);
        sb.append("&sw=" + dm.widthPixels);
        sb.append("&sh=" + dm.heightPixels);
        sb.append("&ttp=" + 2);
        sb.append("&imsi=" + imsi);
        sb.append("&op=" + op);
        sb.append("&cc=" + cc);
        sb.append("&nt=" + nt);
        sb.append("&aid=").append("APP_ID_PLACEHOLDER");
        sb.append("&rbd=").append("20120829");
        sb.append("&ver=").append(PckInfo.getVersion());
        sb.append("&rnd=" + rnd);
        // The four fields are hashed as one string with no separators, in the order imei, pf, md,
        // rnd.
        sb.append("&cert=" + EncryptorUtil.MD5(imei + pf + md + rnd));

        return sb.toString();
    }

    /**
     * Maps a SIM operator code to 0, 1 or 2 as listed beside it and anything else to -1; e.g.
     * "46007" gives 0 and "46099" gives -1.
     */
    public static int getOP(String opName) { //0~2, 0:China Mobile:46000 46002 46007
        int op = -1; //1:China UniCom 46001 2:China Telcom 46003 460003

        if (opName.equals("46000") || opName.equals("46002") || opName.equals("46007"))
            op = 0;
        else if (opName.equals("46001"))
            op = 1;
        else if (opName.equals("46003") || opName.equals("460003"))
            op = 2;
        else
            op = -1;

        return op;
    }

    /**
     * Returns the system property, or "unknown" when it is not set.
     */
    public String getString(String property) {
        return SystemProperties.get(property, UNKNOWN);
    }

}
