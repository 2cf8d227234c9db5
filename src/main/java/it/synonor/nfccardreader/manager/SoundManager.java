/*
 * Loads one raw sound into a single-stream SoundPool at construction, then plays it at full volume
 * with a 200 ms vibration on each playAndVibrate call. Call release once the sound is no longer
 * needed.
 */
package it.synonor.nfccardreader.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

/**
 * Suona un breve file audio di res/raw e fa vibrare il dispositivo.
 */
public class SoundManager {

    private final SoundPool soundPool;
    private final int soundId;
    private final Vibrator vibrator;

    public SoundManager(Context context, int rawId) {
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(context, rawId, 1);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void playAndVibrate() {
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        // Vibration is skipped when the device provides no vibrator service.
        if (vibrator != null) vibrator.vibrate(200);
    }

    public void release() {
        soundPool.release();
    }
}
