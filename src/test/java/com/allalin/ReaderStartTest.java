package com.allalin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allalin.androidreader.ErrorActivity;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.Publication;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Reader start: bundled magazine, OBB unzip behind the zip licence, version marker, OBB names. */
@RunWith(RobolectricTestRunner.class)
public class ReaderStartTest {

	/**
	 * OBB files count only when named main.<version>.<this package>.obb.
	 */
	private static final String PKG = "com.allalin.androidreader";

	// Bundled magazine: an assets/magazine folder (added as an extra asset APK; the directory entry makes Robolectric list "magazine").
	@Test
	public void bundledMagazineOpensFromAssets() throws Exception {
		Application app = TestSupport.device();
		File apk = Files.createTempFile("magazine", ".apk").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/magazine/"));
			zip.closeEntry();
			for (File f : TestSupport.resource("publications/sample").listFiles()) {
				zip.putNextEntry(new ZipEntry("assets/magazine/" + f.getName()));
				Files.copy(f.toPath(), zip);
				zip.closeEntry();
			}
		}
		// addAssetPath is a hidden AssetManager method, so it is called by reflection. It adds the
		// temp zip as an extra asset source.
		ReflectionHelpers.callInstanceMethod(AssetManager.class, app.getAssets(), "addAssetPath",
				ReflectionHelpers.ClassParameter.from(String.class, apk.getAbsolutePath()));

		TestSupport.launch(app, "LandingActivity");
		Activity reader = Screens.next();
		assertTrue(reader instanceof TwixlReaderAndroidActivity);
		assertEquals("magazine", reader.getIntent().getStringExtra("appType"));
		Screens.settle(5000);
		// A bundled magazine is read from the assets, so nothing is copied to publication.xml in
		// the external files folder.
		assertFalse(new File(app.getExternalFilesDir(null), "publication.xml").exists());
		assertEquals(Publication.Type.magazine, ReaderApplication.appType);
		// Two articles from publications/sample, both in the adapter and in the parsed JSON.
		assertEquals(2, ((TwixlReaderAndroidActivity) reader).adapter.getCount());
		assertEquals(2, TwixlReaderAndroidActivity.json_articles.size());
		assertEquals(View.GONE, reader.findViewById(R.id.ivSplashScreen).getVisibility());
	}

	// From the OBB: the OBB is found and the copy screen shows; CkZip refuses the unlock code, so UnzipTask extracts nothing,
	// its observer writes no version marker and opens the reader, which finds no publication.
	@Test
	public void obbUnzipStopsAtZipLicence() throws Exception {
		Application app = TestSupport.device();
		// A version 3 OBB holding the sample files at the zip root.
		File obb = new File(app.getObbDir(), "main.3." + PKG + ".obb");
		zipFolder(TestSupport.resource("publications/sample"), obb);

		Activity landing = TestSupport.launch(app, "LandingActivity");
		ProgressBar bar = (ProgressBar) landing.findViewById(R.id.copybar);
		assertNotNull(bar);
		// Lets the unzip task and its observer finish.
		Screens.settle(5000);

		File files = app.getExternalFilesDir(null);
		assertFalse(new File(files, "publication.xml").exists());
		assertFalse(new File(files, "finishfile").exists());
		assertFalse(new File(files, "3.version").exists());
		// The copy status still ends FINISHED, even though nothing was extracted.
		assertEquals(ReaderApplication.CopyState.FINISHED.toString(), ReaderApplication.globalprefs.getString(ReaderApplication.COPYSTATUS, ""));
		assertTrue(((TextView) landing.findViewById(R.id.tvProgress)).getText().toString().startsWith("Extracting Publication..."));

		Activity reader = Screens.next();
		assertEquals("single", reader.getIntent().getStringExtra("appType"));
		Screens.settle(5000);
		Activity error = Screens.next();
		assertTrue(error instanceof ErrorActivity);
		assertEquals(app.getString(R.string.errorPublicationNotFound), text(error));
	}

	// From the OBB, behind the licence: content as the unzip leaves it; only valid main.<n>.<package>.obb names count, the highest
	// wins; the same version opens at once, a newer OBB is unzipped again (refused: the old marker stays) and the reader opens.
	@Test
	public void unzippedPublicationOpensAtOnceUnlessObbIsNewer() throws Exception {
		Application app = TestSupport.device();
		// Only main.2 and main.7 fit the pattern. The others differ in package, prefix, version
		// digits, extension or suffix, so 7 is the highest version.
		for (String name : Arrays.asList("main.2." + PKG + ".obb", "main.7." + PKG + ".obb", "main.9.com.other.app.obb",
				"patch.8." + PKG + ".obb", "main.x." + PKG + ".obb", "main.8." + PKG + ".zip", "main.9." + PKG + ".obb.part")) {
			FileUtils.writeStringToFile(new File(app.getObbDir(), name), "obb", "UTF-8");
		}
		TestSupport.placePublication(app, "publications/sample");
		File files = app.getExternalFilesDir(null);
		File marker7 = new File(files, "7.version");
		// A marker for version 7 matches the highest OBB, so no unzip is needed.
		assertTrue(marker7.createNewFile());

		Activity landing = TestSupport.launch(app, "LandingActivity");
		// There is no copy screen, and the reader is started at once.
		assertNull(landing.findViewById(R.id.copybar));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(TwixlReaderAndroidActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("single", open.getStringExtra("appType"));

		// The marker now says 2 while the OBB is 7, so the OBB counts as newer and the copy screen
		// shows.
		assertTrue(marker7.renameTo(new File(files, "2.version")));
		landing = TestSupport.launch(app, "LandingActivity");
		assertNotNull(landing.findViewById(R.id.copybar));
		Screens.settle(5000);
		// The refused unzip writes no marker, so 2.version is still the only one.
		assertEquals(Arrays.asList("2.version"), versionMarkers(files));
		assertEquals("single", shadowOf(app).getNextStartedActivity().getStringExtra("appType"));
	}

	// Neither a publication nor an OBB -> ErrorActivity naming the OBB folder.
	@Test
	public void noObbShowsError() {
		Application app = TestSupport.device();
		TestSupport.launch(app, "LandingActivity");
		Activity error = Screens.next();
		assertTrue(error instanceof ErrorActivity);
		// The message ends with the OBB folder's absolute path after a newline.
		assertEquals("Unable to find an  file.\n" + app.getObbDir().getAbsolutePath(), text(error));
	}

	private static String text(Activity error) {
		return ((TextView) error.findViewById(R.id.foundation_error_message)).getText().toString();
	}

	private static ArrayList<String> versionMarkers(File folder) {
		ArrayList<String> found = new ArrayList<>();
		for (String s : folder.list()) {
			if (s.endsWith(".version")) {
				found.add(s);
			}
		}
		return found;
	}

	/**
	 * Takes only the folder's top-level files and puts them at the zip root with no folder prefix.
	 * The parent is created because the OBB folder may not exist yet.
	 */
	private static void zipFolder(File folder, File out) throws Exception {
		out.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
			for (File f : folder.listFiles()) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				Files.copy(f.toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	// A BUSY copy status, then a finish file, as a process killed mid-unzip leaves them: the next launch unzips again (up to
	// the licence) and opens the reader instead of keeping the copy screen.
	@Test
	public void unzipLeftoversOfAKilledProcessDoNotKeepTheCopyScreen() throws Exception {
		// The OBB is written once, before the loop; each round then starts with a new device()
		// that still finds it.
		File obb = new File(TestSupport.device().getObbDir(), "main.3." + PKG + ".obb");
		zipFolder(TestSupport.resource("publications/sample"), obb);
		try {
			// The first round leaves only a BUSY copy status, the second only a finish file.
			for (boolean finishFile : new boolean[] { false, true }) {
				Application app = TestSupport.device();
				if (finishFile) {
					assertTrue(new File(app.getExternalFilesDir(null), "finishfile").createNewFile());
				} else {
					ReaderApplication.globalprefs.edit().putString(ReaderApplication.COPYSTATUS, ReaderApplication.CopyState.BUSY.toString()).commit();
				}
				TestSupport.launch(app, "LandingActivity");
				Screens.settle(5000);
				Intent open = shadowOf(app).getNextStartedActivity();
				assertNotNull("finish file " + finishFile + ": the reader opens", open);
				assertEquals("single", open.getStringExtra("appType"));
			}
		} finally {
			obb.delete(); // the OBB folder outlives the test
		}
	}
}
