/*
 * Plays raw sounds through a new MediaPlayer per call, caching each resource's bytes after the
 * first read and tracking live players in slots. update releases finished players, pause and
 * resume stop and restart only what was playing, and release frees everything, all under the slots
 * lock. A single MediaRecorder, created on demand, records the microphone until stopRecording,
 * which pause and release also call.
 */
package ads;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import app.game.GameSettings;
import com.cyvanor.hearts.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays the R.raw sounds at the sound volume setting, one MediaPlayer per playing sound, and
 * records the player's voice for the table.
 */
public class SoundPlayer {
    private final MainActivity activity;
    /** The raw resources read once, by id. */
    private final HashMap<Integer, byte[]> sounds = new HashMap<>();
    /** Sounds playing or paused; tag is the raw id, pauseState 1 marks one paused by pause(). */
    private final ArrayList<SoundSlot> slots = new ArrayList<>();
    /**
     * Non-null only while recording; startRecording and stopRecording use it as the recording
     * flag.
     */
    private MediaRecorder recorder;

    public SoundPlayer(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Volume setting 0..100 as the 0..1 factor players and the ads SDK take.
     */
    public static float toAppVolume(int percent) {
        // Out-of-range settings are clamped first: 150 gives 1.0, 50 gives 0.5, -5 gives 0.
        return Math.max(0, Math.min(100, percent)) / 100f;
    }

    private byte[] load(int rawId) throws Exception {
        // The first play of an id reads the whole resource; later plays reuse the cached bytes,
        // which are never evicted.
        byte[] data = sounds.get(rawId);
        if (data == null) {
            InputStream in = activity.getResources().openRawResource(rawId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            in.close();
            data = out.toByteArray();
            sounds.put(rawId, data);
        }
        return data;
    }

    /**
     * Nothing plays at volume 0 or while the activity is paused; a sound that cannot play is
     * skipped.
     */
    public void play(int rawId) {
        float volume = toAppVolume(GameSettings.soundVolume);
        if (volume <= 0 || activity.isPaused())
            return;
        // A new player per call lets the same sound overlap with itself.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(new ByteArrayMediaDataSource(load(rawId)));
            player.setVolume(volume, volume);
            player.prepare();
            synchronized (slots) {
                player.start();
                slots.add(new SoundSlot(rawId, player));
            }
        } catch (Exception e) {
            // A player that failed to load or prepare is released at once, so it never enters
            // slots.
            player.release();
        }
    }

    /**
     * Stops every playing copy of the sound.
     */
    public void stop(int rawId) {
        synchronized (slots) {
            // Walks backwards so removing a slot does not shift the ones still to be checked.
            for (int i = slots.size() - 1; i >= 0; i--)
                if (slots.get(i).tag.equals(rawId))
                    releaseSlot(i);
        }
    }

    public void pause() {
        synchronized (slots) {
            for (SoundSlot slot : slots)
                if (slot.player.isPlaying()) {
                    slot.player.pause();
                    // Marked so update does not take a paused player, which reports not playing,
                    // for a finished one.
                    slot.pauseState = 1;
                }
        }
        stopRecording();
    }

    public void resume() {
        synchronized (slots) {
            for (SoundSlot slot : slots)
                if (slot.pauseState == 1) {
                    slot.pauseState = 0;
                    slot.player.start();
                }
        }
    }

    /**
     * Runs on the frame loop thread: players that have finished are released.
     */
    public void update() {
        synchronized (slots) {
            for (int i = slots.size() - 1; i >= 0; i--)
                if (slots.get(i).pauseState == 0 && !slots.get(i).player.isPlaying())
                    releaseSlot(i);
        }
    }

    public void release() {
        synchronized (slots) {
            for (int i = slots.size() - 1; i >= 0; i--)
                releaseSlot(i);
        }
        stopRecording();
    }

    private void releaseSlot(int i) {
        try {
            // The slot leaves the list before its player is released, and errors from release are
            // ignored.
            slots.remove(i).player.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Push-to-talk: the microphone is recorded into the cache folder until stopRecording.
     */
    public void startRecording() {
        if (recorder != null)
            return;
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Each recording overwrites the same cache file.
            recorder.setOutputFile(new File(activity.getCacheDir(), "voice.3gp").getPath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            recorder = null;
        }
    }

    public void stopRecording() {
        if (recorder == null)
            return;
        try {
            // stop can throw, for example when too little was recorded; the recorder is released
            // and cleared either way.
            recorder.stop();
        } catch (Exception ignored) {
        }
        recorder.release();
        recorder = null;
    }
}
