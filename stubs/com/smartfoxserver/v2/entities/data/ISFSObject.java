// Stand-in for the SmartFox 2X data type ISFSObject (com.smartfoxserver.v2.entities.data): a keyed
// container of typed values. Only the members the app and its network client call.
package com.smartfoxserver.v2.entities.data;

import java.util.Set;

public interface ISFSObject {
    boolean containsKey(String key);
    Set<String> getKeys();
    int size();

    Integer getInt(String key);
    Long getLong(String key);
    Double getDouble(String key);
    Boolean getBool(String key);
    String getUtfString(String key);
    byte[] getByteArray(String key);
    ISFSObject getSFSObject(String key);
    ISFSArray getSFSArray(String key);

    void putInt(String key, int value);
    void putLong(String key, long value);
    void putDouble(String key, double value);
    void putBool(String key, boolean value);
    void putUtfString(String key, String value);
    void putByteArray(String key, byte[] value);
    void putSFSObject(String key, ISFSObject value);
    void putSFSArray(String key, ISFSArray value);
}
