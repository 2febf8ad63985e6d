// Stand-in for the SmartFox 2X client request ExtensionRequest (sfs2x.client.requests.ExtensionRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import sfs2x.client.entities.Room;

/**
 * Checks none of its arguments, unlike the library request, which validates them when sent.
 */
public class ExtensionRequest implements IRequest {
    public final String extCmd;
    public final ISFSObject params;
    /** Null for a zone-level request. */
    public final Room room;

    public ExtensionRequest(String extCmd, ISFSObject params, Room room) {
        this.extCmd = extCmd;
        this.params = params;
        this.room = room;
    }
}
