// Stand-in for the SmartFox 2X client SFSRoomVariable: a name and the value it was built with.
package sfs2x.client.entities.variables;

public class SFSRoomVariable extends SFSUserVariable implements RoomVariable {
    public SFSRoomVariable(String name, Object value) {
        super(name, value);
    }
}
