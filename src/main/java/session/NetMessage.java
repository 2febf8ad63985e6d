/*
 * Collects values into a byte array; ByteArrayOutputStream.write keeps only each value's low eight
 * bits, so 300 arrives as 44.
 */
package session;

import java.io.ByteArrayOutputStream;

/**
 * A table message to the server: the command first, then its values in order, one byte each.
 */
public class NetMessage {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void add(int value) {
        bytes.write(value);
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
