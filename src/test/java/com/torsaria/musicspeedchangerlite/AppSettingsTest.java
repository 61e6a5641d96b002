/*
 * Checks AppSettings under Robolectric: its values when nothing is stored, that every field
 * written with save comes back in a new instance, and that the music directory exists. Each test
 * starts with no cached instance, so getInstance has to read stored values anew.
 */
package com.torsaria.musicspeedchangerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void forgetInstance() {
		// Clears the private static singleton by reflection; otherwise getInstance would return
		// the object left over from an earlier test.
		ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
	}

	@Test
	public void defaultsWhenNothingIsSaved() {
		AppSettings settings = AppSettings.getInstance(context);
		assertTrue(settings.firstStart);
		assertEquals(0, settings.openCount);
		assertTrue(settings.aaFilterEnabled);
		assertFalse(settings.quickseekEnabled);
		assertTrue(settings.loop);
		assertTrue(settings.playLeft);
		assertTrue(settings.playRight);
		assertEquals(100, settings.volume);
		// -1 stands for no file opened yet.
		assertEquals(-1, settings.lastOpenedFileId);
	}

	@Test
	public void savedValuesComeBackInANewInstance() {
		AppSettings settings = AppSettings.getInstance(context);
		// Every field gets a value different from its default, so each assert below proves the
		// value was saved.
		settings.firstStart = false;
		settings.openCount = 3;
		settings.aaFilterEnabled = false;
		settings.quickseekEnabled = true;
		settings.loop = false;
		settings.playLeft = false;
		settings.playRight = false;
		settings.volume = 40;
		settings.lastOpenedFileId = 7;
		settings.save(context);

		// Forgets the cached object so the next getInstance has to load what save wrote.
		forgetInstance();
		AppSettings loaded = AppSettings.getInstance(context);
		assertFalse(loaded.firstStart);
		assertEquals(3, loaded.openCount);
		assertFalse(loaded.aaFilterEnabled);
		assertTrue(loaded.quickseekEnabled);
		assertFalse(loaded.loop);
		assertFalse(loaded.playLeft);
		assertFalse(loaded.playRight);
		assertEquals(40, loaded.volume);
		assertEquals(7, loaded.lastOpenedFileId);
	}

	@Test
	public void musicDirectoryExistsAndEndsWithSlash() {
		String directory = AppSettings.getMusicDirectory();
		// The test requires a trailing slash and a directory that exists on disk.
		assertTrue(directory.endsWith("/"));
		assertTrue(new File(directory).isDirectory());
	}
}
