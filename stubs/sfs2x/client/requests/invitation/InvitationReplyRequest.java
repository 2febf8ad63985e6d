// Stand-in for the SmartFox 2X client request InvitationReplyRequest (sfs2x.client.requests.invitation.InvitationReplyRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests.invitation;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import sfs2x.client.entities.invitation.Invitation;

public class InvitationReplyRequest implements sfs2x.client.requests.IRequest {
    public final Invitation invitation;
    /** InvitationReply.ACCEPT or InvitationReply.REFUSE. */
    public final int reply;
    public final ISFSObject params;

    public InvitationReplyRequest(Invitation invitation, int reply, ISFSObject params) {
        this.invitation = invitation;
        this.reply = reply;
        this.params = params;
    }
}
