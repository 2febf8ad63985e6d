package ads;

import android.media.MediaPlayer;

public class SoundSlot {
    public int index;
    public Object tag;
    public MediaPlayer player;

    /**
     * The int goes into tag, and index stays 0.
     */
    public SoundSlot(int i, MediaPlayer mediaPlayer) {
        this.tag = i;
        this.player = mediaPlayer;
    }

    public SoundSlot(int i, String obj, MediaPlayer mediaPlayer) {
        this.tag = obj;
        this.index = i;
        this.player = mediaPlayer;
    }
}
