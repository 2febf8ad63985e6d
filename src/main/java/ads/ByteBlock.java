package ads;

/**
 * Pairs a byte array with a separate length that the constructor does not check against it.
 */
public class ByteBlock {

    public byte[] data;

    public int length;

    public ByteBlock(byte[] bArr, int i) {
        this.data = bArr;
        this.length = i;
    }
}
