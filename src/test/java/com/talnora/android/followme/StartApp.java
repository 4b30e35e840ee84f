/*
 * Finds the launcher activity through the package manager and starts it with Robolectric, as a
 * device would; the start test renders the whole window to a PNG. ScheduleActivityTest reuses
 * launch and drawWindow.
 */
package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command: plays the host's part. It launches the manifest's launcher activity on a
 * phone-sized screen, draws its window and writes it to target/schedule.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	static Activity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Loaded by the class name in the manifest, so a change there changes what every test
		// starts.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		// Idling runs the committed fragment transactions, so the first screen exists before the
		// caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static Bitmap drawWindow(Activity activity) {
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so this must follow setup; a zero width
		// or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void start() throws Exception {
		// The target directory must already exist; FileOutputStream does not create it.
		FileOutputStream out = new FileOutputStream("target/schedule.png");
		drawWindow(launch()).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Wrote target/schedule.png");
	}
}
