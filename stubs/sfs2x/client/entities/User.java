// Stand-in for the SmartFox 2X client user (sfs2x.client.entities.User), as one client sees a user
// kept by the in-process server stand-in: the name is the numeric player id; the player id is the
// seat (1..max) in the game room it was looked up in, -1 for a spectator.
package sfs2x.client.entities;

import sfs2x.client.LocalServer;
import sfs2x.client.SmartFox;
import sfs2x.client.entities.variables.SFSUserVariable;
import sfs2x.client.entities.variables.UserVariable;

/**
 * The player id comes only from the room passed in at construction and is 0 when that room is null
 * or has no seat for this user, whereas the library User keeps a player id for each joined room.
 */
public class User {
    private final LocalServer.UserRecord record;
    private final LocalServer.RoomRecord room;
    private final SmartFox viewer;

    public User(LocalServer.UserRecord record, LocalServer.RoomRecord room, SmartFox viewer) {
        this.record = record;
        this.room = room;
        this.viewer = viewer;
    }

    public int getId() { return record.id; }
    public String getName() { return record.name; }
    public boolean isItMe() { return viewer != null && viewer.getMySelf() != null && viewer.getMySelf().record() == record; }

    public int getPlayerId() {
        Integer id = room == null ? null : room.playerIdOf(record);
        return id == null ? 0 : id;
    }

    public boolean isPlayer() { return getPlayerId() > 0; }
    public boolean isSpectator() { return getPlayerId() < 0; }

    public boolean containsVariable(String name) { return record.variables.containsKey(name); }

    public UserVariable getVariable(String name) {
        Object value = record.variables.get(name);
        return value == null ? null : new SFSUserVariable(name, value);
    }

    public LocalServer.UserRecord record() { return record; }

    @Override
    public boolean equals(Object o) { return o instanceof User && ((User) o).record == record; }

    @Override
    public int hashCode() { return record.id; }
}
