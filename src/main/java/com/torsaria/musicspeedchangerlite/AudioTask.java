/*
 * Holds a process method with an empty body, so calling it has no effect.
 */
package com.torsaria.musicspeedchangerlite;

public class AudioTask {

    public void process() {
    }
}
