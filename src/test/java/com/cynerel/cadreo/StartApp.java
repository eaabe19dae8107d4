/*
 * Runs under Robolectric with native graphics, so the activity's view tree can be drawn into a
 * real bitmap. start() waits for Home by pumping the main looper several times, then hands the
 * decor view to print(). print() walks the tree depth first and writes each visible, non-empty
 * text view. The same view is then measured, laid out and drawn at a fixed 480 by 800.
 */
package com.cynerel.cadreo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynerel.cadreo.ui.home.MainActivity;

import java.io.FileOutputStream;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/**
 * The start: starts the stand-in server unless one runs, boots the application and MainActivity, lets Home
 * load from the server, prints the
 * texts on the screen and writes target/home.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		try {
			new StandInServer().start(StandInServer.PORT);
		} catch (BindException alreadyRunning) {
			System.out.println("Using the server already on port " + StandInServer.PORT);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Sleeping between rounds lets work finished off the main thread post its results, which
		// idle() then runs; 50 rounds of 100 ms give about five seconds.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View screen = activity.getWindow().getDecorView();
		print(screen);
		// The test lays the decor view out at exactly 480 by 800 before drawing, to match the
		// bitmap's size.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream does not create folders, so target must already exist.
		FileOutputStream out = new FileOutputStream("target/home.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/home.png");
	}

	private static void print(View view) {
		// A view that is not VISIBLE returns at once, so its children are skipped too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
