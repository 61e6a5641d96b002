/*
 * Draws a waveform with a yellow loop region between a left and a right marker, a red playhead
 * line and a row of time labels, and lets the user drag three handles to move the markers and the
 * playhead. setWaveData builds wavePoints with one vertical line per column index x, and every
 * conversion maps x to time as x / columnCount * duration and back. Drags change the handle
 * rectangles in onTouchEvent and report times to the PlaybackController listener, while
 * updatePlayhead moves the playhead from outside unless the user is dragging it. The state field
 * swaps the drawing for a loading or error message and blocks touch input.
 */
package com.torsaria.musicspeedchangerlite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class WaveView extends SurfaceView {

	private Paint textPaint = null;
	private Paint infoPaint = null;
	private Paint linePaint = null;
	private Paint markerPaint = null;
	private Paint dashPaint = null;
	private Paint fillPaint = null;
	private Paint outlinePaint = null;

	/**
	 * Bound to the looper of the thread that constructs the view, so runnables posted from
	 * setWaveData run there.
	 */
	final Handler handler = new Handler();

	private int margin = 5;
	/**
	 * 0 draws the wave, or the no-file message, and accepts touches. 1 shows the loading message
	 * and 2 the error message, and touches are ignored in both.
	 */
	private int state = 0;
	private float duration = 0;
	private float leftMarker = 0;
	private float rightMarker = 0;
	private float position = 0;
	private float pitch = 0;
	private float tempo = 0;

	/**
	 * Holds four floats per column (x, lower y, x, upper y) in the layout Canvas.drawLines
	 * expects. wavePoints.length / 4 is the column count used in every time-to-x conversion.
	 */
	private float[] wavePoints = null;
	private int leftMarkerX = 10;
	private int rightMarkerX = 400;
	private int centerMarkerX = 0;
	/**
	 * -1 when nothing is being dragged, 0 for the left handle, 1 for the playhead handle and 2 for
	 * the right handle.
	 */
	private short touchTarget = -1;
	private PointF touchPoint = null;
	private RectF centerHandle = null;
	private RectF leftHandle = null;
	private RectF rightHandle = null;
	/**
	 * Half the width of "00:00" in textPaint. It centres mm:ss labels on their ticks and sets the
	 * tick spacing.
	 */
	private float halfTextWidth = 0;
	private String[] timeLabels = null;

	private PlaybackController listener = null;

	public WaveView(Context context) {
		super(context);
		init();
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// SurfaceView skips onDraw by default, and clearing this flag lets the view's own drawing
		// run.
		setWillNotDraw(false);

		touchPoint = new PointF(-1, -1);
		
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setShadowLayer(1.9f, .5f, .5f, Color.DKGRAY);
		textPaint.setStyle(Style.STROKE);
		textPaint.setStrokeWidth(1);
		textPaint.setAntiAlias(true);
		textPaint.setFakeBoldText(true);
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		textPaint.setTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 12, getResources()
						.getDisplayMetrics()));
		halfTextWidth = textPaint.measureText("00:00") / 2;

		infoPaint = new Paint();
		infoPaint.setColor(Color.WHITE);
		infoPaint.setShadowLayer(0.f, .0f, .0f, Color.TRANSPARENT);
		infoPaint.setStyle(Style.FILL);
		infoPaint.setStrokeWidth(1);
		infoPaint.setAntiAlias(false);
		infoPaint.setFakeBoldText(false);
		infoPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				14, getResources().getDisplayMetrics());
		infoPaint.setTextSize(textSize);

		linePaint = new Paint();
		linePaint.setColor(Color.WHITE);
		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeWidth(1);

		markerPaint = new Paint();
		markerPaint.setColor(Color.RED);
		markerPaint.setStyle(Style.STROKE);
		markerPaint.setStrokeWidth(2);
		markerPaint.setAntiAlias(true);

		dashPaint = new Paint();
		dashPaint.setColor(Color.GRAY);
		// Draws five pixels on and five off, starting one pixel into the pattern.
		dashPaint.setPathEffect(new DashPathEffect(
				new float[] { 5, 5 }, 1));
		dashPaint.setStyle(Style.STROKE);
		dashPaint.setStrokeWidth(2);
		dashPaint.setAntiAlias(true);

		fillPaint = new Paint();
		fillPaint.setColor(Color.RED);
		fillPaint.setStyle(Style.FILL);
		fillPaint.setStrokeWidth(1);
		fillPaint.setAntiAlias(true);

		outlinePaint = new Paint();
		outlinePaint.setColor(Color.WHITE);
		outlinePaint.setStyle(Style.STROKE);
		outlinePaint.setStrokeWidth(1);
		outlinePaint.setAntiAlias(true);
		
		centerHandle = new RectF();
		rightHandle = new RectF();
		leftHandle = new RectF();
		
		invalidate();
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// wavePoints were scaled to the height at the time they were built, so a size change is
		// passed on to the listener.
		if (listener != null)
			listener.onViewSizeChanged();
	}

	public final void setListener(PlaybackController eventListener) {
		this.listener = eventListener;
	}

	/**
	 * Moves the left or right marker to value seconds. For example, 50 s in a 200 s file with 400
	 * columns gives x = 100. This needs the wavePoints and duration from setWaveData. The left
	 * handle sits at the top and the right handle near the bottom, both centred on the marker
	 * line.
	 */
	public final void setMarkerPosition(float value, boolean right) {
		// This local 30 shadows the 5 px field margin and is the left handle's top offset in
		// pixels.
		final int margin = 30;
		final int boxHeight = 40;
		final int boxWidth = 80;
		final int marginBottom = 50;
		Resources resources = getResources();
		final int rBoxWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, boxWidth,
				resources.getDisplayMetrics());
		final int rBoxHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, boxHeight,
				resources.getDisplayMetrics());
		final int halfwidth = rBoxWidth / 2;

		int newMarkerX = (int) (value / duration * (wavePoints.length / 4));
		if (right) {
			rightMarkerX = newMarkerX;
			rightMarker = value;
			rightHandle.set(newMarkerX - halfwidth, getHeight()
					- (rBoxHeight + marginBottom), newMarkerX + halfwidth,
					getHeight() - marginBottom);
		} else {
			leftMarkerX = newMarkerX;
			leftMarker = value;
			leftHandle.set(newMarkerX - halfwidth, margin, newMarkerX
					+ halfwidth, margin + rBoxHeight);
		}
	}

	/**
	 * Always stores the new time and x. It returns true only when it repositions the handle
	 * rectangle, and it does not invalidate, so redrawing is left to the caller. While the
	 * playhead is being dragged (touchTarget 1), the handle stays under the finger and false is
	 * returned. The oldMarkerX == 0 case places the handle on the first call even when the new x
	 * is also 0.
	 */
	public final boolean updatePlayhead(float time) {

		int oldMarkerX = centerMarkerX;
		centerMarkerX = (int) (time / duration * (wavePoints.length / 4));
		position = time;

		Resources resources = getResources();
		final int boxHeight = 40;
		final int boxWidth = 80;
		final int marginBottom = 50;
		final int rBoxWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, boxWidth,
				resources.getDisplayMetrics());
		final int rBoxHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, boxHeight,
				resources.getDisplayMetrics());
		final int rBoxMarginBottom = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, marginBottom,
				resources.getDisplayMetrics());
		final int halfwidth = rBoxWidth / 2;

		// The playhead handle is stacked one box height above the bottom margin, with its bottom
		// edge at height minus the margin minus one box.
		if (touchTarget != 1
				&& (oldMarkerX != centerMarkerX || oldMarkerX == 0)) {
			centerHandle
					.set(centerMarkerX - halfwidth, getHeight()
							- (rBoxHeight * 2 + rBoxMarginBottom),
							centerMarkerX + halfwidth, getHeight()
									- (rBoxMarginBottom + rBoxHeight));
			return true;
		}

		return false;
	}

	/**
	 * Work is posted to handler, so wavePoints, the markers and state change on the view's thread
	 * and never in the middle of an onDraw there. wavMin and wavMax need at least wavLength
	 * entries and are read only when the runnable runs.
	 */
	public final void setWaveData(final int[] wavMin, final int[] wavMax,
			final int wavLength, final float duration, final float position,
			final float markerLeft, final float markerRight) {
		handler.post(new Runnable() {
			@Override
			public void run() {

				// Init wavePoints
				wavePoints = new float[wavLength * 4];

				// calc max value
				int max = Integer.MIN_VALUE;
				// The scale is the largest value in either array, so the tallest sample reaches
				// the edge margin.
				int i = 0;
				for (i = 0; i < wavLength; i++) {
					if (max < wavMin[i])
						max = wavMin[i];
					if (max < wavMax[i])
						max = wavMax[i];
				}

				// Example: a height of 210 and margin 5 give centre 105 and multiplier 100. A
				// wavMax equal to max lands at y 205 and a wavMin equal to max at y 5, so wavMax
				// values extend below the centre and wavMin values above it.
				float center = getHeight() / 2f;
				float multiplier = (getHeight() - margin * 2) / 2f;

				// calculate wave points
				i = 0;
				for (int x = 0; x < wavLength; x++) {
					wavePoints[i++] = x;
					wavePoints[i++] = (wavMax[x] / (float) max * multiplier)
							+ center;
					wavePoints[i++] = x;
					wavePoints[i++] = center
							- (wavMin[x] / (float) max * multiplier);
				}

				// set data and invalidate view (redraw)
				WaveView.this.duration = duration;
				// duration must be set before the x positions are computed and the markers before
				// the labels. state is reset last, so touch input resumes only once everything is
				// in place.
				updatePlayhead(position);
				setMarkerPosition(markerLeft, false);
				setMarkerPosition(markerRight, true);
				updateTimeLabels(false);
				WaveView.this.invalidate();

				state = 0;
			}
		});

	}

	/**
	 * Rebuilds the mm:ss strings: index 0 is the playhead label and indices 1 onward are the fixed
	 * tick labels. With onlyCenterMarker true, the tick labels are kept unless none exist yet.
	 */
	public final void updateTimeLabels(boolean onlyCenterMarker) {
		if (wavePoints == null)
			return;

		Resources resources = getResources();
		final float textWidth = halfTextWidth * 2;
		final float markerWidth = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());

		// update fixed labels
		if (!onlyCenterMarker || timeLabels == null) {
			// Example: width 1080, markerWidth 30 and textWidth 60 give 1050 / 90 + 0.5 = 12.17,
			// truncated to 12, plus 1 for index 0, so 13 labels.
			int numMarker = ((int) ((getWidth() - markerWidth)
					/ (textWidth * 1.5f) + .5f)) + 1;
			timeLabels = new String[numMarker];
			// The start and step here must match the tick loop in onDraw, which draws
			// timeLabels[i] at these same offsets.
			float offset = markerWidth + halfTextWidth;
			for (int i = 1; i < numMarker; i++) {
				float time = offset / (wavePoints.length / 4) * duration;
				int minutes = (int) (time / 60f);
				// For example, 125.7 s gives minutes 2 and seconds 5, formatted as 02:05.
				int seconds = (int) (time - minutes * 60);
				timeLabels[i] = String.format("%02d:%02d", minutes, seconds);
				offset += textWidth * 1.5;
			}
		}

		// update dynamic label
		float time = centerHandle.centerX() / (wavePoints.length / 4)
				* duration;
		int minutes = (int) (time / 60f);
		int seconds = (int) (time - minutes * 60);
		timeLabels[0] = String.format("%02d:%02d", minutes, seconds);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The method returns true for every event, so the view keeps receiving the rest of the
		// gesture.
		super.onTouchEvent(event);

		if (state > 0)
			return true;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Tested in this order, the playhead handle wins where handles overlap. A touch
			// outside all three leaves touchTarget unchanged.
			if (centerHandle.contains(event.getX(), event.getY())) {
				touchTarget = 1;
			} else if (rightHandle.contains(event.getX(), event.getY())) {
				touchTarget = 2;
			} else if (leftHandle.contains(event.getX(), event.getY())) {
				touchTarget = 0;
			}

			invalidate();
			touchPoint.set(event.getX(), event.getY());
			break;
		// On release, the dragged handle's centre becomes the committed position. For example, x
		// 100 with 400 columns and 200 s gives 50 s. Only here does a playhead drag reach the
		// listener, through onPositionChanged.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			switch (touchTarget) {
			case 0:
				leftMarkerX = (int) leftHandle.centerX();
				leftMarker = leftMarkerX
						/ (float) (wavePoints.length / 4)
						* duration;
				if (listener != null)
					listener.onLeftMarkerChanged(leftMarker);
				break;
			case 1:
				centerMarkerX = (int) centerHandle.centerX();
				float time = centerMarkerX / (float) (wavePoints.length / 4)
						* duration;
				if (listener != null)
					listener.onPositionChanged(time);
				break;
			case 2:
				rightMarkerX = (int) rightHandle.centerX();
				rightMarker = rightMarkerX / (float) (wavePoints.length / 4)
						* duration;
				if (listener != null)
					listener.onRightMarkerChanged(rightMarker);
				break;
			}
			// reset touch target
			touchTarget = -1;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:

			// Both functions that size handles use the same box width, so the playhead handle's
			// half width serves for all three.
			final float halfwidth = centerHandle.width() / 2f;

			switch (touchTarget) {
			case 0:
				// The left handle may move only from 0 up to the right marker, and the right
				// handle only between the left marker and the view width, which keeps left below
				// right.
				if (((int) event.getX()) < rightMarkerX && event.getX() >= 0) {
					leftHandle.set(event.getX() - halfwidth, leftHandle.top,
							event.getX() + halfwidth, leftHandle.bottom);
					leftMarkerX = (int) leftHandle.centerX();
					leftMarker = leftMarkerX
							/ (float) (wavePoints.length / 4)
							* duration;
					updateTimeLabels(false);
					if (listener != null)
						listener.onLeftMarkerChanged(leftMarker);
				}
				break;
			case 1:
				// The playhead handle follows the finger without limits, and only its label is
				// refreshed until release.
				centerHandle.set(event.getX() - halfwidth, centerHandle.top,
						event.getX() + halfwidth, centerHandle.bottom);
				updateTimeLabels(true);
				break;
			case 2:
				if (((int) event.getX()) > leftMarkerX
						&& event.getX() < getWidth()) {
					rightHandle.set(event.getX() - halfwidth, rightHandle.top,
							event.getX() + halfwidth, rightHandle.bottom);
					rightMarkerX = (int) rightHandle.centerX();
					rightMarker = rightMarkerX
							/ (float) (wavePoints.length / 4)
							* duration;
					updateTimeLabels(false);
					if (listener != null)
						listener.onRightMarkerChanged(rightMarker);
				}
				break;
			}
			invalidate();
			break;
		}

		return true;
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (state == 1) {
			canvas.drawText("Opening audio file (this can take some time)...",
					10, getHeight() / 2, infoPaint);
		} else if (state == 2) {
			canvas.drawText("Error while loading audio file.", 10, getHeight()
					/ 2, infoPaint);
		} else {
			if (wavePoints != null) {

				// draw wave in white left to left marker
				linePaint.setColor(Color.WHITE);
				// drawLines counts floats, so leftMarkerX * 4 floats cover leftMarkerX columns.
				// The three calls split the columns at the two marker positions into white, yellow
				// and white parts.
				canvas.drawLines(wavePoints, 0, leftMarkerX * 4, linePaint);

				// draw highlight between left and right marker
				linePaint.setColor(Color.YELLOW);
				canvas.drawLines(wavePoints, leftMarkerX * 4, (rightMarkerX - leftMarkerX) * 4,
						linePaint);

				// draw wave right of right marker
				linePaint.setColor(Color.WHITE);
				canvas.drawLines(wavePoints, rightMarkerX * 4,
						wavePoints.length - rightMarkerX * 4, linePaint);

				// draw seconds marker lines
				float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						10, getResources().getDisplayMetrics()) + halfTextWidth;
				float cy = getHeight() / 2;
				float textSize = textPaint.getTextSize();
				// Puts the tick label baseline a quarter of the text size below mid-height.
				float textOffset = (getHeight() + textSize / 2f) / 2f;
				// Starts at 1 because timeLabels[0] is drawn on the playhead handle further down.
				for (int i = 1; i < timeLabels.length; i++) {
					// draw line
					dashPaint.setColor(Color.LTGRAY);
					canvas.drawLine(offset, cy - 14, offset, cy + 14,
							dashPaint);
					// draw text
					canvas.drawText(timeLabels[i], offset - halfTextWidth,
							textOffset, textPaint);
					offset += halfTextWidth * 2 * 1.5f;
				}

				// draw left and right marker lines
				dashPaint.setColor(Color.GRAY);
				canvas.drawLine(leftMarkerX, margin, leftMarkerX, getHeight()
						- margin, dashPaint);
				canvas.drawLine(rightMarkerX, margin, rightMarkerX, getHeight()
						- margin, dashPaint);

				// draw left marker fill
				fillPaint.setColor(Color.GRAY);
				fillPaint.setAlpha(180);
				canvas.drawRoundRect(leftHandle, 8, 8, fillPaint);

				// draw right marker fill
				canvas.drawRoundRect(rightHandle, 8, 8, fillPaint);

				// draw left marker outlines
				if (touchTarget == 0) {
					markerPaint.setColor(Color.LTGRAY);
					canvas.drawRoundRect(leftHandle, 8, 8, markerPaint);
				} else {
					linePaint.setColor(Color.DKGRAY);
					fillPaint.setAlpha(180);
					canvas.drawRoundRect(leftHandle, 8, 8, outlinePaint);
				}

				// draw right marker outlines
				if (touchTarget == 2) {
					markerPaint.setColor(Color.LTGRAY);
					canvas.drawRoundRect(rightHandle, 8, 8, markerPaint);
				} else {
					linePaint.setColor(Color.DKGRAY);
					canvas.drawRoundRect(rightHandle, 8, 8, outlinePaint);
				}

				// draw marker (always on top)
				markerPaint.setColor(Color.RED);
				canvas.drawLine(centerMarkerX, margin, centerMarkerX,
						getHeight() - margin, markerPaint);

				// draw drag line
				if (touchTarget == 1) {
					dashPaint.setColor(Color.GRAY);
					canvas.drawLine(centerHandle.centerX(), margin,
							centerHandle.centerX(), getHeight() - margin,
							dashPaint);
				}

				// draw marker fill
				fillPaint.setColor(Color.RED);
				fillPaint.setAlpha(180);
				canvas.drawRoundRect(centerHandle, 8, 8, fillPaint);

				// draw marker outlines
				if (touchTarget == 1) {
					markerPaint.setColor(Color.GRAY);
					canvas.drawRoundRect(centerHandle, 8, 8, markerPaint);
				} else {
					linePaint.setColor(Color.DKGRAY);
					canvas.drawRoundRect(centerHandle, 8, 8, outlinePaint);
				}

				// draw marker text (always on top)
				canvas.drawText(timeLabels[0], centerHandle.centerX()
						- halfTextWidth, 20, textPaint);

			} else {
				canvas.drawText("No audio file opened.", 10, getHeight() / 2,
						infoPaint);
			}
		}
	}

	/**
	 * 1 and 2 select the loading and error messages in onDraw, and setWaveData resets the state to
	 * 0. This setter does not invalidate.
	 */
	public final void setState(int state) {
		this.state = state;
	}

	public final int getState() {
		return state;
	}

	public final float getDuration() {
		return duration;
	}

	public final float getPosition() {
		return position;
	}

	public final float getLeftMarker() {
		return leftMarker;
	}

	public final float getRightMarker() {
		return rightMarker;
	}

	/**
	 * Tempo and pitch are only stored here for callers and are never drawn.
	 */
	public final float getTempo() {
		return tempo;
	}

	public final float getPitch() {
		return pitch;
	}

	public final void setTempo(float tempo) {
		this.tempo = tempo;
	}

	public final void setPitch(float pitch) {
		this.pitch = pitch;
	}
}
