// Stand-in for the SmartFox 2X client user variable (sfs2x.client.entities.variables.UserVariable).
package sfs2x.client.entities.variables;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;

public interface UserVariable {
    String getName();
    Object getValue();
    Integer getIntValue();
    Boolean getBoolValue();
    Double getDoubleValue();
    String getStringValue();
    ISFSObject getSFSObjectValue();
    ISFSArray getSFSArrayValue();
}
