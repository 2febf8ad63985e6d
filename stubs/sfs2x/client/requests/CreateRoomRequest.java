// Stand-in for the SmartFox 2X client request CreateRoomRequest (sfs2x.client.requests.CreateRoomRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests;

import sfs2x.client.entities.Room;

/**
 * Checks none of its arguments, unlike the library request, which validates them when sent.
 */
public class CreateRoomRequest implements IRequest {
    public final RoomSettings settings;
    public final boolean autoJoin;
    public final Room roomToLeave;

    public CreateRoomRequest(RoomSettings settings, boolean autoJoin, Room roomToLeave) {
        this.settings = settings;
        this.autoJoin = autoJoin;
        this.roomToLeave = roomToLeave;
    }
}
