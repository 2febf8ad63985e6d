/*
 * Lays out, draws and handles touches for the main menu, using TableSeatFragment's drawing helpers
 * and touch state. Items live in parallel arrays by index, and every position comes from the
 * visible items only, so a hidden item leaves no gap. Each frame onFrameTick decides whether the
 * touch has become a drag, scrolls a menu taller than the screen, and lets onTap open the item
 * under a released tap. Drawing and hit tests share getItemX and getItemY, so what is drawn is
 * what can be pressed.
 */
package ads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.DrawContext;

/**
 * The main menu, drawn on the shared GameView: large items (icon and title, two columns in
 * portrait, one row in landscape) above a row of small round buttons. A tap on an item posts its
 * action; the list scrolls when it does not fit.
 */
public class MainMenuFragment extends TableSeatFragment
{
	/** The action each item posts. */
	public Screen[] menuScreens;
	/** Titles of the large items, string ids. */
	public int[] itemTitles;
	/** Bitmap keys of all items. */
	public String[] itemIcons;
	public int itemCount;
	/** The first largeItemCount items are large. */
	public int largeItemCount;
	/** Set once the current touch has moved away from where it went down. */
	public boolean touchMoved;
	/** Set while a screen over the menu takes the touches. */
	public boolean filterClicks;
	/**
	 * Zero or negative: how far a too-tall menu is moved up, clamped in onFrameTick.
	 */
	private int scrollY;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		onInit();
		return view;
	}

	public void onInit()
	{
		initMenu(false);
		menuScreens = new Screen[]
		{ Screen.DIALOG_ASK_NEW_GAME, Screen.GAME, Screen.ONLINE, Screen.STATS, Screen.SETTINGS, Screen.HELP, Screen.DIALOG_SUPPORT, Screen.BUY, Screen.OTHER_GAME };
		itemTitles = new int[]
		{ R.string.NewGame, R.string.Continue, R.string.PlayOnline, R.string.Statistics };
		// The counts must match the arrays: nine actions and icons, the first four large and
		// titled.
		itemCount = 9;
		largeItemCount = 4;
		itemIcons = new String[]
		{ "icons_menu_new_game", "icons_menu_continue", "icons_menu_online_game", "icons_menu_stats", "key_settings", "key_help", "key_support", "key_no_ads", "key_other_game" };
	}

	/**
	 * Starts the menu unscrolled with no touch in progress; a scrolled menu keeps its offset.
	 */
	public void initMenu(boolean keepScroll)
	{
		if (!keepScroll)
			scrollY = 0;
		touchMoved = false;
		filterClicks = false;
		requestRedraw();
	}

	@Override
	public void onDrawOverlay(DrawContext dc)
	{
		drawBackgroundGradient(dc);
		for (int i = 0; i < itemCount; i++)
			if (isItemVisible(i))
				drawItem(dc, i, getItemX(i), getItemY(i));
	}

	/**
	 * A large item is its tile with the icon and the title below it; a small one is a round button.
	 */
	public void drawItem(DrawContext dc, int i, int x, int y)
	{
		if (i >= largeItemCount)
		{
			drawRoundButton(dc, itemIcons[i], x, y);
			return;
		}
		int size = getItemSize(i);
		// Pressed shading needs dragging set, no drag movement yet, and the touch point on this
		// item.
		boolean pressed = dragging && !touchMoved && isItemPressed(i);
		if (pressed)
			dc.paint.setAlpha(160);
		drawNinePatch(dc, x, y, size, size);
		int textHeight = getTextHeight(smallFontSize);
		drawImage(dc, itemIcons[i], x + size / 2, y + (size - textHeight) / 2, 3);
		dc.setColor(0);
		drawTextWithSize(dc, ellipsize(getString(itemTitles[i]), size, smallFontSize), x + size / 2, y + size - padBottom - textHeight, 17, smallFontSize);
		// Alpha is restored here because the paint is shared and the pressed state lowered it to
		// 160.
		dc.paint.setAlpha(255);
	}

	public int getItemSize(int i)
	{
		return i < largeItemCount ? scaledSize(92, 320) : roundButtonWidth();
	}

	private int getGap()
	{
		return scaledSize(8, 320);
	}

	/**
	 * Position of the item among the visible ones of its group (large or small).
	 */
	private int visibleIndex(int i)
	{
		int n = 0;
		// Counting starts at the first item of i's own group, so large and small items are
		// numbered separately; with item 1 hidden, item 2 gets index 1 and lands in the second
		// portrait column.
		for (int j = i < largeItemCount ? 0 : largeItemCount; j < i; j++)
			if (isItemVisible(j))
				n++;
		return n;
	}

	private int visibleCount(boolean large)
	{
		int n = 0;
		for (int j = large ? 0 : largeItemCount; j < (large ? largeItemCount : itemCount); j++)
			if (isItemVisible(j))
				n++;
		return n;
	}

	private int getColumns()
	{
		// At least 1, so the row counts never divide by zero when no large item is visible.
		return isPortrait() ? 2 : Math.max(1, visibleCount(true));
	}

	/**
	 * Height of the large rows plus the small row.
	 */
	private int getMenuHeight()
	{
		// Rows round up: three visible large items in portrait give (3 + 2 - 1) / 2 = 2 rows; the
		// small row's height and the quarter-size gap above it are added last.
		int rows = (visibleCount(true) + getColumns() - 1) / getColumns();
		return rows * (getItemSize(0) + getGap()) + getItemSize(largeItemCount) + getItemSize(largeItemCount) / 4;
	}

	public int layoutItemX(int i, int leftOffset)
	{
		int width = screenWidth - leftOffset;
		int size = getItemSize(i);
		int k = visibleIndex(i);
		if (i < largeItemCount)
		{
			int columns = getColumns();
			int column = k % columns;
			if (!isLtr())
				column = columns - 1 - column;
			// Centres the block of columns: with 2 columns the left edge is (width - 2 * size -
			// gap) / 2, and right-to-left mirrors the column.
			return leftOffset + (width - columns * size - (columns - 1) * getGap()) / 2 + column * (size + getGap());
		}
		// The small row is centred by its own visible count, not by the large columns.
		int n = visibleCount(false);
		if (!isLtr())
			k = n - 1 - k;
		return leftOffset + (width - n * size - (n - 1) * getGap()) / 2 + k * (size + getGap());
	}

	public int layoutItemY(int i, int topOffset)
	{
		int size = getItemSize(0) + getGap();
		if (i < largeItemCount)
			return topOffset + visibleIndex(i) / getColumns() * size;
		int rows = (visibleCount(true) + getColumns() - 1) / getColumns();
		return topOffset + rows * size + getItemSize(i) / 4;
	}

	public int getItemX(int i)
	{
		return layoutItemX(i, 0);
	}

	public int getItemY(int i)
	{
		return layoutItemY(i, getTopOffset());
	}

	/**
	 * The menu is centred vertically when it fits, else it starts at the scroll offset.
	 */
	public int getTopOffset()
	{
		int free = screenHeight - getMenuHeight();
		// When the menu is too tall it starts one gap below the top and moves up by scrollY.
		return free >= 0 ? free / 2 : getGap() + scrollY;
	}

	protected boolean isItemVisible(int i)
	{
		// Visibility follows the action, not the index: the Continue item needs a game in
		// progress, the no-ads item enabled ads, the other-game item enabled links.
		switch (menuScreens[i])
		{
		case GAME:
			return activity.activeTable.isInGame();
		case BUY:
			return activity.sessionManager.areAdsEnabled();
		case OTHER_GAME:
			return activity.sessionManager.areLinksEnabled();
		default:
			return true;
		}
	}

	/**
	 * Whether the touch point is on the item.
	 */
	public boolean isItemPressed(int i)
	{
		int x = getItemX(i), y = getItemY(i), size = getItemSize(i);
		// Small items use the round button's own hit test; large ones a square of side size with
		// exclusive right and bottom edges.
		if (i >= largeItemCount)
			return isInsideRoundButton(x, y);
		return anchorX >= x && anchorX < x + size && anchorY >= y && anchorY < y + size;
	}

	public boolean allowsTouchScroll()
	{
		return true;
	}

	/**
	 * A touch went down at x, y.
	 */
	public void onPress(int x, int y)
	{
		touchMoved = false;
		requestRedraw();
	}

	/**
	 * Runs every frame; acts only on a completed tap that did not move, on the item under it.
	 */
	public void onTap(int i)
	{
		// Nothing happens until the touch is released, and a touch that became a drag never opens
		// an item.
		if (!released || touchMoved)
			return;
		for (i = 0; i < itemCount; i++)
			if (isItemVisible(i) && isItemPressed(i))
				break;
		if (i < itemCount)
		{
			activity.soundPlayer.play(R.raw.click);
			activity.showScreen(menuScreens[i]);
		}
	}

	@Override
	public void onFrameTick(int delta)
	{
		// While another screen takes the touches, the menu neither scrolls nor reacts to taps.
		if (filterClicks)
			return;
		if (snapped)
			onPress(anchorX, anchorY);
		// Moving farther than a small step from the start turns the touch into a drag.
		if (dragging && Math.max(Math.abs(anchorX - startX), Math.abs(anchorY - startY)) > scaledSize(6, 320))
			touchMoved = true;
		if ((dragging || released) && touchMoved && allowsTouchScroll() && anchorY != prevAnchorY)
		{
			// free is negative when the menu plus a gap above and below does not fit, and scrollY
			// stays within [free, 0]. Example: screen 800, menu 900, gap 10 give free = -120, so
			// the top ranges from 10 to -110 and the bottom stops at 790.
			int free = screenHeight - getMenuHeight() - getGap() * 2;
			scrollY = Math.max(Math.min(free, 0), Math.min(0, scrollY + anchorY - prevAnchorY));
			requestRedraw();
		}
		onTap(0);
	}

	/**
	 * Back on the main menu leaves the app.
	 */
	@Override
	public boolean onBackPressed()
	{
		return false;
	}
}
