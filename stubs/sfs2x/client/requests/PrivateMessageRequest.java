// Stand-in for the SmartFox 2X client request PrivateMessageRequest (sfs2x.client.requests.PrivateMessageRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

/**
 * Checks none of its arguments, unlike the library request, which validates them when sent.
 */
public class PrivateMessageRequest implements IRequest {
    public final String message;
    /** The SmartFox user id of the recipient. */
    public final int recipientId;
    public final ISFSObject params;

    public PrivateMessageRequest(String message, int recipientId, ISFSObject params) {
        this.message = message;
        this.recipientId = recipientId;
        this.params = params;
    }
}
