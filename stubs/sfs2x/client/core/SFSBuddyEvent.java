// Stand-in for the SmartFox 2X client buddy events (sfs2x.client.core.SFSBuddyEvent).
package sfs2x.client.core;

import java.util.Map;

/**
 * Declares only some of the buddy event types that the library's SFSBuddyEvent defines.
 */
public class SFSBuddyEvent extends BaseEvent {
    public static final String BUDDY_LIST_INIT = "buddyListInit";
    public static final String BUDDY_ADD = "buddyAdd";
    public static final String BUDDY_REMOVE = "buddyRemove";
    public static final String BUDDY_BLOCK = "buddyBlock";
    public static final String BUDDY_ONLINE_STATE_UPDATE = "buddyOnlineStateUpdate";
    public static final String BUDDY_ERROR = "buddyError";

    public SFSBuddyEvent(String type, Map<String, Object> arguments) {
        super(type, arguments);
    }
}
