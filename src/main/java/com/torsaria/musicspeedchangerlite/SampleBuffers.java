package com.torsaria.musicspeedchangerlite;

/**
 * The three fields are public and nothing here keeps count within the array lengths.
 */
public final class SampleBuffers {

    public int[] timestamps = null;
    public int[] values = null;
    public int count = 0;

}
