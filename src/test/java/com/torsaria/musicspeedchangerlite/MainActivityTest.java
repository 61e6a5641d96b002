/*
 * Drives MainActivity under Robolectric with a 2 s stereo song at 8000 Hz, whose PCM is registered
 * for its path so the shadow extractor returns it. A listener on ShadowAudioTrack counts the
 * frames written and collects every distinct left sample, which shows what part of the song was
 * played. The tests cover opening with and without an intent, the per-width waveform cache,
 * dragged markers that survive a restart, playback to the end and in a loop, the bars' effect on
 * playback params, and an undecodable file. The settings singleton is cleared before each test.
 */
package com.torsaria.musicspeedchangerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * At this rate, 1 s of the song is 8000 frames.
	 */
	private static final int RATE = 8000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File song;
	/**
	 * Both are updated from the audio data listener as the player thread writes, hence the atomic
	 * counter and the concurrent set.
	 */
	private final AtomicInteger framesWritten = new AtomicInteger();
	private final Set<Short> leftSamplesWritten = ConcurrentHashMap.newKeySet();

	/** A 2 s stereo song: left 1000 in the first second and -2000 in the second, right 500. */
	@Before
	public void setUp() throws IOException {
		ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
		song = folder.newFile("song.wav");
		// 2 s × 8000 frames × 4 bytes per stereo frame = 64000 bytes.
		ByteBuffer pcm = ByteBuffer.allocate(RATE * 2 * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < RATE * 2; i++) {
			pcm.putShort((short) (i < RATE ? 1000 : -2000));
			pcm.putShort((short) 500);
		}
		StartApp.register(song.getPath(), pcm.array(), RATE, 2);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			ByteBuffer written = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			// Steps one 4-byte frame at a time and reads the left sample at its start.
			for (int i = 0; i < data.length; i += 4)
				leftSamplesWritten.add(written.getShort(i));
			framesWritten.addAndGet(data.length / 4);
		});
	}

	private ActivityController<MainActivity> start(Intent intent) throws InterruptedException {
		// setup runs the activity up to resumed; loading continues on the worker, so the test
		// waits for the view to leave its loading state.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		StartApp.waitForLoading(view(controller.get()));
		return controller;
	}

	private Intent open(File file) {
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
	}

	private static WaveView view(MainActivity activity) {
		return activity.findViewById(R.id.waveView);
	}

	private static AudioFile stored(MainActivity activity) {
		// Passes null, relying on the settings instance the activity already created.
		return new AudioDatabase(activity).getAudioFile(AppSettings.getInstance(null).lastOpenedFileId);
	}

	private static AudioTrack track(MainActivity activity) {
		return ReflectionHelpers.getField(activity, "track");
	}

	private static void drag(WaveView view, float fromX, float toX, float y) {
		long now = SystemClock.uptimeMillis();
		// Down, move and up with the same timestamp make one drag from fromX to toX at height y.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, y, 0));
	}

	private static void waitWhilePlaying(Button play) throws InterruptedException {
		// Gives up after about 500 × 10 ms; idling the main looper runs the posted pause and
		// playhead updates.
		for (int i = 0; i < 500 && play.getText().toString().equals("Pause"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void startsWithNoFileOpened() throws InterruptedException {
		MainActivity activity = start(new Intent()).get();
		Button play = activity.findViewById(R.id.playButton);
		// No file is open, so the track is null, play does nothing and the button stays on Play.
		play.performClick();
		assertEquals(0, view(activity).getState());
		assertEquals(0, view(activity).getDuration(), 0);
		assertEquals("Play", play.getText().toString());
	}

	@Test
	public void opensTheFileOfTheIntentAndKeepsItsRow() throws InterruptedException {
		WaveView view = view(start(open(song)).get());
		assertEquals(0, view.getState());
		assertEquals(2f, view.getDuration(), 0);
		assertEquals(0f, view.getLeftMarker(), 0);
		assertEquals(2f, view.getRightMarker(), 0);
		assertEquals(0f, view.getPosition(), 0);

		// Opening the same path again finds the existing row instead of inserting another.
		MainActivity again = start(open(song)).get();
		assertEquals(1, new AudioDatabase(again).getAllAudioFiles().size());
		AudioFile file = stored(again);
		assertEquals(song.getPath(), file.filePath);
		assertEquals(2f, file.duration, 0);
	}

	@Test
	public void cachesTheWaveformPerViewWidth() throws InterruptedException {
		MainActivity activity = start(open(song)).get();
		WaveView view = view(activity);
		int width = view.getWidth();
		AudioDatabase database = new AudioDatabase(activity);
		SampleBuffers wave = database.loadWaveData(database.findWaveDataInfoId(stored(activity), width));
		assertEquals(width, wave.count);
		// The first column lies in the first second, peak 1000; the last column lies in the
		// second, peak |-2000| = 2000; the right side is 500 throughout.
		assertEquals(1000, wave.left[0]);
		assertEquals(2000, wave.left[width - 1]);
		assertEquals(500, wave.right[0]);

		// Back to the loading state, so waitForLoading waits for the wave built after the relayout
		// to half the width.
		view.setState(1);
		view.layout(0, 0, width / 2, view.getHeight());
		StartApp.waitForLoading(view);
		assertNotEquals(-1, database.findWaveDataInfoId(stored(activity), width / 2));
	}

	// A tall screen keeps the playhead's handle clear of the left marker's.
	@Test
	@Config(qualifiers = "h800dp")
	public void draggedMarkersAndPlayheadAreStoredAndShownOnTheNextStart() throws InterruptedException {
		ActivityController<MainActivity> controller = start(open(song));
		WaveView view = view(controller.get());
		int width = view.getWidth();
		int height = view.getHeight();
		// Each drag starts near an edge handle; ending at width/4, 3/4 and 1/2 of the 2 s song
		// gives 0.5 s, 1.5 s and 1 s.
		drag(view, 10, width / 4, 50);
		drag(view, width - 10, width * 3 / 4, height - 70);
		drag(view, 10, width / 2, height - 110);
		AudioFile file = stored(controller.get());
		assertEquals(0.5f, file.leftMarker, 0.01f);
		assertEquals(1.5f, file.rightMarker, 0.01f);
		assertEquals(1f, file.centerMarker, 0.01f);

		controller.pause().stop().destroy();
		// Forgets the singleton so the next start loads the saved last opened file id; the empty
		// intent then reopens that file.
		ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
		view = view(start(new Intent()).get());
		assertEquals(0.5f, view.getLeftMarker(), 0.01f);
		assertEquals(1.5f, view.getRightMarker(), 0.01f);
		assertEquals(1f, view.getPosition(), 0.01f);
	}

	@Test
	public void playsFromThePlayheadToTheEndWithoutLoop() throws InterruptedException {
		MainActivity activity = start(open(song)).get();
		AppSettings.getInstance(null).loop = false;
		// The playhead at 1 s is frame 8000, so only the second second plays: 8000 frames, all
		// with left sample -2000.
		activity.onPositionChanged(1f);
		Button play = activity.findViewById(R.id.playButton);
		play.performClick();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track(activity).getPlayState());
		waitWhilePlaying(play);
		assertEquals("Play", play.getText().toString());
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track(activity).getPlayState());
		assertEquals(RATE, framesWritten.get());
		assertEquals(Set.of((short) -2000), leftSamplesWritten);
		// Without loop, the playhead ends at the file's end.
		assertEquals(2f, view(activity).getPosition(), 0);
	}

	@Test
	public void loopsFromTheRightMarkerBackToTheLeftMarker() throws InterruptedException {
		MainActivity activity = start(open(song)).get();
		activity.onLeftMarkerChanged(0.25f);
		activity.onRightMarkerChanged(0.75f);
		// The loop runs from frame 2000 to frame 6000, 4000 frames per pass, all inside the first
		// second, so only left samples of 1000 may appear.
		activity.onPositionChanged(0.5f);
		Button play = activity.findViewById(R.id.playButton);
		play.performClick();
		// Waits until at least 16000 frames, four passes, have been written.
		for (int i = 0; i < 500 && framesWritten.get() < RATE * 2; i++)
			Thread.sleep(10);
		// The second click pauses.
		play.performClick();
		assertEquals("Play", play.getText().toString());
		assertTrue(framesWritten.get() >= RATE * 2);
		assertEquals(Set.of((short) 1000), leftSamplesWritten);
		float position = view(activity).getPosition();
		assertTrue(position >= 0.25f && position <= 0.75f);
	}

	@Test
	public void barsSetThePlaybackParamsAndTempoAndPitchStayWithTheFile() throws InterruptedException {
		MainActivity activity = start(open(song)).get();
		((SeekBar) activity.findViewById(R.id.tempoBar)).setProgress(70);
		((SeekBar) activity.findViewById(R.id.pitchBar)).setProgress(24);
		((SeekBar) activity.findViewById(R.id.speedBar)).setProgress(100);
		// Tempo progress 70 shows +20%.
		assertEquals("Tempo: +20%", ((TextView) activity.findViewById(R.id.tempoLabel)).getText().toString());
		// Tempo 1.2 times the speed factor 1.5 from speed progress 100.
		assertEquals(1.2f * 1.5f, track(activity).getPlaybackParams().getSpeed(), 0.001f);
		// Pitch progress 24 is +12 semitones, a factor of 2, times the speed factor 1.5.
		assertEquals(2f * 1.5f, track(activity).getPlaybackParams().getPitch(), 0.001f);

		// The new activity restores tempo and pitch from the file's row; speed is not stored, so
		// its factor is back to 1.
		MainActivity again = start(open(song)).get();
		assertEquals(70, ((SeekBar) again.findViewById(R.id.tempoBar)).getProgress());
		assertEquals(24, ((SeekBar) again.findViewById(R.id.pitchBar)).getProgress());
		assertEquals(1.2f, track(again).getPlaybackParams().getSpeed(), 0.001f);
		assertEquals(2f, track(again).getPlaybackParams().getPitch(), 0.001f);

		// Reset moves the bars to the middle, which sets both params to 1 and stores tempo and
		// pitch of 0.
		again.findViewById(R.id.resetButton).performClick();
		assertEquals(1f, track(again).getPlaybackParams().getSpeed(), 0);
		assertEquals(1f, track(again).getPlaybackParams().getPitch(), 0);
		assertEquals(0f, stored(again).tempo, 0);
		assertEquals(0f, stored(again).pitch, 0);
	}

	@Test
	public void anUnreadableFileShowsTheErrorState() throws IOException, InterruptedException {
		// An empty file cannot be decoded: the view shows state 2, no track is built and no row is
		// inserted.
		MainActivity activity = start(open(folder.newFile("broken.mp3"))).get();
		activity.findViewById(R.id.playButton).performClick();
		assertEquals(2, view(activity).getState());
		assertNull(track(activity));
		assertTrue(new AudioDatabase(activity).getAllAudioFiles().isEmpty());
	}
}
