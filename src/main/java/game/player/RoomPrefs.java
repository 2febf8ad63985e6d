/*
 * A plain holder for the rated room choice; lastRoom starts empty, never null.
 */
package game.player;

/**
 * The rated room choice: whether to remember it, and the name of the room chosen last
 * (cleared to choose again).
 */
public class RoomPrefs {
    public boolean rememberChoice;
    public String lastRoom = "";
}
