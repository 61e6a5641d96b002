/*
 * Loads the app's preferences from the "MSCLite" SharedPreferences file into public fields that
 * callers edit directly, and save writes them all back under the same keys. getInstance lazily
 * creates one shared instance from the first non-null Context, so edits are seen by every caller
 * even before they are saved. getMusicDirectory separately resolves a music folder on external
 * storage and creates it.
 */
package com.torsaria.musicspeedchangerlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public final class AppSettings {
    public boolean firstStart = true;
    public int openCount;
    public boolean aaFilterEnabled;
    public boolean quickseekEnabled;
    public boolean loop;
    public boolean playLeft;
    public boolean playRight;
    public int volume;
    public long lastOpenedFileId;

    private static AppSettings instance = null;

    /**
     * Later calls ignore the Context, and a call with null before any instance exists returns
     * null.
     */
    public static AppSettings getInstance(Context context) {
        if ((instance == null) && (context != null)) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    /**
     * Missing keys fall back to defaults: volume 100, both channels on, looping and the filter on,
     * quickseek off, and lastOpenedFileId -1.
     */
    private AppSettings(Context c) {
        SharedPreferences settings = c.getSharedPreferences("MSCLite", Context.MODE_PRIVATE);
        this.firstStart = settings.getBoolean("firstStart", true);
        this.openCount = settings.getInt("openCount", 0);
        this.aaFilterEnabled = settings.getBoolean("enableAAFilter", true);
        this.quickseekEnabled = settings.getBoolean("enableQuickseek", false);
        this.loop = settings.getBoolean("doLoop", true);
        this.playLeft = settings.getBoolean("playLeft", true);
        this.playRight = settings.getBoolean("playRight", true);
        this.volume = settings.getInt("volume", 100);
        this.lastOpenedFileId = settings.getLong("lastOpenedFileId", -1);
    }

    public void save(Context c) {
        SharedPreferences settings = c.getSharedPreferences("MSCLite", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("firstStart", this.firstStart);
        editor.putInt("openCount", this.openCount);
        editor.putBoolean("enableAAFilter", this.aaFilterEnabled);
        editor.putBoolean("enableQuickseek", this.quickseekEnabled);
        editor.putBoolean("doLoop", this.loop);
        editor.putBoolean("playLeft", this.playLeft);
        editor.putBoolean("playRight", this.playRight);
        editor.putInt("volume", this.volume);
        editor.putLong("lastOpenedFileId", this.lastOpenedFileId);
        // On commit, SharedPreferences applies clear before the puts whatever the call order, so
        // old keys are dropped and the current values are written synchronously.
        editor.clear().commit();
    }

    public static String getMusicDirectory() {
        String musicDir;
        // Below API level 8 there is no public Music directory call, so the storage root is used
        // instead; either path ends with a slash.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            musicDir = Environment.getExternalStorageDirectory().toString() + "/";
        else
            musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString() + "/";

        /* make sure all directories exist */
        File file = new File(musicDir);
        file.mkdirs();
        return musicDir;
    }
}
