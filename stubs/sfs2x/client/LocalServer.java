// Stand-in for the SmartFox 2X game server behind the client API: a plain in-process server, one
// per host name, that serves every SmartFox client (sfs2x.client.SmartFox) connected to it in this
// process. It keeps the accounts that register, the users who log in (a user's name is the
// account's numeric player id), rooms and room variables, buddies, invitations and the messages
// users send, and answers every request from that state. It makes up no data, deals no cards and
// runs no table: table messages are only passed on to the other users of the room. SmartFox's own
// requests carry login, rooms, joining and leaving, messages, buddies, room variables and
// invitations; extension requests (EXTENSION_RESPONSE with the same command) carry what only a
// game server knows: accounts, leaderboard, player search, player data and photos, moderation.
package sfs2x.client;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.SFSBuddyEvent;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.invitation.Invitation;
import sfs2x.client.entities.invitation.InvitationReply;
import sfs2x.client.entities.variables.RoomVariable;
import sfs2x.client.requests.*;
import sfs2x.client.requests.buddylist.*;
import sfs2x.client.requests.invitation.*;

public class LocalServer {
    private static final Map<String, LocalServer> servers = new HashMap<>();

    public static synchronized LocalServer at(String host) {
        return servers.computeIfAbsent(host, h -> new LocalServer());
    }

    /** A registered account. */
    public static final class Account {
        public final int id;
        public final String email;
        String password, nickname;
        int avatar;
        double rating;
        boolean moderator, superUser, visible = true, photoBlocked;
        int rounds, games, chatsMode, pmMode, invitationsMode;
        byte[] photo, removedPhoto;
        String banInfo = "", deleteCode;
        long bannedUntil;
        boolean banAll;
        final Map<String, Boolean> buddies = new LinkedHashMap<>();
        final Set<Integer> complaints = new HashSet<>();
        final List<String> mail = new ArrayList<>(), messages = new ArrayList<>();
        final List<long[]> sessions = new ArrayList<>();

        Account(int id, String email, String password, String nickname) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.nickname = nickname;
        }

        /** The mails the server has sent to this account (password recovery, deletion codes). */
        public List<String> mail() { return mail; }
    }

    /** A logged-in user. */
    public static final class UserRecord {
        public final int id;
        public final String name;
        public final Map<String, Object> variables = new ConcurrentHashMap<>();
        final Account account;
        final SmartFox client;
        final Set<String> groups = new HashSet<>();

        UserRecord(int id, Account account, SmartFox client) {
            this.id = id;
            this.name = String.valueOf(account.id);
            this.account = account;
            this.client = client;
        }
    }

    /** A room; users map to their player id (seat 1..max, -1 spectator, 0 in a non-game room). */
    public static final class RoomRecord {
        public final int id;
        public volatile String name;
        public final String groupId, password;
        public final boolean game;
        public final int maxUsers, maxSpectators;
        public final Map<String, Object> variables = new ConcurrentHashMap<>();
        final Map<UserRecord, Integer> users = new LinkedHashMap<>();
        final List<ISFSObject> log = new ArrayList<>();
        final LocalServer server;
        final UserRecord owner;

        RoomRecord(LocalServer server, int id, RoomSettings s, UserRecord owner) {
            this.server = server;
            this.id = id;
            this.name = s.getName();
            this.groupId = s.getGroupId();
            this.password = s.getPassword() == null ? "" : s.getPassword();
            this.game = s.isGame();
            this.maxUsers = s.getMaxUsers();
            this.maxSpectators = s.getMaxSpectators();
            this.owner = owner;
            for (RoomVariable v : s.getVariables())
                variables.put(v.getName(), v.getValue());
        }

        public Integer playerIdOf(UserRecord u) {
            synchronized (server) { return users.get(u); }
        }

        public List<UserRecord> users() {
            synchronized (server) { return new ArrayList<>(users.keySet()); }
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<SmartFox, UserRecord> sessions = new LinkedHashMap<>();
    private final List<SmartFox> clients = new ArrayList<>();
    private final List<RoomRecord> rooms = new ArrayList<>();
    private final Map<Integer, Object[]> invitations = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextAccountId = 1, nextUserId = 1, nextRoomId = 1, nextInvitationId = 1;
    /**
     * The zone's settings, sent with every login answer (0 when not set): the rounds after which a
     * player may change the name ("nr") or the avatar ("ar"), chat in rated games ("rr") and in
     * public ("pr"); the rating scores that allow the name ("nt") and the avatar ("at"); the app
     * version required ("rv") and the newest one ("nv").
     */
    public final Map<String, Integer> settings = new ConcurrentHashMap<>();

    private LocalServer() {
        // The zone's public chat room, which the app names "Chat".
        RoomSettings chat = new RoomSettings("Chat");
        chat.setGroupId("Chats");
        chat.setMaxUsers(1000);
        createRoom(chat);
    }

    // ---- configuration and records (for the zone setup and for tests) ----

    /** Adds a room to the zone, as a server's zone configuration does. */
    public synchronized RoomRecord createRoom(RoomSettings settings) {
        return addRoom(settings, null);
    }

    public synchronized Account account(String email) {
        return accounts.get(email.toLowerCase().trim());
    }

    public synchronized void setRoles(String email, boolean moderator, boolean superUser) {
        Account a = account(email);
        a.moderator = moderator;
        a.superUser = superUser;
    }

    // ---- connection ----

    synchronized void connect(SmartFox client) {
        client.server = this;
        clients.add(client);
        send(client, SFSEvent.CONNECTION, "success", true);
    }

    /**
     * Reasons passed in here include loggedInElsewhere and deleted, which are not among SmartFox's
     * own disconnection reasons (idle, kick, ban, manual, unknown).
     */
    synchronized void disconnect(SmartFox client, String reason) {
        if (!clients.remove(client)) return;
        logout(client);
        client.server = null;
        send(client, SFSEvent.CONNECTION_LOST, "reason", reason);
    }

    // ---- what a client may see ----

    synchronized List<Room> roomsFor(SmartFox client, String groupId) {
        List<Room> list = new ArrayList<>();
        UserRecord u = sessions.get(client);
        if (u == null) return list;
        for (RoomRecord r : rooms)
            if ((groupId == null || r.groupId.equals(groupId)) && (u.groups.contains(r.groupId) || r.users.containsKey(u)))
                list.add(new Room(r, client));
        return list;
    }

    synchronized List<Room> joinedRooms(SmartFox client) {
        List<Room> list = new ArrayList<>();
        UserRecord u = sessions.get(client);
        for (RoomRecord r : rooms)
            if (u != null && r.users.containsKey(u)) list.add(new Room(r, client));
        return list;
    }

    synchronized User userByName(SmartFox client, String name) {
        for (UserRecord u : sessions.values())
            if (u.name.equals(name)) return new User(u, null, client);
        return null;
    }

    synchronized List<Buddy> buddiesOf(SmartFox client) {
        List<Buddy> list = new ArrayList<>();
        UserRecord u = sessions.get(client);
        if (u == null) return list;
        for (Map.Entry<String, Boolean> e : u.account.buddies.entrySet())
            list.add(buddy(e.getKey(), e.getValue()));
        return list;
    }

    private Buddy buddy(String name, boolean blocked) {
        UserRecord u = online(Integer.parseInt(name));
        return new Buddy(name, blocked, u != null && u.account.visible);
    }

    // ---- requests ----

    synchronized void handle(SmartFox c, IRequest request) {
        UserRecord u = sessions.get(c);
        if (request instanceof LoginRequest) {
            login(c, (LoginRequest) request);
            return;
        }
        // Extension requests are answered here before login, while a SmartFox server takes them
        // only from logged-in users.
        if (request instanceof ExtensionRequest && u == null) {
            ExtensionRequest x = (ExtensionRequest) request;
            answer(c, x.extCmd, accountRequest(x.extCmd, x.params == null ? new SFSObject() : x.params), null);
            return;
        }
        if (u == null) return;
        if (request instanceof LogoutRequest) {
            logout(c);
            send(c, SFSEvent.LOGOUT);
        } else if (request instanceof SubscribeRoomGroupRequest) {
            String group = ((SubscribeRoomGroupRequest) request).groupId;
            u.groups.add(group);
            send(c, SFSEvent.ROOM_GROUP_SUBSCRIBE, "groupId", group, "newRooms", roomsFor(c, group));
        } else if (request instanceof UnsubscribeRoomGroupRequest) {
            // No ROOM_GROUP_UNSUBSCRIBE event is sent back, while SmartFox confirms an
            // unsubscription with one.
            u.groups.remove(((UnsubscribeRoomGroupRequest) request).groupId);
        } else if (request instanceof CreateRoomRequest) {
            CreateRoomRequest q = (CreateRoomRequest) request;
            if (find(q.settings.getName()) != null) {
                send(c, SFSEvent.ROOM_CREATION_ERROR, "errorMessage", "A room with this name exists: " + q.settings.getName());
                return;
            }
            RoomRecord room = addRoom(q.settings, u);
            if (q.autoJoin) join(u, room, false, q.roomToLeave);
        } else if (request instanceof JoinRoomRequest) {
            JoinRoomRequest q = (JoinRoomRequest) request;
            RoomRecord room = q.id instanceof Integer ? find((Integer) q.id) : find((String) q.id);
            String error = room == null ? "No such room" : room.users.containsKey(u) ? "Already joined"
                    : room.password.length() > 0 && !room.password.equals(q.password) ? "Wrong password"
                    : q.asSpectator ? (count(room, -1) >= room.maxSpectators ? "No free place for observers" : null)
                    : (room.game ? count(room, 1) : room.users.size()) >= room.maxUsers ? "The room is full" : null;
            if (error != null) {
                send(c, SFSEvent.ROOM_JOIN_ERROR, "errorMessage", error);
                return;
            }
            // A null roomIdToLeave leaves no room here, while SmartFox's JoinRoomRequest by
            // default leaves the room the user joined last.
            join(u, room, q.asSpectator, q.roomIdToLeave == null ? null : find(q.roomIdToLeave));
        } else if (request instanceof LeaveRoomRequest) {
            RoomRecord room = ((LeaveRoomRequest) request).room == null ? null : ((LeaveRoomRequest) request).room.record();
            if (room != null && room.users.containsKey(u)) leave(u, room);
        } else if (request instanceof SetRoomVariablesRequest) {
            SetRoomVariablesRequest q = (SetRoomVariablesRequest) request;
            RoomRecord room = q.room.record();
            if (!room.users.containsKey(u)) return;
            List<String> changed = new ArrayList<>();
            for (RoomVariable v : q.roomVariables) {
                if (v.getValue() == null) room.variables.remove(v.getName());
                else room.variables.put(v.getName(), v.getValue());
                changed.add(v.getName());
            }
            roomChanged(room, changed);
        } else if (request instanceof PublicMessageRequest) {
            PublicMessageRequest q = (PublicMessageRequest) request;
            RoomRecord room = q.room.record();
            if (!room.users.containsKey(u)) return;
            room.log.add(logEntry(u, q.message));
            u.account.messages.add(room.name + ": " + q.message);
            for (UserRecord to : room.users.keySet())
                send(to.client, SFSEvent.PUBLIC_MESSAGE, "room", new Room(room, to.client), "sender", new User(u, room, to.client),
                        "message", q.message, "data", q.params);
        } else if (request instanceof PrivateMessageRequest) {
            PrivateMessageRequest q = (PrivateMessageRequest) request;
            UserRecord to = null;
            for (UserRecord r : sessions.values())
                if (r.id == q.recipientId) to = r;
            if (to == null || to.account.pmMode == 2 || Boolean.TRUE.equals(to.account.buddies.get(u.name))
                    || to.account.pmMode == 1 && !to.account.buddies.containsKey(u.name)) {
                answer(c, "error", error("The message could not be delivered"), null);
                return;
            }
            u.account.messages.add("to " + to.name + ": " + q.message);
            for (UserRecord r : new UserRecord[]{u, to})
                send(r.client, SFSEvent.PRIVATE_MESSAGE, "sender", new User(u, null, r.client), "message", q.message, "data", q.params);
        } else if (request instanceof ModeratorMessageRequest) {
            ModeratorMessageRequest q = (ModeratorMessageRequest) request;
            if (!u.account.moderator) return;
            // Any mode other than a user or a room reaches every logged-in user, so a group target
            // is not narrowed to its group as SmartFox's TO_GROUP mode would be.
            List<UserRecord> to = new ArrayList<>();
            if (q.recipientMode.mode == MessageRecipientMode.TO_USER) to.add(((User) q.recipientMode.target).record());
            else if (q.recipientMode.mode == MessageRecipientMode.TO_ROOM) to.addAll(((Room) q.recipientMode.target).record().users.keySet());
            else to.addAll(sessions.values());
            for (UserRecord r : to)
                send(r.client, SFSEvent.MODERATOR_MESSAGE, "sender", new User(u, null, r.client), "message", q.message, "data", q.params);
        } else if (request instanceof ObjectMessageRequest) {
            ObjectMessageRequest q = (ObjectMessageRequest) request;
            RoomRecord room = q.room.record();
            if (!room.users.containsKey(u)) return;
            for (UserRecord to : new ArrayList<>(room.users.keySet()))
                if (to != u && (q.recipients == null || q.recipients.contains(new User(to, room, c))))
                    send(to.client, SFSEvent.OBJECT_MESSAGE, "sender", new User(u, room, to.client), "message", q.object);
        } else if (request instanceof InitBuddyListRequest) {
            // Only buddyList is sent, while SmartFox's BUDDY_LIST_INIT also carries the user's own
            // buddy variables as myVariables.
            send(c, SFSBuddyEvent.BUDDY_LIST_INIT, "buddyList", buddiesOf(c));
        } else if (request instanceof AddBuddyRequest || request instanceof BlockBuddyRequest) {
            String name = request instanceof AddBuddyRequest ? ((AddBuddyRequest) request).buddyName : ((BlockBuddyRequest) request).buddyName;
            boolean blocked = request instanceof BlockBuddyRequest && ((BlockBuddyRequest) request).blocked;
            if (byId(name) == null || name.equals(u.name)) {
                send(c, SFSBuddyEvent.BUDDY_ERROR, "errorMessage", "No such player: " + name);
                return;
            }
            u.account.buddies.put(name, blocked);
            send(c, request instanceof AddBuddyRequest ? SFSBuddyEvent.BUDDY_ADD : SFSBuddyEvent.BUDDY_BLOCK, "buddy", buddy(name, blocked));
        } else if (request instanceof RemoveBuddyRequest) {
            String name = ((RemoveBuddyRequest) request).buddyName;
            Boolean blocked = u.account.buddies.remove(name);
            if (blocked != null) send(c, SFSBuddyEvent.BUDDY_REMOVE, "buddy", buddy(name, blocked));
        } else if (request instanceof GoOnlineRequest) {
            u.account.visible = ((GoOnlineRequest) request).online;
            // Only users who list this player as a buddy hear of the change; SmartFox also sends
            // BUDDY_ONLINE_STATE_UPDATE to the requester, with isItMe set.
            buddyStateChanged(u);
        } else if (request instanceof InviteUsersRequest) {
            invite(u, (InviteUsersRequest) request);
        } else if (request instanceof InvitationReplyRequest) {
            InvitationReplyRequest q = (InvitationReplyRequest) request;
            Object[] inv = invitations.remove(q.invitation.getId());
            if (inv == null) return;
            UserRecord inviter = (UserRecord) inv[0];
            removeInvited((RoomRecord) inv[2], u);
            if (sessions.containsValue(inviter))
                send(inviter.client, SFSEvent.INVITATION_REPLY, "invitee", new User(u, null, inviter.client), "reply", q.reply, "data", q.params);
        } else if (request instanceof ExtensionRequest) {
            ExtensionRequest x = (ExtensionRequest) request;
            extension(c, u, x.extCmd, x.params == null ? new SFSObject() : x.params, x.room == null ? null : x.room.record());
        }
    }

    private void login(SmartFox c, LoginRequest q) {
        Account a = account(q.userName);
        String error = sessions.containsKey(c) ? "Already logged in"
                : a == null || !a.password.equals(q.password) ? "Wrong e-mail or password"
                : a.banAll && a.bannedUntil > System.currentTimeMillis() ? a.banInfo : null;
        if (error != null) {
            send(c, SFSEvent.LOGIN_ERROR, "errorMessage", error, "errorCode", 3);
            return;
        }
        UserRecord u = new UserRecord(nextUserId++, a, c);
        // A player logged in elsewhere is logged out there first.
        for (SmartFox other : new ArrayList<>(sessions.keySet()))
            if (sessions.get(other) != null && sessions.get(other).account == a) disconnect(other, "loggedInElsewhere");
        sessions.put(c, u);
        c.mySelf = new User(u, null, c);
        a.sessions.add(new long[]{System.currentTimeMillis(), 0});
        setPlayerVariables(u);
        ISFSObject data = new SFSObject();
        data.putUtfString("e", a.email);
        data.putBool("mod", a.moderator);
        data.putBool("su", a.superUser);
        data.putInt("rc", a.rounds);
        data.putInt("g", a.games);
        data.putBool("v", a.visible);
        data.putInt("cm", a.chatsMode);
        data.putInt("pm", a.pmMode);
        data.putInt("im", a.invitationsMode);
        for (String key : new String[]{"nr", "ar", "rr", "pr", "nt", "at", "rv", "nv"})
            data.putInt(key, settings.getOrDefault(key, 0));
        ISFSArray complained = new SFSArray();
        for (Account other : accounts.values())
            if (other.complaints.contains(a.id)) complained.addInt(other.id);
        data.putSFSArray("cp", complained);
        // Any zone name is accepted and echoed back, while SmartFox refuses a login to a zone it
        // does not have.
        send(c, SFSEvent.LOGIN, "user", c.mySelf, "zone", q.zoneName, "data", data);
        buddyStateChanged(u);
    }

    private void logout(SmartFox c) {
        UserRecord u = sessions.get(c);
        if (u == null) return;
        for (RoomRecord room : new ArrayList<>(rooms))
            if (room.users.containsKey(u)) leave(u, room);
        for (Object[] inv : new ArrayList<>(invitations.values()))
            if (inv[1] == u || inv[0] == u) invitations.values().remove(inv);
        sessions.remove(c);
        c.mySelf = null;
        u.account.sessions.get(u.account.sessions.size() - 1)[1] = System.currentTimeMillis();
        buddyStateChanged(u);
    }

    private void setPlayerVariables(UserRecord u) {
        u.variables.put("n", u.account.nickname);
        u.variables.put("a", u.account.avatar);
        u.variables.put("r", u.account.rating);
        u.variables.put("c", u.account.chatsMode == 2);
        u.variables.put("ph", u.account.photo != null && !u.account.photoBlocked);
    }

    // ---- rooms ----

    private RoomRecord addRoom(RoomSettings settings, UserRecord owner) {
        RoomRecord room = new RoomRecord(this, nextRoomId++, settings, owner);
        rooms.add(room);
        if (room.groupId.equals("Friendly_Games") || room.groupId.equals("Rated_Games")) updatePlayers(room);
        for (UserRecord u : sessions.values())
            if (u.groups.contains(room.groupId)) send(u.client, SFSEvent.ROOM_ADD, "room", new Room(room, u.client));
        return room;
    }

    private void join(UserRecord u, RoomRecord room, boolean asSpectator, Object leave) {
        if (leave instanceof Room) leave = ((Room) leave).record();
        if (leave instanceof RoomRecord && ((RoomRecord) leave).users.containsKey(u)) leave(u, (RoomRecord) leave);
        int playerId = !room.game ? 0 : asSpectator ? -1 : freeSeat(room);
        room.users.put(u, playerId);
        send(u.client, SFSEvent.ROOM_JOIN, "room", new Room(room, u.client));
        for (UserRecord other : room.users.keySet())
            if (other != u) send(other.client, SFSEvent.USER_ENTER_ROOM, "user", new User(u, room, other.client), "room", new Room(room, other.client));
        removeInvited(room, u);
        if (room.game || room.groupId.equals("Rated_Games")) updatePlayers(room);
    }

    private void leave(UserRecord u, RoomRecord room) {
        for (UserRecord other : new ArrayList<>(room.users.keySet()))
            send(other.client, SFSEvent.USER_EXIT_ROOM, "user", new User(u, room, other.client), "room", new Room(room, other.client));
        room.users.remove(u);
        // Any room a user made is dropped as soon as it is empty, while SmartFox by default keeps
        // a non-game room until its creator has also gone.
        if (room.owner != null && room.users.isEmpty()) {
            rooms.remove(room);
            for (UserRecord other : sessions.values())
                if (other.groups.contains(room.groupId)) send(other.client, SFSEvent.ROOM_REMOVE, "room", new Room(room, other.client));
        } else if (room.game || room.groupId.equals("Rated_Games")) {
            updatePlayers(room);
        }
    }

    private int freeSeat(RoomRecord room) {
        for (int seat = 1; ; seat++)
            if (!room.users.containsValue(seat)) return seat;
    }

    private int count(RoomRecord room, int sign) {
        int n = 0;
        for (int id : room.users.values())
            if (Integer.signum(id) == sign) n++;
        return n;
    }

    /** Keeps the room's "p" variable: the players' data in a friendly room, their number in a rated one. */
    private void updatePlayers(RoomRecord room) {
        if (room.groupId.equals("Friendly_Games")) {
            ISFSArray players = new SFSArray();
            for (Map.Entry<UserRecord, Integer> e : room.users.entrySet())
                if (e.getValue() > 0) players.addSFSObject(playerData(e.getKey().account));
            room.variables.put("p", players);
            if (!room.variables.containsKey("s")) room.variables.put("s", false);
        } else {
            room.variables.put("p", room.game ? count(room, 1) : room.users.size());
        }
        List<String> changed = new ArrayList<>();
        changed.add("p");
        roomChanged(room, changed);
    }

    private void removeInvited(RoomRecord room, UserRecord u) {
        if (room == null || !(room.variables.get("i") instanceof ISFSArray)) return;
        ISFSArray old = (ISFSArray) room.variables.get("i"), invited = new SFSArray();
        for (int i = 0; i < old.size(); i++)
            if (old.getSFSObject(i).getInt("id") != u.account.id) invited.addSFSObject(old.getSFSObject(i));
        room.variables.put("i", invited);
        List<String> changed = new ArrayList<>();
        changed.add("i");
        roomChanged(room, changed);
    }

    /**
     * Every change also goes to the users subscribed to the room's group, while SmartFox sends
     * them only room variables marked global.
     */
    private void roomChanged(RoomRecord room, List<String> changedVars) {
        for (UserRecord u : sessions.values())
            if (room.users.containsKey(u) || u.groups.contains(room.groupId))
                send(u.client, SFSEvent.ROOM_VARIABLES_UPDATE, "room", new Room(room, u.client), "changedVars", changedVars);
    }

    private RoomRecord find(int id) {
        for (RoomRecord r : rooms)
            if (r.id == id) return r;
        return null;
    }

    private RoomRecord find(String name) {
        for (RoomRecord r : rooms)
            if (r.name.equals(name)) return r;
        return null;
    }

    // ---- invitations and buddies ----

    private void invite(UserRecord u, InviteUsersRequest q) {
        RoomRecord room = q.params != null && q.params.containsKey("i") ? find(q.params.getInt("i")) : null;
        for (Object o : q.invitedUsers) {
            UserRecord to = o instanceof User ? ((User) o).record() : online(Integer.parseInt((String) o));
            if (to == null || !sessions.containsValue(to) || to.account.invitationsMode == 2
                    || to.account.invitationsMode == 1 && !to.account.buddies.containsKey(u.name)
                    || Boolean.TRUE.equals(to.account.buddies.get(u.name))) {
                answer(u.client, "error", error("The invitation could not be delivered"), null);
                continue;
            }
            int id = nextInvitationId++;
            // Invitations kept here never expire: no EXPIRED reply reaches the inviter when
            // secondsForAnswer runs out, as SmartFox would send.
            invitations.put(id, new Object[]{u, to, room});
            if (room != null) {
                ISFSArray invited = room.variables.get("i") instanceof ISFSArray ? (ISFSArray) room.variables.get("i") : new SFSArray();
                invited.addSFSObject(playerData(to.account));
                room.variables.put("i", invited);
                List<String> changed = new ArrayList<>();
                changed.add("i");
                roomChanged(room, changed);
            }
            send(to.client, SFSEvent.INVITATION, "invitation",
                    new Invitation(id, new User(u, null, to.client), new User(to, null, to.client), q.secondsForAnswer, q.params));
        }
    }

    private void buddyStateChanged(UserRecord u) {
        for (UserRecord other : sessions.values())
            if (other.account.buddies.containsKey(u.name))
                send(other.client, SFSBuddyEvent.BUDDY_ONLINE_STATE_UPDATE, "buddy", buddy(u.name, other.account.buddies.get(u.name)));
    }

    // ---- extension requests ----

    /** Account operations, answered before login. */
    private ISFSObject accountRequest(String cmd, ISFSObject p) {
        String email = p.getUtfString("e") == null ? "" : p.getUtfString("e").toLowerCase().trim();
        Account a = accounts.get(email);
        ISFSObject r = new SFSObject();
        r.putUtfString("e", email);
        switch (cmd) {
            case "register":
                if (a != null) return error("This e-mail is already registered: " + email);
                accounts.put(email, new Account(nextAccountId++, email, p.getUtfString("p"), p.getUtfString("n")));
                r.putBool("ok", true);
                return r;
            case "recover":
                if (a == null) return error("No account with this e-mail: " + email);
                a.mail.add("Your password: " + a.password);
                r.putBool("ok", true);
                r.putUtfString("m", "A mail with your password was sent to " + email);
                return r;
            case "deleteAccount":
                if (a == null) return error("No account with this e-mail: " + email);
                String code = p.getUtfString("c") == null ? "" : p.getUtfString("c");
                if (a.deleteCode == null || code.isEmpty()) {
                    a.deleteCode = String.valueOf(100000 + random.nextInt(900000));
                    a.mail.add("Code to delete your account: " + a.deleteCode);
                    r.putUtfString("m", "A mail with the code was sent to " + email);
                    return r;
                }
                if (!code.equals(a.deleteCode)) return error("Wrong code");
                accounts.remove(email);
                r.putBool("ok", true);
                r.putUtfString("m", "The account " + email + " was deleted");
                return r;
            default:
                return error("Log in first");
        }
    }

    private void extension(SmartFox c, UserRecord u, String cmd, ISFSObject p, RoomRecord room) {
        Account me = u.account;
        Account target = p.containsKey("id") ? byId(String.valueOf(p.getInt("id"))) : null;
        UserRecord targetUser = target == null ? null : online(target.id);
        boolean mod = me.moderator, su = me.superUser;
        ISFSObject r = new SFSObject();
        if (p.containsKey("id")) r.putInt("id", p.getInt("id"));
        switch (cmd) {
            case "changeName":
                me.nickname = p.getUtfString("n");
                playerChanged(u);
                r.putBool("ok", true);
                break;
            case "changePassword":
                if (!me.password.equals(p.getUtfString("o"))) {
                    r = error("Wrong password");
                    break;
                }
                me.password = p.getUtfString("n");
                r.putBool("ok", true);
                break;
            case "settings":
                me.chatsMode = p.getInt("cm");
                me.pmMode = p.getInt("pm");
                me.invitationsMode = p.getInt("im");
                playerChanged(u);
                return;
            case "avatar":
                me.avatar = p.containsKey("a") ? p.getInt("a") : me.avatar;
                if (p.containsKey("d")) {
                    me.photo = p.getByteArray("d");
                    me.photoBlocked = false;
                }
                playerChanged(u);
                return;
            case "leaderboard": {
                List<Account> ranked = ranking();
                int mine = ranked.indexOf(me);
                int offset = p.getInt("o") < 0 ? Math.max(0, mine - 10) : p.getInt("o");
                ISFSArray list = new SFSArray();
                for (int i = offset; i < Math.min(ranked.size(), offset + 20); i++)
                    list.addSFSObject(playerData(ranked.get(i)));
                r.putInt("o", offset);
                r.putInt("me", mine < 0 ? -1 : mine + 1);
                r.putSFSArray("l", list);
                break;
            }
            case "search": {
                ISFSArray list = new SFSArray();
                for (Account a : accounts.values())
                    if (p.containsKey("n") && a.nickname.toLowerCase().contains(p.getUtfString("n").toLowerCase())
                            || p.containsKey("e") && a.email.equals(p.getUtfString("e").toLowerCase().trim())
                            || p.containsKey("i") && a.id == p.getInt("i"))
                        list.addSFSObject(playerData(a));
                r.putSFSArray("l", list);
                break;
            }
            case "player":
                if (target != null) r = playerData(target);
                break;
            case "photo":
                if (target != null && target.photo != null && !target.photoBlocked) r.putByteArray("d", target.photo);
                break;
            case "complain":
                if (target == null) return;
                if (p.getBool("on")) target.complaints.add(me.id);
                else target.complaints.remove(me.id);
                return;
            case "history": {
                if (room == null) return;
                // The chat lines before the last n, which the client already has.
                ISFSArray list = new SFSArray();
                for (ISFSObject entry : room.log.subList(0, Math.max(0, room.log.size() - p.getInt("n"))))
                    list.addSFSObject(entry);
                r.putUtfString("room", room.name);
                r.putSFSArray("l", list);
                break;
            }
            case "result":
                me.games++;
                me.rounds += p.getInt("rc");
                r.putInt("rc", me.rounds);
                r.putInt("g", me.games);
                break;
            case "kick":
                if (!mod || targetUser == null) return;
                disconnect(targetUser.client, "kick");
                return;
            case "ban":
                if (!mod || target == null || p.getInt("h") < 0 && !su) return;
                target.banAll = p.getBool("all");
                target.bannedUntil = p.getInt("h") < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + p.getInt("h") * 3600000L;
                target.banInfo = (p.getInt("h") < 0 ? "Banned" : "Banned for " + p.getInt("h") + " h") + (target.banAll ? " from all games" : "") + " by " + me.nickname;
                if (targetUser != null) disconnect(targetUser.client, "ban");
                return;
            case "liftBan":
                if (!su || target == null) return;
                target.bannedUntil = 0;
                target.banInfo = "";
                return;
            case "banInfo":
                if (!mod || target == null) return;
                r.putUtfString("b", target.bannedUntil > System.currentTimeMillis() ? target.banInfo : "");
                break;
            case "removeNickname":
                if (!mod || target == null) return;
                target.nickname = String.valueOf(target.id);
                if (targetUser != null) playerChanged(targetUser);
                return;
            case "removeName":
                if (!mod || find(p.getInt("room")) == null) return;
                find(p.getInt("room")).name = String.valueOf(p.getInt("room"));
                roomChanged(find(p.getInt("room")), new ArrayList<>());
                return;
            case "removeAvatar":
                if (!mod || target == null) return;
                target.removedPhoto = target.photo;
                target.photo = null;
                if (targetUser != null) {
                    playerChanged(targetUser);
                    send(targetUser.client, SFSEvent.MODERATOR_MESSAGE, "sender", new User(u, null, targetUser.client), "message", p.getUtfString("m"), "data", null);
                }
                return;
            case "blockPhoto":
                if (!mod || target == null) return;
                target.photoBlocked = p.getBool("b");
                if (targetUser != null) playerChanged(targetUser);
                return;
            case "allowAvatar":
                if (!su || target == null) return;
                target.photoBlocked = false;
                if (target.photo == null) target.photo = target.removedPhoto;
                if (targetUser != null) playerChanged(targetUser);
                return;
            case "showRemovedAvatar":
                if (!su || target == null || target.removedPhoto == null) return;
                r.putByteArray("d", target.removedPhoto);
                break;
            case "deletePlayer":
                if (!su || target == null) return;
                if (targetUser != null) disconnect(targetUser.client, "deleted");
                accounts.remove(target.email);
                return;
            case "findMessages": {
                if (!mod || target == null) return;
                ISFSArray list = new SFSArray();
                for (String m : target.messages) list.addUtfString(m);
                r.putSFSArray("l", list);
                break;
            }
            case "openAccounts":
                if (!su || target == null) return;
                r.putUtfString("e", target.email);
                r.putInt("g", target.games);
                r.putInt("rc", target.rounds);
                break;
            case "findPlayers": {
                if (!su) return;
                Calendar at = Calendar.getInstance();
                at.set(Calendar.HOUR_OF_DAY, p.getInt("h"));
                at.set(Calendar.MINUTE, p.getInt("m"));
                long t = at.getTimeInMillis();
                ISFSArray list = new SFSArray();
                for (Account a : accounts.values())
                    for (long[] s : a.sessions)
                        if (s[0] <= t && (s[1] == 0 || s[1] >= t)) {
                            list.addSFSObject(playerData(a));
                            break;
                        }
                r.putSFSArray("l", list);
                break;
            }
            case "seat": {
                // A spectator of a game room takes a free seat.
                if (room == null || !Integer.valueOf(-1).equals(room.users.get(u)) || room.users.containsValue(p.getInt("s"))
                        || p.getInt("s") < 1 || p.getInt("s") > room.maxUsers) return;
                room.users.put(u, p.getInt("s"));
                for (UserRecord other : room.users.keySet())
                    send(other.client, SFSEvent.SPECTATOR_TO_PLAYER, "room", new Room(room, other.client), "user", new User(u, room, other.client), "playerId", p.getInt("s"));
                updatePlayers(room);
                return;
            }
            case "register":
            case "recover":
            case "deleteAccount":
                r = accountRequest(cmd, p);
                break;
            default:
                // Table and lobby commands: this stand-in runs no table.
                return;
        }
        answer(c, cmd, r, room);
    }

    private List<Account> ranking() {
        List<Account> ranked = new ArrayList<>(accounts.values());
        ranked.sort((a, b) -> a.rating != b.rating ? Double.compare(b.rating, a.rating) : a.id - b.id);
        return ranked;
    }

    /** A player's public data: id, nickname, avatar, rating, online state (0 off, 1 on, 2 at a table), photo, chat off. */
    private ISFSObject playerData(Account a) {
        ISFSObject o = new SFSObject();
        o.putInt("id", a.id);
        o.putUtfString("n", a.nickname);
        o.putInt("a", a.avatar);
        o.putInt("r", (int) a.rating);
        o.putDouble("rd", a.rating);
        UserRecord u = online(a.id);
        int state = u == null || !a.visible ? 0 : 1;
        for (RoomRecord room : rooms)
            if (u != null && state == 1 && room.game && room.users.containsKey(u)) state = 2;
        o.putInt("s", state);
        o.putBool("ph", a.photo != null && !a.photoBlocked);
        o.putBool("c", a.chatsMode == 2);
        o.putBool("b", a.bannedUntil > System.currentTimeMillis());
        return o;
    }

    private void playerChanged(UserRecord u) {
        setPlayerVariables(u);
        List<String> changed = new ArrayList<>(u.variables.keySet());
        Set<UserRecord> seen = new HashSet<>();
        seen.add(u);
        for (RoomRecord room : rooms)
            if (room.users.containsKey(u)) seen.addAll(room.users.keySet());
        for (UserRecord other : seen)
            send(other.client, SFSEvent.USER_VARIABLES_UPDATE, "user", new User(u, null, other.client), "changedVars", changed);
        for (RoomRecord room : new ArrayList<>(rooms))
            if (room.game && room.users.containsKey(u)) updatePlayers(room);
    }

    private ISFSObject logEntry(UserRecord u, String text) {
        ISFSObject o = new SFSObject();
        o.putInt("id", u.account.id);
        o.putUtfString("t", text);
        o.putLong("time", System.currentTimeMillis());
        return o;
    }

    private static ISFSObject error(String message) {
        ISFSObject o = new SFSObject();
        o.putBool("ok", false);
        o.putUtfString("error", message);
        return o;
    }

    private Account byId(String name) {
        for (Account a : accounts.values())
            if (String.valueOf(a.id).equals(name)) return a;
        return null;
    }

    private UserRecord online(int accountId) {
        for (UserRecord u : sessions.values())
            if (u.account.id == accountId) return u;
        return null;
    }

    private void answer(SmartFox c, String cmd, ISFSObject params, RoomRecord room) {
        send(c, SFSEvent.EXTENSION_RESPONSE, "cmd", cmd, "params", params, "room", room == null ? null : new Room(room, c));
    }

    private void send(SmartFox c, String type, Object... args) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2)
            map.put((String) args[i], args[i + 1]);
        BaseEvent event = type.startsWith("buddy") ? new SFSBuddyEvent(type, map) : new SFSEvent(type, map);
        c.dispatch(event);
    }
}
