package com.allalin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import backend.BackendServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
		Application app = TestSupport.device();
		File input = new File(System.getProperty("start.input", "src/test/resources/publications/sample")).getAbsoluteFile();
		if (input.isFile()) {
			FileUtils.copyFileToDirectory(input, app.getObbDir());
		} else if (input.isDirectory()) {
			FileUtils.copyDirectory(input, app.getExternalFilesDir(null));
		}
		Screens.follow(launch(app, "LandingActivity"), new File("target/screens/reader"), 20000);
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void kiosk() throws Exception {
		Application app = TestSupport.device();
		TestSupport.billing(app);
		String folder = System.getProperty("start.input");
		BackendServer.start(folder != null ? new File(folder).getAbsoluteFile() : TestSupport.copyOf("issues"), 8765);
		try {
			Screens.follow(launch(app, "KioskActivity"), new File("target/screens/kiosk"), 20000);
		} finally {
			BackendServer.stop();
		}
	}

	static Activity launch(Application app, String name) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.endsWith("." + name)) {
				Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
				try {
					return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalStateException("no launcher " + name);
	}
}
