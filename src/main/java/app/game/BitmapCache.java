/*
 * Caches decoded bitmaps under string keys in a map created on first lookup, stamping each entry
 * with generation so old entries can be evicted or released. Ordinary keys are decoded from
 * "<key>.png" assets and scaled by the asset's design size. Card atlases are also split into a
 * grid whose dimensions subclasses supply. Keys starting with "photo_" hold player photos that may
 * exist at several widths; a missing size triggers one network request at a time, and the avatar
 * frame is shown until setPhotoFromBytes or setPhotoImage stores the result. Lookups, inserts and
 * removals synchronise on the instance.
 */
package app.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.utils.DrawContext;

import ads.ByteBlock;
import ads.Screen;
import ads.TableSeatFragment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class BitmapCache {
  /**
   * Maps each key to a CacheEntry; it stays null until the first getSizedBitmap call, so
   * removeEntry and releaseMemory do nothing before then.
   */
  private Map cache;
  /**
   * True while a photo request is outstanding; requestPhoto sends nothing while it is set, and
   * setPhotoImage or clearPhotoRequest clear it.
   */
  private boolean photoRequested = false;
  private boolean photoDefaultSize = false;
  /**
   * Width sent with the outstanding request, read back by setPhotoFromBytes to choose the decode
   * size.
   */
  private int requestedPhotoSize = 0;

  protected MainActivity activity;

  public BitmapCache(MainActivity activity) {
    this.activity = activity;
    try {
      paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      paint.setTypeface(activity.screenRouter.typeface);
    } catch (Exception e) {}
  }

  /**
   * Adds 120 to each channel, clamped at 255; for example 0x204060 gives 152, 184 and 216, that is
   * 0x98B8D8.
   */
  public static int lighten(int color) {
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);
    
    r = Math.min(r + 120, 255);
    g = Math.min(g + 120, 255);
    b = Math.min(b + 120, 255);
    
    // Alpha stays zero; callers add it
    return (r << 16) | (g << 8) | b;
  }
  
  /**
   * Both colours are forced opaque; the original colour is at the bottom and its lightened form at
   * the top.
   */
  public static Drawable createGradient(int bgColor) {
    return new GradientDrawable(
        GradientDrawable.Orientation.BOTTOM_TOP,
        new int[] { bgColor | 0xff000000, lighten(bgColor) | 0xff000000 });
  }
  
  private synchronized void putBitmap(String key, Bitmap bitmap) {
    // While the map holds more than 600 entries, the entry with the smallest lastUsed is removed,
    // one per pass, before the new bitmap is added.
    while (cache.size() > 0 && cache.size() > 600) {
      int minTime = 0;
      String oldestKey = null;
      for (String k : (Set<String>)cache.keySet()) {
        if (oldestKey == null || ((CacheEntry)cache.get(k)).lastUsed < minTime) {
          minTime = ((CacheEntry)cache.get(k)).lastUsed;
          oldestKey = k;
        }
      }
      cache.remove(oldestKey);
    }
    CacheEntry cachedItem = (CacheEntry)cache.get(key);
    // A photo entry holding a single bitmap is replaced when the widths match. Otherwise it
    // becomes a variant set holding both widths and its bitmap field is cleared, which
    // getSizedBitmap reads as a signal to search the variants.
    if (isPhotoKey(key) && cachedItem != null && cachedItem.bitmap != null) {
      if (cachedItem.bitmap.getWidth() == bitmap.getWidth()) {
        cachedItem.bitmap = bitmap;
      } else {
        cachedItem.variants = new HashSet<Bitmap>();
        cachedItem.variants.add(cachedItem.bitmap);
        cachedItem.variants.add(bitmap);
        cachedItem.bitmap = null;
      }
    } else if (isPhotoKey(key) && cachedItem != null) {
      for (Iterator<Bitmap> it = cachedItem.variants.iterator(); it.hasNext();) {
        if (it.next().getWidth() == bitmap.getWidth()) {
          it.remove();
        }
      }
      cachedItem.variants.add(bitmap);
    } else {
      // Non-photo keys, and photo keys seen for the first time, get a fresh entry stamped with the
      // current generation, replacing whatever was stored.
      cachedItem = new CacheEntry();
      cachedItem.lastUsed = generation;
      cachedItem.bitmap = bitmap;
      cache.put(key, cachedItem);
    }
  }
  
  /**
   * The user id sent is the number after "photo_"; Integer.parseInt throws if that suffix is not
   * numeric. Only the first request goes out until the flag is cleared.
   */
  private void requestPhoto(String key, int scaleHint, boolean hasDefault) {
    if (!photoRequested && activity.networkClient.isLoggedIn()) {
      photoRequested = true;
      requestedPhotoSize = scaleHint;
      photoDefaultSize = hasDefault;
      int userId = Integer.parseInt(key.substring("photo_".length()));
      activity.networkClient.requestPhoto(userId, scaleHint);
    }
  }
  
  /**
   * Builds a two-state button drawable: the round_button mask with the icon centred on it, and for
   * the pressed state the same image with round_button_light layered on top.
   */
  public Drawable loadIcon(String drawableKey) {
    Bitmap bitmap = getBitmap(drawableKey);
    Bitmap mask = getBitmap("round_button");
    Bitmap masked = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
    DrawContext g = new DrawContext(new Canvas(masked));
    // 0xff00ff has a zero alpha byte, so the buffer starts fully transparent.
    masked.eraseColor(0xff00ff);
    // 20 = top-left anchor, 3 = centered anchor
    g.drawImage(mask, 0, 0, 20);
    g.drawImage(bitmap, mask.getWidth()/2, mask.getHeight()/2, 3);

    BitmapDrawable normal = new BitmapDrawable(activity.getResources(), masked);
    BitmapDrawable pressed = new BitmapDrawable(activity.getResources(), getBitmap("round_button_light"));
    StateListDrawable sld = new StateListDrawable();
    sld.addState(new int[] { android.R.attr.state_pressed }, new LayerDrawable(new Drawable[] { normal, pressed }));
    sld.addState(StateSet.WILD_CARD, normal);
    return sld;
  }
  
  public Bitmap getBitmap(String key) {
    return getSizedBitmap(key, 0);
  }
  
  /**
   * Photo lookups accept an exact width or the nearest usable larger one; with requestedSize 0 the
   * avatar frame width is used, and the result is scaled and cached at that width. Non-photo keys
   * ignore requestedSize and return the single cached or freshly decoded bitmap.
   */
  public synchronized Bitmap getSizedBitmap(String key, int requestedSize) {
    if (cache == null) {
      cache = new HashMap(600);
    }

    boolean isPhoto = isPhotoKey(key);
    boolean defaultSize = false;
    if (isPhoto) {
      if (requestedSize == 0) {
        requestedSize = getBitmap("ramka_avatar").getWidth();
        defaultSize = true;
      }
    }

    CacheEntry cachedItem = (CacheEntry)cache.get(key);
    Bitmap foundBitmap = null;
    if (cachedItem != null) {
      cachedItem.lastUsed = generation;
      // Non-photo entries return here on any hit, since putBitmap always gives them a bitmap.
      if (cachedItem.bitmap != null && (!isPhoto || requestedSize == cachedItem.bitmap.getWidth())) {
        return cachedItem.bitmap; 
      }
      // The search starts from the single bitmap when it is at least as wide. Among wider
      // variants, the loop keeps the smallest for an explicit size and the largest for the default
      // size. With variants 80, 120 and 200 and a request of 100, an explicit request returns 120
      // unscaled, while a default request scales 200 down to 100.
      if (cachedItem.bitmap != null && requestedSize <= cachedItem.bitmap.getWidth()) {
        foundBitmap = cachedItem.bitmap;
      }
      if (cachedItem.variants != null) {
        for (Bitmap bmp: (Set<Bitmap>)cachedItem.variants) {
          if (bmp.getWidth() == requestedSize) {
            return bmp;
          }
          if (bmp.getWidth() > requestedSize) {
            if (foundBitmap == null || (!defaultSize && bmp.getWidth() < foundBitmap.getWidth()) || (defaultSize && bmp.getWidth() > foundBitmap.getWidth())) {
              foundBitmap = bmp;
            }
          }
        }
      }
    }

    if (isPhoto && foundBitmap != null) {
      if (defaultSize) {
        Bitmap resized = Bitmap.createScaledBitmap(foundBitmap, requestedSize, requestedSize, true);
        putBitmap(key, resized);
        return resized;
      }
      return foundBitmap;
    } else if (isPhoto) {
      requestPhoto(key, requestedSize, defaultSize);
      return getBitmap("ramka_avatar");
    } else {
      // Decoding failures, including errors, return null and leave the cache unchanged.
      try {
        Bitmap decoded = decodeAsset(key);
        if (decoded != null) {
          putBitmap(key, decoded);
        }
        return decoded;
      } catch (Throwable e) {
        return null;
      }
    }
  }

  public boolean isPhotoRequested() {
    return photoRequested;
  }

  /**
   * An entry holds either one bitmap or, for photos stored at several widths, a set of variants
   * with bitmap null.
   */
  static class CacheEntry {
    Bitmap bitmap;
    Set variants;
    int lastUsed;
  }

  /**
   * Stamp copied into lastUsed on each lookup and insert; releaseMemory keeps entries stamped
   * within 100 of it unless forced.
   */
  public int generation;
  public Paint paint;
  private static final String PHOTO_PREFIX = "photo_";
  protected static final String DARK_PREFIX = "DARK_";
  
  /**
   * Loads "<filename>.png" through the asset loader and returns null when it has no bytes.
   */
  public Bitmap decodeAsset(String filename) {
    ByteBlock fileData = activity.assetLoader.loadFile(filename + ".png");
    if (fileData.data == null || fileData.data.length == 0) {
      return null;
    }
    int scaledWidth, scaledHeight;
    Bitmap decoded = BitmapFactory.decodeByteArray(fileData.data, 0, fileData.data.length);
    int columns, rows;
    // Card atlases other than cards_back are treated as a grid of columnCount() by getRowCount()
    // cells, so each cell scales to a whole number of pixels and the grid stays even.
    if (!filename.startsWith("cards_") || filename.equals("cards_back")) {
      columns = 1; 
      rows = 1;
    } else {
      columns = columnCount();
      rows = getRowCount(filename);
    }
    // For a 1300-pixel-wide, 13-column atlas, the 100-pixel cell goes through
    // TableSeatFragment.scaledSize with the file's designSize; if that yields 75, the atlas
    // becomes 975 wide. Math.max keeps each side at least 1.
    scaledWidth = Math.max(1, TableSeatFragment.scaledSize(decoded.getWidth()/columns, fileData.designSize) * columns);
    scaledHeight = Math.max(1, TableSeatFragment.scaledSize(decoded.getHeight()/rows, fileData.designSize) * rows);
    // The subclass learns the scaled atlas size here, so its cell size matches the bitmap this
    // method returns.
    if (filename.startsWith("cards_") && !filename.equals("cards_back")) {
      setCardSize(filename, scaledWidth, scaledHeight);
    }
    if (scaledWidth != decoded.getWidth() || scaledHeight != decoded.getHeight()) {
      Bitmap scaled = Bitmap.createScaledBitmap(decoded, scaledWidth, scaledHeight, true);
      decoded = scaled;
    }
    return decoded; 
  }
  
  public boolean isPhotoKey(String key) {
    return key.startsWith(PHOTO_PREFIX);
  }
  
  public void refreshPhoto(int seatIndex) {
    removePhoto(PHOTO_PREFIX + seatIndex);
    activity.showScreenWithCode(Screen.PLAYER_CHANGES, seatIndex);
  }
  
  /**
   * Decodes downloaded photo bytes at the size the outstanding request asked for and stores the
   * result for the seat; null bytes or any failure store the bare avatar frame instead.
   */
  public void setPhotoFromBytes(int seatIndex, byte[] bytes) {
    Bitmap bmp = null;
    if (bytes != null) {
      try {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int width = options.outWidth;
        int height = options.outHeight;
        int photoSize = getBitmap("ramka_avatar").getWidth();
        int requestedSize = requestedPhotoSize;
        // An explicit request smaller than the frame is raised to the frame width when the source
        // is at least that wide.
        if (requestedSize < photoSize && !photoDefaultSize && photoSize <= width) {
          requestedSize = photoSize;
        }
        options.inJustDecodeBounds = false;
        int sampleSize = 1;
        // Sample sizes double until both sides are below twice the target. For an 800×600 photo
        // and a target of 100, sizes 1, 2 and 4 are rejected (200 is not below 200), and 8 decodes
        // at 100×75. An OutOfMemoryError moves on to the next sample size, and the loop ends once
        // the sample size reaches either side.
        while (bmp == null && sampleSize < width && sampleSize < height) {
          if (width/sampleSize < requestedSize*2 && height/sampleSize < requestedSize*2) {
            try {
              options.inSampleSize = sampleSize;
              bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } catch (OutOfMemoryError oom) {}
          }
          sampleSize *= 2;
        }
        if (bmp != null) {
          // Scaled to a square of the target size regardless of aspect ratio.
          bmp = Bitmap.createScaledBitmap(bmp, requestedSize, requestedSize, true);
        }
      } catch (Exception e) {
        // Ignore.
      }
    }
    setPhoto(seatIndex, bmp);
  }
  
  public synchronized void removeEntry(String key) {
    if (cache == null) {
      return;
    } else {
      cache.remove(key);
    }
  }

  /**
   * An entry is a candidate when it is a non-photo and removeNonPhotos is set, or a photo and
   * removePhotos is set. Without force, candidates used within the last 100 generations stay; at
   * generation 500, lastUsed 400 stays and 399 goes.
   */
  public synchronized void releaseMemory(boolean removeNonPhotos, boolean removePhotos, boolean force) {
    if (cache == null) {
      return;
    }
    for (Iterator i = cache.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry pair = (Map.Entry)i.next();
      if ((!removeNonPhotos || isPhotoKey((String)pair.getKey())) && (!removePhotos || !isPhotoKey((String)pair.getKey()))) {
        continue;
      } if (!force && ((CacheEntry)pair.getValue()).lastUsed >= generation - 100) {
        continue;
      } 
      i.remove();
    }
  }
  
  public void removePhoto(String key) {
    if (!isPhotoKey(key)) {
      // Ignore.
    } else {
      removeEntry(key);
    }
  }

  public void clearPhotoRequest() {
    photoRequested = false;
  }

  public void setPhoto(int seatIndex, Bitmap photo) {
    setPhotoImage(seatIndex, photo, false);
  }

  /**
   * The photo is drawn at its own size and the avatar frame is stretched over it as a square of
   * the photo's width; a null photo stores the frame alone. With replace, the old entry is removed
   * first, so the image starts a new entry instead of being added as another width.
   */
  public void setPhotoImage(int seatIndex, Bitmap photo, boolean replace) {
    Bitmap img;
    if (photo == null) {
      img = getBitmap("ramka_avatar");
    } else {
      int width = photo.getWidth();
      Bitmap buffer = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
      DrawContext g = new DrawContext(new Canvas(buffer));
      buffer.eraseColor(0xff00ff);
      g.drawImage(photo, 0, 0, 20);
      Bitmap frame = getBitmap("ramka_avatar");
      g.canvas.drawBitmap(frame, new Rect(0, 0, frame.getWidth(), frame.getHeight()), new Rect(0, 0, width, width), g.paint);
      img = Bitmap.createBitmap(buffer);
    }
    if (replace) {
      removePhoto("photo_" + seatIndex);
    }
    putBitmap("photo_" + seatIndex, img);
    // Clears the pending request so the next missing photo can be fetched, then tells the screen
    // that the seat changed.
    photoRequested = false;
    activity.showScreenWithCode(Screen.PLAYER_CHANGES, seatIndex);
  }

  /**
   * Number of atlas rows, used only for card atlases in decodeAsset.
   */
  public int getRowCount(String filename) {
    return 4;
  }

  abstract int columnCount();

  public abstract void setCardSize(String key, int width, int height);
}
