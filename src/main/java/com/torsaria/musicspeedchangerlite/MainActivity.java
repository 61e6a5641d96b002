/*
 * Decodes a whole audio file into memory on a single worker thread, records it in the database,
 * and then builds an AudioTrack for it on the main thread. On the main thread, the seek bars and
 * the wave view's callbacks change that track's playback and the file's stored markers. Playback
 * runs on its own thread, which writes the PCM in short chunks starting from a shared frame
 * counter that the main thread may move at any time. A file has to go through open and then opened
 * before play, showWave or the marker callbacks have anything to work on. pause must not run on
 * the player thread, because it joins that thread.
 */
package com.torsaria.musicspeedchangerlite;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Opens a music file, shows its waveform and plays it with changed tempo, pitch and speed.
 * Loading and waveform work run on one worker thread, playback on its own; every database call
 * holds the database's lock.
 */
public class MainActivity extends Activity implements PlaybackController {

	private AppSettings settings;
	private AudioDatabase database;
	private WaveView waveView;
	private SeekBar tempoBar;
	private SeekBar pitchBar;
	private SeekBar speedBar;
	private TextView tempoLabel;
	private TextView pitchLabel;
	private TextView speedLabel;
	private Button playButton;

	/**
	 * Created while the activity is built on the main thread, so the worker and player threads use
	 * it to get back to the main looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * A single thread, so loads and waveform builds run one after another in the order they are
	 * queued.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	private AudioFile file = null;
	// 16-bit little-endian PCM of the whole file, channels interleaved
	private byte[] pcm = null;
	/**
	 * sampleRate and channels are set by decode on the worker and may be replaced there when the
	 * decoder reports its own output format.
	 */
	private int sampleRate;
	private int channels;
	/**
	 * Extra speed in percent from the speed bar; unlike tempo and pitch it is not saved with the
	 * file.
	 */
	private float speed = 0;

	/**
	 * Stays null until a file has been opened; play and applyPlaybackParams return early while it
	 * is null.
	 */
	private AudioTrack track = null;
	private Thread player = null;
	/**
	 * volatile because the player thread polls it to know when to stop.
	 */
	private volatile boolean playing = false;
	// Next frame to write; the player only advances it when nobody moved it meanwhile.
	private final AtomicInteger playFrame = new AtomicInteger();

	private final SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Bar progress is shifted so the middle is 0: tempo progress 70 gives +20, pitch
			// progress 24 gives +12 semitones, speed progress 100 gives +50.
			if (bar == tempoBar)
				setTempo(progress - 50);
			else if (bar == pitchBar)
				setPitch(progress - 12);
			else
				setSpeed(progress - 50);
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
		}
	};

	private final Runnable playhead = new Runnable() {
		@Override
		public void run() {
			// A duration is set only once the view has its wave data.
			if (waveView.getDuration() > 0
					&& waveView.updatePlayhead(playFrame.get() / (float) sampleRate)) {
				waveView.updateTimeLabels(true);
				waveView.invalidate();
			}
			// Reposts itself every 50 ms while playing; pause removes it and runs it once more.
			if (playing)
				handler.postDelayed(this, 50);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		settings = AppSettings.getInstance(this);
		database = new AudioDatabase(this);
		waveView = (WaveView) findViewById(R.id.waveView);
		waveView.setListener(this);
		tempoLabel = (TextView) findViewById(R.id.tempoLabel);
		pitchLabel = (TextView) findViewById(R.id.pitchLabel);
		speedLabel = (TextView) findViewById(R.id.speedLabel);
		tempoBar = initBar(R.id.tempoBar);
		pitchBar = initBar(R.id.pitchBar);
		speedBar = initBar(R.id.speedBar);
		playButton = (Button) findViewById(R.id.playButton);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playing)
					pause();
				else
					play();
			}
		});
		findViewById(R.id.resetButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset();
			}
		});
		// Runs after the bars have their listener, so any progress change updates labels and
		// values; file is still null here, so nothing is stored.
		reset();

		String path = null;
		if (getIntent().getData() != null) {
			path = getIntent().getData().getPath();
		} else {
			// With the default id of -1, a missing row or a file that is no longer on disk leaves
			// path null, and nothing opens.
			AudioFile last = database.getAudioFile(settings.lastOpenedFileId);
			if (last != null && new File(last.filePath).exists())
				path = last.filePath;
		}
		if (path != null)
			open(path);
	}

	private SeekBar initBar(int id) {
		SeekBar bar = (SeekBar) findViewById(id);
		bar.setOnSeekBarChangeListener(barListener);
		return bar;
	}

	private void open(final String path) {
		// State 1 shows loading until the wave arrives; state 2 below marks a failed decode.
		waveView.setState(1);
		final AudioTask loader = new AudioTask() {
			@Override
			public void process() {
				try {
					decode(path);
				} catch (Exception e) {
					// This runs on the worker thread, hence postInvalidate; returning here means
					// no row is created for a file that cannot be decoded.
					waveView.setState(2);
					waveView.postInvalidate();
					return;
				}
				AudioFile found = null;
				synchronized (database) {
					// Linear scan by exact path; if several rows match, the last one wins.
					for (AudioFile stored : database.getAllAudioFiles())
						if (stored.filePath.equals(path))
							found = stored;
					if (found == null) {
						found = new AudioFile(path);
						database.insertAudioFile(found);
					}
					// Bytes divided by bytes per second: 64000 bytes of 16-bit stereo at 8000 Hz
					// give 64000 / (2 × 2 × 8000) = 2 s.
					found.duration = pcm.length / (2f * channels * sampleRate);
					// -1 marks a marker that was never set; new files get start, end and start.
					if (found.leftMarker == -1)
						found.leftMarker = 0;
					if (found.rightMarker == -1)
						found.rightMarker = found.duration;
					if (found.centerMarker == -1)
						found.centerMarker = 0;
					database.updateAudioFile(found);
				}
				final AudioFile loaded = found;
				// The track, bars and file field are only touched on the main thread, so the rest
				// of the load is posted there.
				handler.post(new Runnable() {
					@Override
					public void run() {
						opened(loaded);
					}
				});
			}
		};
		worker.execute(new Runnable() {
			@Override
			public void run() {
				loader.process();
			}
		});
	}

	/**
	 * Decodes the file's first audio track to 16-bit PCM with the device's extractor and codec.
	 */
	private void decode(String path) throws IOException {
		MediaExtractor extractor = new MediaExtractor();
		extractor.setDataSource(path);
		MediaFormat format = null;
		// Takes the first track whose MIME type starts with audio/; the loop stops as soon as one
		// is found.
		for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
			if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
				format = extractor.getTrackFormat(i);
				extractor.selectTrack(i);
			}
		}
		// Releases the extractor before failing; open catches the exception and shows the error
		// state.
		if (format == null) {
			extractor.release();
			throw new IOException("No audio track in " + path);
		}
		sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

		MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
		codec.configure(format, null, null, 0);
		codec.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		boolean inputDone = false;
		// Ends only when the decoder marks an output buffer with end of stream, so all input
		// already queued is drained first.
		while ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
			// After the end of input, no more input buffers are requested and only output is
			// drained; each dequeue waits up to 10000 µs.
			int index = inputDone ? -1 : codec.dequeueInputBuffer(10000);
			if (index >= 0) {
				int size = extractor.readSampleData(codec.getInputBuffer(index), 0);
				// A negative size means no samples are left; an empty buffer carrying the
				// end-of-stream flag is queued instead.
				inputDone = size < 0;
				codec.queueInputBuffer(index, 0, Math.max(size, 0), extractor.getSampleTime(),
						inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
				extractor.advance();
			}
			index = codec.dequeueOutputBuffer(info, 10000);
			if (index >= 0) {
				// Copies info.size bytes starting at info.offset, then gives the buffer back to
				// the codec.
				ByteBuffer buffer = codec.getOutputBuffer(index);
				byte[] chunk = new byte[info.size];
				buffer.position(info.offset);
				buffer.get(chunk);
				out.write(chunk, 0, chunk.length);
				codec.releaseOutputBuffer(index, false);
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
					&& codec.getOutputFormat().containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
				// The PCM comes out in the decoder's format, so its rate and channel count replace
				// the container's values.
				sampleRate = codec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
				channels = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			}
		}
		codec.stop();
		codec.release();
		extractor.release();
		// pcm is replaced only after a complete decode; if an exception is thrown earlier, it
		// keeps its previous content.
		pcm = out.toByteArray();
	}

	private void opened(AudioFile loaded) {
		file = loaded;
		settings.lastOpenedFileId = file.fileId;
		// Starts playback at the stored playhead, for example 1 s at 8000 Hz is frame 8000.
		playFrame.set((int) (file.centerMarker * sampleRate));
		int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		// A streaming track with twice the minimum buffer, fed by stream.
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT,
				AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT) * 2,
				AudioTrack.MODE_STREAM);
		// Volume is a percentage from 0 to 100 mapped to 0..1; a side turned off in the settings
		// gets 0.
		float volume = settings.volume / 100f;
		track.setStereoVolume(settings.playLeft ? volume : 0, settings.playRight ? volume : 0);
		// These setProgress calls store the file's tempo and pitch through the listener only when
		// the value changes, so applyPlaybackParams runs explicitly to configure the new track
		// either way.
		tempoBar.setProgress((int) file.tempo + 50);
		pitchBar.setProgress((int) file.pitch + 12);
		applyPlaybackParams();
		// Builds the first wave for the current width, unless the view has not been laid out yet.
		onViewSizeChanged();
	}

	/**
	 * Hands the view one peak magnitude per pixel column and channel, cached per width.
	 */
	private void showWave(int width) {
		// Columns start at 0, so a column that covers no frames stays empty.
		int[] left = new int[width];
		int[] right = new int[width];
		synchronized (database) {
			// A result of -1 means nothing is cached for this file at this width.
			long id = database.findWaveDataInfoId(file, width);
			if (id != -1) {
				SampleBuffers stored = database.loadWaveData(id);
				left = stored.left;
				right = stored.right;
			} else {
				ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
				long frames = samples.limit() / channels;
				for (int x = 0; x < width; x++) {
					// Column x covers frames from x·frames/width up to (x+1)·frames/width, so
					// 16000 frames at width 400 give 40 frames per column; the products are long,
					// so they cannot overflow int.
					for (int i = (int) (x * frames / width); i < (x + 1) * frames / width; i++) {
						left[x] = Math.max(left[x], Math.abs(samples.get(i * channels)));
						// The right peak reads the last channel of the frame, so mono files get
						// the same peaks on both sides.
						right[x] = Math.max(right[x], Math.abs(samples.get(i * channels + channels - 1)));
					}
				}
				// Caches the new peaks under this width for later calls.
				database.insertWaveData(database.insertWaveDataInfo(file, width), left, right, width);
			}
		}
		waveView.setWaveData(left, right, width, file.duration, file.centerMarker,
				file.leftMarker, file.rightMarker);
	}

	private void play() {
		// With no file opened, the button does nothing.
		if (track == null)
			return;
		// Set before the thread starts, otherwise stream's loop would end at once.
		playing = true;
		track.play();
		player = new Thread(new Runnable() {
			@Override
			public void run() {
				stream();
			}
		});
		player.start();
		playButton.setText(R.string.pause);
		handler.post(playhead);
	}

	/**
	 * Writes the PCM from the playhead on; at the right marker it goes back to the left one while
	 * looping, else it plays to the end and stops.
	 */
	private void stream() {
		// Two bytes per sample times the channel count, so 4 bytes per stereo frame.
		final int frameSize = channels * 2;
		final int frames = pcm.length / frameSize;
		while (playing) {
			int pos = playFrame.get();
			// When looping, the end is the right marker clamped to the file length, for example
			// 0.75 s × 8000 = frame 6000; otherwise it is the last frame.
			int end = settings.loop ? Math.min(frames, (int) (file.rightMarker * sampleRate)) : frames;
			// Posts pause to the main thread instead of calling it, since pause joins this thread
			// and would wait on itself.
			if (pos >= end && !settings.loop) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						pause();
					}
				});
				return;
			} else if (pos >= end) {
				// Jumps back to the left marker, for example 0.25 s → frame 2000, unless the
				// playhead was moved meanwhile; the compare-and-set keeps that newer position.
				playFrame.compareAndSet(pos, (int) (file.leftMarker * sampleRate));
			} else {
				// At most a tenth of a second per write, for example 800 frames at 8000 Hz, so
				// position changes and stop requests take effect between chunks.
				int count = Math.min(sampleRate / 10, end - pos);
				track.write(pcm, pos * frameSize, count * frameSize);
				playFrame.compareAndSet(pos, pos + count);
			}
		}
	}

	private void pause() {
		// Cleared first so stream's loop exits after its current chunk.
		playing = false;
		// player is null when nothing is playing, for example when onPause runs without playback.
		if (player == null)
			return;
		track.pause();
		try {
			// Waits until stream has returned, so no write is still running when the track is
			// flushed.
			player.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that join cleared.
			Thread.currentThread().interrupt();
		}
		player = null;
		// Drops audio that was written but not yet played.
		track.flush();
		playButton.setText(R.string.play);
		handler.removeCallbacks(playhead);
		// One last run shows where playback stopped; playing is false, so it does not repost
		// itself.
		playhead.run();
	}

	private void store() {
		synchronized (database) {
			database.updateAudioFile(file);
		}
	}

	private void applyPlaybackParams() {
		if (track == null)
			return;
		// For example, speed +50, tempo +20 and pitch +12 give speed 1.2 × 1.5 = 1.8 and pitch 2¹
		// × 1.5 = 3.
		float rate = 1 + speed / 100f;
		track.setPlaybackParams(new PlaybackParams()
				.setSpeed((1 + waveView.getTempo() / 100f) * rate)
				.setPitch((float) Math.pow(2, waveView.getPitch() / 12f) * rate));
	}

	@Override
	public void setTempo(float tempo) {
		tempoLabel.setText(getString(R.string.tempo, (int) tempo));
		// Set on the view first, because applyPlaybackParams reads tempo back from the view.
		waveView.setTempo(tempo);
		// Tempo and pitch are stored per file; during the reset in onCreate no file is open yet,
		// so nothing is stored.
		if (file != null) {
			file.tempo = tempo;
			store();
		}
		applyPlaybackParams();
	}

	@Override
	public void setPitch(float pitch) {
		pitchLabel.setText(getString(R.string.pitch, (int) pitch));
		waveView.setPitch(pitch);
		if (file != null) {
			file.pitch = pitch;
			store();
		}
		applyPlaybackParams();
	}

	@Override
	public void setSpeed(float speed) {
		speedLabel.setText(getString(R.string.speed, (int) speed));
		this.speed = speed;
		applyPlaybackParams();
	}

	/**
	 * Moves the bars back to their middle, and they set tempo, pitch and speed to 0.
	 */
	@Override
	public void reset() {
		tempoBar.setProgress(50);
		pitchBar.setProgress(12);
		speedBar.setProgress(50);
	}

	@Override
	public void onViewSizeChanged() {
		final int width = waveView.getWidth();
		// Width is 0 before layout; without a file there is nothing to draw.
		if (file == null || width == 0)
			return;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// The width was read on the main thread; the worker only gets the number.
				showWave(width);
			}
		});
	}

	@Override
	public void onLeftMarkerChanged(float time) {
		file.leftMarker = time;
		store();
	}

	@Override
	public void onRightMarkerChanged(float time) {
		file.rightMarker = time;
		store();
	}

	@Override
	public void onPositionChanged(float time) {
		// Negative times are clamped to 0; moving playFrame makes the player's pending
		// compare-and-set fail, so playback continues from here.
		file.centerMarker = Math.max(0, time);
		playFrame.set((int) (file.centerMarker * sampleRate));
		store();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pause();
		// Writes the settings, including the last opened file id that onCreate reads on the next
		// start.
		settings.save(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdown takes no new tasks but lets queued ones finish.
		worker.shutdown();
		if (track != null)
			track.release();
	}
}
