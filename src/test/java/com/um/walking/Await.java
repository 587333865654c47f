package com.um.walking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Waits in the tests for work on other threads, and reads what the stand-in server logged. */
public final class Await {
	private static final File SERVER_LOG = new File(System.getProperty("stub.server.log", "target/stub-server.log"));

	private Await() {
	}

	/** Idles the main looper until condition holds; fails after seconds. */
	public static void until(BooleanSupplier condition, int seconds) {
		// 1000L keeps the product a long.
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// Runs posted main-looper work each round, since the code under test may post its
			// results there.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Checked after the condition, so a condition that already holds never times out.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void until(BooleanSupplier condition) {
		until(condition, 10);
	}

	/** The stand-in server log's length: where a test's own lines will begin. */
	public static long serverLogLength() {
		return SERVER_LOG.length();
	}

	/** What the stand-in server logged from offset on. */
	public static String serverLog(long offset) {
		try {
			byte[] all = Files.readAllBytes(SERVER_LOG.toPath());
			// An offset past the end, e.g. after the log was cut, gives an empty string.
			int from = (int) Math.min(offset, all.length);
			return new String(all, from, all.length - from, "UTF-8");
		} catch (Exception e) {
			// A missing or unreadable log reads as empty.
			return "";
		}
	}
}
