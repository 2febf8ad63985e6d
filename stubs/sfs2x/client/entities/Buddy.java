// Stand-in for the SmartFox 2X client buddy (sfs2x.client.entities.Buddy): the name (a numeric
// player id), the blocked flag and the online state it was built with.
package sfs2x.client.entities;

/**
 * A concrete class here, whereas the library declares Buddy as an interface implemented by
 * SFSBuddy. The blocked flag and online state are fixed when the object is built, so a Buddy held
 * across a BUDDY_BLOCK or BUDDY_ONLINE_STATE_UPDATE goes stale; fetch it again from the buddy
 * list.
 */
public class Buddy {
    private final String name;
    private final boolean blocked;
    private final boolean online;

    public Buddy(String name, boolean blocked, boolean online) {
        this.name = name;
        this.blocked = blocked;
        this.online = online;
    }

    public String getName() { return name; }
    public boolean isBlocked() { return blocked; }
    public boolean isOnline() { return online; }
}
