// Stand-in for the SmartFox 2X client request JoinRoomRequest (sfs2x.client.requests.JoinRoomRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests;


/**
 * Checks none of its arguments, unlike the library request, which validates them when sent.
 */
public class JoinRoomRequest implements IRequest {
    /** A room id (Integer) or a room name (String). */
    public final Object id;
    public final String password;
    public final Integer roomIdToLeave;
    public final boolean asSpectator;

    public JoinRoomRequest(Object id, String password, Integer roomIdToLeave, boolean asSpectator) {
        this.id = id;
        this.password = password;
        this.roomIdToLeave = roomIdToLeave;
        this.asSpectator = asSpectator;
    }
}
