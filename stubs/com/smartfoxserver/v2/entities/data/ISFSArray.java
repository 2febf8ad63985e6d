// Stand-in for the SmartFox 2X data type ISFSArray (com.smartfoxserver.v2.entities.data): an
// ordered list of typed values. Only the members the app and its network client call.
package com.smartfoxserver.v2.entities.data;

public interface ISFSArray {
    int size();
    Integer getInt(int index);
    String getUtfString(int index);
    ISFSObject getSFSObject(int index);
    void addInt(int value);
    void addUtfString(String value);
    void addSFSObject(ISFSObject value);
}
