// Stand-in for the SmartFox 2X client buddy manager (sfs2x.client.entities.managers.IBuddyManager).
package sfs2x.client.entities.managers;

import java.util.List;

import sfs2x.client.entities.Buddy;

public interface IBuddyManager {
    /** A new, mutable list on every call. */
    List<Buddy> getBuddyList();
    Buddy getBuddyByName(String name);
}
