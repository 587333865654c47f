package com.um.walking.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.um.walking.service.R;
import com.um.walking.ui.custom.ScrollLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import device.Phone;

/** The first-run guide: its pages follow drags, flings and dots; skip and enter lead on. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
	private GuideActivity guide;
	private ScrollLayout pages;
	private int width;

	@Before
	public void setUp() {
		Phone.setUp();
		guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// Running posted work first lets the layout settle before the page width is read.
		shadowOf(Looper.getMainLooper()).idle();
		pages = (ScrollLayout) guide.findViewById(R.id.scroll_layout);
		// Every page is this wide, so page p sits at scrollX p × width: page 2 of a 320-wide
		// layout is at 640.
		width = pages.getWidth();
	}

	@Test
	public void pagesFollowDragFlingAndDots() {
		assertEquals(3, pages.getChildCount());
		// a slow drag of more than half a page, starting on the skip button, turns the page
		drag(280, 30, -200, 2000);
		assertPage(1);
		assertFalse(guide.isFinishing());
		// a quick short swipe is a fling: the next page
		drag(200, 200, -60, 30);
		assertPage(2);
		dot(0).performClick();
		assertPage(0);
	}

	@Test
	public void aShortDragOrAFlingPastTheLastPageStaysPut() {
		dot(2).performClick();
		assertPage(2);
		// A slow rightward drag of 100 px is too short to turn back from the last page.
		drag(100, 200, 100, 2000);
		assertPage(2);
		// A leftward fling on the last page has no next page to go to.
		drag(200, 200, -60, 30);
		assertPage(2);
	}

	@Test
	public void skipLeadsHomeButFromSettingsTheGuideJustCloses() {
		guide.findViewById(R.id.skip_2).performClick();
		assertEquals(EntryActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());

		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView list = (ListView) setting.findViewById(R.id.setting_list);
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(setting).getNextStartedActivity();
		GuideActivity fromSetting = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
		fromSetting.findViewById(R.id.enter).performClick();
		assertNull(shadowOf(fromSetting).getNextStartedActivity());
		assertTrue(fromSetting.isFinishing());
	}

	private void assertPage(int page) {
		// Two seconds of main-looper time let the pending scroll and dot updates run before the
		// frame is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Robolectric draws no frames by itself: draw one, which lets the scroller move the page
		guide.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
		assertEquals(page * width, pages.getScrollX());
		for (int i = 0; i < 3; i++) {
			// Only the current page's dot is disabled, and every other dot is enabled.
			assertEquals("dot " + i, i != page, dot(i).isEnabled());
		}
	}

	private android.view.View dot(int i) {
		return ((ViewGroup) guide.findViewById(R.id.dot_layout)).getChildAt(i);
	}

	/** Moves a finger from (x, y) by dx in ten steps over the given milliseconds. */
	private void drag(float x, float y, float dx, long millis) {
		long t = SystemClock.uptimeMillis();
		touch(t, t, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) {
			// All events share the down time t, and the finger moves a tenth of dx each step. With
			// drag(280, 30, -200, 2000), it moves 20 px every 200 ms and ends at x = 80.
			touch(t, t + millis * i / 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y);
		}
		touch(t, t + millis, MotionEvent.ACTION_UP, x + dx, y);
	}

	private void touch(long down, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		pages.dispatchTouchEvent(event);
		// Dispatch runs synchronously, so the event can go back to the pool right after.
		event.recycle();
	}
}
