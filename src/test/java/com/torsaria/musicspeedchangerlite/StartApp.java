package com.torsaria.musicspeedchangerlite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start command under Robolectric, the Android host here; it is run by name and is not
 * part of the test run: mvn -B -q test -Dtest=StartApp -Daudio=song.wav
 * It stands in for the device's media extractor and nothing else: the 16-bit PCM samples of the
 * WAV file are registered for its path, where a device would read and demux the file itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** Registers 16-bit PCM as the one track of the file at path, which the codec passes through. */
	static void register(String path, byte[] pcm, int sampleRate, int channels) {
		// Raw PCM track; the codec passes it through unchanged.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
				MediaFormat.createAudioFormat("audio/raw", sampleRate, channels), pcm);
	}

	/** Runs the main looper until the view has left its loading state. */
	static void waitForLoading(WaveView view) throws InterruptedException {
		// Gives up after about 10 s, whether or not loading has ended.
		for (int i = 0; i < 1000 && view.getState() == 1; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void start() throws Exception {
		File wav = new File(System.getProperty("audio")).getAbsoluteFile();
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int channels = 0;
		int sampleRate = 0;
		byte[] pcm = null;
		// RIFF chunks follow the 12-byte header. Each has an 8-byte header and a body padded to an
		// even size, e.g. size 17 advances by 8 + 18.
		for (int pos = 12; pos + 8 <= data.limit(); pos += 8 + ((data.getInt(pos + 4) + 1) & ~1)) {
			String id = new String(data.array(), pos, 4, StandardCharsets.US_ASCII);
			if (id.equals("fmt ")) {
				// In the fmt chunk, channels sit at body offset 2 and the rate at body offset 4.
				channels = data.getShort(pos + 10);
				sampleRate = data.getInt(pos + 12);
			} else if (id.equals("data")) {
				pcm = Arrays.copyOfRange(data.array(), pos + 8, pos + 8 + data.getInt(pos + 4));
			}
		}
		register(wav.getPath(), pcm, sampleRate, channels);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(wav))).setup();
		MainActivity activity = controller.get();
		WaveView view = activity.findViewById(R.id.waveView);
		waitForLoading(view);
		activity.findViewById(R.id.playButton).performClick();
		// The player writes for 300 ms, then 500 ms of looper time let the playhead posts run.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		AudioTrack track = ReflectionHelpers.getField(activity, "track");
		System.out.println("state " + view.getState() + ", duration " + view.getDuration()
				+ " s, left marker " + view.getLeftMarker() + " s, right marker " + view.getRightMarker()
				+ " s, playhead " + view.getPosition() + " s");
		System.out.println("playback speed " + track.getPlaybackParams().getSpeed() + ", pitch "
				+ track.getPlaybackParams().getPitch() + ", play state " + track.getPlayState());

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The drawn screen is saved as target/screen.png.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		controller.pause().stop().destroy();
	}
}
