/*
 * Stores audio file entries and their precomputed waveform samples in a local SQLite database
 * through SQLiteOpenHelper. Three tables hold them: one row per audio file with its playback
 * settings, a wave info row that links a file id to a waveform dimension, and wave data rows that
 * each hold one left/right value pair tied to a wave info id. Waveform data is looked up with
 * findWaveDataInfoId, created with insertWaveDataInfo followed by insertWaveData under the
 * returned id, and read back with loadWaveData. Each insert, query, update and delete method opens
 * its own database handle and closes it before returning, so no connection is held between calls.
 */
package com.torsaria.musicspeedchangerlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class AudioDatabase extends SQLiteOpenHelper {
	// database version
	private static final int DB_VERSION = 2;

	// database name
	private static final String DB_NAME = "mscAudio";

	// table name
	private static final String DB_TABLE = "mscAudioFiles";

	// Table Columns names
	private static final String KEY_ID = "id";
	/**
	 * These names are declared in a different order from the columns in the CREATE statement. The
	 * readers fetch columns by position, so they follow the CREATE order, which puts pitch and
	 * tempo last at indices 8 and 9.
	 */
	private static final String KEY_FILENAME = "filename";
	private static final String KEY_TITLE = "title";
	private static final String KEY_ARTIST = "artist";
	private static final String KEY_DURATION = "duration";
	private static final String KEY_PITCH = "pitch";
	private static final String KEY_TEMPO = "tempo";
	private static final String KEY_LEFT_MARKER = "leftmarker";
	private static final String KEY_RIGHT_MARKER = "rightmarker";
	private static final String KEY_CENTER_MARKER = "centermarker";
	/**
	 * These two name columns of the wave data table, not of the audio file table.
	 */
	private static final String KEY_WAV_LEFT = "wavLeft";
	private static final String KEY_WAV_RIGHT = "wavRight";

	// wave tables
	private static final String DB_TABLE_WAVE_INFO = "mscWaveDataInfo";
	private static final String DB_TABLE_WAVE_DATA = "mscWaveData";

	// wave table columns
	private static final String WAV_KEY_ID = "id";
	/**
	 * Holds the audio file id that a wave info row belongs to.
	 */
	private static final String WAV_KEY_REF_FILE_ID = "wavRefFileId";
	/**
	 * Holds the wave info id that a wave data row belongs to, not the file id, which is why
	 * deleteAudioFile first collects the wave info ids.
	 */
	private static final String WAV_KEY_REF_ID = "ref_id";
	/**
	 * Together with the file id, this forms the lookup key in findWaveDataInfoId, so one file can
	 * have several stored waveforms that differ in dimension.
	 */
	private static final String WAV_KEY_DIMENSION = "wavDimension";

	public AudioDatabase(Context context) {
		// The helper creates or upgrades the database on the first getReadableDatabase or
		// getWritableDatabase call, not here.
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Runs when no database file exists yet and creates all three tables directly at the current
	 * version.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		final String CREATE_AUDIO_TABLE = "CREATE TABLE " + DB_TABLE + "("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ KEY_FILENAME + " TEXT," + KEY_TITLE + " TEXT, " + KEY_ARTIST
				+ " TEXT, " + KEY_DURATION + " REAL, " + KEY_LEFT_MARKER
				+ " REAL, " + KEY_RIGHT_MARKER + " REAL, " + KEY_CENTER_MARKER
				+ " REAL, " + KEY_PITCH + " REAL, " + KEY_TEMPO + " REAL )";

		final String CREATE_WAVEINFO_TABLE = "CREATE TABLE "
				+ DB_TABLE_WAVE_INFO + "(" + WAV_KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ WAV_KEY_REF_FILE_ID + " INTEGER," + WAV_KEY_DIMENSION
				+ " INTEGER )";

		final String CREATE_WAVE_TABLE = "CREATE TABLE " + DB_TABLE_WAVE_DATA
				+ "(" + WAV_KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ WAV_KEY_REF_ID + " INTEGER," + KEY_WAV_LEFT + " INTEGER, "
				+ KEY_WAV_RIGHT + " INTEGER )";

		// The tables declare no foreign keys. The links between them exist only as the id values
		// written by the insert methods, and only deleteAudioFile removes them together.
		db.execSQL(CREATE_AUDIO_TABLE);
		db.execSQL(CREATE_WAVEINFO_TABLE);
		db.execSQL(CREATE_WAVE_TABLE);
	}

	/**
	 * Adds the two wave tables, with the same definitions as onCreate, when going from version 1
	 * to 2, and keeps the existing audio file rows. Any other version pair leaves the schema
	 * unchanged.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (oldVersion == 1 && newVersion == 2) {

			final String CREATE_WAVEINFO_TABLE = "CREATE TABLE "
					+ DB_TABLE_WAVE_INFO + "("
					+ WAV_KEY_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ WAV_KEY_REF_FILE_ID + " INTEGER," + WAV_KEY_DIMENSION
					+ " INTEGER )";

			final String CREATE_WAVE_TABLE = "CREATE TABLE "
					+ DB_TABLE_WAVE_DATA + "(" + WAV_KEY_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ WAV_KEY_REF_ID + " INTEGER," + KEY_WAV_LEFT
					+ " INTEGER, " + KEY_WAV_RIGHT + " INTEGER )";

			db.execSQL(CREATE_WAVEINFO_TABLE);
			db.execSQL(CREATE_WAVE_TABLE);
		}
	}

	/**
	 * Returns the new row id, or -1 if the insert fails. The file needs the fileId that
	 * insertAudioFile assigned, and the returned id is the refId to pass to insertWaveData.
	 */
	public final long insertWaveDataInfo(AudioFile file, int dimension) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(WAV_KEY_REF_FILE_ID, file.fileId);
		values.put(WAV_KEY_DIMENSION, dimension);

		long ins_id = db.insert(DB_TABLE_WAVE_INFO, null, values);
		db.close();
		return ins_id;
	}

	/**
	 * Writes the first length pairs from the two arrays as rows under refId, so both arrays need
	 * at least length entries. All inserts share one transaction: setTransactionSuccessful before
	 * endTransaction commits them together, and without that call every row would be rolled back.
	 */
	public final void insertWaveData(long refId, int[] values_left, int[] values_right,
			int length) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		// Rows get increasing ids in loop order, and loadWaveData sorts by that id to restore the
		// array order.
		for (int i = 0; i < length; i++) {
			ContentValues values = new ContentValues();
			values.put(WAV_KEY_REF_ID, refId);
			values.put(KEY_WAV_LEFT, values_left[i]);
			values.put(KEY_WAV_RIGHT, values_right[i]);

			db.insert(DB_TABLE_WAVE_DATA, null, values);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	/**
	 * @return id of the stored wave data info or -1 if not existing
	 */
	public final long findWaveDataInfoId(AudioFile file, int dimension) {
		// If several wave info rows share the same file and dimension, only the first one the
		// cursor returns is used.
		String selectQuery = "SELECT "+WAV_KEY_ID+" FROM " + DB_TABLE_WAVE_INFO + " WHERE "+WAV_KEY_REF_FILE_ID+"=" + file.fileId
				+" AND "+WAV_KEY_DIMENSION+"="+dimension;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		long id = -1;
		if (cursor.moveToFirst()) {
			id = Integer.parseInt(cursor.getString(0));
		}
		cursor.close();
		db.close();
		return id;
	}
	
	/**
	 * Returns the pairs stored under refId in insertion order. With no matching rows, count is 0
	 * and both arrays are empty.
	 */
	public final SampleBuffers loadWaveData(long refId) {
		SampleBuffers result = new SampleBuffers();
		String selectQuery = "SELECT * FROM " + DB_TABLE_WAVE_DATA + " WHERE "+WAV_KEY_REF_ID+"=" + refId +" ORDER BY " + WAV_KEY_ID;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// The arrays are sized from the row count before reading, so i stays below count in the
		// loop.
		result.count = cursor.getCount();
		result.left = new int[result.count];
		result.right = new int[result.count];
		
		int i = 0;
		if (cursor.moveToFirst()) {
			do {
				// Columns 2 and 3 are the left and right values in table order.
				result.left[i] = Integer.parseInt(cursor.getString(2));
				result.right[i++] = Integer.parseInt(cursor.getString(3));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Inserts a new row on every call, even for a path that is already stored. It writes the
	 * generated id back into file.fileId, which becomes -1 if the insert fails.
	 */
	public final void insertAudioFile(AudioFile file) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_FILENAME, file.filePath);
		values.put(KEY_TITLE, file.title);
		values.put(KEY_ARTIST, file.artist);
		values.put(KEY_DURATION, file.duration);
		values.put(KEY_LEFT_MARKER, file.leftMarker);
		values.put(KEY_RIGHT_MARKER, file.rightMarker);
		values.put(KEY_CENTER_MARKER, file.centerMarker);
		values.put(KEY_PITCH, file.pitch);
		values.put(KEY_TEMPO, file.tempo);

		file.fileId = db.insert(DB_TABLE, null, values);
		db.close();
	}

	/**
	 * Returns null when no row has the given id. Columns are read by position in CREATE order, for
	 * example index 4 is duration and index 8 is pitch.
	 */
	public final AudioFile getAudioFile(long id) {
		String selectQuery = "SELECT  * FROM " + DB_TABLE + " WHERE "
				+ KEY_ID + "=" + id;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		AudioFile myAudioFile = null;
		if (cursor.moveToFirst()) {
			myAudioFile = new AudioFile();
			myAudioFile.fileId = Integer.parseInt(cursor.getString(0));
			myAudioFile.filePath = cursor.getString(1);
			myAudioFile.title = cursor.getString(2);
			myAudioFile.artist = cursor.getString(3);
			myAudioFile.duration = Float.parseFloat(cursor.getString(4));
			myAudioFile.leftMarker = Float.parseFloat(cursor.getString(5));
			myAudioFile.rightMarker = Float.parseFloat(cursor.getString(6));
			myAudioFile.centerMarker = Float.parseFloat(cursor.getString(7));
			myAudioFile.pitch = Float.parseFloat(cursor.getString(8));
			myAudioFile.tempo = Float.parseFloat(cursor.getString(9));
		}
		cursor.close();
		db.close();
		return myAudioFile;
	}

	/**
	 * @return all stored audio files whose file still exists, ordered by title
	 */
	public final List<AudioFile> getAllAudioFiles() {
		List<AudioFile> audioFileList = new ArrayList<AudioFile>();

		// Sorting is done in SQL with the default collation, so it is case-sensitive, unlike
		// AudioFile.compareTo.
		String selectQuery = "SELECT  * FROM " + DB_TABLE + " ORDER BY "
				+ KEY_TITLE;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				AudioFile myAudioFile = new AudioFile();
				myAudioFile.fileId = Integer.parseInt(cursor.getString(0));
				myAudioFile.filePath = cursor.getString(1);
				myAudioFile.title = cursor.getString(2);
				myAudioFile.artist = cursor.getString(3);
				myAudioFile.duration = Float.parseFloat(cursor.getString(4));
				myAudioFile.leftMarker = Float.parseFloat(cursor.getString(5));
				myAudioFile.rightMarker = Float.parseFloat(cursor.getString(6));
				myAudioFile.centerMarker = Float
						.parseFloat(cursor.getString(7));
				myAudioFile.pitch = Float.parseFloat(cursor.getString(8));
				myAudioFile.tempo = Float.parseFloat(cursor.getString(9));

				// Rows whose path no longer exists on storage are left out of the list but stay in
				// the table.
				if (new File(myAudioFile.filePath).exists()) {
					audioFileList.add(myAudioFile);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		return audioFileList;
	}

	/**
	 * Updating a single audio file
	 */
	public final int updateAudioFile(AudioFile file) {
		// Overwrites every stored column of the row with the matching fileId and returns the
		// number of rows changed, which is 0 when no row has that id.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_FILENAME, file.filePath);
		values.put(KEY_TITLE, file.title);
		values.put(KEY_ARTIST, file.artist);
		values.put(KEY_DURATION, file.duration);
		values.put(KEY_LEFT_MARKER, file.leftMarker);
		values.put(KEY_RIGHT_MARKER, file.rightMarker);
		values.put(KEY_CENTER_MARKER, file.centerMarker);
		values.put(KEY_PITCH, file.pitch);
		values.put(KEY_TEMPO, file.tempo);

		// updating row
		int retVal = db.update(DB_TABLE, values, KEY_ID + " = ?",
				new String[] { String.valueOf(file.fileId) });
		db.close();
		return retVal;
	}

	/**
	 * Deleting a single audio file together with its wave data
	 */
	public final void deleteAudioFile(AudioFile audioFile) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// The wave info ids must be read before the info rows are deleted, because the wave data
		// rows reference those ids rather than the file id.
		Cursor cursor = db.rawQuery("SELECT "+WAV_KEY_ID+" FROM " + DB_TABLE_WAVE_INFO + " WHERE "+WAV_KEY_REF_FILE_ID+"=" + audioFile.fileId, null);
		
		Vector<Integer> waveInfoIds = new Vector<Integer>();
		if (cursor.moveToFirst()) {
			do {
				waveInfoIds.add(Integer.parseInt(cursor.getString(0)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		// Deletes the data rows of each waveform, then the info rows, then the file row. These
		// steps are not wrapped in one transaction.
		for (int i = 0; i < waveInfoIds.size(); i++) {
			db.delete(DB_TABLE_WAVE_DATA, WAV_KEY_REF_ID + " = ?",
					new String[] { String.valueOf(waveInfoIds.elementAt(i)) });
		}
		
		db.delete(DB_TABLE_WAVE_INFO, WAV_KEY_REF_FILE_ID + " = ?",
				new String[] { String.valueOf(audioFile.fileId) });
		
		db.delete(DB_TABLE, KEY_ID + " = ?",
				new String[] { String.valueOf(audioFile.fileId) });
		db.close();
	}
}
