/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
 * Only the members the game calls. It keeps the state the game reads but plays no audio:
 * a looping play stays playing until stop(); a counted play ends at once.
 */
package com.nokia.mid.sound;

public class Sound {

    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    private int state = STOPPED;

    public Sound(byte[] data, int type) {
    }

    /**
     * Volume 0..255; with no audio output there is nothing for it to change.
     */
    public void setGain(int gain) {
    }

    /**
     * Plays loop times; 0 loops until stop().
     */
    public void play(int loop) {
        state = loop == 0 ? PLAYING : STOPPED;
    }

    public void stop() {
        state = STOPPED;
    }

    /**
     * 0 while playing, 1 when stopped.
     */
    public int getState() {
        return state;
    }
}
