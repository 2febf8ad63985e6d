// Stand-in for the SmartFox 2X client request UnsubscribeRoomGroupRequest (sfs2x.client.requests.UnsubscribeRoomGroupRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests;


public class UnsubscribeRoomGroupRequest implements IRequest {
    public final String groupId;

    public UnsubscribeRoomGroupRequest(String groupId) {
        this.groupId = groupId;
    }
}
