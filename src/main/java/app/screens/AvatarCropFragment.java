/*
 * Lets the user pan and pinch-zoom a picture from a content Uri under a square crop area whose
 * side is half the shorter screen dimension, then encodes the chosen square as an avatar of at
 * most 200 pixels and hands it to the network client. onAfterLayout sizes the square and starts
 * loadBitmap on a new thread, which decodes progressively finer subsampled copies into the shared
 * bitmap field, while onTouchEvent updates scale and offsets that onDrawOverlay reads each frame.
 * The OK button only sets saveRequested; onFrameTick then runs saveAvatar, which leaves the screen
 * through notifyAvatarReady on the UI thread. The finished flag set by onBackPressed stops further
 * decoding.
 */
package app.screens;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import ads.Screen;
import ads.TableSeatFragment;
import app.game.SettingsFragment;
import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.utils.DrawContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AvatarCropFragment extends TableSeatFragment
{
    /**
     * Screen to return to from onBackPressed; when it is a SettingsFragment it also receives the
     * new avatar bitmap.
     */
    protected Fragment fragment;
    private final Uri uri;
    /**
     * Screen pixels per pixel of the full-resolution, rotated image, so imageWidth * scale is the
     * displayed width whatever sample size the current bitmap was decoded at.
     */
    private double scale;
    /**
     * Scale when the current set of fingers went down; the pinch ratio multiplies this value
     * rather than the live scale.
     */
    private double startScale;
    /**
     * Position of the image's top-left corner relative to the crop square's top-left corner, in
     * screen pixels; clampOffsets keeps it zero or negative while the image covers the square.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Offsets at the start of the gesture; every move event adds its total displacement to these,
     * so errors from integer rounding do not build up.
     */
    private int dragStartOffsetX;
    private int dragStartOffsetY;
    /**
     * Finger positions at gesture start: two ints for one finger, four for two fingers, null when
     * the gesture began on a button or no finger remains.
     */
    private int[] touchPoints;

	/**
	 * Size of the full-resolution image as displayed, that is, with width and height swapped for a
	 * 90 or 270 degree rotation.
	 */
	private int imageWidth;
	private int imageHeight;
    /**
     * Clockwise rotation in degrees from the Exif data, reduced to 0, 90, 180 or 270.
     */
    private int rotation;
    private int circleSize;
    /**
     * Finest inSampleSize loadBitmap decodes down to; 1 means full resolution, and onDrawOverlay
     * raises it after a failed draw.
     */
    private int sampleSize = 1;
    /**
     * Set once the first decode has fitted scale and offsets; the OK button and requestRedraw's
     * rescaling wait for it.
     */
    private boolean sized = false;
    private boolean finished = false;
    private boolean saveRequested = false;

    /**
     * Written by the loader thread and read by drawing and saving, which copy it to a local first
     * so one pass sees a single bitmap.
     */
    private Bitmap bitmap;

    public AvatarCropFragment(Fragment fragment, Uri uri)
    {
        super();
        this.fragment = fragment;
        this.uri = uri;
    }

    /**
     * Back button sits at the left edge with the same margin the OK button keeps from the right
     * edge; both share the bottom row from buttonY.
     */
    private int backButtonX()
    {
        return scaledSize(2, 480);
    }

    private int okButtonX()
    {
        return screenWidth - roundButtonWidth() - scaledSize(2, 480);
    }

    private int buttonY()
    {
        return screenHeight - roundButtonHeight() - scaledSize(2, 480);
    }

    /**
     * Keeps the crop square covered: offsets are at most 0 so the left and top edges stay outside
     * the square, and at least circleSize minus the scaled size so the right and bottom edges do
     * too. Example: circleSize 500, imageWidth 1000, scale 1 allows offsetX from -500 to 0. The
     * max is applied last, so an image narrower than the square ends with a positive offset.
     */
    private void clampOffsets()
    {
        offsetX = Math.min(offsetX, 0);
        offsetY = Math.min(offsetY, 0);
        offsetX = Math.max(offsetX, circleSize - (int)(imageWidth * scale));
        offsetY = Math.max(offsetY, circleSize - (int)(imageHeight * scale));
    }

    /**
     * Stretches the whole frame image over the given rectangle.
     */
    private void drawFrame(DrawContext dc, int left, int top, int width, int height)
    {
        Bitmap image = activity.images.getBitmap("ramka_avatar");
        Rect rectS = new Rect(0, 0, image.getWidth(), image.getHeight());
        Rect rectD = new Rect(left, top, left + width, top + height);
        dc.canvas.drawBitmap(image, rectS, rectD, dc.paint);
    }

    /**
     * Opens its own stream for the Exif reader; any failure gives a rotation of 0.
     */
    private int readRotation(Uri uri)
    {
    try
    {
        InputStream stream = activity.getContentResolver().openInputStream(uri);
        return ExifOrientation.readOrientation(stream);
    } catch (Throwable ignore) { } // just in case
    return 0;
    }

    /**
     * Looks up the image under the current player's avatar key for the settings screen, then
     * leaves this screen.
     */
    private void notifyAvatarReady()
    {
        if (fragment instanceof SettingsFragment)
            ((SettingsFragment)fragment).setAvatarImage(activity.images.getBitmap(activity.networkClient.getAvatarKey(activity.networkClient.myPlayerId())));
        onBackPressed();
    }

    /**
     * Runs on a background thread. A bounds-only decode gives the size, then the image is decoded
     * at a coarse power-of-two sample size and again at each halved size down to sampleSize, each
     * finer result replacing the displayed bitmap. When sampleSize is above 1 the loop decodes
     * just once at that size.
     */
    private void loadBitmap()
    {
    try
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        rotation = readRotation(uri);
        InputStream stream = activity.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(stream, null, options);
        stream.close();
        if ((rotation > 0) && ((rotation % 90) != 0)) { // ignore rotations that are not multiples of 90 degrees
            rotation = 0;
        }
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;
        if ((rotation == 90) || (rotation == 270))
        { // swap width and height to get proper sample size for rotated bitmap
            int t = imageWidth;
            imageWidth = imageHeight;
            imageHeight = t;
        }
        int size = Math.max(1, sampleSize); // load first at low quality
        if (sampleSize <= 1)
        {
            // Example: circleSize 500 and a 4000x3000 image give size 4, since 500 * 2 * 4 = 4000
            // is no longer smaller; decodes then run at 4, 2 and 1.
            while (circleSize * 2 * size < Math.max(imageWidth, imageHeight))
                size *= 2;
        }
        options.inJustDecodeBounds = false;
        // Each pass opens a fresh stream because decodeStream consumes it; finished stops
        // refinement once the screen is left.
        while ((size >= sampleSize) && !finished)
        {
            try
            {
                options.inSampleSize = size;
                stream = activity.getContentResolver().openInputStream(uri);
                Bitmap result = BitmapFactory.decodeStream(stream, null, options);
                stream.close();
                if (result != null)
                {
                    if (rotation > 0)
                    {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        // BitmapFactory does not apply the Exif rotation, so the decoded pixels
                        // are rotated here to match imageWidth and imageHeight.
                        result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
                    }
                    result.setDensity(0); // disable density scaling
                    if (size >= sampleSize)
                    {
                        // A square bitmap skips this; otherwise the stored dimensions are
                        // re-aligned with the decoded bitmap's portrait or landscape shape.
                        if ((result.getWidth() != result.getHeight()) && ((imageWidth < imageHeight) != (result.getWidth() < result.getHeight())))
                        { // revert width and height
                            int t = imageWidth;
                            imageWidth = imageHeight;
                            imageHeight = t;
                        }
                        if (!sized)
                        { // first decoded image: fit it to the crop circle and center it
                            // Example: circleSize 500 and a 4000x3000 image give scale 500 / 3000
                            // ≈ 0.1667, offsetX = (int)(500 - 666.7) / 2 = -83 and offsetY 0, so
                            // the shorter side fills the square and the longer is centered.
                            // Math.max(1, ...) avoids dividing by zero.
                            scale = (double) circleSize / Math.max(1, Math.min(imageWidth, imageHeight));
                            offsetX = (int)(circleSize - imageWidth * scale) / 2;
                            offsetY = (int)(circleSize - imageHeight * scale) / 2;
                            bitmap = result;
                            sized = true;
                        } else if (!finished)
                        {
                            bitmap = result;
                        }
                        redrawNeeded = true;
                    }
                }
            }
            catch (OutOfMemoryError ignore)
            {
                break;
            }
            size /= 2;
        }
    }
    catch (Throwable ignore) { } // just in case
    }

    /**
     * Converts the crop square to full-resolution pixels: origin (xx, yy) and side dd. Example:
     * offsetX -83, scale 0.1667, circleSize 500 give xx 498 and dd 3000. sc is how much the
     * displayed bitmap is subsampled, e.g. 4000 / 1000 = 4.
     */
    private void saveAvatar()
    {
        int xx = (int) (-offsetX / scale);
        int yy = (int) (-offsetY / scale);
        int dd = (int) (circleSize / scale);
        final Bitmap source = bitmap;
        final float sc = (float) Math.max(imageWidth, imageHeight) / Math.max(source.getWidth(), source.getHeight());
        Bitmap result = null;
        // Re-decoding from the file only happens when the bitmap is subsampled (sc above 1) and
        // the square covers fewer than 400 of its pixels; e.g. dd 3000 with sc 4 is 750 pixels, so
        // the displayed bitmap is cropped instead.
        if ((dd / sc < 400.0) && (sc > 1.0f))
        { // decode the crop region from the original file for better quality
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            int ss = 1;
            // Example: dd 1200 gives ss 2, so the decoded square is about 600 pixels.
            while (dd / ss > 800) // limit the decoded region size
                ss *= 2;
            try
            {
                options.inSampleSize = ss;
                int iw = imageWidth;
                int ih = imageHeight;
                // The region decoder sees the file's stored orientation, so the displayed
                // dimensions are swapped back.
                if ((rotation == 90) || (rotation == 270))
                { // swap width and height to get proper region sub-image
                    int t = iw;
                    iw = ih;
                    ih = t;
                }
                InputStream stream = activity.getContentResolver().openInputStream(uri);
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(stream, true);
                int d = Math.min(dd, Math.min(iw, ih)); // square side limited by the image size
                int x0, y0;
                // Example for 90 degrees with ih 3000 and d 1000: a displayed origin (500, 200)
                // maps to x0 = 200 and y0 = 3000 - 500 - 1000 = 1500.
                switch (rotation)
                { // map the crop origin to unrotated image coordinates
                case 90: { x0 = yy; y0 = ih - xx - d; break; }
                case 180: { x0 = iw - xx - d; y0 = ih - yy - d; break; }
                case 270: { x0 = iw - yy - d; y0 = xx; break; }
                default: { x0 = xx; y0 = yy; break; }
                }
                x0 = Math.min(Math.max(0, x0), iw - d); // keep the region inside the image
                y0 = Math.min(Math.max(0, y0), ih - d);
                result = decoder.decodeRegion(new Rect(x0, y0, x0 + d, y0 + d), options);
                decoder.recycle();
                stream.close();
                try
                {
                    // on failure the unrotated region is kept
                    if (rotation > 0)
                    {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        // Rotation and a downscale to at most 200 pixels wide are applied in one
                        // createBitmap call.
                        float sr = Math.min(1.0f, 200f / result.getWidth());
                        matrix.postScale(sr, sr);
                        result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
                    }
                } catch(Throwable t) {}
            }
            catch (Throwable ignore) { } // just in case
        }
        if (result == null)
        { // if bitmap region decoder failed
            Matrix matrix = new Matrix();
            float side = dd / sc;
            float sr = Math.min(1.0f, 200f / side);
            matrix.postScale(sr, sr);
            result = Bitmap.createBitmap(source, (int) (xx / sc), (int) (yy / sc), (int) side, (int) side, matrix, true);
        }
        if (result.getWidth() > 200)
        { // downscale instead in case of overshooting
            result = Bitmap.createScaledBitmap(result, 200, 200, true);
        }
        result.setDensity(0); // disable density scaling
        boolean success = false;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG is tried only for bitmaps without alpha; if it fails or throws, the stream is reset
        // and PNG is written instead.
        if (!result.hasAlpha()) try
        {
            success = result.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (Exception ex) { stream = new ByteArrayOutputStream(); }
        if (!success)
            result.compress(Bitmap.CompressFormat.PNG, 50, stream);
        byte[] bytes = stream.toByteArray();
        // When not connected the bytes are kept on the network client rather than sent.
        if (activity.networkClient.smartFox.isConnected())
            activity.networkClient.sendAvatar(bytes);
        else
            activity.networkClient.avatarBytes = bytes;
        // The local copy of the player's photo is sized to the frame image's height.
        int height = getImageHeight("ramka_avatar");
        activity.images.setPhotoImage(activity.networkClient.myPlayerId(), Bitmap.createScaledBitmap(result, height, height, true), true);
        // Cleared so the next frame tick does not save again.
        saveRequested = false;
        // notifyAvatarReady changes screens, so it is posted to the UI thread.
        activity.runOnUiThread(() -> AvatarCropFragment.this.notifyAvatarReady());
    }

    @Override
    public void onAfterLayout()
    {
        super.onAfterLayout();
        // circleSize must be set before the loader starts, since it picks the first sample size
        // and the initial fit from it.
        circleSize = Math.min(screenWidth, screenHeight) / 2;
        new Thread(() -> AvatarCropFragment.this.loadBitmap()).start();
    }

    @Override
    public void onTouchEvent(MotionEvent event)
    {
        super.onTouchEvent(event);
        int action = event.getActionMasked();
        // Whenever the set of fingers changes, the gesture restarts from the current offsets and
        // scale so the image does not jump.
        if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN) || (action == MotionEvent.ACTION_POINTER_UP))
        {
            dragStartOffsetX = offsetX;
            dragStartOffsetY = offsetY;
            // A single finger on either button sets touchPoints to null, which the ACTION_UP
            // branch treats as a button click.
            if ((event.getPointerCount() == 1) && (isInsideRoundButton(okButtonX(), buttonY()) || isInsideRoundButton(backButtonX(), buttonY())))
            {
                touchPoints = null;
                return;
            }
            startScale = scale;
            // A lifted finger still counts in this event, so the fingers that stay are taken.
            int lifted = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
            // Example: with three fingers and index 0 lifted, indices 1 and 2 are used; with index
            // 1 lifted, 0 and 2; with index 2 lifted, 0 and 1.
            int first = (lifted == 0) ? 1 : 0, second = (lifted == 0 || lifted == 1) ? 2 : 1;
            int count = event.getPointerCount() - ((lifted >= 0) ? 1 : 0);
            if (count > 1)
                touchPoints = new int[]{(int) event.getX(first), (int) event.getY(first), (int) event.getX(second), (int) event.getY(second)};
            else if (count == 1)
                touchPoints = new int[]{(int) event.getX(first), (int) event.getY(first)};
            else
                touchPoints = null;
        }
        if ((action == MotionEvent.ACTION_UP) && (touchPoints == null))
        { // clicked over button
            // OK only works once the first bitmap is sized, and the save itself waits for the next
            // frame tick.
            if (isInsideRoundButton(okButtonX(), buttonY()) && sized)
                saveRequested = true;
            if (isInsideRoundButton(backButtonX(), buttonY()))
                onBackPressed();
            return;
        }
        if ((touchPoints != null) && (touchPoints.length == 2) && (event.getPointerCount() == 1))
        { // scroll
            // One finger: the offset is the start offset plus the total displacement since the
            // finger went down.
            offsetX = dragStartOffsetX + (int) event.getX(0) - touchPoints[0];
            offsetY = dragStartOffsetY + (int) event.getY(0) - touchPoints[1];
            clampOffsets();
        }
        else if ((touchPoints != null) && (touchPoints.length == 4) && (event.getPointerCount() > 1))
        { // scroll and rescale
            int ax = (int) event.getX(1) - (int) event.getX(0);
            int ay = (int) event.getY(1) - (int) event.getY(0);
            int bx = touchPoints[2] - touchPoints[0];
            int by = touchPoints[3] - touchPoints[1];
            // Ratio of the current to the starting finger distance times startScale; example:
            // fingers 200 pixels apart moving to 300 give 1.5 times startScale. Math.max(1.0, ...)
            // avoids dividing by zero when both fingers started at one point.
            double scale1 = Math.sqrt(ax * ax + ay * ay) / Math.max(1.0, Math.sqrt(bx * bx + by * by)) * startScale;
            // The lower bound keeps both scaled sides at least circleSize.
            scale = Math.max(scale1, Math.max((double)circleSize / imageWidth, (double)circleSize / imageHeight));
            int x0 = (screenWidth - circleSize) / 2;
            int y0 = (screenHeight - circleSize) / 2;
            // Zooms about the fingers' midpoint: the image point under the starting midpoint,
            // measured from the square's screen origin x0, is scaled by scale / startScale and
            // placed under the current midpoint.
            offsetX = (int) (
                (dragStartOffsetX + x0 - (touchPoints[0] + touchPoints[2]) / 2) * scale / startScale +
                (event.getX(0) + event.getX(1)) / 2.0f -
                x0);
            offsetY = (int) (
                (dragStartOffsetY + y0 - (touchPoints[1] + touchPoints[3]) / 2) * scale / startScale +
                (event.getY(0) + event.getY(1)) / 2.0f -
                y0);
            clampOffsets();
        }
    }

    @Override
    public void onDrawOverlay(DrawContext dc)
    {
        drawBackgroundGradient(dc);
        // Shared fields are copied once so changes from the loader thread or touches do not mix
        // within one frame.
        final int xx = offsetX;
        final int yy = offsetY;
        final double ss = scale;
        final Bitmap image = bitmap;
        if (image != null)
        { // paint in the middle
            int x0 = (screenWidth - circleSize) / 2;
            int y0 = (screenHeight - circleSize) / 2;
            Rect rectS = new Rect(0, 0, image.getWidth(), image.getHeight());
            // The bitmap is stretched to the full-resolution size times scale, so every sample
            // size fills the same rectangle.
            Rect rectD = new Rect(x0 + xx, y0 + yy, x0 + xx + (int) (imageWidth * ss), y0 + yy + (int) (imageHeight * ss));
            boolean outOfMemory = true;
            try
            {
                dc.canvas.drawBitmap(image, rectS, rectD, dc.paint);
                outOfMemory = false;
            } catch (Throwable e) { }
            dc.paint.setColor(0x60000000);
            // Four translucent strips darken the parts of the image outside the crop square; for
            // example the left strip is -xx pixels wide.
            dc.fillRect(x0 + xx, y0 + yy, -xx, (int) (imageHeight * ss)); // left
            dc.fillRect(x0, y0 + yy, circleSize, -yy); // top
            dc.fillRect(x0, y0 + circleSize, circleSize, yy + (int) (imageHeight * ss) - circleSize); // bottom
            dc.fillRect(x0 + circleSize, y0 + yy, xx + (int) (imageWidth * ss) - circleSize, (int) (imageHeight * ss)); // right
            dc.setTransparency(0);
            drawFrame(dc, x0, y0, circleSize, circleSize);
            // When drawing threw, sampleSize becomes twice the current subsampling and the image
            // is reloaded; example: imageWidth 4000 and bitmap width 2000 give sampleSize 4.
            if (outOfMemory && !finished && (sampleSize < imageWidth / image.getWidth() * 2))
            { // drawing failed: reload with a larger sample size
                sampleSize = Math.max(sampleSize, imageWidth / image.getWidth() * 2);
                new Thread(() -> AvatarCropFragment.this.loadBitmap()).start();
            }
        }
        drawRoundButton(dc, "key_OK", okButtonX(), buttonY());
        drawRoundButton(dc, "key_back", backButtonX(), buttonY());
    }

    @Override
    public boolean onBackPressed()
    {
        // Set first so a running loader stops refining.
        finished = true;
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return true;
        // Without a return screen or a connection, the menu screen is shown and then the online
        // screen.
        if ((fragment == null) || !activity.networkClient.smartFox.isConnected())
        { // not connected: return to the online screen through the menu
            activity.showScreen(Screen.MENU);
            activity.showScreen(Screen.ONLINE);
        }
        else
        {
            activity.screenRouter.pushScreen(fragment);
        }
        return true;
    }

    @Override
    public void requestRedraw()
    {
        int oldSize = circleSize;
        circleSize = Math.min(screenWidth, screenHeight) / 2;
        // When the screen size changes, offsets and scale are resized in proportion so the same
        // part of the image stays in the square; example: 500 to 400 turns offsetX -100 into -80
        // and scale 0.2 into 0.16.
        if ((circleSize != oldSize) && sized)
        {
            offsetX = offsetX * circleSize / oldSize;
            offsetY = offsetY * circleSize / oldSize;
            scale = scale * circleSize / oldSize;
        }
        redrawNeeded = true;
    }

    @Override
    public void onFrameTick(int deltaMs)
    {
        // saveAvatar runs on whichever thread calls onFrameTick, not on the loader thread.
        if (saveRequested)
        {
            saveAvatar();
        }
    }
}
