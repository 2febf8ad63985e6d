// Stand-in for the SmartFox 2X data type SFSObject (com.smartfoxserver.v2.entities.data): holds
// the values put into it, in insertion order, and returns them by key (null when absent).
package com.smartfoxserver.v2.entities.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SFSObject implements ISFSObject {
    /**
     * Values are stored bare, so nothing here records their SmartFox data type or gives a binary
     * form; the SmartFox SFSObject wraps each value with its type so it can be serialized.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public static SFSObject newInstance() {
        return new SFSObject();
    }

    public synchronized boolean containsKey(String key) { return values.containsKey(key); }
    public synchronized Set<String> getKeys() { return new java.util.LinkedHashSet<>(values.keySet()); }
    public synchronized int size() { return values.size(); }

    private synchronized Object get(String key) { return values.get(key); }
    private synchronized void put(String key, Object value) { values.put(key, value); }

    public Integer getInt(String key) { return (Integer) get(key); }
    public Long getLong(String key) { return (Long) get(key); }
    public Double getDouble(String key) { return (Double) get(key); }
    public Boolean getBool(String key) { return (Boolean) get(key); }
    public String getUtfString(String key) { return (String) get(key); }
    public byte[] getByteArray(String key) { return (byte[]) get(key); }
    public ISFSObject getSFSObject(String key) { return (ISFSObject) get(key); }
    public ISFSArray getSFSArray(String key) { return (ISFSArray) get(key); }

    public void putInt(String key, int value) { put(key, value); }
    public void putLong(String key, long value) { put(key, value); }
    public void putDouble(String key, double value) { put(key, value); }
    public void putBool(String key, boolean value) { put(key, value); }
    public void putUtfString(String key, String value) { put(key, value); }
    public void putByteArray(String key, byte[] value) { put(key, value); }
    public void putSFSObject(String key, ISFSObject value) { put(key, value); }
    public void putSFSArray(String key, ISFSArray value) { put(key, value); }
}
