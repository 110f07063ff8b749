package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for the Nokia Sound API, which is served by no registry. It stands in for the phone's
 * speaker and sounds nothing, but keeps the state a real sound has: playing from play until stop
 * or until its own length has passed. The length of WAV data is the one its header gives; tone
 * data is not decoded, so its play is over at once.
 */
public class Sound {

    public static final int FORMAT_TONE = 0;
    public static final int FORMAT_WAV = 1;
    public static final int SOUND_STOPPED = 0;
    public static final int SOUND_PLAYING = 1;

    private final long lengthMillis;
    private long endTime;
    private int gain = 255;

    public Sound(byte[] data, int format) {
        lengthMillis = format == FORMAT_WAV ? wavLength(data) : 0;
    }

    private static long wavLength(byte[] data) {
        try {
            AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
            AudioFormat format = stream.getFormat();
            return (long) (stream.getFrameLength() * 1000 / format.getFrameRate());
        } catch (Exception e) {
            return 0;
        }
    }

    public void play(int loop) {
        // A loop of 0 ends at once here, unlike the Nokia API, where 0 repeats without end.
        endTime = System.currentTimeMillis() + lengthMillis * loop;
    }

    public void stop() {
        endTime = 0;
    }

    public void release() {
        stop();
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public int getState() {
        return System.currentTimeMillis() < endTime ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
