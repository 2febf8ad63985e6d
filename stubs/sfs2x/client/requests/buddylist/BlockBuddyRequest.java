// Stand-in for the SmartFox 2X client request BlockBuddyRequest (sfs2x.client.requests.buddylist.BlockBuddyRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests.buddylist;


public class BlockBuddyRequest implements sfs2x.client.requests.IRequest {
    public final String buddyName;
    public final boolean blocked;

    public BlockBuddyRequest(String buddyName, boolean blocked) {
        this.buddyName = buddyName;
        this.blocked = blocked;
    }
}
