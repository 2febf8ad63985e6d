/*
 * Draws the signed-in player's profile card above the online menu. The card is an avatar in a
 * frame plus a nine-patch panel holding the nickname, the rating text and a row of stars or crowns
 * sized by the rating, stacked in portrait and set in one row in landscape. The layout helpers
 * share sizes from TableSeatFragment and the base menu. drawProfile stores the panel rectangle in
 * nameBounds, so onTap can send avatar taps to avatar choice, panel taps to name editing and item
 * taps to their screens. onInit must run first, since it creates the frames, nameBounds and the
 * rating format and clears table state when coming from a table.
 */
package app.screens;

import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import app.game.GameStats;

import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.DrawContext;

import ads.MainMenuFragment;
import ads.Screen;
import ads.TableSeatFragment;

import java.text.NumberFormat;

public class ProfileScreen extends MainMenuFragment
{
   /**
    * The vertical frame is used in portrait and the horizontal one in landscape; their paddings
    * define the text area inside the panel.
    */
   private NinePatchDrawable frameVertical, frameHorizontal;
   /**
    * Holds the panel rectangle from the last draw. It is allocated in onInit and written by
    * setHitBounds.
    */
   private Rect nameBounds;
   /**
    * Time at which a fresh press began, used to detect a long press on the first item.
    */
   private long pressStartTime;
   /**
    * Locale number format limited to two fraction digits.
    */
   private NumberFormat ratingFormat;

   /**
    * In portrait, takes a third of the width left after the text panel and the avatar frame, with
    * the margin as a floor before dividing. For example, width 720, text 300 and frame 120 give
    * max(m, 300)/3 = 100.
    */
   private int getAvatarLeft()
   {
      return isPortrait() ? Math.max(getMargin(), TableSeatFragment.screenWidth - getTextWidth() - getImageWidth("ramka_avatar")) / 3 : getMargin();
   }

   private int getAvatarTop()
   {
      // Puts the avatar's centre half a content height above getMenuTop.
      return isPortrait() ? getMenuTop() - (getContentHeight() + getImageHeight("ramka_avatar")) / 2 : getMargin();
   }

   public void drawProfile(DrawContext drawContext)
   {
      int contentHeight = getContentHeight(),
         avatarLeft = getAvatarLeft(), avatarTop = getAvatarTop(),
         avatarWidth = getImageWidth("ramka_avatar"), avatarHeight = getImageHeight("ramka_avatar");

      // The avatar is placed by the frame's centre coordinates and drawn before the frame, so the
      // frame overlays it.
      drawImage(drawContext, activity.networkClient.getAvatarKey(activity.networkClient.myPlayerId()), avatarLeft + avatarWidth / 2, avatarTop + avatarHeight / 2, 3);
      drawImage(drawContext, "ramka_avatar", avatarLeft, avatarTop, 20);

      int fontSize = TableSeatFragment.fontSize;
      double rating = activity.networkClient.getRating(activity.networkClient.myPlayerId());
      // A negative rating gives empty text, while a rating of zero still shows.
      String ratingText = rating >= 0 ? String.format(getString(R.string.Rating), ratingFormat.format(rating)) : "";
      Rect border = new Rect();
      if (isPortrait())
         frameVertical.getPadding(border);
      else
         frameHorizontal.getPadding(border);
      // Panel width: the screen minus the avatar frame, two margins and the frame's horizontal
      // padding.
      int maxTextWidth = TableSeatFragment.screenWidth - avatarWidth - 2 * getMargin() - border.left - border.right;
      int nicknameWidth, starsWidth;
      if (!isPortrait())
      {
         // Landscape reserves five icons of the wider of star and crown, plus four margins between
         // them.
         starsWidth = Math.max(getImageWidth("avatar_star"), getImageWidth("avatar_crown")) * 5 + 4 * getMargin();
         // without a rating yet, room is kept for a wide one
         String widestRating = ratingText;
         if (ratingText.length() == 0)
         {
            widestRating = String.format(getString(R.string.Rating), ratingFormat.format(99.99));
         }
         // The nickname gets what is left. For example, maxTextWidth 500, rating text 120, margin
         // 4 and stars 200 leave 500 - (120 + 8 + 200) = 172.
         nicknameWidth = maxTextWidth - (measureTextWidth(widestRating, fontSize) + 2 * getMargin() + starsWidth);
      }
      else
      {
         nicknameWidth = maxTextWidth;
         starsWidth = 0;
      }

      String nickname = ellipsize(activity.networkClient.nameOf(activity.networkClient.myPlayerId()), nicknameWidth, fontSize);
      int textHeight = getTextHeight(fontSize);
      int frameLeft, starsTop;

      if (isPortrait())
      {
         // In portrait, starsWidth is reused as the panel width: the widest of five stars, the
         // nickname and the rating text.
         String[] lines = { nickname, ratingText };
         starsWidth = getImageWidth("avatar_star") * 5;
         for (int i = 0; i < 2; i++)
            starsWidth = Math.max(starsWidth, measureTextWidth(lines[i], fontSize));
         int frameHeight = contentHeight - border.bottom - border.top;
         // The height left over after two text lines and one star is split into four equal gaps.
         int lineGap = (frameHeight - textHeight * 2 - getImageHeight("avatar_star")) / 4;
         // Centres the panel between the avatar's right edge and the screen's right edge.
         frameLeft = (TableSeatFragment.screenWidth - starsWidth + avatarLeft + avatarWidth) / 2;
         int topFrameOffset = avatarTop + border.top;
         drawContext.drawDrawable(frameVertical, frameLeft, topFrameOffset, starsWidth, frameHeight);
         setHitBounds(frameLeft, topFrameOffset, starsWidth, frameHeight);

         drawContext.setColor(0);
         for (int i = 0; i < 2; i++)
            TableSeatFragment.drawTextWithSize(drawContext, lines[i], frameLeft + starsWidth / 2, topFrameOffset + lineGap + (textHeight + lineGap) * i, 17, fontSize);
         starsTop = topFrameOffset + (frameHeight - lineGap);
      }
      else
      {
         int topFrameOffset = border.top;
         // A quarter of the width unused by nickname, rating and stars, used as the texts' inset
         // from the panel edges.
         int lineWidth = (maxTextWidth - measureTextWidth(nickname, fontSize) - measureTextWidth(ratingText, fontSize) - starsWidth) / 4;
         int frameHeight = contentHeight - border.bottom - border.top;

         int nicknameLeft = avatarWidth + getMargin() * 2 + border.left;
         drawContext.drawDrawable(frameHorizontal, nicknameLeft, topFrameOffset, maxTextWidth, frameHeight);
         setHitBounds(nicknameLeft, topFrameOffset, maxTextWidth, frameHeight);

         drawContext.setColor(0);
         float y = frameHeight / 2 + topFrameOffset;
         TableSeatFragment.drawTextWithSize(drawContext, nickname, nicknameLeft + lineWidth, y, 6, fontSize);
         TableSeatFragment.drawTextWithSize(drawContext, ratingText, nicknameLeft + maxTextWidth - lineWidth, y, 10, fontSize);
         starsTop = topFrameOffset + (frameHeight + getImageHeight("avatar_star")) / 2;
         // In landscape, frameLeft becomes the start of the star row: after the nickname, two
         // insets and a margin.
         frameLeft = nicknameLeft + (measureTextWidth(nickname, fontSize) + lineWidth * 2 + getMargin());
      }

      if (rating > 0)
      {
         // Ratings above 50 and below 55 collapse to 50, giving five full stars instead of a
         // sliver of a crown.
         if (rating > 50 && rating < 55)
            rating = 50;
         String image = rating > 50 ? "avatar_crown" : "avatar_star";
         // Above 50, crowns replace stars and count from 50. The count is the rounded-up tens:
         // 37.5 gives (37+9)/10 = 4 stars with the last cut to 7.5/10 of its width, and 63 gives 2
         // crowns with the last cut to 3/10.
         int stars = (((int)rating) - (rating > 50 ? 50 : 0) + 9) / 10;
         int starSize = getImageWidth(image);
         int division = starSize + 2;
         int starW = starSize;
         if (((int)rating) % 10 != 0)
         {
            starW = (int)(starW * (rating % 10) / 10);
         }
         for (int i = 0; i < stars; i++)
         {
            // Icons sit starSize+2 apart, and the group, with the last icon at its cut width, is
            // centred in starsWidth from frameLeft.
            int x = (starsWidth - (stars - 1) * division - starW) / 2 + frameLeft + i * division;
            // the last star is cut to the fractional part of the rating
            if (i == stars - 1 && rating % 10 != 0)
               drawContext.setClip(x, 0, starW, TableSeatFragment.screenHeight);
            drawImage(drawContext, image, x, starsTop, 36);
            drawContext.resetClip();
         }
      }
   }

   public int getMenuTop()
   {
      if(isPortrait())
      {
         int extra = getContentHeight();
         // Portrait menus start below the content, plus a quarter of the height left after the
         // content and the item sizes subtracted here.
         return extra + (TableSeatFragment.screenHeight - extra - 2 * getItemSize(0) - getItemSize(largeItemCount) - getItemSize(largeItemCount) / 4) / 4;
      }
      else
         return getContentHeight();
   }

   /**
    * Portrait uses two text lines, a star and vertical padding, but never less than the avatar
    * frame height. Landscape uses one row of the taller of text and star, plus padding.
    */
   public int getContentHeight()
   {
      if (isPortrait())
      {
         Rect b = new Rect();
         frameVertical.getPadding(b);
         return Math.max(getTextHeight(TableSeatFragment.fontSize) * 2 + getImageHeight("avatar_star") + b.top + b.bottom, getImageHeight("ramka_avatar"));
      }
      Rect b = new Rect();
      frameHorizontal.getPadding(b);
      return Math.max(getTextHeight(TableSeatFragment.fontSize), getImageHeight("avatar_star")) + b.top + b.bottom;
   }

   /**
    * Portrait panel width for getAvatarLeft: the widest of five stars, the ellipsized nickname and
    * the rating text, plus the vertical frame's horizontal padding.
    */
   public int getTextWidth()
   {
      double rating = activity.networkClient.getRating(activity.networkClient.myPlayerId());
      String ratingText = rating  >= 0 ? String.format(getString(R.string.Rating), ratingFormat.format(rating)) : "";

      String[] columns = new String[2];
      Rect border = new Rect();
      frameVertical.getPadding(border);
      int fontSize = TableSeatFragment.fontSize;
      String nickname = activity.networkClient.nameOf(activity.networkClient.myPlayerId());
      columns[0] = ellipsize(nickname, TableSeatFragment.screenWidth - getImageWidth("ramka_avatar") - getMargin() * 2 - border.left - border.right, fontSize);
      columns[1] = ratingText;

      int width = getImageWidth("avatar_star") * 5;
      for (int i = 0; i < 2; i++)
         width = Math.max(width, measureTextWidth(columns[i], fontSize));
      return width + border.left + border.right;
   }

   public void setHitBounds(int x, int y, int w, int h)
   {
      nameBounds.left = x;
      nameBounds.right = x + w;
      nameBounds.top = y;
      nameBounds.bottom = y + h;
   }

   public int getMargin()
   {
      return TableSeatFragment.scaledSize(2, 320);
   }

   @Override
   public void onInit()
   {
      super.initMenu(true);

      // menuScreens and itemIcons share item positions, so the index onTap finds picks both the
      // screen and the icon.
      menuScreens = new Screen[]
      { Screen.START_RATED_GAME, Screen.FRIENDLY_GAMES, Screen.LEADERBOARD, Screen.ACHIEVEMENTS, Screen.CHAT, Screen.FRIENDS, Screen.BLACK_LIST, Screen.SIGN_OUT };

      activity.onlineMenuActive = true;
      // leaving a table resets the game state
      if (activity.networkClient.atTable)
      {
         // Restores the saved options, clears the room, seat and table flags, releases two
         // player-cache entries and drops the keep-screen-on flag.
         activity.options = activity.savedOptions;
         activity.networkClient.currentRoom = null;
         activity.networkClient.isSeated = false;
         activity.networkClient.atTable = false;
         activity.networkClient.playerCache.release(8);
         activity.networkClient.playerCache.release(16);
         activity.showScreen(Screen.REMOVE_FLAG_KEEP_SCREEN_ON);
      }
      activity.networkClient.inMenu = true;
      itemTitles = new int[]
      { R.string.RatingGame, R.string.FriendlyGame, R.string.Leaderboard, R.string.Achievements };
      itemCount = 8;
      largeItemCount = 4;
      itemIcons = new String[]
      { "icons_menu_new_game", "icons_menu_continue", "icons_menu_online_game", "icons_menu_achievement", "key_chat", "key_smile", "key_block2", "key_back" };

      frameVertical = (NinePatchDrawable)loadDrawable(R.drawable.back_avatar_info_vert);
      frameHorizontal = (NinePatchDrawable)loadDrawable(R.drawable.back_avatar_info_hor);

      activity.showScreen(Screen.REMOVE_DIALOGS);
      nameBounds = new Rect();
      ratingFormat = NumberFormat.getNumberInstance();
      ratingFormat.setMaximumFractionDigits(2);
   }

   @Override
   public void onDrawOverlay(DrawContext drawContext)
   {
      drawBackgroundGradient(drawContext);

      drawProfile(drawContext);

      for (int i = 0; i < itemCount; i++)
         if (isItemVisible(i))
            drawItem(drawContext, i, getItemX(i), getItemY(i));
   }

   @Override
   public void onPress(int x, int y)
   {
      // Only a new press, not a continuing drag, restarts the timer.
      if (!dragging)
         pressStartTime = System.currentTimeMillis();
      super.onPress(x, y);
   }

   @Override
   public boolean onBackPressed()
   {
      activity.showScreen(Screen.MENU);
      return true;
   }

   @Override
   public void onTap(int i)
   {
      // Acts only after release, and only when the touch did not move.
      if (!released || touchMoved)
         return;

      // The avatar area is checked first, then the panel in nameBounds with inclusive edges, then
      // the menu items.
      if (anchorX >= getAvatarLeft() && anchorX < getAvatarLeft() + getImageWidth("ramka_avatar") && anchorY >= getAvatarTop() && anchorY < getAvatarTop() + getImageHeight("ramka_avatar"))
      {
         activity.soundPlayer.play(R.raw.click);
         activity.showScreenWithCode(Screen.CHOOSE_AVATARS, 0);
         return;
      }

      if (anchorX >= nameBounds.left && anchorX <= nameBounds.right &&
         anchorY >= nameBounds.top && anchorY <= nameBounds.bottom)
      {
         activity.soundPlayer.play(R.raw.click);
         activity.showScreen(Screen.EDIT_NAME_AND_PASSWORD);
         return;
      }

      // Reuses the parameter as the loop index; ending at itemCount means no visible item was
      // pressed.
      for (i = 0; i < itemCount; i++)
      {
         if (isItemVisible(i) && isItemPressed(i))
            break;
      }

      if (i < itemCount)
      {
         activity.soundPlayer.play(R.raw.click);
         // pressed for over a second
         if (i == 0 && System.currentTimeMillis() > pressStartTime + 1000)
            activity.networkClient.prefs.lastRoom = "";

         if (i == 0)
         {
            // With a rating of exactly zero and fewer than three games played, the first item
            // opens the rating explanation instead of its screen.
            if (activity.networkClient.getRating(activity.networkClient.myPlayerId()) == 0 && GameStats.getGameCount(activity) < 3)
            {
               activity.showScreen(Screen.DIALOG_RATING_EXPLANATION);
               return;
            }
         }
         activity.showScreen(menuScreens[i]);
      }
   }

   @Override
   public boolean allowsTouchScroll()
   {
      return false;
   }

   @Override
   public int getItemX(int i)
   {
      // In landscape, items are laid out to the right of the avatar frame.
      return layoutItemX(i, isPortrait() ? 0 : getAvatarLeft() + getImageWidth("ramka_avatar"));
   }

   @Override
   public int getItemY(int i)
   {
      return layoutItemY(i, getMenuTop());
   }

   @Override
   public int getTopOffset()
   {
      return 0;
   }

   @Override
   protected boolean isItemVisible(int i)
   {
      // Only the chat item can hide, and only when the player is logged in and chat is disabled
      // for them.
      return menuScreens[i] != Screen.CHAT || !(activity.networkClient.isLoggedIn() && activity.networkClient.isChatDisabled(activity.networkClient.myPlayerId()));
   }
}
