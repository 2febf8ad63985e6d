// Stand-in for the SmartFox 2X client request SetRoomVariablesRequest (sfs2x.client.requests.SetRoomVariablesRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests;

import java.util.List;

import sfs2x.client.entities.Room;
import sfs2x.client.entities.variables.RoomVariable;

public class SetRoomVariablesRequest implements IRequest {
    public final List<RoomVariable> roomVariables;
    public final Room room;

    public SetRoomVariablesRequest(List<RoomVariable> roomVariables, Room room) {
        this.roomVariables = roomVariables;
        this.room = room;
    }
}
