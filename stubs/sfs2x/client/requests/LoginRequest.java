// Stand-in for the SmartFox 2X client request LoginRequest (sfs2x.client.requests.LoginRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

/**
 * Checks none of its arguments, unlike the library request, which validates them when sent.
 */
public class LoginRequest implements IRequest {
    public final String userName, password, zoneName;
    public final ISFSObject params;

    public LoginRequest(String userName, String password, String zoneName, ISFSObject params) {
        this.userName = userName;
        this.password = password;
        this.zoneName = zoneName;
        this.params = params;
    }
}
