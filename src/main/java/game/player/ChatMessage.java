/*
 * One chat line as GameState records it: text, a time and the sender's player id.
 */
package game.player;

/**
 * Plain holder; fields start as null and 0.
 */
public class ChatMessage {
    public String text;
    public long time;
    public int senderId;
}
