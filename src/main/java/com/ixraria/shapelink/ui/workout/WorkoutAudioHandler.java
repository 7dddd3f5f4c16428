/*
 * Loads the two beep clips into a SoundPool, keeps their ids in an enum map and plays them by
 * Sound. loadSounds has to run before playSound or release, since both use the pool it creates.
 */
package com.ixraria.shapelink.ui.workout;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.EnumMap;
import java.util.Map;

import me.twiik.twiikapp.R;

/**
 * The beeps of a workout: the last three seconds of a countdown, and its start and stop.
 */
public class WorkoutAudioHandler {

    public enum Sound {
        LAST_THREE, START_STOP
    }

    private SoundPool soundPool;
    private final Map<Sound, Integer> soundIds = new EnumMap<>(Sound.class);

    public void loadSounds(Context context) {
        // At most one stream sounds at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundIds.put(Sound.LAST_THREE, soundPool.load(context, R.raw.last_three, 1));
        soundIds.put(Sound.START_STOP, soundPool.load(context, R.raw.start_stop, 1));
    }

    public void playSound(Sound sound) {
        // Plays on both channels at full volume, with priority 0, no loop and normal rate.
        soundPool.play(soundIds.get(sound), 1, 1, 0, 0, 1);
    }

    public void release() {
        soundPool.release();
    }
}
