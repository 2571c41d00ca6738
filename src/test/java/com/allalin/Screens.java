package com.allalin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: runs the app as a user sees it, one activity after another, and describes each screen. */
public final class Screens {

	private Screens() {
	}

	/** Lets the main looper and the app's background tasks run until both are idle for a while, or timeoutMs passes. */
	public static void settle(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		int quiet = 0;
		while (quiet < 5 && System.currentTimeMillis() < end) {
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
			shadowOf(Looper.getMainLooper()).idle();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Starts the next activity the app asked for (oldest first), or null when it asked for none. */
	public static Activity next() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Follows the app from the first activity through every activity it starts; describes and saves each screen. */
	public static List<Activity> follow(Activity first, File pngFolder, long settleMs) {
		List<Activity> seen = new ArrayList<>();
		for (Activity a = first; a != null && seen.size() < 10; a = next()) {
			settle(settleMs);
			seen.add(a);
			System.out.println("== screen " + seen.size() + ": " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finishing)" : ""));
			System.out.print(describe(a));
			if (pngFolder != null) {
				System.out.println("   saved " + save(a, new File(pngFolder, seen.size() + "-" + a.getClass().getSimpleName() + ".png")));
			}
		}
		return seen;
	}

	/** The visible texts, images, progress and web pages of the screen, one line each. */
	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder();
		describe(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void describe(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = v.getId() > 0 ? idName(v) : "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append("   ").append(v instanceof CompoundButton || v instanceof android.widget.Button ? "[button] " : "").append(id).append(": ").append(((TextView) v).getText()).append('\n');
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			sb.append("   [image] ").append(id).append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append('\n');
		} else if (v instanceof ProgressBar) {
			sb.append("   [progress] ").append(id).append(' ').append(((ProgressBar) v).getProgress()).append('\n');
		} else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
			sb.append("   [web] ").append(id).append(' ').append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describe(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	private static String idName(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return "#" + v.getId();
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static File save(Activity activity, File png) {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return png;
	}
}
