/*
 * Robolectric tests for CardImageCache and ExifOrientation. The cache tests build MainActivity,
 * decode the raw PNG from assetLoader as a reference, and compare it with what getBitmap returns
 * after scaling with TableSeatFragment.scaledSize. They set the static GameSettings.deckIndex and
 * the cache's generation counter directly to pick the deck and to age bitmaps. The Exif test
 * builds a minimal JPEG byte by byte and checks the rotation that readOrientation returns.
 */
package app.game;

import static com.cyvanor.hearts.Host.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ads.AssetLoader;
import ads.TableSeatFragment;

import app.screens.ExifOrientation;

import com.cyvanor.hearts.MainActivity;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's images: loaded by name from the assets, scaled to the screen, cached, and released. */
@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {
  private static Bitmap asset(MainActivity activity, String name) {
    // loadFile returns the raw file bytes; decoding them here gives the unscaled size to compare
    // against.
    byte[] png = activity.assetLoader.loadFile(name + ".png").data;
    return BitmapFactory.decodeByteArray(png, 0, png.length);
  }

  @Test
  public void imagesLoadByNameScaledToTheScreenAndTheCardSheetIsCutInto13By4() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    run(300);
    CardImageCache images = activity.images;
    // The assets are drawn for a 480-px short side: each image is scaled by the screen's size.
    Bitmap original = asset(activity, "key_settings");
    Bitmap icon = images.getBitmap("key_settings");
    int width = TableSeatFragment.scaledSize(original.getWidth(), AssetLoader.DESIGN_SIZE);
    assertEquals(width, icon.getWidth());
    assertEquals(TableSeatFragment.scaledSize(original.getHeight(), AssetLoader.DESIGN_SIZE), icon.getHeight());
    // A second request returns the cached object instead of loading again.
    assertSame(icon, images.getBitmap("key_settings"));
    assertNull(images.getBitmap("no_such_image"));
    // A missing asset gives null data from loadFile and a null bitmap from getBitmap.
    assertNull(activity.assetLoader.loadFile("no_such_image.png").data);

    // A card sheet is scaled per card, so it stays 13 columns by 4 rows of whole cards.
    GameSettings.deckIndex = 1;
    Bitmap sheet = asset(activity, "cards_1");
    Bitmap cards = images.getBitmap("cards_1");
    // Cards are scaled one at a time and then multiplied back. If each card scales to 59 px, the
    // sheet is 13 × 59 = 767 wide, so every card stays whole.
    assertEquals(TableSeatFragment.scaledSize(sheet.getWidth() / 13, AssetLoader.DESIGN_SIZE) * 13, cards.getWidth());
    assertEquals(TableSeatFragment.scaledSize(sheet.getHeight() / 4, AssetLoader.DESIGN_SIZE) * 4, cards.getHeight());
    assertEquals(cards.getWidth() / 13, images.getCardWidth());
    assertEquals(cards.getHeight() / 4, images.getCardHeight());
    // The large deck is drawn at the size of the deck chosen (or of deck 0), and the dark copy at the same size.
    GameSettings.deckIndex = 3;
    assertEquals(cards.getWidth(), images.getBitmap("cards_3").getWidth());
    assertEquals(cards.getHeight(), images.getBitmap("DARK_cards_1").getHeight());
    // deckIndex is static, so it is set back to 0 for the other tests.
    GameSettings.deckIndex = 0;
  }

  @Test
  public void releaseMemoryDropsTheKindsAskedForThatWentUnusedForMoreThan100Frames() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    run(300);
    CardImageCache images = activity.images;
    // generation counts frames; setting it here places every use below at a known frame.
    images.generation = 1000;
    Bitmap heart = images.getBitmap("heart");
    images.setPhotoFromBytes(7, activity.assetLoader.loadFile("avatar3.png").data);
    Bitmap photo = images.getBitmap("photo_7");
    // The photo is scaled to the avatar frame's width.
    assertEquals(images.getBitmap("ramka_avatar").getWidth(), photo.getWidth());

    // Used within the last 100 frames (the frame loop counts them too): kept, unless forced.
    images.generation = 1050;
    // Both were used at frame 1000, only 50 frames ago, and nothing is forced, so both stay.
    images.releaseMemory(true, true, false);
    assertSame(heart, images.getBitmap("heart"));
    assertSame(photo, images.getBitmap("photo_7"));

    // Only the kinds asked for go: images first, photos stay.
    images.generation = 1300;
    // At 1300 the last use is 300 frames back; only images are asked for, so heart reloads and the
    // photo stays.
    images.releaseMemory(true, false, false);
    assertSame(photo, images.getBitmap("photo_7"));
    Bitmap reloaded = images.getBitmap("heart");
    assertNotSame(heart, reloaded);
    assertNotNull(reloaded);

    // Forced, photos go too; a photo no longer held shows the frame.
    images.releaseMemory(false, true, true);
    assertSame(reloaded, images.getBitmap("heart"));
    // A dropped photo falls back to the avatar frame bitmap itself.
    assertSame(images.getBitmap("ramka_avatar"), images.getBitmap("photo_7"));
  }

  /** A JPEG start, a JFIF segment to skip, then an Exif segment whose first IFD holds the orientation. */
  private static int orientation(boolean littleEndian, int value) {
    byte[] jfif = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 4, 1, 2};
    byte[] tiff = littleEndian
        ? new byte[] {'I', 'I', 42, 0, 8, 0, 0, 0, 2, 0, 0, 1, 3, 0, 1, 0, 0, 0, 9, 0, 0, 0, 0x12, 1, 3, 0, 1, 0, 0, 0, (byte) value, 0, 0, 0}
        : new byte[] {'M', 'M', 0, 42, 0, 0, 0, 8, 0, 2, 1, 0, 0, 3, 0, 0, 0, 1, 0, 9, 0, 0, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) value, 0, 0};
    // 10 is the size of app1 below: marker, length and Exif header.
    byte[] jpeg = new byte[jfif.length + 10 + tiff.length];
    System.arraycopy(jfif, 0, jpeg, 0, jfif.length);
    // A JPEG segment's length counts its own 2 length bytes, then the 6-byte Exif header, then the
    // TIFF data.
    int length = 2 + 6 + tiff.length;
    // The length is written high byte first, as JPEG stores it.
    byte[] app1 = {(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length, 'E', 'x', 'i', 'f', 0, 0};
    System.arraycopy(app1, 0, jpeg, jfif.length, app1.length);
    System.arraycopy(tiff, 0, jpeg, jfif.length + app1.length, tiff.length);
    return ExifOrientation.readOrientation(new ByteArrayInputStream(jpeg));
  }

  @Test
  public void aPickedPhotoIsTurnedByItsExifOrientation() {
    assertEquals(90, orientation(false, 6));
    assertEquals(270, orientation(true, 8));
    assertEquals(180, orientation(true, 3));
    // Value 2 is a mirror, not a rotation, so the result is 0.
    assertEquals(0, orientation(false, 2)); // mirrored: not supported
    // A stream that reaches its data with no Exif segment gives 0.
    assertEquals(0, ExifOrientation.readOrientation(new ByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xDA})));
  }
}
