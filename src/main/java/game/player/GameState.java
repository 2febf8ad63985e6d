/*
 * Runs the online side of the game over a SmartFox connection. The constructor subscribes this
 * object to every server event that handle knows. dispatch only queues the events, and poll drains
 * them into handle, so state changes happen on the thread that calls poll. Login, register,
 * recover and deleteAccount wait in pendingAction until a CONNECTION event reports success. Table
 * traffic is raw bytes: object messages of the current room, and public chat lines rewritten as
 * chat commands, go into incomingMessages for GameSession, while sendMessage wraps outgoing
 * NetMessages the same way. Screens learn of changes only through post, which hands a Screen code
 * and a value to the screen router.
 */
package game.player;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import ads.Screen;
import app.game.CardSizeTable;
import app.game.GameRules;
import app.game.GameSettings;
import session.NetMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.core.SFSBuddyEvent;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.invitation.Invitation;
import sfs2x.client.entities.invitation.InvitationReply;
import sfs2x.client.entities.variables.RoomVariable;
import sfs2x.client.entities.variables.SFSRoomVariable;
import sfs2x.client.requests.CreateRoomRequest;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.IRequest;
import sfs2x.client.requests.JoinRoomRequest;
import sfs2x.client.requests.LeaveRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.MessageRecipientMode;
import sfs2x.client.requests.ModeratorMessageRequest;
import sfs2x.client.requests.ObjectMessageRequest;
import sfs2x.client.requests.PrivateMessageRequest;
import sfs2x.client.requests.PublicMessageRequest;
import sfs2x.client.requests.RoomSettings;
import sfs2x.client.requests.SetRoomVariablesRequest;
import sfs2x.client.requests.SubscribeRoomGroupRequest;
import sfs2x.client.requests.UnsubscribeRoomGroupRequest;
import sfs2x.client.requests.buddylist.AddBuddyRequest;
import sfs2x.client.requests.buddylist.BlockBuddyRequest;
import sfs2x.client.requests.buddylist.GoOnlineRequest;
import sfs2x.client.requests.buddylist.InitBuddyListRequest;
import sfs2x.client.requests.buddylist.RemoveBuddyRequest;
import sfs2x.client.requests.invitation.InvitationReplyRequest;
import sfs2x.client.requests.invitation.InviteUsersRequest;

/**
 * The online client: the connection to the game server (SmartFox), the account and the local
 * player, the rooms and the players seen, buddies, chats, the leaderboard and the table messages.
 * Server events are queued as they arrive and handled in poll(), which the frame loop calls; what
 * the screens must show is posted to the screen router.
 */
public class GameState implements IEventListener {

    private static final String ZONE = "Hearts";
    /**
     * Used with the server address that remote config gives under "serverURL".
     */
    private static final int PORT = 9933;

    private final MainActivity activity;
    /**
     * Filled by dispatch and drained by poll; the concurrent queue lets both sides run without a
     * lock.
     */
    private final ConcurrentLinkedQueue<BaseEvent> events = new ConcurrentLinkedQueue<>();

    public final SmartFox smartFox = new SmartFox();
    public final AccountStore accountStore;
    public final PlayerViewBinder avatars;
    public final PlayerCache playerCache;
    public final Achievements achievements;
    public final RoomPrefs prefs = new RoomPrefs();
    /** The account logged in (or last logged in): login name, player id, password, own choices. */
    public PlayerInfo player;

    /**
     * When false, sendWhenConnected shows the could-not-connect dialog instead of connecting.
     */
    public boolean connectionEnabled = true;
    /**
     * Set by reconnect and cleared by the next CONNECTION event or by a successful login.
     */
    public boolean reconnecting;
    /**
     * Set by CONNECTION_LOST and cleared by the next CONNECTION event.
     */
    public boolean disconnected;
    /**
     * Wall-clock milliseconds of the last event that poll took from the queue.
     */
    public long lastMessageTime;

    // 0 logged out, 1 logging in, 2 logged in
    private int state;
    /**
     * Parsed from the own SmartFox user name at login; user names are numeric player ids
     * throughout this class.
     */
    private int playerId;
    private boolean moderator;
    private boolean superUser;
    private boolean onlineVisible = true;
    public int chatsMode;
    public int pmMode;
    public int invitationsMode;
    public boolean loadAvatars = true;
    public boolean chatsEnabled = true;
    public int nameThreshold;
    public int avatarThreshold;
    /**
     * Replaced by the "cp" ids at every login and kept in step by complain and removeComplaint.
     */
    private final Set<Integer> complained = new HashSet<>();

    public Room currentRoom;
    public Room lobbyChatRoom;
    /**
     * The password used to join or create the current table, passed on with invitations.
     */
    private String roomPassword = "";
    public boolean isHost;
    public boolean leaving;
    public boolean atTable;
    public boolean isSeated;
    public boolean inMenu;
    public boolean spectatorsJoinable;
    /**
     * The player id shown at each seat, -1 for an empty one; updateSeats rebuilds it so that index
     * 0 is the local seat.
     */
    public int[] seatPlayers = {-1, -1, -1, -1};
    /**
     * Raw table messages; every access in this class is synchronized on the list, and
     * GameSession.readMessages consumes it from the head.
     */
    public final ArrayList incomingMessages = new ArrayList();

    public String chatDraft;
    /**
     * Private chats keyed by partner id; access is synchronized on the map.
     */
    public final Map<Integer, PrivateChat> groups = new HashMap<>();
    /**
     * One RoomChat per room name, created on demand by getRoomChat.
     */
    private final Map<String, RoomChat> roomChats = new HashMap<>();

    /**
     * Player ids of an unbroken run of ranks that starts at leaderboardOffset; changes are made
     * under its own lock.
     */
    public final List<Integer> leaderboard = new ArrayList<>();
    public int leaderboardOffset;
    public boolean leaderboardDirty;
    public int myRank = -1;
    /**
     * Offsets already asked for, so each page is requested once until a request for -1 clears
     * them.
     */
    private final Set<Integer> leaderboardRequests = new HashSet<>();

    /**
     * A photo waiting for login; onLogin uploads it and then sets this to null.
     */
    public byte[] avatarBytes;
    /**
     * A synchronized set; an id is added when requested and removed when the "player" reply
     * arrives.
     */
    private final Set<Integer> playerRequests = java.util.Collections.synchronizedSet(new HashSet<>());
    /**
     * Set by startRatedGame. The next subscription of "Rated_Games" then joins the remembered room
     * or posts the room choice.
     */
    private boolean ratedChoicePending;
    // what to send once connected: "login", "register", "recover" or "deleteAccount", with its values
    private String pendingAction;
    private ISFSObject pendingParams;
    /**
     * The password to store on the account once the server accepts it; login and changePassword
     * set it, onLogin and the changePassword reply apply it.
     */
    private String pendingPassword;

    public GameState(MainActivity activity) {
        this.activity = activity;
        accountStore = new AccountStore(activity);
        avatars = new PlayerViewBinder(activity);
        playerCache = new PlayerCache(this);
        achievements = new Achievements(activity);
        // The achievements start from zero until onLogin resets them with the server's values.
        achievements.reset(0, 0);
        // Only the events in this list reach dispatch, and handle has a case for each of them.
        for (String type : new String[]{SFSEvent.CONNECTION, SFSEvent.CONNECTION_LOST, SFSEvent.LOGIN, SFSEvent.LOGIN_ERROR,
                SFSEvent.ROOM_ADD, SFSEvent.ROOM_REMOVE, SFSEvent.ROOM_JOIN, SFSEvent.ROOM_JOIN_ERROR, SFSEvent.ROOM_CREATION_ERROR,
                SFSEvent.ROOM_GROUP_SUBSCRIBE, SFSEvent.USER_ENTER_ROOM, SFSEvent.USER_EXIT_ROOM, SFSEvent.ROOM_VARIABLES_UPDATE,
                SFSEvent.USER_VARIABLES_UPDATE, SFSEvent.PUBLIC_MESSAGE, SFSEvent.PRIVATE_MESSAGE, SFSEvent.MODERATOR_MESSAGE,
                SFSEvent.OBJECT_MESSAGE, SFSEvent.EXTENSION_RESPONSE, SFSEvent.INVITATION, SFSEvent.SPECTATOR_TO_PLAYER,
                SFSBuddyEvent.BUDDY_LIST_INIT, SFSBuddyEvent.BUDDY_ADD, SFSBuddyEvent.BUDDY_REMOVE, SFSBuddyEvent.BUDDY_BLOCK,
                SFSBuddyEvent.BUDDY_ONLINE_STATE_UPDATE, SFSBuddyEvent.BUDDY_ERROR}) {
            smartFox.addEventListener(type, this);
        }
    }

    // ---------------------------------------------------------------- connection and events

    /**
     * Server events arrive on the thread that sent the request; they are handled in poll().
     */
    @Override
    public void dispatch(BaseEvent event) {
        events.add(event);
    }

    /**
     * Called by the frame loop every frame: handles the queued server events.
     */
    public void poll() {
        BaseEvent event;
        while ((event = events.poll()) != null) {
            // Stamped before handling, so an event that fails still counts as traffic.
            lastMessageTime = System.currentTimeMillis();
            // An exception in one event is printed, and the loop goes on with the next one.
            try {
                handle(event.getType(), event.getArguments());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void close() {
        smartFox.disconnect();
        // Removing the listeners stops new events reaching dispatch; events already queued stay
        // until the next poll.
        smartFox.removeAllEventListeners();
    }

    /**
     * After a failed connection: logs in again with the last account.
     */
    public void reconnect() {
        reconnecting = true;
        // With no account yet, nothing is sent and reconnecting stays set.
        if (player != null) {
            login(player.name, player.password);
        }
    }

    public void signOut() {
        // State is 0 before the disconnect, so the CONNECTION_LOST that may follow treats this
        // session as not logged in.
        state = 0;
        smartFox.disconnect();
        currentRoom = null;
        lobbyChatRoom = null;
        atTable = false;
        isSeated = false;
    }

    public boolean isLoggedIn() {
        return state == 2;
    }

    public boolean isLoginPending() {
        return state == 1;
    }

    /**
     * Sends a request, connecting first when needed: the action then waits for the connection.
     */
    private void sendWhenConnected(String action, ISFSObject params) {
        if (smartFox.isConnected()) {
            sendAction(action, params);
            return;
        }
        if (!connectionEnabled) {
            state = 0;
            post(Screen.DIALOG_COULD_NOT_CONNECT, null);
            return;
        }
        // Only one action can wait at a time; a second call before the connection completes
        // replaces the first.
        pendingAction = action;
        pendingParams = params;
        smartFox.connect(activity.getRemoteConfig().getString("serverURL"), PORT);
    }

    private void sendAction(String action, ISFSObject params) {
        if (action.equals("login")) {
            // Login goes as a SmartFox LoginRequest in the zone, with "e" and "p" as user name and
            // password. Every other action goes as an extension command that carries the same
            // params.
            smartFox.send(new LoginRequest(params.getUtfString("e"), params.getUtfString("p"), ZONE, null));
        } else {
            smartFox.send(new ExtensionRequest(action, params, null));
        }
    }

    private void send(IRequest request) {
        // A request made while disconnected is dropped without notice.
        if (smartFox.isConnected()) {
            smartFox.send(request);
        }
    }

    private void sendExtension(String cmd, Room room, Object... values) {
        // values pairs the arguments as key, value; a null room sends the command at zone level
        // rather than to a room.
        send(new ExtensionRequest(cmd, values(values), room));
    }

    private void post(Screen screen, Object obj) {
        activity.screenRouter.postAction(screen, obj);
    }

    private void handle(String type, Map<String, Object> args) {
        // Both are null for events that carry no room or user, so only the cases that need them
        // read them.
        Room room = (Room) args.get("room");
        User user = (User) args.get("user");
        switch (type) {
            case SFSEvent.CONNECTION:
                reconnecting = false;
                disconnected = false;
                // On failure pendingAction is kept, so the next successful connection still sends
                // it.
                if (!Boolean.TRUE.equals(args.get("success"))) {
                    state = 0;
                    post(Screen.DIALOG_COULD_NOT_CONNECT, null);
                } else if (pendingAction != null) {
                    sendAction(pendingAction, pendingParams);
                    pendingAction = null;
                }
                break;
            case SFSEvent.CONNECTION_LOST:
                boolean wasLoggedIn = state == 2;
                state = 0;
                disconnected = true;
                // A disconnect asked for by this client (reason "manual") shows nothing; otherwise
                // the dialog depends on whether the session had logged in.
                if (!"manual".equals(args.get("reason"))) {
                    post(wasLoggedIn ? Screen.DIALOG_DISCONNECTED_FROM_SERVER : Screen.DIALOG_COULD_NOT_CONNECT,
                            wasLoggedIn ? R.string.CouldNotConnect : 0);
                }
                break;
            case SFSEvent.LOGIN:
                onLogin(user, (ISFSObject) args.get("data"));
                break;
            case SFSEvent.LOGIN_ERROR:
                // The connection is closed too, so the next login starts a fresh one.
                state = 0;
                smartFox.disconnect();
                post(Screen.DIALOG_ERROR, args.get("errorMessage"));
                break;
            case SFSEvent.ROOM_JOIN:
                onRoomJoin(room);
                break;
            case SFSEvent.ROOM_JOIN_ERROR:
            case SFSEvent.ROOM_CREATION_ERROR:
                post(Screen.DIALOG_ERROR, args.get("errorMessage"));
                break;
            case SFSEvent.ROOM_GROUP_SUBSCRIBE:
                if ("Rated_Games".equals(args.get("groupId")) && ratedChoicePending) {
                    ratedChoicePending = false;
                    // The saved room is joined only when rememberChoice is on, a name was saved
                    // and that room is in the list just received.
                    Room remembered = prefs.rememberChoice && !prefs.lastRoom.isEmpty() ? smartFox.getRoomByName(prefs.lastRoom) : null;
                    if (remembered != null) {
                        joinRoom(remembered.getId(), "");
                    } else {
                        post(Screen.RATED_ROOMS_CHOICE, null);
                    }
                }
                // Every subscription refreshes the room lists with 0 as the room id, including the
                // "Chats" group asked for at login.
                post(Screen.ROOM_CHANGES, 0);
                break;
            case SFSEvent.ROOM_ADD:
            case SFSEvent.ROOM_REMOVE:
                post(Screen.ROOM_CHANGES, room.getId());
                break;
            case SFSEvent.USER_ENTER_ROOM:
            case SFSEvent.SPECTATOR_TO_PLAYER:
                // onRoomJoin makes the same cache update for every user of a room it joins.
                playerCache.update(user, 16);
                if (user.isItMe()) {
                    // For the own user, a spectator who becomes a player is now seated.
                    isSeated = user.isPlayer();
                }
                // Seats are rebuilt only for the table room and only while at the table.
                if (atTable && room.equals(currentRoom)) {
                    updateSeats();
                }
                post(Screen.ROOM_CHANGES, room.getId());
                break;
            case SFSEvent.USER_EXIT_ROOM:
                // Only the own exit clears room state; other users leaving just refresh the lists.
                if (user.isItMe()) {
                    leaving = false;
                    if (room.equals(lobbyChatRoom)) {
                        lobbyChatRoom = null;
                    }
                    if (room.equals(currentRoom)) {
                        currentRoom = null;
                        isHost = false;
                        isSeated = false;
                        spectatorsJoinable = false;
                        // Messages queued for the table being left are dropped, so a later table
                        // never reads them.
                        synchronized (incomingMessages) {
                            incomingMessages.clear();
                        }
                    }
                }
                post(Screen.ROOM_CHANGES, room.getId());
                break;
            case SFSEvent.ROOM_VARIABLES_UPDATE:
                // Variable "s" true marks the table's game as started; enterTable returns at once
                // on later calls while atTable is set.
                if (room.equals(currentRoom) && room.containsVariable("s") && Boolean.TRUE.equals(room.getVariable("s").getBoolValue())) {
                    enterTable();
                }
                post(Screen.ROOM_CHANGES, room.getId());
                break;
            case SFSEvent.USER_VARIABLES_UPDATE:
                playerCache.update(user, 0);
                // A change of "ph" reloads the photo; any other change only refreshes the player
                // views.
                if (((List) args.get("changedVars")).contains("ph")) {
                    activity.images.refreshPhoto(userId(user));
                } else {
                    post(Screen.PLAYER_CHANGES, userId(user));
                }
                break;
            case SFSEvent.PUBLIC_MESSAGE:
                // The sender comes from "user" when the event carries it, and from "sender"
                // otherwise.
                onPublicMessage(room, user == null ? (User) args.get("sender") : user, (String) args.get("message"));
                break;
            case SFSEvent.PRIVATE_MESSAGE:
                onPrivateMessage((User) args.get("sender"), (String) args.get("message"), (ISFSObject) args.get("data"));
                break;
            case SFSEvent.MODERATOR_MESSAGE:
                post(Screen.DIALOG_SHOW_TEXT, args.get("message"));
                break;
            case SFSEvent.OBJECT_MESSAGE:
                ISFSObject message = (ISFSObject) args.get("message");
                // Table data counts only while at the table; the "d" byte array is what
                // GameSession.readMessage parses.
                if (atTable && message.containsKey("d")) {
                    synchronized (incomingMessages) {
                        incomingMessages.add(message.getByteArray("d"));
                    }
                }
                break;
            case SFSEvent.INVITATION:
                Invitation invitation = (Invitation) args.get("invitation");
                // An invitation that arrives during a game is refused at once and never shown.
                if (atTable) {
                    respondInvitation(invitation, false);
                } else {
                    post(Screen.INVITATION, invitation);
                }
                break;
            case SFSEvent.EXTENSION_RESPONSE:
                onExtensionResponse((String) args.get("cmd"), (ISFSObject) args.get("params"));
                break;
            case SFSBuddyEvent.BUDDY_LIST_INIT:
            case SFSBuddyEvent.BUDDY_ADD:
            case SFSBuddyEvent.BUDDY_REMOVE:
            case SFSBuddyEvent.BUDDY_BLOCK:
            case SFSBuddyEvent.BUDDY_ONLINE_STATE_UPDATE:
                Buddy buddy = (Buddy) args.get("buddy");
                if (buddy != null) {
                    // Buddy names are player ids; their data is requested so that names and
                    // pictures can appear.
                    requestPlayer(Integer.parseInt(buddy.getName()));
                }
                // 0 stands for every player when the event carries no single buddy.
                post(Screen.PLAYER_CHANGES, buddy == null ? 0 : Integer.parseInt(buddy.getName()));
                break;
            case SFSBuddyEvent.BUDDY_ERROR:
                post(Screen.SHOW_TOAST, args.get("errorMessage"));
                break;
        }
    }

    // ---------------------------------------------------------------- accounts

    private ISFSObject values(Object... pairs) {
        ISFSObject params = new SFSObject();
        // Pairs are read until fewer than two items remain, so a trailing key without a value is
        // ignored; values of other types, and null, are left out. E.g. ("id", 5, "on", true) gives
        // an int "id" and a bool "on".
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof Integer) params.putInt(key, (Integer) value);
            else if (value instanceof Boolean) params.putBool(key, (Boolean) value);
            else if (value instanceof String) params.putUtfString(key, (String) value);
            else if (value instanceof byte[]) params.putByteArray(key, (byte[]) value);
        }
        return params;
    }

    public void login(String email, String password) {
        if (state == 2) {
            signOut();
        }
        state = 1;
        // A saved account with this name is reused, so onLogin updates that entry; otherwise a new
        // entry with an empty id is made.
        player = accountOf(email);
        if (player == null) {
            player = new PlayerInfo(email, "", password);
        }
        // a saved account keeps its password until the server takes the new one
        pendingPassword = password;
        post(Screen.CONNECTING, null);
        sendWhenConnected("login", values("e", email, "p", password));
    }

    public void loginWithAccount(int index) {
        // The index must be valid; getFriend throws otherwise.
        PlayerInfo account = accountStore.getFriend(index);
        login(account.name, account.password);
    }

    /**
     * Registers a new account once the terms are accepted, then logs in with it.
     */
    public void acceptTerms(String email, String nickname, String password) {
        // player is set before the request, so the "register" reply can log in with this same
        // password.
        player = new PlayerInfo(email, "", password);
        post(Screen.CONNECTING, null);
        sendWhenConnected("register", values("e", email, "n", nickname, "p", password));
    }

    public void recoverPassword(String email) {
        post(Screen.CONNECTING, null);
        sendWhenConnected("recover", values("e", email));
    }

    /**
     * Without a code the server mails one; with the code it deletes the account.
     */
    public void deleteAccountFromServer(String email, String code) {
        post(Screen.CONNECTING, null);
        sendWhenConnected("deleteAccount", values("e", email, "c", code));
    }

    public void changeName(String name) {
        sendExtension("changeName", null, "n", name);
    }

    public void changePassword(String oldPassword, String newPassword) {
        // The new password is applied only when the server's changePassword reply arrives.
        pendingPassword = newPassword;
        sendExtension("changePassword", null, "o", oldPassword, "n", newPassword);
    }

    private PlayerInfo accountOf(String email) {
        // Compares the e-mail with each saved entry's name under the list lock; the first match
        // wins.
        synchronized (accountStore.friends) {
            for (Object account : accountStore.friends) {
                if (((PlayerInfo) account).name.equals(email)) {
                    return (PlayerInfo) account;
                }
            }
        }
        return null;
    }

    private void onLogin(User me, ISFSObject data) {
        if (data.getInt("rv") > GameSettings.CURRENT_VERSION) {
            // the server no longer plays with this version
            signOut();
            post(Screen.REMOVE_CONNECTING, null);
            post(Screen.DIALOG_UPDATE_VERSION, Boolean.TRUE);
            return;
        }
        state = 2;
        reconnecting = false;
        currentRoom = null;
        lobbyChatRoom = null;
        playerId = userId(me);
        moderator = data.getBool("mod");
        superUser = data.getBool("su");
        onlineVisible = data.getBool("v");
        chatsMode = data.getInt("cm");
        pmMode = data.getInt("pm");
        invitationsMode = data.getInt("im");
        // The complaint list is replaced, not merged, with the "cp" ids from the server.
        complained.clear();
        ISFSArray complaints = data.getSFSArray("cp");
        for (int i = 0; i < complaints.size(); i++) {
            complained.add(complaints.getInt(i));
        }
        playerCache.update(me, 0);
        // The saved entry gets the server's id and the password just accepted before it is stored
        // and moved to the front of the list.
        player.userId = String.valueOf(playerId);
        player.password = pendingPassword;
        // setCredentials runs before addFriend, so the syncFriend call inside addFriend already
        // has the name and token it checks.
        accountStore.setCredentials(player.name, player.password);
        accountStore.addFriend(player);
        // The rating comes from the cache entry just updated from the own user; with no entry it
        // is -1.
        achievements.reset((int) getRating(playerId), data.getInt("g"));
        achievements.roundCount = data.getInt("rc");
        achievements.nameRound = data.getInt("nr");
        achievements.avatarRound = data.getInt("ar");
        achievements.ratedChatRound = data.getInt("rr");
        achievements.publicChatRound = data.getInt("pr");
        nameThreshold = data.getInt("nt");
        avatarThreshold = data.getInt("at");
        send(new InitBuddyListRequest());
        send(new SubscribeRoomGroupRequest("Chats"));
        // A photo chosen before login is uploaded now, and then forgotten.
        if (avatarBytes != null) {
            sendAvatar(avatarBytes);
            avatarBytes = null;
        }
        post(Screen.REMOVE_CONNECTING, null);
        // a newer version than this one also offers the update
        post(Screen.ONLINE_MENU, data.getInt("nv") > GameSettings.CURRENT_VERSION);
    }

    private void onExtensionResponse(String cmd, ISFSObject p) {
        // A reply with "error" shows as a toast for the "error" command and as a dialog otherwise;
        // when not logged in, the connection is closed too.
        if (p.containsKey("error")) {
            post(cmd.equals("error") ? Screen.SHOW_TOAST : Screen.DIALOG_ERROR, p.getUtfString("error"));
            if (!isLoggedIn()) {
                state = 0;
                smartFox.disconnect();
            }
            return;
        }
        // Replies without an "id" use 0.
        int id = p.containsKey("id") ? p.getInt("id") : 0;
        switch (cmd) {
            case "register":
                // Registration is followed by a login with the e-mail the server returns and the
                // password kept in player.
                login(p.getUtfString("e"), player.password);
                break;
            case "recover":
            case "deleteAccount":
                // "ok" marks success; the saved entry for that e-mail is then removed.
                if (p.containsKey("ok")) {
                    // the login screen's list is refreshed with it, on the UI thread
                    activity.runOnUiThread(() -> accountStore.removeFriendById(p.getUtfString("e")));
                }
                post(Screen.REMOVE_CONNECTING, null);
                post(Screen.SHOW_TOAST, p.getUtfString("m"));
                // When not logged in, the connection is closed again after the message is shown.
                if (!isLoggedIn()) {
                    smartFox.disconnect();
                }
                break;
            case "changePassword":
                // The account, the saved credentials and the system password store get the new
                // password only once the server confirms it.
                player.password = pendingPassword;
                accountStore.setCredentials(player.name, pendingPassword);
                accountStore.syncFriend(player);
                post(Screen.REMOVE_CONNECTING, null);
                break;
            case "leaderboard":
                onLeaderboard(p);
                break;
            case "search":
            case "findPlayers":
                ISFSArray found = p.getSFSArray("l");
                List<Integer> ids = new ArrayList<>();
                for (int i = 0; i < found.size(); i++) {
                    // Each player found is cached before the ids reach the screen.
                    playerCache.update(found.getSFSObject(i), 4);
                    ids.add(found.getSFSObject(i).getInt("id"));
                }
                post(Screen.SEARCH_RESULT, ids);
                break;
            case "player":
                // The id may be requested again after this reply, even when the reply had no "n".
                playerRequests.remove(id);
                if (p.containsKey("n")) {
                    playerCache.update(p, 0);
                }
                post(Screen.PLAYER_CHANGES, id);
                break;
            case "photo":
                activity.images.setPhotoFromBytes(id, p.getByteArray("d"));
                break;
            case "showRemovedAvatar":
                post(Screen.USER_PHOTO, p.getByteArray("d"));
                break;
            case "banInfo":
                playerCache.setBanInfo(id, p.getUtfString("b"));
                post(Screen.PLAYER_CHANGES, id);
                break;
            case "history":
                // Older messages go in front of those already held.
                RoomChat chat = getRoomChat(p.getUtfString("room"));
                ISFSArray older = p.getSFSArray("l");
                List<ChatMessage> records = new ArrayList<>();
                for (int i = 0; i < older.size(); i++) {
                    ISFSObject o = older.getSFSObject(i);
                    records.add(record(o.getUtfString("t"), o.getLong("time"), o.getInt("id")));
                }
                synchronized (chat.messages) {
                    chat.messages.addAll(0, records);
                }
                post(Screen.UPDATE_CHAT, p.getUtfString("room"));
                break;
            case "findMessages":
                ISFSArray sent = p.getSFSArray("l");
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < sent.size(); i++) {
                    text.append(sent.getUtfString(i)).append('\n');
                }
                post(Screen.DIALOG_SHOW_TEXT, text.toString());
                break;
            case "openAccounts":
                post(Screen.DIALOG_SHOW_TEXT, p.getUtfString("e") + "\n" + p.getInt("g") + "\n" + p.getInt("rc"));
                break;
            case "result":
                achievements.roundCount = p.getInt("rc");
                break;
        }
    }

    // ---------------------------------------------------------------- the local player and others

    public int myPlayerId() {
        return playerId;
    }

    public boolean isModerator() {
        return moderator;
    }

    public boolean isSuperUser() {
        return superUser;
    }

    /**
     * Asks the server for a player's data, once until it answers.
     */
    void requestPlayer(int id) {
        // Ids of 0 or below are never requested; add returns false while a request for the id is
        // pending, so each is sent once.
        if (id > 0 && isLoggedIn() && playerRequests.add(id)) {
            sendExtension("player", null, "id", id);
        }
    }

    private PlayerCache.Entry known(int id) {
        // On a miss a request starts, so callers show a placeholder now and the real data after
        // the PLAYER_CHANGES post.
        PlayerCache.Entry e = playerCache.get(id);
        if (e == null) {
            requestPlayer(id);
        }
        return e;
    }

    /**
     * The player's nickname; "#<id>" until the server has told it, "" for no player.
     */
    public String nameOf(int id) {
        PlayerCache.Entry e = id <= 0 ? null : known(id);
        return id <= 0 ? "" : e == null || e.name == null ? "#" + id : e.name;
    }

    /**
     * The bitmap key of a player's picture: "photo_<id>" for an uploaded photo, else a bundled
     * avatar.
     */
    public String getAvatarKey(int id) {
        PlayerCache.Entry e = id < 0 ? null : known(id);
        // Other players' photos show only while loadAvatars is on, and the own photo always shows;
        // with no entry the key is "avatar0".
        if (e != null && e.photo && (loadAvatars || id == playerId)) {
            return "photo_" + id;
        }
        return "avatar" + (e == null ? 0 : e.avatar);
    }

    /**
     * The rating (0 to 100); -1 while unknown, which hides the stars.
     */
    public double getRating(int id) {
        PlayerCache.Entry e = id < 0 ? null : known(id);
        return e == null ? -1 : e.rating;
    }

    public boolean isChatDisabled(int id) {
        PlayerCache.Entry e = id < 0 ? null : known(id);
        return e != null && e.chatOff;
    }

    public boolean hasAvatar(int id) {
        PlayerCache.Entry e = known(id);
        return e != null && e.photo;
    }

    public boolean isBanned(int id) {
        // Unlike the lookups above, this never requests an unknown player.
        PlayerCache.Entry e = id < 0 ? null : playerCache.get(id);
        return e != null && e.banned;
    }

    /**
     * 0 offline, 1 online, 2 playing.
     */
    public int getOnlineState(int id) {
        Buddy buddy = smartFox.getBuddyManager().getBuddyByName(String.valueOf(id));
        // A buddy reported offline is 0 whatever the cache says.
        if (buddy != null && !buddy.isOnline()) {
            return 0;
        }
        PlayerCache.Entry e = playerCache.get(id);
        // Otherwise a positive cached state wins, then 1 for a buddy and 0 for anyone else.
        return e != null && e.state > 0 ? e.state : buddy != null ? 1 : 0;
    }

    public boolean isFriend(int id) {
        Buddy buddy = smartFox.getBuddyManager().getBuddyByName(String.valueOf(id));
        return buddy != null && !buddy.isBlocked();
    }

    public boolean isStopListed(int id) {
        Buddy buddy = smartFox.getBuddyManager().getBuddyByName(String.valueOf(id));
        return buddy != null && buddy.isBlocked();
    }

    /**
     * Muted players are kept in the account's mutedIds: their chat shows one message each.
     */
    public boolean isMuted(int id) {
        return player != null && player.mutedIds.contains(id);
    }

    public boolean isComplained(int id) {
        return complained.contains(id);
    }

    public boolean canMessage(int id) {
        // pmMode 2 closes private messages. The partner must also be a user this client currently
        // knows of.
        return isLoggedIn() && id != playerId && pmMode != 2 && !isStopListed(id)
                && smartFox.getUserManager().getUserByName(String.valueOf(id)) != null;
    }

    public void invite(int id) {
        User user = smartFox.getUserManager().getUserByName(String.valueOf(id));
        if (user == null || currentRoom == null) {
            return;
        }
        List<Object> invited = new ArrayList<>();
        invited.add(user);
        ISFSObject params = new SFSObject();
        params.putInt("i", currentRoom.getId());
        params.putUtfString("p", roomPassword);
        // The invitation carries the room id and password, and it expires after 30 seconds.
        send(new InviteUsersRequest(invited, 30, params));
    }

    public void complain(int id) {
        // Recorded locally at once, before the server answers.
        complained.add(id);
        sendExtension("complain", null, "id", id, "on", true);
    }

    public void removeComplaint(int id) {
        complained.remove(id);
        sendExtension("complain", null, "id", id, "on", false);
    }

    public void addFriend(int id) {
        send(new AddBuddyRequest(String.valueOf(id)));
    }

    public void addToStopList(int id) {
        send(new BlockBuddyRequest(String.valueOf(id), true));
    }

    public void removeFriend(int id) {
        send(new RemoveBuddyRequest(String.valueOf(id)));
    }

    public void mute(int id) {
        // Kept on the player entry only, and nothing is sent to the server; player must be set.
        player.mutedIds.add(id);
    }

    public void unmute(int id) {
        player.mutedIds.remove(id);
    }

    // moderation: the server checks the roles

    public void kickPlayer(int id) {
        sendExtension("kick", null, "id", id);
    }

    public void banPlayer(int id, int hours, boolean allGames) {
        sendExtension("ban", null, "id", id, "h", hours, "all", allGames);
    }

    public void liftBan(int id) {
        sendExtension("liftBan", null, "id", id);
    }

    public void loadBanInfo(int id) {
        sendExtension("banInfo", null, "id", id);
    }

    public void openAccounts(int id) {
        sendExtension("openAccounts", null, "id", id);
    }

    public void findMessages(int id) {
        sendExtension("findMessages", null, "id", id);
    }

    public void removeNickname(int id) {
        sendExtension("removeNickname", null, "id", id);
    }

    public void removeAvatar(int id, String message) {
        sendExtension("removeAvatar", null, "id", id, "m", message);
    }

    /**
     * Sets whether a player's photo shows (after removing it: false).
     */
    public void setPhotoShown(int id, boolean photo) {
        playerCache.setPhoto(id, photo);
        activity.images.refreshPhoto(id);
    }

    public void blockPhoto(int id, boolean blocked) {
        sendExtension("blockPhoto", null, "id", id, "b", blocked);
    }

    public void allowAvatar(int id) {
        sendExtension("allowAvatar", null, "id", id);
    }

    public void showRemovedAvatar(int id) {
        sendExtension("showRemovedAvatar", null, "id", id);
    }

    public void deletePlayer(int id) {
        sendExtension("deletePlayer", null, "id", id);
    }

    /**
     * Finds the players who were online today at the given time.
     */
    public void findPlayersOnlineAt(int id, int hour, int minute) {
        sendExtension("findPlayers", null, "id", id, "h", hour, "m", minute);
    }

    public void searchByName(String name) {
        sendExtension("search", null, "n", name);
    }

    public void searchByEmail(String email) {
        sendExtension("search", null, "e", email);
    }

    public void searchById(int id) {
        sendExtension("search", null, "i", id);
    }

    public void requestPhoto(int id, int size) {
        sendExtension("photo", null, "id", id);
    }

    public void sendAvatar(byte[] bytes) {
        sendExtension("avatar", null, "d", bytes);
    }

    /**
     * The bundled avatar chosen for the own seat.
     */
    public void sendAvatar(int avatar) {
        sendExtension("avatar", null, "a", avatar);
    }

    public void sendToUserId(int id, String message) {
        User user = smartFox.getUserManager().getUserByName(String.valueOf(id));
        if (user != null) {
            // Sent as a moderator message to that one user; on receipt, handle shows moderator
            // messages as a text dialog.
            send(new ModeratorMessageRequest(message, new MessageRecipientMode(MessageRecipientMode.TO_USER, user), null));
        }
    }

    public void sendToRoom(Room room, String message) {
        send(new ModeratorMessageRequest(message, new MessageRecipientMode(MessageRecipientMode.TO_ROOM, room), null));
    }

    // ---------------------------------------------------------------- settings

    public boolean isOnlineVisible() {
        return onlineVisible;
    }

    public void setOnlineStatus(boolean visible) {
        // The local flag changes at once, before the server answers.
        onlineVisible = visible;
        send(new GoOnlineRequest(visible));
    }

    public void setChatsMode(int chatsMode) {
        this.chatsMode = chatsMode;
        sendSettings();
    }

    public void setPmMode(int pmMode) {
        this.pmMode = pmMode;
        sendSettings();
    }

    public void setInvitationsMode(int invitations) {
        invitationsMode = invitations;
        sendSettings();
    }

    private void sendSettings() {
        // All three modes are always sent together, so a change to one also sends the current
        // values of the others.
        sendExtension("settings", null, "cm", chatsMode, "pm", pmMode, "im", invitationsMode);
    }

    public void setLoadAvatars(boolean load) {
        // Takes effect on the next getAvatarKey call; nothing is reloaded here.
        loadAvatars = load;
    }

    // ---------------------------------------------------------------- rooms

    public static int userId(User user) {
        // A user name that is not a number throws NumberFormatException.
        return Integer.parseInt(user.getName());
    }

    public static String userName(User user) {
        // Falls back to the numeric user name when no "n" variable is set.
        return user.containsVariable("n") ? user.getVariable("n").getStringValue() : user.getName();
    }

    public static double userRating(User user) {
        return user.containsVariable("r") ? user.getVariable("r").getDoubleValue() : 0;
    }

    public static boolean isChatRoom(Room room) {
        return room != null && room.getGroupId().equals("Chats");
    }

    /**
     * The SFSObject value of a room variable, or null.
     */
    public static Object getRoomVariable(Room room, String name) {
        return room.containsVariable(name) ? room.getVariable(name).getSFSObjectValue() : null;
    }

    /**
     * Whether the player is in the room: among its users, or in its "p" list of players.
     */
    public static boolean containsPlayer(int id, Room room) {
        if (room.getUserByName(String.valueOf(id)) != null) {
            return true;
        }
        // The "p" list is checked only when the variable holds an SFS array; a value of any other
        // type is ignored.
        if (room.containsVariable("p") && room.getVariable("p").getValue() instanceof ISFSArray) {
            ISFSArray players = room.getVariable("p").getSFSArrayValue();
            for (int i = 0; i < players.size(); i++) {
                if (players.getSFSObject(i).getInt("id") == id) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getRoomPlayerCount() {
        return currentRoom == null ? 0 : currentRoom.getUserCount();
    }

    public boolean isObserver() {
        return currentRoom != null && !isSeated && currentRoom.isGame();
    }

    public void startFriendlyGame() {
        // Subscribing loads the friendly tables; onRoomListClosed unsubscribes again unless the
        // current room is one of them.
        send(new SubscribeRoomGroupRequest("Friendly_Games"));
    }

    public void onRoomListClosed() {
        if (currentRoom == null || !currentRoom.getGroupId().equals("Friendly_Games")) {
            send(new UnsubscribeRoomGroupRequest("Friendly_Games"));
        }
    }

    public void startRatedGame() {
        ratedChoicePending = true;
        post(Screen.CONNECTING, null);
        send(new SubscribeRoomGroupRequest("Rated_Games"));
    }

    public void refreshRoomList() {
        send(new SubscribeRoomGroupRequest("Rated_Games"));
    }

    /**
     * Creates a friendly table and joins it; an empty name becomes the player's name.
     */
    public void createTable(String name, String password, int minRating, boolean observers, GameRules rules) {
        RoomSettings settings = new RoomSettings(name == null || name.isEmpty() ? nameOf(playerId) : name);
        settings.setGroupId("Friendly_Games");
        settings.setGame(true);
        // Four users, with up to 10 spectators when observers are allowed. The rules travel as
        // bytes in variable "u", the minimum rating in "r", and "s" stays false until the host
        // starts.
        settings.setMaxUsers(4);
        settings.setMaxSpectators(observers ? 10 : 0);
        settings.setPassword(password);
        ISFSObject rulesBytes = new SFSObject();
        rulesBytes.putByteArray("u", rules.toBytes());
        List<RoomVariable> variables = new ArrayList<>();
        variables.add(new SFSRoomVariable("u", rulesBytes));
        variables.add(new SFSRoomVariable("r", minRating));
        variables.add(new SFSRoomVariable("s", false));
        settings.setVariables(variables);
        roomPassword = password;
        isHost = true;
        // true joins the new room at once and leaves currentRoom.
        send(new CreateRoomRequest(settings, true, currentRoom));
    }

    public void joinRoom(int roomId, String password) {
        roomPassword = password == null ? "" : password;
        isHost = false;
        // The last flag false joins as a player, while observeRoom passes true to join as a
        // spectator; the current room, if any, is left on joining.
        send(new JoinRoomRequest(roomId, password, currentRoom == null ? null : currentRoom.getId(), false));
    }

    public void observeRoom(int roomId, String password) {
        roomPassword = password == null ? "" : password;
        isHost = false;
        send(new JoinRoomRequest(roomId, password, currentRoom == null ? null : currentRoom.getId(), true));
    }

    public void leaveRoom(Room room) {
        // leaving stays set until USER_EXIT_ROOM arrives for this user.
        leaving = true;
        send(new LeaveRoomRequest(room));
    }

    /**
     * A room seen from an invitation is left when its screen closes, unless its game started.
     */
    public void leaveRoomOnDetach() {
        if (!atTable && !leaving && currentRoom != null && currentRoom.getGroupId().equals("Friendly_Games")) {
            leaveRoom(currentRoom);
        }
    }

    public void removeName(int roomId) {
        sendExtension("removeName", null, "room", roomId);
    }

    public void respondInvitation(Invitation invitation, boolean accept) {
        send(new InvitationReplyRequest(invitation, accept ? InvitationReply.ACCEPT : InvitationReply.REFUSE, null));
        if (accept) {
            // Accepting subscribes to the friendly tables and posts the room details with the
            // invitation.
            startFriendlyGame();
            post(Screen.ROOM_DETAILS, invitation);
        }
    }

    private void onRoomJoin(Room room) {
        // Chat rooms only become the lobby chat and fetch their history; they never change
        // currentRoom.
        if (isChatRoom(room)) {
            lobbyChatRoom = room;
            loadHistory(room.getName());
            post(Screen.UPDATE_CHAT, room.getName());
            return;
        }
        currentRoom = room;
        inMenu = false;
        User me = room.getUserByName(String.valueOf(playerId));
        // In a room that is not a game everyone counts as seated; in a game room only a player
        // does.
        isSeated = me != null && (me.isPlayer() || !room.isGame());
        for (User user : room.getUserList()) {
            playerCache.update(user, 16);
        }
        if (room.getGroupId().equals("Rated_Games")) {
            // The rated room name is saved only while rememberChoice is on; ROOM_GROUP_SUBSCRIBE
            // joins it again next time.
            if (prefs.rememberChoice) {
                prefs.lastRoom = room.getName();
            }
            if (room.isGame()) {
                enterTable();
            } else {
                post(Screen.RATED_LOBBY, null);
            }
        } else if (room.isGame() && room.containsVariable("s") && Boolean.TRUE.equals(room.getVariable("s").getBoolValue())) {
            enterTable();
        } else {
            post(Screen.SHOW_ROOM, null);
        }
    }

    // ---------------------------------------------------------------- rated lobby

    /**
     * A rated game can start when the lobby holds enough players for a table.
     */
    public boolean isRatingAllowed() {
        return currentRoom != null && currentRoom.getUserCount() >= 4;
    }

    public void startRating() {
        sendExtension("rating", currentRoom);
    }

    public void sendRatingStep(int rating) {
        sendExtension("ratingStep", currentRoom, "r", rating);
    }

    public void sendCommand(int command) {
        sendExtension("command", currentRoom, "c", command);
    }

    // ---------------------------------------------------------------- the table

    /**
     * The game of the joined room started: the table takes the room's rules and opens.
     */
    private void enterTable() {
        // Both the join and the variable-update paths call this, and atTable makes every later
        // call return at once.
        if (atTable) {
            return;
        }
        atTable = true;
        spectatorsJoinable = true;
        GameRules rules = new GameRules();
        // Without a "u" variable the default GameRules are used.
        if (getRoomVariable(currentRoom, "u") != null) {
            rules.load(((ISFSObject) getRoomVariable(currentRoom, "u")).getByteArray("u"));
        }
        // The player's own options are kept in savedOptions while the table's rules stand in for
        // them.
        activity.savedOptions = activity.options;
        activity.options = rules;
        updateSeats();
        // Stale messages are dropped before the session starts reading.
        synchronized (incomingMessages) {
            incomingMessages.clear();
        }
        activity.table.rules = rules;
        // prepareGame(true) marks the game online, so GameSession.update starts reading
        // incomingMessages.
        activity.table.prepareGame(true);
        post(Screen.SET_FLAG_KEEP_SCREEN_ON, null);
        post(Screen.GAME, null);
        // ready to show when the game is over (ONLINE_MENU_AFTER_GAME)
        post(Screen.LOAD_INTERSTITIAL, null);
    }

    /**
     * Seat 0 is the local player's (or the first seat when observing); the others follow in
     * order.
     */
    private void updateSeats() {
        Room room = currentRoom;
        if (room == null) {
            return;
        }
        User me = room.getUserByName(String.valueOf(playerId));
        // SmartFox player ids start at 1; an observer counts seats from player 1.
        int mySeat = me != null && me.isPlayer() ? me.getPlayerId() : 1;
        java.util.Arrays.fill(seatPlayers, -1);
        for (User user : room.getPlayerList()) {
            // E.g. with own player id 3: player 3 lands on seat 0, player 4 on 1, player 1 on 2
            // and player 2 on 3.
            seatPlayers[(user.getPlayerId() - mySeat + 4) % 4] = userId(user);
        }
    }

    /**
     * The host starts the game of the joined room; the seat goes with it for rules that let the
     * host pick a partner.
     */
    public void sitAt(int seat) {
        List<RoomVariable> variables = new ArrayList<>();
        variables.add(new SFSRoomVariable("s", true));
        variables.add(new SFSRoomVariable("o", seat));
        send(new SetRoomVariablesRequest(variables, currentRoom));
    }

    public boolean isSeatConnected(int seat) {
        // A seat whose player id is no longer among the room's users counts as not connected.
        return currentRoom != null && seatPlayers[seat] >= 0 && currentRoom.getUserByName(String.valueOf(seatPlayers[seat])) != null;
    }

    public void sendMessage(NetMessage message) {
        if (currentRoom == null) {
            return;
        }
        ISFSObject data = new SFSObject();
        // The bytes go in "d", the key that handle reads from object messages.
        data.putByteArray("d", message.toByteArray());
        send(new ObjectMessageRequest(data, currentRoom, null));
    }

    /**
     * An observer takes the empty seat shown at the given place (seat 0 is the first seat).
     */
    public void takeSeat(int seat) {
        // The server counts seats from 1.
        sendExtension("seat", currentRoom, "s", seat + 1);
    }

    public void leaveTable() {
        if (currentRoom != null) {
            leaveRoom(currentRoom);
        }
        // online is cleared at once, before the room exit is confirmed.
        activity.table.online = false;
    }

    /**
     * Gives up the game under way and leaves the table.
     */
    public void finishGame() {
        // "finish" is sent to the room before the leave request, so it still reaches the table.
        sendExtension("finish", currentRoom);
        leaveTable();
    }

    /**
     * Tells the table the talk volume, so that no voice is sent to a player who hears none.
     */
    public void applySoundChange() {
        sendExtension("sound", currentRoom, "v", GameSettings.talkVolume);
    }

    /**
     * Reports the finished game: its rounds count towards the chat and name limits.
     */
    public void submitResults() {
        sendExtension("result", currentRoom, "rc", activity.table.roundNumber, "s", activity.table.gameScores[0]);
        achievements.advanceRound();
        // The score is recorded only for rated games, using the rating cached at this moment.
        if (!activity.table.isFriendly()) {
            achievements.recordScore((int) getRating(playerId));
        }
    }

    // ---------------------------------------------------------------- chat

    private static ChatMessage record(String text, long time, int sender) {
        ChatMessage record = new ChatMessage();
        record.text = text;
        record.time = time;
        record.senderId = sender;
        return record;
    }

    /**
     * The messages of a room's chat; timestamp is the time of the newest one.
     */
    public RoomChat getRoomChat(String room) {
        // Created on first use under the map lock, so callers on different threads get the same
        // RoomChat.
        synchronized (roomChats) {
            RoomChat chat = roomChats.get(room);
            if (chat == null) {
                chat = new RoomChat();
                roomChats.put(room, chat);
            }
            return chat;
        }
    }

    public void prepareGroup(int id) {
        // Java locks are reentrant, so onPrivateMessage can call this while it already holds
        // groups.
        synchronized (groups) {
            if (!groups.containsKey(id)) {
                groups.put(id, new PrivateChat());
            }
        }
    }

    private void onPublicMessage(Room room, User sender, String text) {
        RoomChat chat = getRoomChat(room.getName());
        ChatMessage record = record(text, System.currentTimeMillis(), userId(sender));
        playerCache.update(sender, 0);
        synchronized (chat.messages) {
            chat.messages.add(record);
        }
        chat.lastMessageTime = record.time;
        // At the table the line also shows in the sender's bubble, as a chat message (4) of the
        // table: seat, kind 0 (text), text.
        for (int seat = 0; atTable && room.equals(currentRoom) && seat < seatPlayers.length; seat++) {
            // Lines from other rooms, or sent while not at the table, never reach the table queue.
            if (seatPlayers[seat] == record.senderId) {
                // writeUTF throws for text over 65535 encoded bytes; such a line is then left out
                // of the bubble.
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeByte(4);
                    out.writeByte(seat);
                    out.writeByte(0);
                    out.writeUTF(text);
                    synchronized (incomingMessages) {
                        incomingMessages.add(bytes.toByteArray());
                    }
                } catch (IOException ignored) {
                }
            }
        }
        post(Screen.UPDATE_CHAT, room.getName());
    }

    private void onPrivateMessage(User sender, String text, ISFSObject data) {
        // For the echo of one's own message, the partner comes from "to", which sendPrivateMessage
        // sets; otherwise it is the sender.
        int partner = sender.isItMe() ? data.getInt("to") : userId(sender);
        playerCache.update(sender, 0);
        synchronized (groups) {
            prepareGroup(partner);
            PrivateChat chat = groups.get(partner);
            chat.messages.add(record(text, System.currentTimeMillis(), userId(sender)));
            if (!sender.isItMe()) {
                // Only messages from others count as unread.
                chat.unreadCount++;
            }
        }
        post(Screen.UPDATE_CHAT, partner);
    }

    public boolean isOwnMessage(int sender) {
        return sender == playerId;
    }

    /**
     * Whether the chat screen can open: logged in, and room or private chat not switched off
     * below the given level.
     */
    public boolean canChat(int level) {
        // E.g. at level 2, chatsMode 2 with pmMode 0 still allows the chat screen, since one open
        // kind is enough.
        return isLoggedIn() && (chatsMode < level || pmMode < level);
    }

    public void sendPrivateMessage(int id, String text) {
        User user = smartFox.getUserManager().getUserByName(String.valueOf(id));
        if (user == null) {
            return;
        }
        ISFSObject params = new SFSObject();
        // "to" lets this client file its own echoed message under the partner.
        params.putInt("to", id);
        send(new PrivateMessageRequest(text, user.getId(), params));
    }

    public void sendRoomMessage(String roomName, String text) {
        Room room = smartFox.getRoomByName(roomName);
        if (room != null && room.isJoined()) {
            send(new PublicMessageRequest(text, null, room));
        }
    }

    public boolean hasChatRooms() {
        return !smartFox.getRoomListFromGroup("Chats").isEmpty();
    }

    public void joinChatRoom(String name) {
        Room room = smartFox.getRoomByName(name);
        if (room == null || room.isJoined()) {
            return;
        }
        // The lobby chat room already joined, if any, is left on joining the new one.
        send(new JoinRoomRequest(name, "", lobbyChatRoom == null ? null : lobbyChatRoom.getId(), false));
    }

    public void onChatClosed() {
        if (lobbyChatRoom != null) {
            send(new LeaveRoomRequest(lobbyChatRoom));
        }
    }

    /**
     * Asks once for the messages a room's chat had before this client joined it.
     */
    public void loadHistory(String roomName) {
        RoomChat chat = getRoomChat(roomName);
        Room room = smartFox.getRoomByName(roomName);
        // A room that is unknown or not joined gets no request and is not marked, so a later call
        // can still ask.
        if (chat.historyRequested || room == null || !room.isJoined()) {
            return;
        }
        chat.historyRequested = true;
        // The count of messages already held is sent as "n".
        sendExtension("history", room, "n", chat.messages.size());
    }

    /**
     * The extra templates open with the achievements of the same index.
     */
    public boolean isTemplateUnlocked(int index) {
        return index < achievements.count() && achievements.isUnlocked(index);
    }

    public void sendTemplate(boolean extra, int index) {
        // Extra templates come from CardSizeTable.templateIds and the others from the
        // ChatTemplates array; with no current room nothing is sent.
        String text = extra ? activity.getString(CardSizeTable.templateIds[index]) : activity.getResources().getStringArray(R.array.ChatTemplates)[index];
        if (currentRoom != null) {
            sendRoomMessage(currentRoom.getName(), text);
        }
    }

    // ---------------------------------------------------------------- leaderboard

    /**
     * Asks for 20 leaderboard entries from the given rank (-1: around the player's own); a rank
     * already shown or asked for is not asked again.
     */
    public void requestEntries(int offset) {
        synchronized (leaderboard) {
            // -1 forgets earlier requests, so pages can be asked for again after a jump to the own
            // rank.
            if (offset < 0) {
                leaderboardRequests.clear();
            } else if (offset >= leaderboardOffset && offset < leaderboardOffset + leaderboard.size()) {
                return;
            }
            if (!leaderboardRequests.add(offset)) {
                return;
            }
        }
        // The request is sent after the lock is released.
        sendExtension("leaderboard", null, "o", offset);
    }

    private void onLeaderboard(ISFSObject p) {
        int offset = p.getInt("o");
        ISFSArray list = p.getSFSArray("l");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            playerCache.update(list.getSFSObject(i), 32);
            ids.add(list.getSFSObject(i).getInt("id"));
        }
        synchronized (leaderboard) {
            myRank = p.getInt("me");
            // A page that follows the held run is appended, and one that ends where it starts is
            // prepended. Any other page replaces it: with 20 to 39 held, offset 40 appends, offset
            // 0 with 20 ids prepends and moves the offset to 0, and offset 100 starts over.
            if (!leaderboard.isEmpty() && offset == leaderboardOffset + leaderboard.size()) {
                leaderboard.addAll(ids);
            } else if (!leaderboard.isEmpty() && offset + ids.size() == leaderboardOffset) {
                leaderboard.addAll(0, ids);
                leaderboardOffset = offset;
            } else {
                leaderboard.clear();
                leaderboard.addAll(ids);
                leaderboardOffset = offset;
            }
            // Set for readers to pick up; nothing in this class clears it.
            leaderboardDirty = true;
        }
        post(Screen.UPDATE_LEADERBOARD, null);
    }
}
