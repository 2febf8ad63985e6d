// Stand-in for the SmartFox 2X client request RemoveBuddyRequest (sfs2x.client.requests.buddylist.RemoveBuddyRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests.buddylist;


public class RemoveBuddyRequest implements sfs2x.client.requests.IRequest {
    public final String buddyName;

    public RemoveBuddyRequest(String buddyName) {
        this.buddyName = buddyName;
    }
}
