/*
 * Pop-up menu of actions on one other player, picked by user id. Building the view binds the
 * player's avatar, asks the player cache to watch the player and, for moderators, loads ban info.
 * updateButtonVisibility then shows only the buttons that fit this player's relation to the local
 * user and the local user's rights. Clicks are routed by view id to GameState calls or other
 * screens, and every case but the time picker then returns to the game screen. The inflated view
 * is kept and reused, and onSelected refreshes it when the same player is picked again.
 */
package app.screens;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;

import ads.Screen;
import game.player.GameState;

import java.util.TimeZone;

import sfs2x.client.entities.Room;

public class UserMenuFragment extends BaseFragment implements SelectionListener, BackHandler, View.OnClickListener, TimePickerDialog.OnTimeSetListener {
    /**
     * The player this menu acts on, fixed for the fragment's life and checked against in
     * onSelected.
     */
    private final int userId;
    private View menuView;
    /**
     * Last time chosen in the picker; both stay 0 until a time is set, and 0:00 counts as nothing
     * picked yet.
     */
    private int pickedHour, pickedMinute;

    public UserMenuFragment(int userId) {
        this.userId = userId;
    }

    /**
     * Every button's visibility is recomputed from current GameState, so menuView must already
     * exist. It runs when the view is built and again on reselection.
     */
    private void updateButtonVisibility() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        GameState gameState = activity.networkClient;
        Room room = gameState.currentRoom;
        // Inviting needs all of these: a current room that is a game, a free player seat,
        // spectator room when spectatorsJoinable is set, and the player not already in the room.
        // Room users are looked up by the id as text. If the room has an "r" variable, the
        // player's rating must be at least that value.
        boolean canInvite = room != null && (!gameState.spectatorsJoinable || room.getSpectatorCount() < room.getMaxSpectators()) && room.isGame() && room.getUserCount() < room.getMaxUsers() && room.getUserByName(userId + "") == null && (!room.containsVariable("r") || (room.getVariable("r").getIntValue() <= activity.networkClient.getRating(userId)));
        menuView.findViewById(R.id.button_invite).setVisibility(canInvite ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_send).setVisibility(gameState.canMessage(userId) ? View.VISIBLE : View.GONE);
        // Add friend and add to stop list share one rule: both hide once the player is a friend or
        // stop-listed.
        menuView.findViewById(R.id.button_add_friend).setVisibility(!gameState.isStopListed(userId) && !gameState.isFriend(userId) ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_remove_friend).setVisibility(gameState.isFriend(userId) ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_mute).setVisibility(!gameState.isMuted(userId) ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_unmute).setVisibility(gameState.isMuted(userId) ? View.VISIBLE : View.GONE);
        // A complaint is offered only for a player with an avatar who has not been complained
        // about yet.
        menuView.findViewById(R.id.button_complaint).setVisibility(!gameState.isComplained(userId) && gameState.hasAvatar(userId) ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_remove_complaint).setVisibility(gameState.isComplained(userId) ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_add_to_stop_list).setVisibility(!gameState.isStopListed(userId) && !gameState.isFriend(userId) ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_remove_from_stop_list).setVisibility(gameState.isStopListed(userId) ? View.VISIBLE : View.GONE);
        boolean kickVisible = gameState.isModerator() && gameState.smartFox.getUserManager().getUserByName(userId + "") != null;
        // For moderators the kick button is INVISIBLE, not GONE, when the smartFox user manager
        // does not know the player, so it keeps its space and the layout does not shift.
        menuView.findViewById(R.id.button_kick).setVisibility(gameState.isModerator() ? (kickVisible ? View.VISIBLE : View.INVISIBLE) : View.GONE);
        menuView.findViewById(R.id.button_ban).setVisibility(gameState.isModerator() ? View.VISIBLE : View.GONE);
        // Lifting bans, accounts, allowing avatars and showing removed avatars need super user
        // rights; the other moderation buttons need moderator status.
        menuView.findViewById(R.id.button_lift_ban).setVisibility(gameState.isSuperUser() ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_accounts).setVisibility(gameState.isSuperUser() ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_find_messages).setVisibility(gameState.isModerator() ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_admin_msg).setVisibility(gameState.isModerator() ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_admin_msg_to_room).setVisibility(gameState.isModerator() ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_remove_nickname).setVisibility(gameState.isModerator() ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_remove_avatar).setVisibility(gameState.isModerator() && gameState.hasAvatar(userId) ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_block_avatar).setVisibility(gameState.isModerator() && gameState.hasAvatar(userId) ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_allow_avatar).setVisibility(gameState.isSuperUser() && !gameState.hasAvatar(userId) ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_show_removed_avatar).setVisibility(gameState.isSuperUser() ? View.VISIBLE : View.GONE);
        // Find players and delete also need getRoomPlayerCount below 10.
        menuView.findViewById(R.id.button_find_players).setVisibility(gameState.isSuperUser() && gameState.getRoomPlayerCount() < 10 ? View.VISIBLE : View.GONE);
        menuView.findViewById(R.id.button_delete).setVisibility(gameState.isSuperUser() && gameState.getRoomPlayerCount() < 10 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSelected(int userId) {
        // Selection events for other players are ignored. For this player the avatar is rebound,
        // the root listener reset, focus taken and buttons refreshed.
        if (this.userId != userId) return;
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.networkClient.avatars.bind(this.userId, menuView);
        menuView.setOnClickListener(this);
        menuView.requestFocus();
        updateButtonVisibility();
    }

    @Override
    public boolean onBackPressed() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) activity.screenRouter.resumeGameScreen(this);
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        GameState gameState = activity.networkClient;
        // The click sound plays before any action, the chat gate below included.
        activity.soundPlayer.play(R.raw.click);
        // An id with no matching case does nothing here and only reaches the closing step at the
        // end.
        switch (v.getId()) {
            case R.id.button_invite:
                gameState.invite(userId);
                break;
            case R.id.button_complaint:
                gameState.complain(userId);
                break;
            case R.id.button_send:
                // Private chat stays blocked until roundCount reaches publicChatRound. The message
                // is formatted with the required round first and the current count second, and the
                // menu still closes afterwards.
                if (activity.networkClient.achievements.roundCount < activity.networkClient.achievements.publicChatRound) {
                    activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.CantChatInPrivate), activity.networkClient.achievements.publicChatRound, activity.networkClient.achievements.roundCount));
                    break;
                }
                activity.showScreenWithCode(Screen.CHAT, userId);
                break;
            case R.id.button_add_to_stop_list:
                gameState.addToStopList(userId);
                break;
            case R.id.button_remove_from_stop_list:
                gameState.removeFriend(userId);
                break;
            case R.id.button_add_friend:
                gameState.addFriend(userId);
                break;
            case R.id.button_remove_friend:
                gameState.removeFriend(userId);
                break;
            case R.id.button_remove_complaint:
                gameState.removeComplaint(userId);
                break;
            case R.id.button_mute:
                gameState.mute(userId);
                // The chat view is refreshed at once so the mute change shows in the current chat.
                ChatFragment.refreshChatView(activity);
                break;
            case R.id.button_unmute:
                gameState.unmute(userId);
                ChatFragment.refreshChatView(activity);
                break;
            case R.id.button_kick:
                activity.showScreenWithCode(Screen.DIALOG_KICK_PLAYER, userId);
                break;
            case R.id.button_ban:
                activity.showScreenWithCode(Screen.DIALOG_BAN_PLAYER, userId);
                break;
            case R.id.button_lift_ban:
                gameState.liftBan(userId);
                break;
            case R.id.button_accounts:
                gameState.openAccounts(userId);
                break;
            case R.id.button_find_messages:
                gameState.findMessages(userId);
                break;
            case R.id.button_admin_msg:
                // A message to this player goes through postAction with the id. The room message
                // in the next case opens the same dialog with no player attached.
                activity.screenRouter.postAction(Screen.DIALOG_ADMIN_MESSAGE, userId);
                break;
            case R.id.button_admin_msg_to_room:
                activity.showScreen(Screen.DIALOG_ADMIN_MESSAGE);
                break;
            case R.id.button_remove_nickname:
                gameState.removeNickname(userId);
                break;
            case R.id.button_block_avatar:
                activity.showScreenWithCode(Screen.DIALOG_BLOCK_PHOTO, userId);
                break;
            case R.id.button_allow_avatar:
                gameState.allowAvatar(userId);
                break;
            case R.id.button_show_removed_avatar:
                gameState.showRemovedAvatar(userId);
                break;
            case R.id.button_remove_avatar:
                // The removal carries the localized RemovePhotoMessage text, and the photo is then
                // marked as not shown for this player.
                gameState.removeAvatar(userId, getString(R.string.RemovePhotoMessage));
                gameState.setPhotoShown(userId, false);
                break;
            case R.id.button_delete:
                activity.showScreenWithCode(Screen.DIALOG_ADMIN_DELETE_PLAYER, userId);
                break;
            case R.id.button_find_players:
                // Both fields at 0 mean no earlier pick, so the picker starts at the current local
                // time. The zone offset is added to UTC millis and whole minutes are taken, then
                // hours mod 24 and minutes mod 60. For example, UTC 22:40 with a +3 hour offset
                // gives 1:40.
                if (pickedHour == 0 && pickedMinute == 0) {
                    long millisUTC = System.currentTimeMillis();
                    long millisLocal = millisUTC + TimeZone.getDefault().getOffset(millisUTC);
                    long localMinutes = millisLocal / 1000 / 60;
                    long newHour = localMinutes / 60, newMin = localMinutes % 60;
                    pickedHour = (int) (newHour % 24);
                    pickedMinute = (int) newMin;
                }
                (new TimePickerDialog(activity, this, pickedHour, pickedMinute, true)).show();
                // Returning skips resumeGameScreen, so the menu stays open under the 24-hour
                // picker and onTimeSet receives the result.
                return;
            case R.id.avatar:
                activity.showScreenWithCode(Screen.USER_PHOTO, userId);
                break;
        }
        // Every other case ends here and goes back to the game screen, taking this menu away.
        activity.screenRouter.resumeGameScreen(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A later onCreateView reuses the kept view. It is first detached from its old parent,
        // since a view can have only one parent.
        if (menuView != null) {
            if (menuView.getParent() != null) ((ViewGroup) menuView.getParent()).removeView(menuView);
            return menuView;
        }
        menuView = inflater.inflate(R.layout.user_menu, container, false);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Ban info is requested only for moderators, and its text view is made scrollable for
            // long content.
            if (activity.networkClient.isModerator()) {
                activity.networkClient.loadBanInfo(userId);
                ((TextView) menuView.findViewById(R.id.ban_info)).setMovementMethod(new ScrollingMovementMethod());
            }
            activity.networkClient.avatars.bind(userId, menuView);
            // Paired with the unwatch in onDetach, which uses the same id and value.
            activity.networkClient.playerCache.watch(userId, 4);
        }

        menuView.setOnClickListener(this);
        // Listeners are attached before visibility is set, so hidden buttons already have them
        // when they later appear.
        bindClickListeners(menuView);
        updateButtonVisibility();
        return menuView;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the player cache watch taken when the view was built, if an activity is still
        // reachable.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) activity.networkClient.playerCache.unwatch(userId, 4);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        // The chosen time is stored so the next picker opens at it, then it is passed with the
        // player id to findPlayersOnlineAt.
        pickedHour = hourOfDay;
        pickedMinute = minute;
        activity.networkClient.findPlayersOnlineAt(userId, hourOfDay, minute);
    }

    /**
     * Walks the view tree depth first. Buttons always get this listener, and image views get it
     * only when the player's avatar key is a photo key, so tapping the avatar opens the USER_PHOTO
     * screen. Groups are searched through their children. An ImageButton is an ImageView, so it
     * follows the photo-key rule, not the button rule.
     */
    public void bindClickListeners(View rootView) {
        if (rootView instanceof ImageView) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null && activity.images.isPhotoKey(activity.networkClient.getAvatarKey(userId))) {
                rootView.setOnClickListener(this);
            }
        } else if (rootView instanceof Button)
            rootView.setOnClickListener(this);
        else if (rootView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) rootView;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                bindClickListeners(viewGroup.getChildAt(i));
            }
        }
    }
}
