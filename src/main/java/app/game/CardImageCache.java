/*
 * Specialises the bitmap cache for card decks laid out as 13 columns by 4 rows. It derives dimmed
 * atlases from "DARK_"-prefixed keys and scales the "cards_3" deck to the dimensions of another
 * deck's atlas. It also remembers the size of one card cell, which drawCard uses to clip out and
 * draw a single card.
 */
package app.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.utils.DrawContext;

public class CardImageCache extends BitmapCache {
  private int cardWidth;
  private int cardHeight;

  
  @Override
  int columnCount() {
    return 13;
  }
  
  public CardImageCache(MainActivity activity) {
    super(activity);
  }

  @Override
  public Bitmap decodeAsset(String key) {
    // The dimmed version draws the normal atlas, then draws it again through a SRC_IN filter,
    // which keeps the image's alpha and paints translucent black over it.
    if (key.startsWith(DARK_PREFIX)) {
      Bitmap img = getBitmap(key.substring(DARK_PREFIX.length()));
      Bitmap copy = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
      DrawContext g = new DrawContext(new Canvas(copy));
      // 20 = top-left anchor
      g.drawImage(img, 0, 0, 20);
      g.paint.setColorFilter(new PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_IN));
      g.drawImage(img, 0, 0, 20);
      g.paint.setColorFilter(null);
      return copy;
    } else if (key.equals("cards_3")) {
      byte[] data = activity.assetLoader.loadFile(key + ".png").data;
      if (data == null || data.length == 0) {
        return null;
      }
      Bitmap hr = BitmapFactory.decodeByteArray(data, 0, data.length);
      int d = GameSettings.deckIndex;
      int width, height;
      Bitmap atlas = getBitmap(key.replace("3", Integer.toString(d < 3 ? d : 0)));
      width = atlas.getWidth();
      height = atlas.getHeight();
      if (width != hr.getWidth() || height != hr.getHeight()) {
        hr = Bitmap.createScaledBitmap(hr, width, height, true);
      }
      return hr;
    }
    return super.decodeAsset(key);
  }
  
  @Override
  public synchronized void releaseMemory(boolean removeNonPhotos, boolean removePhotos, boolean force) {
    // Zeroing the sizes makes the getters recompute them from the atlas on next use.
    cardWidth = cardHeight = 0;
    super.releaseMemory(removeNonPhotos, removePhotos, force);
  }

  @Override
  public void setCardSize(String key, int width, int height) {
    // The atlas size is divided into cells; for 975×400 a card is 75×100.
    cardWidth = width / 13;
    cardHeight = height / 4;
  }
  
  public int getCardHeight() {
    if (cardHeight <= 0) {
      Bitmap atlas = getBitmap("cards_" + GameSettings.deckIndex);
      cardHeight = atlas.getHeight() / 4;
    }
    return cardHeight;
  }
  
  public int getCardWidth() {
    if (cardWidth <= 0) {
      Bitmap atlas = getBitmap("cards_" + GameSettings.deckIndex);
      cardWidth = atlas.getWidth() / 13;
    }
    return cardWidth;
  }
  
  public void drawCard(DrawContext g, int cardIndex, int x, int y, int deck, boolean playable) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    
    // The last card of each suit sits in the first column of the atlas
    int i = cardIndex % 13;
    // For example, cardIndex 25 gives 25 % 13 = 12, so column 0 and row 1; cardIndex 14 gives
    // column 2 and row 1.
    if (i == 12) {
      i = 0;
    } else {
      i++;
    }
    
    // Clips to one cell, then offsets the whole atlas so the chosen cell lands at x, y; the saved
    // clip is restored afterwards.
    g.setClip(x, y, getCardWidth(), getCardHeight());
    // Unplayable cards use the dimmed atlas built by decodeAsset.
    if (!playable) {
      g.drawImage(getBitmap(DARK_PREFIX + "cards_" + deck), x - i*getCardWidth(), y - cardIndex/13 * getCardHeight(), 20);
    } else { 
      g.drawImage(getBitmap("cards_" + deck), x - i*getCardWidth(), y - cardIndex/13 * getCardHeight(), 20);
      if (!playable) {
        g.paint.setColorFilter(new PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_IN));
        g.drawImage(getBitmap("cards_" + deck), x - i*getCardWidth(), y - cardIndex/13 * getCardHeight(), 20);
        g.paint.setColorFilter(null);
      }
    }
    
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
}
