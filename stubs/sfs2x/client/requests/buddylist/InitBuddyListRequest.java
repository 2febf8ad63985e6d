// Stand-in for the SmartFox 2X client request InitBuddyListRequest (sfs2x.client.requests.buddylist.InitBuddyListRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests.buddylist;


public class InitBuddyListRequest implements sfs2x.client.requests.IRequest {
    public InitBuddyListRequest() {
    }
}
