package game.player;

import java.util.ArrayList;

public class ItemGroup {
    public ArrayList items;
    /**
     * Starts at the first item; items starts empty.
     */
    public int index = 0;

    public ItemGroup() {
        this.items = new ArrayList();
    }

}
