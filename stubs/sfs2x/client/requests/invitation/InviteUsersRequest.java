// Stand-in for the SmartFox 2X client request InviteUsersRequest (sfs2x.client.requests.invitation.InviteUsersRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests.invitation;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.util.List;

public class InviteUsersRequest implements sfs2x.client.requests.IRequest {
    /** User objects (or buddy names) to invite. */
    public final List<Object> invitedUsers;
    public final int secondsForAnswer;
    public final ISFSObject params;

    public InviteUsersRequest(List<Object> invitedUsers, int secondsForAnswer, ISFSObject params) {
        this.invitedUsers = invitedUsers;
        this.secondsForAnswer = secondsForAnswer;
        this.params = params;
    }
}
