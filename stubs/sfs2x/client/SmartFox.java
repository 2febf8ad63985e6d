// Stand-in for the SmartFox 2X Java client API (sfs2x.client.SmartFox). It opens no socket: connect
// attaches it to the in-process server stand-in registered for that host (sfs2x.client.LocalServer),
// send hands the request to that server, and the server's answers and events reach the listeners
// added with addEventListener. Rooms, users and buddies are read from the server's records as this
// client may see them.
package sfs2x.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.managers.IBuddyManager;
import sfs2x.client.entities.managers.IUserManager;
import sfs2x.client.requests.IRequest;

/**
 * Users and buddies are looked up live through the server on each call, so the managers below are
 * new objects every time, where the library returns the one manager it keeps for each client.
 */
public class SmartFox {
    private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();
    volatile LocalServer server;
    volatile User mySelf;

    public void addEventListener(String eventType, IEventListener listener) {
        listeners.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeAllEventListeners() {
        listeners.clear();
    }

    /** Attaches to the in-process server of this host; answers with a CONNECTION event. */
    public void connect(String host, int port) {
        LocalServer.at(host).connect(this);
    }

    public boolean isConnected() {
        return server != null;
    }

    public void disconnect() {
        LocalServer s = server;
        if (s != null) s.disconnect(this, "manual");
    }

    public void send(IRequest request) {
        LocalServer s = server;
        if (s != null) s.handle(this, request);
    }

    public User getMySelf() {
        return mySelf;
    }

    /** Rooms of the group that this client has subscribed to or joined; a new, mutable list. */
    public List<Room> getRoomListFromGroup(String groupId) {
        LocalServer s = server;
        return s == null ? new ArrayList<>() : s.roomsFor(this, groupId);
    }

    public List<Room> getJoinedRooms() {
        LocalServer s = server;
        return s == null ? new ArrayList<>() : s.joinedRooms(this);
    }

    public Room getRoomById(int id) {
        for (Room room : getRoomListFromGroup(null))
            if (room.getId() == id) return room;
        return null;
    }

    public Room getRoomByName(String name) {
        for (Room room : getRoomListFromGroup(null))
            if (room.getName().equals(name)) return room;
        return null;
    }

    public IUserManager getUserManager() {
        // A new manager on every call; it asks the server for the user each time and yields null
        // while not attached.
        return name -> {
            LocalServer s = server;
            return s == null ? null : s.userByName(this, name);
        };
    }

    public IBuddyManager getBuddyManager() {
        return new IBuddyManager() {
            public List<Buddy> getBuddyList() {
                LocalServer s = server;
                return s == null ? new ArrayList<>() : s.buddiesOf(SmartFox.this);
            }

            public Buddy getBuddyByName(String name) {
                for (Buddy buddy : getBuddyList())
                    if (buddy.getName().equals(name)) return buddy;
                return null;
            }
        };
    }

    /** Called by the server stand-in to deliver an event. */
    void dispatch(BaseEvent event) {
        List<IEventListener> list = listeners.get(event.getType());
        if (list == null) return;
        for (IEventListener listener : list) {
            try {
                listener.dispatch(event);
            } catch (Exception ignored) {
            }
        }
    }
}
