/*
 * Stand-in for the phone's Nokia UI API class com.nokia.mid.sound.Sound, which no package registry
 * serves. The tone player is a device that this host does not have: nothing is heard, but the
 * state that the game reads follows play and stop.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public int getState() {
        return state;
    }

    /** loop is the number of times to play, 0 for ever. */
    public void play(int loop) {
        // Ignores loop: only stop() ends playing, unlike the phone.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }
}
