// Stand-in for the SmartFox 2X client request GoOnlineRequest (sfs2x.client.requests.buddylist.GoOnlineRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests.buddylist;


public class GoOnlineRequest implements sfs2x.client.requests.IRequest {
    public final boolean online;

    public GoOnlineRequest(boolean online) {
        this.online = online;
    }
}
