/*
 * Declares the calls a playback engine receives: tempo, pitch and speed settings, reset, view
 * resizes, and marker and position times.
 */
package com.torsaria.musicspeedchangerlite;

public interface PlaybackController {

    public void setTempo(float tempo);

    public void setPitch(float pitch);

    public void setSpeed(float speed);

    public void reset();

    public void onViewSizeChanged();

    public void onLeftMarkerChanged(float time);

    public void onRightMarkerChanged(float time);

    public void onPositionChanged(float time);
}
