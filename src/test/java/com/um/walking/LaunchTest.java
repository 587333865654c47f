/*
 * Drives the launcher twice within one test and checks which screen each run opens; the
 * preferences written by the first run stay for the second, which is why the second run reaches
 * the home screen.
 */
package com.um.walking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.um.walking.backup.CoreService;
import com.um.walking.entry.EntryActivity;
import com.um.walking.entry.GuideActivity;
import com.um.walking.ui.EmptyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import device.Phone;
import server.StubServer;

/** The launcher as the start runs it: the guide on a first run, home on the next. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() {
		StubServer.ensureRunning(54780);
		Phone.setUp();
		// Cleared before each test so a value left by an earlier launch does not decide this one.
		EntryActivity.isRunning = false;
	}

	@Test
	public void firstRunShowsGuideThenHome() {
		assertEquals(GuideActivity.class.getName(), launch().getComponent().getClassName());
		// The launch must also have started CoreService; this reads the first service start
		// recorded on the application.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CoreService.class.getName(), service.getComponent().getClassName());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("walkingassistor", Context.MODE_PRIVATE)
				.getBoolean("need_ver_update", false));

		assertEquals(EntryActivity.class.getName(), launch().getComponent().getClassName());
	}

	/** Opens the launcher, lets the splash pass and gives the screen it opens. */
	static Intent launch() {
		EmptyActivity splash = Robolectric.buildActivity(EmptyActivity.class).setup().get();
		// Three seconds of looper time let the splash's posted work that falls due in that time
		// run without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}
}
