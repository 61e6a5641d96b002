/*
 * Holds one audio file's path, tags and saved playback settings as written to and read from the
 * audio file table, and orders files case-insensitively by title.
 */
package com.torsaria.musicspeedchangerlite;

import java.io.File;

public final class AudioFile implements Comparable {
	
	/**
	 * -1 marks a file with no database row yet, and insertAudioFile replaces it with the generated
	 * id.
	 */
	public long fileId = -1;
	public String filePath = null;    
    public String title = null;
    public String artist = null;
    public float duration = -1;
    public float leftMarker = -1;
    public float rightMarker = -1;
    public float centerMarker = -1;
    public float pitch = 0;
    public float tempo = 0;
	
	public AudioFile() {		
	}
	
	/**
	 * The last path segment, such as song.mp3, becomes the initial title.
	 */
	public AudioFile(String filePath) {		
		this.filePath = filePath;
		this.title = getFileName();
	}
	
	private String getFileName() {
		return new File(filePath).getName();
	}

	/**
	 * Compares titles when both are set, and otherwise compares the file names from filePath,
	 * ignoring case either way, so "beat" sorts before "Zebra".
	 */
	@Override
	public int compareTo(Object another) {
		AudioFile other = ((AudioFile) another);
		if (this.title != null && other.title != null)
			return this.title.toLowerCase().compareTo(other.title.toLowerCase());
		else 
			return this.getFileName().toLowerCase().compareTo(other.getFileName().toLowerCase());
	}
}
