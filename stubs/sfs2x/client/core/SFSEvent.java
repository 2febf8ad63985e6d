// Stand-in for the SmartFox 2X client events (sfs2x.client.core.SFSEvent): the event types the
// in-process server stand-in sends and the network client listens to.
package sfs2x.client.core;

import java.util.Map;

/**
 * Declares only a subset of the event types that the library's SFSEvent defines.
 */
public class SFSEvent extends BaseEvent {
    public static final String CONNECTION = "connection";
    public static final String CONNECTION_LOST = "connectionLost";
    public static final String LOGIN = "login";
    public static final String LOGIN_ERROR = "loginError";
    public static final String LOGOUT = "logout";
    public static final String ROOM_ADD = "roomAdd";
    public static final String ROOM_REMOVE = "roomRemove";
    public static final String ROOM_JOIN = "roomJoin";
    public static final String ROOM_JOIN_ERROR = "roomJoinError";
    public static final String ROOM_CREATION_ERROR = "roomCreationError";
    public static final String ROOM_GROUP_SUBSCRIBE = "roomGroupSubscribe";
    public static final String USER_ENTER_ROOM = "userEnterRoom";
    public static final String USER_EXIT_ROOM = "userExitRoom";
    public static final String ROOM_VARIABLES_UPDATE = "roomVariablesUpdate";
    public static final String USER_VARIABLES_UPDATE = "userVariablesUpdate";
    public static final String PUBLIC_MESSAGE = "publicMessage";
    public static final String PRIVATE_MESSAGE = "privateMessage";
    public static final String MODERATOR_MESSAGE = "moderatorMessage";
    public static final String OBJECT_MESSAGE = "objectMessage";
    public static final String EXTENSION_RESPONSE = "extensionResponse";
    public static final String INVITATION = "invitation";
    public static final String INVITATION_REPLY = "invitationReply";
    /** A spectator who took a seat (arguments room, user, playerId). */
    public static final String SPECTATOR_TO_PLAYER = "spectatorToPlayer";

    public SFSEvent(String type, Map<String, Object> arguments) {
        super(type, arguments);
    }
}
