package ads;

/**
 * An asset file's bytes with the screen size its image was made for; data is null when the file
 * could not be read.
 */
public class ByteBlock {

    public byte[] data;

    public int designSize;

    public ByteBlock(byte[] data, int designSize) {
        this.data = data;
        this.designSize = designSize;
    }
}
