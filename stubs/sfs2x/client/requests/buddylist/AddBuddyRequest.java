// Stand-in for the SmartFox 2X client request AddBuddyRequest (sfs2x.client.requests.buddylist.AddBuddyRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests.buddylist;


public class AddBuddyRequest implements sfs2x.client.requests.IRequest {
    public final String buddyName;

    public AddBuddyRequest(String buddyName) {
        this.buddyName = buddyName;
    }
}
