package game.player;

import java.util.ArrayList;

public class UserState {

    /**
     * Starts empty and is never null after construction.
     */
    public ArrayList entries;
    public long timestamp = 0;
    public boolean flagged = false;
    public boolean enabled = true;

    public UserState() {
        entries = new ArrayList<>();
    }
}
