// Stand-in for the SmartFox 2X client room (sfs2x.client.entities.Room), as one client sees a room
// kept by the in-process server stand-in (sfs2x.client.LocalServer): every getter reads the room
// record it was built with; lists are new, mutable lists.
package sfs2x.client.entities;

import java.util.ArrayList;
import java.util.List;

import sfs2x.client.LocalServer;
import sfs2x.client.SmartFox;
import sfs2x.client.entities.variables.RoomVariable;
import sfs2x.client.entities.variables.SFSRoomVariable;

/**
 * A concrete class here, whereas the library declares Room as an interface implemented by SFSRoom.
 */
public class Room {
    private final LocalServer.RoomRecord record;
    private final SmartFox viewer;

    public Room(LocalServer.RoomRecord record, SmartFox viewer) {
        this.record = record;
        this.viewer = viewer;
    }

    public int getId() { return record.id; }
    public String getName() { return record.name; }
    public String getGroupId() { return record.groupId; }
    public boolean isGame() { return record.game; }
    public boolean isPasswordProtected() { return record.password != null && record.password.length() > 0; }
    public boolean isJoined() { return viewer.getMySelf() != null && record.playerIdOf(viewer.getMySelf().record()) != null; }
    public int getMaxUsers() { return record.maxUsers; }
    public int getMaxSpectators() { return record.maxSpectators; }
    public int getUserCount() { return getPlayerList().size(); }
    public int getSpectatorCount() { return getSpectatorList().size(); }

    public List<User> getUserList() {
        List<User> users = new ArrayList<>();
        for (LocalServer.UserRecord u : record.users())
            users.add(new User(u, record, viewer));
        return users;
    }

    public List<User> getPlayerList() {
        List<User> players = new ArrayList<>();
        for (User u : getUserList())
            if (!record.game || u.isPlayer()) players.add(u);
        return players;
    }

    public List<User> getSpectatorList() {
        List<User> spectators = new ArrayList<>();
        for (User u : getUserList())
            if (u.isSpectator()) spectators.add(u);
        return spectators;
    }

    public User getUserByName(String name) {
        for (User u : getUserList())
            if (u.getName().equals(name)) return u;
        return null;
    }

    public boolean containsVariable(String name) { return record.variables.containsKey(name); }

    public RoomVariable getVariable(String name) {
        Object value = record.variables.get(name);
        return value == null ? null : new SFSRoomVariable(name, value);
    }

    public List<RoomVariable> getVariables() {
        List<RoomVariable> list = new ArrayList<>();
        for (String name : record.variables.keySet())
            list.add(getVariable(name));
        return list;
    }

    public LocalServer.RoomRecord record() { return record; }

    @Override
    public boolean equals(Object o) { return o instanceof Room && ((Room) o).record == record; }

    @Override
    public int hashCode() { return record.id; }
}
