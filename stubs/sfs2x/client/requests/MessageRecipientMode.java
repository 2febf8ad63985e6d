// Stand-in for the SmartFox 2X client MessageRecipientMode (sfs2x.client.requests): whom a
// moderator message goes to (a User, a Room, a group id or the whole zone).
package sfs2x.client.requests;

public class MessageRecipientMode {
    public static final int TO_USER = 0;
    public static final int TO_ROOM = 1;
    public static final int TO_GROUP = 2;
    public static final int TO_ZONE = 3;

    public final int mode;
    public final Object target;

    public MessageRecipientMode(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }
}
