/*
 * Stand-in for the parts of a user's phone that Robolectric's device lacks: a connected network,
 * a mounted card with free room, a charged battery, and the SMS, call-log and contacts stores.
 * Tests and the start call setUp() before they launch a screen.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

public class Phone {
	/** 4 KB blocks: 8 GB on each volume, 4 GB of it free. */
	private static final int BLOCKS = 2 * 1024 * 1024;

	public static void setUp() {
		setNetwork(ConnectivityManager.TYPE_WIFI, 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), BLOCKS, BLOCKS / 2, BLOCKS / 2);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), BLOCKS, BLOCKS / 2, BLOCKS / 2);
		setBattery(80);
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
	}

	/** A connected network of the given type (and mobile subtype); type -1 leaves none. */
	public static void setNetwork(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, subtype, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	public static void setBattery(int percent) {
		// Only level and scale are set. Android's battery broadcast also carries status, plugged
		// and temperature extras.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}
}
