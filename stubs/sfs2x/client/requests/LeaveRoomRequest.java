// Stand-in for the SmartFox 2X client request LeaveRoomRequest (sfs2x.client.requests.LeaveRoomRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests;

import sfs2x.client.entities.Room;

public class LeaveRoomRequest implements IRequest {
    public final Room room;

    public LeaveRoomRequest(Room room) {
        this.room = room;
    }
}
