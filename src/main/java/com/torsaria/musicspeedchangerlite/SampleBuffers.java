/*
 * Holds left and right int sample arrays plus a count, which are null and zero until assigned.
 */
package com.torsaria.musicspeedchangerlite;

public final class SampleBuffers {

    public int[] left = null;
    public int[] right = null;
    public int count = 0;

}
