package com.cyvotor.igo.javaclient.utils;

import static org.junit.Assert.*;

import android.content.res.AssetManager;
import android.content.res.Resources;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Unpacking the bundled zips: joining split assets, extracting entries, deciding when to. */
@RunWith(RobolectricTestRunner.class)
public class ZipAndAssetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File zip(String name, String... entriesAndTexts) throws Exception {
		File f = tmp.newFile(name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		for (int i = 0; i < entriesAndTexts.length; i += 2) {
			ZipEntry e = new ZipEntry(entriesAndTexts[i]);
			// Entry i/2 gets 1500000000000 + i*1000000 ms, so the second, voice/hu.zip, gets
			// 1500002000000. Both are whole even seconds, as zip DOS times keep only 2-second
			// steps.
			e.setTime(1500000000000L + i * 1000000L);
			out.putNextEntry(e);
			out.write(entriesAndTexts[i + 1].getBytes("UTF-8"));
		}
		out.close();
		return f;
	}

	@Test
	public void unsplitAssetJoinsThePartsInListOrder() throws Exception {
		// Parts are stored 01, 00, 02; "12abZ" shows they are joined by their names' order, 00
		// first.
		File apk = zip("parts.apk", "assets/content_zip/content.zip.01", "ab",
				"assets/content_zip/content.zip.00", "12", "assets/content_zip/content.zip.02", "Z");
		// Reflection reaches the constructor and addAssetPath so that the test zip serves as the
		// assets.
		AssetManager assets = AssetManager.class.newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		Resources app = RuntimeEnvironment.getApplication().getResources();
		Resources res = new Resources(assets, app.getDisplayMetrics(), app.getConfiguration());

		File dest = new File(tmp.getRoot(), "content.zip");
		StreamUtility.unsplitAsset(res, "content_zip", dest.getPath());
		assertEquals("12abZ", StreamUtility.readFile(dest.getPath()));

		// no parts: no file
		File none = new File(tmp.getRoot(), "none.zip");
		StreamUtility.unsplitAsset(res, "missing_zip", none.getPath());
		assertFalse(none.exists());
	}

	@Test
	public void unzipTakesEntriesUnderThePrefixWithTheirTimes() throws Exception {
		File z = zip("content.zip", "lang/en.zip", "EN", "voice/hu.zip", "HU", "readme.txt", "R");
		String dest = tmp.getRoot() + "/content/";

		// Only entries under the prefix are taken, kept with their full path below dest.
		ZipUtility.unzip(z.getPath(), "lang/", dest);
		assertEquals("EN", StreamUtility.readFile(dest + "lang/en.zip"));
		assertFalse(new File(dest + "voice").exists());

		ZipUtility.unzip(z.getPath(), "", dest);
		assertEquals("HU", StreamUtility.readFile(dest + "voice/hu.zip"));
		assertEquals("R", StreamUtility.readFile(dest + "readme.txt"));

		// the sentinel lists path -> time (ms); unpacked files carry their entry times
		Map<String, Long> listed = new HashMap<String, Long>();
		listed.put("lang/en.zip", 1500000000000L);
		listed.put("voice/hu.zip", 1500002000000L);
		// Times must match the files exactly; readme.txt, not listed, is not checked.
		assertFalse(ZipUtility.unzipNeeded(listed, dest));
		listed.put("voice/hu.zip", 1L);
		assertTrue(ZipUtility.unzipNeeded(listed, dest));
		listed.remove("voice/hu.zip");
		// A listed file that is not on disk calls for unpacking too.
		listed.put("lang/de.zip", listed.get("lang/en.zip"));
		assertTrue(ZipUtility.unzipNeeded(listed, dest));
		// With no list, unpacking is needed.
		assertTrue(ZipUtility.unzipNeeded(null, dest));
	}
}
