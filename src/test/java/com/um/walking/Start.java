package com.um.walking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.um.walking.ui.EmptyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import device.Phone;
import server.StubServer;

/**
 * The start (not a test): runs the launcher, EmptyActivity, under Robolectric with the stand-in
 * server up and the phone set as a user's, lets the splash pass, and prints each screen it reaches
 * with a PNG of it in target/start/. The app's preferences are kept in target/start between runs,
 * so the first run reaches the guide and the next the home screen; delete target/start to begin
 * again. Run: mvn -q test -Dtest=Start -Dsurefire.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private static final File STATE = new File("target/start/shared_prefs");

	@Test
	public void run() throws Exception {
		StubServer.ensureRunning(54780);
		Phone.setUp();
		// The saved preferences live outside the app's data folder, since Robolectric gives that
		// folder a fresh start on each run.
		STATE.mkdirs();
		File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
		// Copied in before the launcher starts, so it reads the previous run's state.
		copy(STATE, prefs);

		Activity splash = show(Robolectric.buildActivity(EmptyActivity.class).setup().get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Built with the splash's own intent, so any extras reach the screen.
		show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get());

		// Saved back only after both screens showed, so a failing run leaves the saved state as it
		// was.
		copy(prefs, STATE);
	}

	private static Activity show(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		// The size comes from the layout that setup() ran. A zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Named by the simple class name, so each run overwrites the previous PNG.
		File png = new File("target/start", screen.getClass().getSimpleName() + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + screen.getClass().getName() + " -> " + png.getPath());
		return screen;
	}

	private static void copy(File from, File to) throws Exception {
		to.mkdirs();
		File[] files = from.listFiles();
		// files is null when from does not exist. Only the top level is copied; a subfolder would
		// arrive empty.
		for (int i = 0; files != null && i < files.length; i++) {
			Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
