package game.player;

/**
 * Plain holder; fields start as null and 0.
 */
public class StatRecord {
    public String label;
    public long time;
    public int code;
}
