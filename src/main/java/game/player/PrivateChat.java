/*
 * Holds one private conversation: a message list created empty and a count of unread messages.
 */
package game.player;

import java.util.ArrayList;

public class PrivateChat {
    public ArrayList messages;
    /**
     * Messages not read yet; messages starts empty.
     */
    public int unreadCount = 0;

    public PrivateChat() {
        this.messages = new ArrayList();
    }

}
