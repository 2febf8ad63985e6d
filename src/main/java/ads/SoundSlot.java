/*
 * Holds a MediaPlayer with a tag naming its sound, either a boxed raw resource id or a string, and
 * a pause state that defaults to 0.
 */
package ads;

import android.media.MediaPlayer;

public class SoundSlot {
    public int pauseState;
    public Object tag;
    public MediaPlayer player;

    /**
     * The raw id goes into tag, and pauseState stays 0.
     */
    public SoundSlot(int rawId, MediaPlayer mediaPlayer) {
        this.tag = rawId;
        this.player = mediaPlayer;
    }

    public SoundSlot(int pauseState, String tag, MediaPlayer mediaPlayer) {
        this.tag = tag;
        this.pauseState = pauseState;
        this.player = mediaPlayer;
    }
}
