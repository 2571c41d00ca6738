package com.allalin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The start commands (see README): the app under Robolectric from the manifest's launcher, with the real manifest,
 * resources and assets. -Dstart.input names the OBB file, publication folder or issues folder; screens go to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void reader() throws Exception {
		Application app = device();
		File input = new File(System.getProperty("start.input", "src/test/resources/publications/sample")).getAbsoluteFile();
		if (input.isFile()) {
			FileUtils.copyFileToDirectory(input, app.getObbDir());
		} else if (input.isDirectory()) {
			FileUtils.copyDirectory(input, app.getExternalFilesDir(null));
		}
		Screens.follow(launch(app, "LandingActivity"), new File("target/screens/reader"), 20000);
	}

	/** The device's part: external storage with an OBB folder, as a phone has. */
	static Application device() {
		ShadowEnvironment.addExternalDir("sdcard");
		return RuntimeEnvironment.getApplication();
	}

	static Activity launch(Application app, String name) throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.endsWith("." + name)) {
				Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
				return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
			}
		}
		throw new IllegalStateException("no launcher " + name);
	}
}
