// Stand-in for the SmartFox 2X client request ModeratorMessageRequest (sfs2x.client.requests.ModeratorMessageRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

/**
 * Checks none of its arguments, unlike the library request, which validates them when sent.
 */
public class ModeratorMessageRequest implements IRequest {
    public final String message;
    public final MessageRecipientMode recipientMode;
    public final ISFSObject params;

    public ModeratorMessageRequest(String message, MessageRecipientMode recipientMode, ISFSObject params) {
        this.message = message;
        this.recipientMode = recipientMode;
        this.params = params;
    }
}
