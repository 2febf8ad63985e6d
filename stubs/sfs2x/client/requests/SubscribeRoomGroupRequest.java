// Stand-in for the SmartFox 2X client request SubscribeRoomGroupRequest (sfs2x.client.requests.SubscribeRoomGroupRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests;


public class SubscribeRoomGroupRequest implements IRequest {
    public final String groupId;

    public SubscribeRoomGroupRequest(String groupId) {
        this.groupId = groupId;
    }
}
