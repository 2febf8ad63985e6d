/*
 * Per-room chat state; it starts with no messages, no history request, a zero time, and chat
 * enabled.
 */
package game.player;

import java.util.ArrayList;

public class RoomChat {

    /**
     * Starts empty and is never null after construction.
     */
    public ArrayList messages;
    public long lastMessageTime = 0;
    public boolean historyRequested = false;
    public boolean enabled = true;

    public RoomChat() {
        messages = new ArrayList<>();
    }
}
