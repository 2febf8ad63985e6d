// Stand-in for the SmartFox 2X client SFSUserVariable: a name and the value it was built with.
package sfs2x.client.entities.variables;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;

public class SFSUserVariable implements UserVariable {
    private final String name;
    private final Object value;

    /**
     * Any value type is accepted here, whereas the SmartFox SFSUserVariable throws on types it
     * cannot carry.
     */
    public SFSUserVariable(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public Object getValue() { return value; }
    public Integer getIntValue() { return (Integer) value; }
    public Boolean getBoolValue() { return (Boolean) value; }
    public Double getDoubleValue() { return value instanceof Integer ? Double.valueOf((Integer) value) : (Double) value; }
    public String getStringValue() { return (String) value; }
    public ISFSObject getSFSObjectValue() { return (ISFSObject) value; }
    public ISFSArray getSFSArrayValue() { return (ISFSArray) value; }
}
