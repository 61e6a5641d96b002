/*
 * Exercises AudioDatabase against Robolectric's SQLite. The tests cover file rows through insert,
 * read, update and delete, the order and filtering of the file list, and waveform rows that go
 * away with their file. They also check that the waveform cache is looked up by both file and
 * width. Another test builds a version-1 database by hand and checks that opening it with
 * AudioDatabase keeps its rows and makes the waveform tables usable.
 */
package com.torsaria.musicspeedchangerlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioDatabaseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Joins every stored column into one string, so one assert compares whole rows and a failure
	 * shows all the values.
	 */
	private static String fields(AudioFile f) {
		return f.fileId + " " + f.filePath + " " + f.title + " " + f.artist + " " + f.duration + " "
				+ f.leftMarker + " " + f.rightMarker + " " + f.centerMarker + " " + f.pitch + " " + f.tempo;
	}

	@Test
	public void keepsEachFilesSettings() throws IOException {
		AudioDatabase database = new AudioDatabase(context);
		AudioFile song = new AudioFile(folder.newFile("b.mp3").getPath());
		song.artist = "Artist";
		song.duration = 180.5f;
		song.leftMarker = 1;
		song.rightMarker = 170;
		song.centerMarker = 2.5f;
		song.pitch = -3;
		song.tempo = 25;
		database.insertAudioFile(song);
		// Insert assigns the new row's id to the object.
		assertTrue(song.fileId > 0);
		assertEquals(fields(song), fields(database.getAudioFile(song.fileId)));

		song.leftMarker = 4;
		song.tempo = -10;
		// updateAudioFile returns the number of rows changed, here exactly 1.
		assertEquals(1, database.updateAudioFile(song));
		assertEquals(fields(song), fields(database.getAudioFile(song.fileId)));

		database.insertAudioFile(new AudioFile(folder.newFile("a.mp3").getPath()));
		File gone = folder.newFile("0.mp3");
		database.insertAudioFile(new AudioFile(gone.getPath()));
		// This file is deleted from disk after its row is stored, and the list below must leave it
		// out.
		gone.delete();
		List<String> titles = new ArrayList<String>();
		for (AudioFile f : database.getAllAudioFiles())
			titles.add(f.title);
		// Rows were inserted as b then a but come back sorted; with no title set, each title is
		// the file's name.
		assertEquals(List.of("a.mp3", "b.mp3"), titles);

		long waveId = database.insertWaveDataInfo(song, 2);
		database.insertWaveData(waveId, new int[] { 1, 2 }, new int[] { 3, 4 }, 2);
		// Deleting the file must also remove its waveform info and data, checked by the -1 lookup
		// and the count of 0.
		database.deleteAudioFile(song);
		assertNull(database.getAudioFile(song.fileId));
		assertEquals(-1, database.findWaveDataInfoId(song, 2));
		assertEquals(0, database.loadWaveData(waveId).count);
	}

	@Test
	public void cachesWaveformsPerFileAndDimension() {
		AudioDatabase database = new AudioDatabase(context);
		AudioFile song = new AudioFile("/music/song.mp3");
		AudioFile other = new AudioFile("/music/other.mp3");
		database.insertAudioFile(song);
		database.insertAudioFile(other);
		// Another file gets a waveform of the same width first, so the lookup has to match on the
		// file and not only on the width.
		database.insertWaveData(database.insertWaveDataInfo(other, 3), new int[] { 9, 9, 9 },
				new int[] { 9, 9, 9 }, 3);
		long id = database.insertWaveDataInfo(song, 3);
		database.insertWaveData(id, new int[] { 1, 2, 3 }, new int[] { 4, 5, 6 }, 3);

		assertEquals(id, database.findWaveDataInfoId(song, 3));
		// Same file at another width, then a file that was never stored; both lookups give -1.
		assertEquals(-1, database.findWaveDataInfoId(song, 4));
		assertEquals(-1, database.findWaveDataInfoId(new AudioFile("/music/new.mp3"), 3));
		SampleBuffers wave = database.loadWaveData(id);
		assertEquals(3, wave.count);
		assertArrayEquals(new int[] { 1, 2, 3 }, wave.left);
		assertArrayEquals(new int[] { 4, 5, 6 }, wave.right);
	}

	@Test
	public void upgradesAVersion1DatabaseAndKeepsItsRows() {
		// Creates the database file under the name AudioDatabase uses, with only the version-1
		// files table.
		File path = context.getDatabasePath("mscAudio");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE mscAudioFiles(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "filename TEXT,title TEXT, artist TEXT, duration REAL, leftmarker REAL, rightmarker REAL,"
				+ " centermarker REAL, pitch REAL, tempo REAL )");
		old.execSQL("INSERT INTO mscAudioFiles VALUES (1, '/music/old.mp3', 'Old', NULL, 60, 1, 50, 2, 0, 10)");
		// Version 1 makes the AudioDatabase opened below upgrade this file.
		old.setVersion(1);
		old.close();

		AudioDatabase database = new AudioDatabase(context);
		AudioFile kept = database.getAudioFile(1);
		assertEquals("Old", kept.title);
		// The old row keeps its right marker of 50.
		assertEquals(50f, kept.rightMarker, 0);
		long id = database.insertWaveDataInfo(kept, 2);
		database.insertWaveData(id, new int[] { 7, 8 }, new int[] { 9, 10 }, 2);
		assertEquals(id, database.findWaveDataInfoId(kept, 2));
		assertEquals(2, database.loadWaveData(id).count);
	}
}
