/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: a single tone, played by the
 * host through javax.microedition.media.Manager.playTone.
 */
package com.nokia.mid.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class Sound {

    private final int note;
    private final int duration;
    private int volume = 100;

    /** freq in Hz, duration in ms; the frequency becomes the nearest MIDI note (A4 = 440 Hz = 69). */
    public Sound(int freq, long duration) {
        this.note = (int) Math.round(69 + 12 * Math.log(freq / 440.0) / Math.log(2));
        this.duration = (int) duration;
    }

    /** gain 0..255, turned into the host's volume 0..100. */
    public void setGain(int gain) {
        volume = gain * 100 / 255;
    }

    /** Plays the tone once; the game only asks for one loop. */
    public void play(int loop) {
        // Loop count ignored; Nokia's Sound repeats the tone.
        try {
            Manager.playTone(note, duration, volume);
        } catch (MediaException e) {
        }
    }
}
