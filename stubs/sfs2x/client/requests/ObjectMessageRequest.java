// Stand-in for the SmartFox 2X client request ObjectMessageRequest (sfs2x.client.requests.ObjectMessageRequest): it only carries its arguments to the
// in-process server stand-in (sfs2x.client.LocalServer), which answers it.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.util.List;

import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;

public class ObjectMessageRequest implements IRequest {
    public final ISFSObject object;
    public final Room room;
    /** Null sends to every other user in the room. */
    public final List<User> recipients;

    public ObjectMessageRequest(ISFSObject object, Room room, List<User> recipients) {
        this.object = object;
        this.room = room;
        this.recipients = recipients;
    }
}
