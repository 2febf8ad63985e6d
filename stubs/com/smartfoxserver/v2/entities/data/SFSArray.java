// Stand-in for the SmartFox 2X data type SFSArray (com.smartfoxserver.v2.entities.data): holds the
// values added to it, in order.
package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.List;

public class SFSArray implements ISFSArray {
    /**
     * Values are stored bare here, while the SmartFox SFSArray wraps each value with its data type
     * so it can be serialized.
     */
    private final List<Object> values = new ArrayList<>();

    public static SFSArray newInstance() {
        return new SFSArray();
    }

    public synchronized int size() { return values.size(); }
    public synchronized Integer getInt(int index) { return (Integer) values.get(index); }
    public synchronized String getUtfString(int index) { return (String) values.get(index); }
    public synchronized ISFSObject getSFSObject(int index) { return (ISFSObject) values.get(index); }
    public synchronized void addInt(int value) { values.add(value); }
    public synchronized void addUtfString(String value) { values.add(value); }
    public synchronized void addSFSObject(ISFSObject value) { values.add(value); }
}
