/*
 * Finds the launcher class by name from the package manager's launch intent and builds it with
 * that same intent. After idling the main looper for a second, it draws the decor view into an
 * ARGB_8888 bitmap, which is written as PNG at quality 100. print walks the view tree depth first
 * and prints each visible TextView's text, or its hint in brackets when the text is empty.
 */
package com.veldenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part only, not a test: starts the manifest's launcher activity as Android would,
 * lets the splash pass, writes the screen to target/screen.png and prints its texts. The stand-in
 * is reached through -Dhttp.proxyHost/-Dhttp.proxyPort (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class), launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the splash
		View screen = activity.getWindow().getDecorView();
		// The decor view's laid-out size sets the bitmap size; createBitmap throws if either side
		// is zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target directory must already
		// exist or FileOutputStream throws.
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		print(screen);
	}

	private static void print(View view) {
		// Returning here skips the whole subtree of a GONE or INVISIBLE view, not just the view
		// itself.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println(((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : "[" + ((TextView) view).getHint() + "]");
		// The loop condition checks instanceof, so for a view that is not a group the loop runs
		// zero times.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			print(((ViewGroup) view).getChildAt(i));
	}
}
