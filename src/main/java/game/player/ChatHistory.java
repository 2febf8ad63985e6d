package game.player;

import java.util.ArrayList;

public class ChatHistory {
    public ArrayList items;
    /**
     * Messages not read yet; items starts empty.
     */
    public int index = 0;

    public ChatHistory() {
        this.items = new ArrayList();
    }

}
