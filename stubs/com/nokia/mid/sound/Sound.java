package com.nokia.mid.sound;

import javax.microedition.media.Manager;

/**
 * Stand-in for the phone maker's tone player, which no public repository serves. It takes tone
 * data in one plain format: [0] the number of notes N (at least 1), then N pairs (MIDI note, length
 * in units of 10 ms), then any padding to the resource's fixed size; shorter data is refused. play hands each note to MIDP's
 * Manager.playTone and reports SOUND_PLAYING until the notes have had their time.
 */
public class Sound implements Runnable {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] tones;
    private long endTime;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        if (type != FORMAT_TONE || data == null || data.length == 0 || data[0] == 0 || data.length < 1 + 2 * (data[0] & 0xFF)) {
            throw new IllegalArgumentException("not tone data");
        }
        stop();
        tones = data;
    }

    public void play(int loops) {
        int time = 0;
        for (int i = 2; i <= 2 * (tones[0] & 0xFF); i += 2) {
            time += (tones[i] & 0xFF) * 10;
        }
        endTime = System.currentTimeMillis() + time;
        new Thread(this).start();
    }

    /** Plays the notes one after another while the sound is not stopped. */
    public void run() {
        byte[] notes = tones;
        for (int i = 1; i < 2 * (notes[0] & 0xFF) && getState() == SOUND_PLAYING; i += 2) {
            int length = (notes[i + 1] & 0xFF) * 10;
            try {
                Manager.playTone(notes[i], length, 100);
                Thread.sleep(length);
            } catch (Throwable noAudio) {
            }
        }
    }

    public void stop() {
        endTime = 0;
    }

    public int getState() {
        return System.currentTimeMillis() < endTime ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
