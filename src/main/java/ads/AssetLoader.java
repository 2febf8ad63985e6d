/*
 * Copies a named asset fully into memory in 8 KB chunks and returns the bytes paired with
 * DESIGN_SIZE, the short side the image was made for.
 */
package ads;

import com.cyvanor.hearts.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the app's images by name from its assets.
 */
public class AssetLoader {
    /** Short screen side the asset images are drawn for. */
    public static final int DESIGN_SIZE = 480;

    private final MainActivity activity;

    public AssetLoader(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The file's bytes with the size its image was made for; data is null when there is no such
     * file.
     */
    public ByteBlock loadFile(String name) {
        try {
            InputStream in = activity.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until the stream reports the end of data, appending each chunk at its real
            // length n.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            in.close();
            return new ByteBlock(out.toByteArray(), DESIGN_SIZE);
        } catch (Exception e) {
            // Any failure while opening or reading, not only a missing file, yields null data with
            // the same design size.
            return new ByteBlock(null, DESIGN_SIZE);
        }
    }
}
