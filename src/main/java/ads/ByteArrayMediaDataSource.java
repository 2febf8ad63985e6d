/*
 * Serves a byte array held in memory to MediaDataSource readers.
 */
package ads;

import android.media.MediaDataSource;

class ByteArrayMediaDataSource extends MediaDataSource {
    private final byte[] data;

    public ByteArrayMediaDataSource(byte[] data)
    {
        this.data=data;
    }
    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        int count=size;
        if (position>=data.length)
            return -1;
        // Clamps the read at the end of the data: with 10 bytes, position 8 and size 5, count
        // becomes 2 and 2 is returned; position 10 returns -1.
        if (position+count>data.length)
            count-=(int)(position+count-data.length);
        System.arraycopy(data,(int)position,buffer,offset,count);
        return count;
    }

    @Override
    public long getSize() {
        return data.length;
    }

    @Override
    public void close() {

    }
}
