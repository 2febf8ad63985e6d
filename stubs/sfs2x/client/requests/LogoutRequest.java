// Stand-in for the SmartFox 2X client request LogoutRequest (sfs2x.client.requests.LogoutRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests;


public class LogoutRequest implements IRequest {
    public LogoutRequest() {
    }
}
