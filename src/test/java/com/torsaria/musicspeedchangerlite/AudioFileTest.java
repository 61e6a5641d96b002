package com.torsaria.musicspeedchangerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Checks that AudioFile.compareTo orders by title ignoring case, and falls back to file names when
 * a title is null.
 */
public class AudioFileTest {

	@Test
	public void titlesCompareWithoutRegardToCase() {
		AudioFile upper = new AudioFile("/music/1.mp3");
		upper.title = "Song";
		AudioFile lower = new AudioFile("/music/2.mp3");
		lower.title = "song";
		AudioFile later = new AudioFile("/music/0.mp3");
		later.title = "Tune";
		assertEquals(0, upper.compareTo(lower));
		assertTrue(upper.compareTo(later) < 0);
	}

	@Test
	public void fileNamesCompareWhereATitleIsNull() {
		AudioFile named = new AudioFile("/music/B.mp3");
		named.title = "A";
		AudioFile untitled = new AudioFile("/music/a.mp3");
		untitled.title = null;
		// Once a title is null, the file names decide: B.mp3 sorts after a.mp3, although the title
		// A alone would come first.
		assertTrue(named.compareTo(untitled) > 0);
		assertTrue(untitled.compareTo(named) < 0);
	}
}
