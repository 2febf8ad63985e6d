/*
 * Base fragment for the game screens. It hands the activity's shared gameView to the fragment
 * system and registers itself with the activity's game loop while started. It tracks one touch
 * anchor with snap, drag, release and back flags, which refreshState settles each time it runs.
 * Subclasses fill in the empty frame, layout, touch and overlay hooks. The drawing helpers draw
 * bitmaps from the activity's image cache through a DrawContext, and the text helpers measure with
 * that cache's shared Paint, changing its text size as they go. Static fields hold the screen
 * size, layout size and font sizes shared by all screens, and scaledSize maps a reference size
 * onto the current layout.
 */
package ads;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;
import androidx.fragment.app.Fragment;

import app.game.BitmapCache;
import app.game.CardSizeTable;
import app.game.GameSettings;
import app.screens.SelectionListener;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.DrawContext;

import java.util.Random;

public class TableSeatFragment extends Fragment implements BackHandler, SelectionListener
{
	/**
	 * Set in onCreateView; most helpers read images and network state through it, so they need the
	 * view to have been created.
	 */
	protected MainActivity activity;

	private NinePatchDrawable placeDrawable;

	/**
	 * Current touch point; prevAnchorX/Y hold its value from the last refreshState, and startX/Y
	 * the point where the last snap began.
	 */
	public int anchorX, anchorY;
	/**
	 * Size used by scaledSize; updateLayoutSize sets it from a measured size or falls back to the
	 * screen size.
	 */
	private static int layoutWidth;
	private static int layoutHeight;
	/**
	 * Screen size in pixels, shared by every screen; isPortrait, the background gradient and
	 * updateLayoutSize read it.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Font sizes in pixels, set by loadFontSizes.
	 */
	public static int smallFontSize;
	public static int fontSize;
	public static int largeFontSize;

	/**
	 * Raised by requestRedraw, onStart and refreshState; nothing in this class clears it.
	 */
	public boolean redrawNeeded;
	public long elapsedTime;	
	public int startX, startY;
	public int prevAnchorX, prevAnchorY;
	/**
	 * snapped, released and backPressed are one-shot and cleared by refreshState; dragging stays
	 * set from setAnchorAndSnap until setAnchorAndRelease.
	 */
	public boolean snapped, released, dragging, backPressed;
	public int padBottom;

	private final Random random = new Random();
	
	/**
	 * A square screen counts as portrait.
	 */
	public boolean isPortrait()
	{
		return screenWidth <= screenHeight;
	}
	
	public void setAnchor(int x, int y)
	{
		anchorX = x;
		anchorY = y;
	}

	/**
	 * Starts a drag with all three point pairs on the touch position, so a later refreshState sees
	 * no movement until setAnchor moves the anchor.
	 */
	public void setAnchorAndSnap(int x, int y)
	{
		dragging = true;
		snapped = true;

		anchorX = x;
		anchorY = y;
		prevAnchorX = x;
		prevAnchorY = y;
		startX = x;
		startY = y;
	}

	/**
	 * Ends a drag; the previous and start points keep their values from the snap.
	 */
	public void setAnchorAndRelease(int x, int y)
	{
		dragging = false;
		released = true;

		anchorX = x;
		anchorY = y;
	}

	public void onFrameTick(int deltaMs)
	{
	}

	public void onAfterLayout()
	{		
	}
	
	public void onTouchEvent(MotionEvent event)
	{
	}

	/**
	 * Only records the press and always reports it as handled; refreshState clears the flag, so a
	 * screen has to check it before that call.
	 */
	@Override
	public boolean onBackPressed()
	{
		backPressed = true;
		return true;
	}

	@Override
	public void onSelected(int which)
	{
		// A selection here only requests a redraw.
		requestRedraw();
	}

	/**
	 * Uses the fragment's own view once its layout direction is resolved, otherwise the activity's
	 * gameView.
	 */
	public boolean isLtr()
	{
		View v = getView();
		if (v != null && v.isLayoutDirectionResolved())
			return ViewCompat.getLayoutDirection(v) == ViewCompat.LAYOUT_DIRECTION_LTR;

		MainActivity mainActivity = (MainActivity) getActivity();
		v = mainActivity != null ? mainActivity.gameView : v;
		return ViewCompat.getLayoutDirection(v) == ViewCompat.LAYOUT_DIRECTION_LTR;
	}

	public void requestRedraw()
	{
		redrawNeeded = true;
	}

	//draw_ functions

	public void drawOutlinedText(DrawContext gc, String text, int x,
			int y, int align, int textSize, int textColor, int outlineColor)
	{
		// The outline is the text drawn four times in outlineColor, shifted one pixel left, right,
		// up and down, before the text itself goes on top in textColor.
		gc.setColor(outlineColor);
		drawTextWithSize(gc, text, x - 1, y, align, textSize);
		drawTextWithSize(gc, text, x + 1, y, align, textSize);
		drawTextWithSize(gc, text, x, y - 1, align, textSize);
		drawTextWithSize(gc, text, x, y + 1, align, textSize);
		gc.setColor(textColor);
		drawTextWithSize(gc, text, x, y, align, textSize);
	}

	/**
	 * Changes the shared paint's text size and leaves it set for later draws.
	 */
	public static void drawTextWithSize(DrawContext gc, String text,
			int x, float y, int align, int textSize)
	{
		gc.paint.setTextSize(textSize);
		gc.drawString(text, x, y, align);
	}

	public void drawBackgroundGradient(DrawContext gc)
	{		
		// Vertical gradient from a lightened background colour at the top to the plain background
		// colour at the bottom; OR with 0xFF000000 makes both fully opaque.
		LinearGradient backgroundGradient = new LinearGradient(0, 0, 0, screenHeight,
				0xFF000000 | BitmapCache.lighten(GameSettings.backgroundColor), 
				0xFF000000 | GameSettings.backgroundColor, Shader.TileMode.CLAMP);               
		gc.paint.setShader(backgroundGradient);
    	gc.canvas.drawPaint(gc.paint);			
    	// The intro image is drawn at the screen centre at alpha 20 of 255, then alpha and shader
    	// are reset so later draws with this paint are unaffected.
    	gc.paint.setAlpha(20);
    	drawImage(gc, "intro", screenWidth / 2, screenHeight / 2, 3);
    	gc.paint.setAlpha(255);
    	gc.paint.setShader(null);
	}

	/**
	 * Online seats show the networked player's avatar centred over the name plate width, and
	 * offline seats a fixed avatar image chosen by seat index; the seat name then goes inside the
	 * plate.
	 */
	public void drawPlayerSlot(DrawContext gc, int seat, int startX, int y, boolean online)
	{
		int slotWidth = getImageWidth("place_name_indicator");
		int slotHeight = getImageHeight("ramka_avatar");

		if (online)
		{
			int playerId = activity.networkClient.seatPlayers[seat];
			int dx = startX + (slotWidth - getImageWidth("ramka_avatar")) / 2;
			drawSeatAvatar(gc, playerId, dx, y, true, false, activity);			 
		}
		else
		{
			drawImage(gc, "avatar" + GameSettings.avatarNames[seat], startX + slotWidth / 2, y, 17);
		}

		drawImage(gc, "place_name_indicator", startX, y + slotHeight, 20);
		gc.setColor(0xFFF000);

		int font = fontSize;
		int widthMargin = scaledSize(3, 320);
		int indicatorHeight = getImageHeight("place_name_indicator");
		int maxTextHeight = indicatorHeight - widthMargin - getImageHeight("points_counter_green");

		activity.images.paint.setTextSize(font);
		// Shrinks the font one pixel at a time until ascent plus descent is below the plate height
		// left after the margin and the points_counter_green height, never going under 1.
		while (font > 1 &&
				(-activity.images.paint.getFontMetrics().ascent + activity.images.paint.getFontMetrics().descent) >= maxTextHeight)
		{
			activity.images.paint.setTextSize(--font);
		}

		// The name is shortened to the plate width minus margins on both sides, then drawn centred
		// in x and in the middle of that free plate area in y.
		TableSeatFragment.drawTextWithSize(gc, 
				ellipsize(getSeatName(seat, online), slotWidth - 2*widthMargin - 2 * scaledSize(2, 320), font),
				startX + slotWidth / 2, y + slotHeight + (indicatorHeight - widthMargin - getImageHeight("points_counter_green")) / 2,
				3, font);
	}

	public void onDrawOverlay(DrawContext graphics)
	{
	}

	/**
	 * The highlight is added only while dragging and only when the anchor lies inside this
	 * button's circle.
	 */
	public void drawRoundButton(DrawContext canvas, String backgroundKey, int x, int y)
	{
		drawImage(canvas, "round_button", x, y, 20);
		// The icon sits at the button's centre; (width + 1) / 2 rounds up for odd widths.
		drawImage(canvas, backgroundKey, x + (getImageWidth("round_button") + 1) / 2, y + getImageHeight("round_button") / 2, 3);
		if (dragging && isInsideRoundButton(x, y))
			drawImage(canvas, "round_button_light", x, y, 20);
	}

	public void drawImage(DrawContext gc, String key, int x, int y,
			int anchor)
	{
		Bitmap b = activity.images.getBitmap(key);
		gc.drawImage(b, x, y, anchor);
	}

	/**
	 * Draws the bitmap as a w x h frame: the four corners are copied unscaled, then one-pixel
	 * middle slices of the bitmap are stretched to fill the edges and the centre.
	 */
	public void drawCornerImage(DrawContext gc, String key, int x, int y, int w, int h)
	{       		
		Bitmap bitmap = activity.images.getBitmap(key);
		int iw = bitmap.getWidth();
		int ih = bitmap.getHeight();
		Rect src = new Rect();
		Rect dst = new Rect();

		// Corner size is half the smaller of target and bitmap size, rounded up; e.g. w = 100 and
		// iw = 40 give cw = 20, so the corners cover 40 pixels and 60 are stretched.
		int cw = (Math.min(w, iw) + 1) / 2;
		int ch = (Math.min(h, ih) + 1) / 2;
		// Even i gives the top corners, and i of 0 or 1 the left corners.
		for (int i = 0; i < 4; i++)
		{
			boolean top = (i % 2) == 0;
			boolean left = (i / 2) == 0;
			src.left = left ? 0 : iw - cw;
			src.top = top ? 0 : ih - ch;
			src.right = src.left + cw;
			src.bottom = src.top + ch;
			dst.left = (left ? 0 : w - cw) + x;
			dst.top = (top ? 0 : h - ch) + y;
			dst.right = dst.left + cw;
			dst.bottom = dst.top + ch;
			gc.canvas.drawBitmap(bitmap, src, dst, gc.paint);		    	
		}  

		// Edges are filled only when the corners leave a gap; with w <= 2 * cw the corners already
		// meet.
		if (w > cw * 2)
		{
			src.set(iw / 2, 0, iw / 2 + 1, ch);
			dst.set(x + cw, y, x + w - cw, y + ch);
			gc.canvas.drawBitmap(bitmap, src, dst, gc.paint);
			src.set(iw / 2, ih - ch, iw / 2 + 1, ih);
			dst.set(x + cw, y + h - ch, x + w - cw, y + h);
			gc.canvas.drawBitmap(bitmap, src, dst, gc.paint);
		}

		if (h > ch * 2)
		{
			src.set(0, ih / 2, cw, ih / 2 + 1);
			dst.set(x, y + ch, x + cw, y + h - ch);
			gc.canvas.drawBitmap(bitmap, src, dst, gc.paint);
			src.set(iw - cw, ih / 2, iw, ih / 2 + 1);
			dst.set(x + w - cw, y + ch, x + w, y + h - ch);
			gc.canvas.drawBitmap(bitmap, src, dst, gc.paint);
		}

		if (w > cw * 2 && h > ch * 2)
		{
			src.set(iw / 2, ih / 2, iw / 2 + 1, ih / 2 + 1);
			dst.set(x + cw, y + ch, x + w - cw, y + h - ch);
			gc.canvas.drawBitmap(bitmap, src, dst, gc.paint);
		}
	}

	/**
	 * Horizontal-only form of the same scheme: the ends, each at most half of w, are copied and
	 * the bitmap's middle column is stretched across the gap, e.g. bw = 30 and w = 100 give hw =
	 * 15 and a 70-pixel stretched middle. Height is the bitmap's own height.
	 */
	public static void drawStretchedBitmap(DrawContext gc, Bitmap b, int x,
			int y, int w)
	{
		int bw = b.getWidth();
		int bh = b.getHeight();
		int hw = (Math.min(w, bw) + 1) / 2;
		Rect src = new Rect(0, 0, hw, bh);
		Rect dst = new Rect(x, y, x + hw, y + bh);
		gc.canvas.drawBitmap(b, src, dst, gc.paint);
		src.set(bw - hw, 0, bw, bh);
		dst.set(x + w - hw, y, x + w, y + bh);
		gc.canvas.drawBitmap(b, src, dst, gc.paint);
		src.set(bw / 2, 0, bw / 2 + 1, bh);
		dst.set(x + hw, y, x + w - hw, y + bh);
		gc.canvas.drawBitmap(b, src, dst, gc.paint);
	}

	public void drawStretchedImage(DrawContext gc, String key, int x, int y,
			int w)
	{
		Bitmap b = activity.images.getBitmap(key);
		drawStretchedBitmap(gc, b, x, y, w);
	}

	/**
	 * Relies on the nine-patch loaded in onStart, so it must not run before onStart.
	 */
	public void drawNinePatch(DrawContext gc, int x, int y, int w, int h)
	{
		gc.drawDrawable(placeDrawable, x, y, w, h);
	}

	/**
	 * When not active, only the frame width is taken and no avatar is drawn; the rating row and
	 * the corner markers are drawn either way.
	 */
	public static void drawSeatAvatar(DrawContext gc, int playerId, int x, int y, boolean active, boolean showState, MainActivity activitySource)
	{
		String avatarKey = activitySource.networkClient.getAvatarKey(playerId);
		int avatarWidth;

		if (active)
		{ 
			Bitmap avatarBitmap = activitySource.images.getBitmap(avatarKey);
			avatarWidth = avatarBitmap.getWidth();
			gc.drawImage(avatarBitmap, x, y, 20);    			
		}
		else
		{   		
			Bitmap frameBitmap = activitySource.images.getBitmap("ramka_avatar");
			avatarWidth = frameBitmap.getWidth();
		}

		// Photo avatars get their corner markers inset by a scaled 6/480 of the layout.
		int cornerInset = 0;
		if (activitySource.images.isPhotoKey(avatarKey))
		{
			cornerInset = scaledSize(6, 480);
		}

		double rating = activitySource.networkClient.getRating(playerId);

		// Ratings strictly between 50 and 55 are shown as 50, so they keep the star image rather
		// than switching to crowns.
		if (rating > 50 && rating < 55)
			rating = 50;

		Bitmap starBitmap = activitySource.images.getBitmap(rating > 50 ? "avatar_crown" : "avatar_star");

		// Above 50 the crowns count the rating minus 50, and the count rounds up to tens: rating
		// 73 gives 23, so 3 crowns, the last cut to 3/10 of its width.
		int ratingForStars = (int) rating;
		ratingForStars -= rating > 50 ? 50 : 0; 
		int count = (ratingForStars + 9) / 10;
		int starWidth = starBitmap.getWidth();
		// the last star is drawn only partly for a fractional rating
		int lastStarWidth = ((int)rating % 10 != 0) ? (int)(starWidth * (rating % 10) / 10) : starWidth;
		// Stars step by their width plus 2, closer together when that many would not fit in the
		// avatar width; Math.max(1, ...) avoids dividing by zero for a single star.
		int spacing = Math.min(starWidth + 2, (avatarWidth - lastStarWidth) / Math.max(1, count - 1));
		// The current clip is saved because the last star gets clipped to its partial width; it is
		// restored after the loop.
		int sx = gc.getClipX();
		int sy = gc.getClipY();
		int sw = gc.getClipWidth();
		int sh = gc.getClipHeight();

		for (int i = 0; i < count; i++)
		{
			// The row is centred under the avatar, its width being spacing times (count - 1) plus
			// the last star's width.
			int px = x + (avatarWidth - spacing * (count - 1) - lastStarWidth) / 2 + i * spacing;
			if (i == count - 1 && ((rating % 10) != 0))
				gc.setClip(px, y, lastStarWidth, avatarWidth);
			// Stars are placed at y + avatarWidth, using the width as the avatar's height.
			gc.drawImage(starBitmap, px, y + avatarWidth, 36);
		}
		gc.setClip(sx, sy, sw, sh);
		if (activitySource.networkClient.isChatDisabled(playerId))
			gc.drawImage(activitySource.images.getBitmap("chat_off"), x + avatarWidth, y, 24);    	
		if (activitySource.networkClient.isFriend(playerId))
		{
			String indicatorKey = null;
			if (showState)
			{
				// States 0, 1 and 2 pick the off, online and busy markers; any other value draws
				// no marker.
				switch (activitySource.networkClient.getOnlineState(playerId))
				{
				case 0:
					indicatorKey = "avatar_marker_off";
					break;
				case 1:
					indicatorKey = "avatar_marker_online";
					break;
				case 2:
					indicatorKey = "avatar_marker_busy";
					break;
				}
			}
			else
			{
				// Without showState a friend gets the smile marker instead.
				indicatorKey = "smile";
			}

			if (indicatorKey != null)
				gc.drawImage(activitySource.images.getBitmap(indicatorKey), x + cornerInset, y + cornerInset, 20);    		
		}

		// The stop marker uses the same corner and is drawn after the friend marker, so it covers
		// it.
		if (activitySource.networkClient.isStopListed(playerId))
		{
			gc.drawImage(activitySource.images.getBitmap("stop"), x + cornerInset, y + cornerInset, 20); 		
		}
	}

	public int getImageHeight(String key)
	{
		return activity.images.getBitmap(key).getHeight();
	}

	public int getImageWidth(String key)
	{
		return activity.images.getBitmap(key).getWidth();
	}

	public int roundButtonWidth()
	{
		return getImageWidth("round_button");
	}

	public int roundButtonHeight()
	{
		return getImageHeight("round_button");
	}

	/**
	 * Tests the anchor against the circle inscribed in the round_button image whose top-left is
	 * (x, y), with radius half the image width; the height is taken as equal.
	 */
	public boolean isInsideRoundButton(int x, int y)
	{
		double r = getImageWidth("round_button") / 2.0;
		double dx = anchorX - x - r;
		double dy = anchorY - y - r;
		return dx * dx + dy * dy <= r * r;
	}

	//utility functions	

	public static Drawable loadDrawable(Activity a, int id)
	{
		// If ContextCompat throws, the drawable is loaded through Resources.getDrawable instead.
		try
		{
			return ContextCompat.getDrawable(a, id);
		}
		catch (Exception e)
		{
			return a.getResources().getDrawable(id);
		}
	}

	/**
	 * Breaks at '\n' first, then at the last space that still fits. A word too long for a line
	 * breaks after the last '-', '.' or '@' that fits, or else at the last character that fits. An
	 * empty string returns null.
	 */
	public String[] splitLines(String str, int width, int fontSize)
	{
		char [] lineBreakSymbols = new char[] {'-', '.', '@'};
		String[] result = null;
		int pos = 0;
		while (pos < str.length())
		{
			int next = str.indexOf('\n', pos);
			int lineStart = pos;
			pos = next >= 0 ? next : str.length();
			if (measureTextWidth(str.substring(lineStart, pos), fontSize) > width)
			{
				int last;
				// Steps from space to space until the text up to and including that space is too
				// wide; last is then that space, or -1 when every space fits.
				for (last = lineStart; last >= 0; last = str.indexOf(' ', last + 1))
				{
					if (measureTextWidth(str.substring(lineStart, last + 1), fontSize) > width)
						break;
				}
				// The cut goes after the space before last; with no overflowing space it goes
				// after the last space in the whole string.
				pos = last >= 0 ? str.lastIndexOf(' ', last - 1) + 1 : str.lastIndexOf(' ') + 1;
				// No usable space on this line, so the line grows one character at a time while it
				// fits, remembering break symbols as it goes.
				if (pos <= lineStart)
				{
					// At least one character is taken, so the outer loop always moves forward even
					// if one character is wider than width.
					pos = lineStart + 1;
					int lastBreak = -1;
					while (pos + 1 <= str.length() && measureTextWidth(str.substring(lineStart, pos + 1), fontSize) <= width)
					{
						for (int i = 0; i < lineBreakSymbols.length; i++)
						{
							if (str.charAt(pos) == lineBreakSymbols[i])
							{
								lastBreak = pos;
								break;
							}
						}
						pos++;
					}
					if (lastBreak > 0)
						pos = lastBreak + 1;
				}
			}
			// Carriage returns become spaces and the line is trimmed; the newline and spaces at
			// the cut are then skipped so the next line starts on text.
			result = appendString(result, str.substring(lineStart, pos).replace('\r', ' ').trim());
			if (pos < str.length() && str.charAt(pos) == '\n')
				pos++;
			while (pos < str.length() && str.charAt(pos) == ' ')
				pos++;
		}
		return result;
	}

	/**
	 * Uses top and bottom, the full font extent, unlike the ascent/descent test in drawPlayerSlot;
	 * also sets the shared paint's text size.
	 */
	public int getTextHeight(int fontSize)
	{		
		activity.images.paint.setTextSize(fontSize);
		return (int)(-activity.images.paint.getFontMetrics().top + activity.images.paint.getFontMetrics().bottom);
	}

	/**
	 * Each size is the larger of a layout-scaled value and the resource dimension, so
	 * updateLayoutSize has to run first for the scaled part to be current.
	 */
	static void loadFontSizes(Resources res)
	{
		smallFontSize = scaledSize(14, 320);
		smallFontSize = Math.max(smallFontSize, res.getDimensionPixelSize(R.dimen.small_font));
		fontSize = scaledSize(17, 320);
		fontSize = Math.max(fontSize, res.getDimensionPixelSize(R.dimen.font));
		largeFontSize = scaledSize(19, 320);
		largeFontSize = Math.max(largeFontSize, res.getDimensionPixelSize(R.dimen.large_font));
	}

	/**
	 * Strings that already fit are returned unchanged; otherwise the longest allowed prefix whose
	 * width with a trailing '.' fits is kept.
	 */
	public String ellipsize(String s, int w, int fontSize)
	{
		w -= 2;
		if (measureTextWidth(s, fontSize) > w)
		{			
			int width = 0;
			int fitEnd = 0;
			int end = 0;
			while (width <= w && end < s.length())
			{
				// Together with the test below, this keeps surrogate pairs whole; the loop ends at
				// the first allowed prefix that overflows.
				int next = end + 1;
				// cut only after a non-space character that is not a high surrogate
				if ((next <= s.length()) && (s.charAt(end) != ' ') && (s.charAt(end) < Character.MIN_HIGH_SURROGATE || s.charAt(end) > Character.MAX_HIGH_SURROGATE))
				{
					width = measureTextWidth(s.substring(0, next) + ".", fontSize);
					if (width <= w)
					{
						fitEnd = next;
						end = fitEnd;
						continue;
					}
				}
				end = next;
			}
			// If no prefix plus "." fits, fitEnd stays 0 and the result is "." alone. Two pixels of w
			// are held back first.
			s = s.substring(0, fitEnd) + ".";
		}
		return s;
	}

	/**
	 * Every seat gets the same width, that of the place_name_indicator image.
	 */
	public int seatWidth(int place)
	{
		return getImageWidth("place_name_indicator");
	}

	/**
	 * side is the shorter layout edge, capped at two thirds of the longer. The ratio is first
	 * rounded onto the CardSizeTable size closest to side by MathUtil.distance; e.g. if that size
	 * and side are both 320, scaledSize(17, 320) = (320 * 17 + 160) / 320 = 17.
	 */
	public static int scaledSize(int s, int denominator)
	{
		int side = Math.min(Math.max(layoutWidth, layoutHeight) * 2 / 3, Math.min(layoutWidth, layoutHeight));
		int best = 0;
		for (int i = 1; i < CardSizeTable.sizes.length; i++)
			if (MathUtil.distance(side, CardSizeTable.sizes[best]) > MathUtil.distance(side, CardSizeTable.sizes[i]))
				best = i;
		return (side * ((s * CardSizeTable.sizes[best] + denominator / 2) / denominator)
				+ (CardSizeTable.sizes[best] / 2)) / CardSizeTable.sizes[best];
	}

	/**
	 * Accepts w x h only when its longer and shorter sides are each at least the screen's and less
	 * than the screen's divided by 0.9; e.g. a 1080 x 1920 screen takes 1080 x 2000 but falls back
	 * for 1080 x 1800.
	 */
	public static void updateLayoutSize(int w, int h)
	{	
		if ((Math.max(w, h) >= Math.max(screenWidth, screenHeight) && (Math.max(w, h) * 0.9 < Math.max(screenWidth, screenHeight))) &&
			(Math.min(w, h) >= Math.min(screenWidth, screenHeight) && (Math.min(w, h) * 0.9 < Math.min(screenWidth, screenHeight))))
		{
		    layoutWidth = w;
		    layoutHeight = h;
		}
		else
		{
			layoutWidth = screenWidth;
		    layoutHeight = screenHeight;
		}
	}
	
	/**
	 * Returns a new array one longer with e at the end, treating a null input as empty and leaving
	 * the input unchanged; the String and nested-array variants below work the same way.
	 */
	public static int[] appendInt(int[] a, int e)
	{
		int[] ret = a != null ? new int[a.length + 1] : new int[1];
		if (a != null)
			System.arraycopy(a, 0, ret, 0, a.length);
		ret[ret.length - 1] = e;
		return ret;
	}

	public static String[] appendString(String[] a, String e)
	{
		String[] ret = a != null ? new String[a.length + 1] : new String[1];
		if (a != null)
			System.arraycopy(a, 0, ret, 0, a.length);
		ret[ret.length - 1] = e;
		return ret;
	}

	public static int[][] appendIntArray(int[][] a, int[] e)
	{
		int[][] ret = a != null ? new int[a.length + 1][] : new int[1][];
		if (a != null)
			System.arraycopy(a, 0, ret, 0, a.length);
		ret[ret.length - 1] = e;
		return ret;
	}

	/**
	 * index must be in 0..a.length; with a null a only 0 works.
	 */
	public static int[][] insertIntArray(int[][] a, int index, int[] e)
	{
		int[][] ret = a != null ? new int[a.length + 1][] : new int[1][];
		if (a != null)
		{
			System.arraycopy(a, 0, ret, 0, index);
			System.arraycopy(a, index, ret, index + 1, a.length - index);
		}
		ret[index] = e;
		return ret;
	}

	public static String[][] appendStringArray(String[][] a, String[] e)
	{
		String[][] ret = a != null ? new String[a.length + 1][] : new String[1][];
		if (a != null)
			System.arraycopy(a, 0, ret, 0, a.length);
		ret[ret.length - 1] = e;
		return ret;
	}

	/**
	 * i1 may be null, but i2 must not be.
	 */
	public static int[] concatInts(int[] i1, int[] i2)
	{
		int[] ret = i1 != null ? new int[i1.length + i2.length] : new int[i2.length];
		if (i1 != null)
			System.arraycopy(i1, 0, ret, 0, i1.length);
		System.arraycopy(i2, 0, ret, ret.length - i2.length, i2.length);
		return ret;
	}

	public static int[] removeIntAt(int[] a, int index)
	{
		// Expects 0 <= index < a.length; null gives an empty array.
		int[] ret = a != null ? new int[a.length - 1] : new int[0];
		if (a != null)
		{
			System.arraycopy(a, 0, ret, 0, index);
			System.arraycopy(a, index + 1, ret, index, ret.length - index);
		}
		return ret;
	}

	/**
	 * With EmojiCompat loaded, text is measured in pieces: plain text before and between emoji
	 * spans with the paint, and each span with its own getSize. Without spans, or if anything
	 * throws, the plain paint width is used.
	 */
	public int measureTextWidth(String s, int f)
	{
		activity.images.paint.setTextSize(f);
		try {
			if(EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED)
			{
				CharSequence t = EmojiCompat.get().process(s);		  
				if (t instanceof Spanned)
				{
					EmojiSpan[] spans  = ((Spanned) t).getSpans(0, t.length(), EmojiSpan.class);
					Paint p = activity.images.paint;
					if (spans != null && spans.length > 0)
					{
						float sum = p.measureText(s.substring(0, ((Spanned) t).getSpanStart(spans[0])));
						for (int j = 0; j < spans.length; j++)
						{
							// Each step adds one emoji's width plus the plain text up to the next
							// span, or to the end after the last span.
							sum += spans[j].getSize(p, t, ((Spanned) t).getSpanStart(spans[j]), ((Spanned) t).getSpanEnd(spans[j]), p.getFontMetricsInt())
									+ p.measureText(t.subSequence(((Spanned) t).getSpanEnd(spans[j]), j + 1 < spans.length ? ((Spanned) t).getSpanStart(spans[j+1]) : t.length()).toString());
						}
						return (int) sum;
					}
				}
			}
		}
		catch (Exception e)
		{			
		}
		return (int)activity.images.paint.measureText(s);		
	}

	/**
	 * Online seats resolve through the seat's player id; offline seats use the name stored in the
	 * app settings for that seat.
	 */
	public String getSeatName(int place, boolean online)
	{
		return online ? activity.networkClient.nameOf(activity.networkClient.seatPlayers[place]):
			activity.appSettings.getName(place);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// padBottom comes from the nine-patch padding. State is refreshed after layout, then this
		// screen is registered as active until onStop marks the loader idle.
		placeDrawable = (NinePatchDrawable)loadDrawable(R.drawable.place_all);
		Rect paddingRect = new Rect();
		placeDrawable.getPadding(paddingRect);
		padBottom = paddingRect.bottom;

		// Screen time restarts at zero each time the screen starts.
		elapsedTime = 0;
		onAfterLayout();
		refreshState();
		activity.gameLoop.currentScreen = this;
		activity.gameLoop.idle = false;

		redrawNeeded = true;		
		// The view is resumed last, after the screen and its state are in place.
		activity.gameView.resume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Only the idle flag changes; currentScreen still refers to this screen.
		activity.gameLoop.idle = true;
	}

	/**
	 * Any pending event or an active drag requests a redraw. Then the one-shot flags clear and the
	 * previous anchor catches up, so movement counts from this call; dragging is not cleared.
	 */
	public void refreshState()
	{
		if (snapped || released || dragging || backPressed)
			redrawNeeded = true;
		snapped = released = backPressed = false;
		prevAnchorX = anchorX;
		prevAnchorY = anchorY;
	}

	public Drawable loadDrawable(int id)
	{
		return loadDrawable(activity, id);
	}

	/**
	 * The activity owns one shared gameView; if it still has a parent, it is detached and replaced
	 * by a new GameView before being returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activity = (MainActivity) getActivity();
		if (activity.gameView.getParent() != null)
		{
			((ViewGroup)activity.gameView.getParent()).removeView(activity.gameView);
			activity.gameView = new GameView(activity);
		}

		return activity.gameView;
	}
}
