/*
 * Fills a player view's name, avatar and ban-info children, skipping any child the view lacks, and
 * makes the view open that player's user menu when tapped. bindPlayer stores the player id in the
 * view's tag and onClick reads it back. Only bindPlayer attaches the listener, so a view responds
 * to taps only after it has been bound.
 */
package game.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.DrawContext;

import ads.Screen;
import ads.TableSeatFragment;

/**
 * Fills player views with name, avatar and ban info
 */
public class PlayerViewBinder implements View.OnClickListener {

    MainActivity activity;

    public PlayerViewBinder(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Initializes the view with player details
     */
    public void bind(int playerId, View avatarView) {
        // Binds the view without showing the online state.
        bindPlayer(playerId, false, avatarView);
    }

    /**
     * Initializes the view with player details
     *
     * @param playerId    the player's id
     * @param showState   whether a friend's online state shows
     */
    public void bindPlayer(int playerId, boolean showState, View view) {
        // initialize correct name
        if (view.findViewById(R.id.name) != null) {
            ((TextView) view.findViewById(R.id.name)).setText(activity.networkClient.nameOf(playerId));
            ((TextView) view.findViewById(R.id.name)).setTypeface(activity.screenRouter.typeface);
        }

        if (view.findViewById(R.id.avatar) != null) {
            try {
                var playerAvatar = view.findViewById(R.id.avatar);
                // A non-positive layout width, such as wrap_content or match_parent, gives a
                // target size of 0. Widths above 200 are clamped to 200.
                var layoutWidth = playerAvatar.getLayoutParams().width;
                // Limit the avatar size to 200 px
                var targetSize = layoutWidth <= 0 ? 0 : Math.min(200, layoutWidth);

                // Initialize avatar image
                var bitmap = activity.images.getSizedBitmap(activity.networkClient.getAvatarKey(playerId), targetSize);
                // The result is square, with the source width used for both sides.
                var bitmapWithAlpha = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
                var drawContext = new DrawContext(new Canvas(bitmapWithAlpha));

                bitmapWithAlpha.eraseColor(16711935);
                drawContext.drawBitmapRounded(bitmap, 0, 0, 20);

                var defaultSize = activity.images.getBitmap("ramka_avatar").getWidth();

                // The seat frame is drawn at the frame image's own size. When the avatar size
                // differs, the frame is drawn onto a helper bitmap of that size and then scaled to
                // fit; for example, a 200 px frame shrinks onto a 150 px avatar.
                if (bitmapWithAlpha.getWidth() == defaultSize) {
                    // draw if default size
                    TableSeatFragment.drawSeatAvatar(drawContext, playerId, 0, 0, false, showState, activity);
                } else {
                    // draw to helper map first
                    var helperMap = Bitmap.createBitmap(defaultSize, defaultSize, Bitmap.Config.ARGB_8888);
                    var helperContext = new DrawContext(new Canvas(helperMap));

                    helperMap.eraseColor(16711935);
                    TableSeatFragment.drawSeatAvatar(helperContext, playerId, 0, 0, false, showState, activity);
                    // draw map onto default size
                    drawContext.canvas.drawBitmap(
                            helperMap,
                            new Rect(0, 0, helperMap.getWidth(), helperMap.getHeight()),
                            new Rect(0, 0, bitmapWithAlpha.getWidth(), bitmapWithAlpha.getHeight()),
                            drawContext.paint
                    );
                }

                ((ImageView) view.findViewById(R.id.avatar)).setImageBitmap(Bitmap.createBitmap(bitmapWithAlpha));
            } catch (OutOfMemoryError e) {
                // When memory runs out, the avatar image is left unchanged, cached images are
                // released and a garbage collection is requested. Binding then continues with ban
                // info and the click listener.
                activity.images.releaseMemory(true, true, false);
                System.gc();
            }
        }

        // show ban info
        if (view.findViewById(R.id.ban_info) != null) {
            var ban = activity.networkClient.playerCache.getBanInfo(playerId);
            // When there is no ban info, the view's text and visibility stay as they were.
            if (ban != null) {
                ((TextView) view.findViewById(R.id.ban_info)).setText(ban);
                ((TextView) view.findViewById(R.id.ban_info)).setTypeface(activity.screenRouter.typeface);
                view.findViewById(R.id.ban_info).setVisibility(View.VISIBLE);
            }
        }

        // Banned players and id -1 get no listener, so tapping them does nothing.
        if (activity.networkClient.isBanned(playerId) || playerId == -1) {
            view.setOnClickListener(null);
        } else {
            view.setOnClickListener(this);
        }
        view.setTag(playerId);
    }

    /**
     * Opens the user menu for the clicked player
     */
    @Override
    public void onClick(View view) {
        // get player index
        var playerId = (int) view.getTag();
        // Checked again at click time, because a player can be banned after the view was bound.
        if (activity.networkClient.isBanned(playerId) || playerId == -1) {
            return;
        }
        activity.soundPlayer.play(R.raw.click);
        activity.showScreenWithCode(Screen.USER_MENU, playerId);
    }
}
