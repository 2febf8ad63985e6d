/*
 * Shows one game room, reached from the room list or from an invitation: its name, how its rules
 * differ from the defaults, avatar rows for players, invitees, observers and partners, and the
 * join, observe and start controls. onCreateView parses the rules from room variable "u", fills
 * the fixed texts, then calls onRoomListChanged with the room's own id. That method rebuilds every
 * avatar row and finishes with updateControlVisibility, and it runs again whenever the room list
 * reports a change for this room. Clicks join, observe or start a game. Back first closes the
 * partner layer, then leaves the room or declines a pending invitation.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.util.List;

import app.game.GameRules;
import app.game.GameSettings;
import app.game.BitmapCache;
import game.player.GameState;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.invitation.Invitation;
import ads.MainScreenController;
import ads.Screen;

public class RoomFragment extends BaseFragment implements BackHandler, View.OnClickListener, SelectionListener, RoomListListener
{
    public Room room;
    /**
     * Non-null only when opened from an invitation. In that case the password comes from the
     * invitation's "p" parameter, the password row stays hidden, and backing out without joining
     * declines the invitation.
     */
    private Invitation invitation;
    /**
     * Set in onCreateView from room variable "u". It is not assigned when variable "f" is
     * positive.
     */
    private GameRules rules;
    /**
     * When true, onDetach asks the network client to leave the room.
     */
    private boolean leaveOnDetach = false;

    public RoomFragment( Room room )
    {
        this.room = room;
    }

    /**
     * The activity is passed in because getActivity() is not available before the fragment is
     * attached. The room is looked up by the id held in the invitation's "i" parameter.
     */
    public RoomFragment( Invitation invitation, MainActivity activity, boolean leaveOnDetach )
    {
        this.invitation = invitation;
        this.leaveOnDetach = leaveOnDetach;

        room = activity.networkClient.smartFox.getRoomById( invitation.getParams().getInt("i") );
    }

    /**
     * Builds one small avatar per entry of an SFSArray room variable. Each entry is an object with
     * "id", "n", "a" and "r", and each one refreshes the player cache before its avatar is bound.
     * onRoomListChanged passes alpha 1.0 for "p" and 0.6 for "i", so invitees show dimmed.
     */
    private void addVariableAvatars( String key, float alpha, LinearLayout layout )
    {
        MainActivity activity = (MainActivity)getActivity();

        if( activity == null )
            return;

        // Returns quietly when the variable is absent or holds something other than an array,
        // leaving the layout as the caller left it.
        if( !room.containsVariable( key ) || !(room.getVariable(key).getValue() instanceof ISFSArray) )
            return;

        ISFSArray array = room.getVariable(key).getSFSArrayValue();

        for( int i = 0; i < array.size(); i++ )
        {
            ISFSObject playerObject = array.getSFSObject( i );

            // update the cache
            activity.networkClient.playerCache.update(
                    playerObject.getInt("id"),
                    playerObject.getUtfString("n"),
                    playerObject.getInt("a"),
                    playerObject.getInt("r"),
                    8
            );

            // Inflated with attachToRoot false so that it can be bound and dimmed before addView
            // puts it in the row.
            View player = activity.getLayoutInflater().inflate( R.layout.avatar_with_name_small, layout, false);

            // set up the avatar
            activity.networkClient.avatars.bind(playerObject.getInt("id"), player);

            // dim the avatar when a lower alpha is given
            if( alpha < 1.0 )
                MainScreenController.setViewAlpha(player, alpha);

            layout.addView( player );
        }
    }

    /**
     * Used for live User lists from the room. Each element is cast to User, and its id comes from
     * GameState.userId.
     */
    private void addUserAvatars( List users, LinearLayout layout )
    {
        MainActivity activity = (MainActivity)getActivity();

        if( users == null || activity == null )
            return;

        for( Object object: users )
        {
            View player = activity.getLayoutInflater().inflate( R.layout.avatar_with_name_small, layout, false);

            // set up the avatar
            activity.networkClient.avatars.bind(GameState.userId((User)object), player);

            layout.addView(player);
        }
    }

    /**
     * Two users are the minimum for both the start button and the seat taps in onClick.
     */
    private boolean hasEnoughPlayers() {
        return room.getUserCount() >= 2;
    }

    /**
     * Shows either the in-room controls or the browsing controls, depending on whether the room is
     * joined. Every call sets each control again, so it can be rerun after any room change.
     */
    private void updateControlVisibility() {
        MainActivity activity = (MainActivity)getActivity();

        if( room.isJoined() )
        {
            rootView.findViewById(R.id.joined_room_controls).setVisibility(View.VISIBLE);

            // Only the host sees start, and only once at least two users are in the room.
            if( activity != null )
                rootView.findViewById(R.id.button_start).setVisibility(activity.networkClient.isHost && hasEnoughPlayers() ? View.VISIBLE : View.GONE);

            rootView.findViewById(R.id.view_room_controls).setVisibility(View.GONE);
            rootView.findViewById(R.id.password_item).setVisibility(View.GONE);

            // When a host fills a room with custom rules, the partner layer opens by itself. The
            // vibration fires only when the layer changes to visible, so repeated room updates do
            // not vibrate again.
            if( activity != null && activity.networkClient.isHost && room.getUserCount() >= room.getMaxUsers() && rules.isCustom() )
            {
                if( rootView.findViewById(R.id.choose_partner_layer).getVisibility() != View.VISIBLE )
                {
                    rootView.findViewById(R.id.choose_partner_layer).setVisibility(View.VISIBLE);
                    activity.vibrateDevice();
                }
            }
            else
            {
                // The layer is hidden only when fewer than two players remain. Otherwise it stays
                // as it was, for example after the start button opened it.
                if( !hasEnoughPlayers() )
                    rootView.findViewById(R.id.choose_partner_layer).setVisibility(View.GONE);
            }
        }
        else
        {
            // Browsing branch: every control is first shown, and the checks below then hide what
            // does not apply.
            rootView.findViewById(R.id.joined_room_controls).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_room_controls).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.password_item).setVisibility(room.isPasswordProtected() && invitation == null ? View.VISIBLE : View.GONE );
            rootView.findViewById(R.id.button_join).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.space_between_buttons).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.button_observe).setVisibility(View.VISIBLE);

            // A positive "f" leaves no way in: join, observe and password are all hidden.
            if(room.containsVariable("f") && room.getVariable("f").getIntValue() > 0 ) {
                rootView.findViewById(R.id.button_join).setVisibility(View.GONE);
                rootView.findViewById(R.id.button_observe).setVisibility(View.GONE);
                rootView.findViewById(R.id.password_item).setVisibility(View.GONE);
            }
            else
            {
                // to be able to join, there needs to be not enough players
                boolean can_join = room.getUserCount() < room.getMaxUsers();

                // A true "s" variable blocks joining.
                if( room.getVariable("s").getBoolValue() )
                    can_join = false;

                // the rating limit and the own room check apply only when not observing
                if( activity != null && !activity.networkClient.isObserver() )
                {
                    // A rating limit above the player's own rating blocks joining. For example, a
                    // limit of 1500 against a rating of 1400 hides join.
                    if( room.containsVariable("r") && room.getVariable("r").getIntValue() > activity.networkClient.getRating( activity.networkClient.myPlayerId() ) )
                        can_join = false;

                    // can't join own room again
                    if( GameState.containsPlayer( activity.networkClient.myPlayerId(), room ) )
                        can_join = false;
                }

                // The spacer goes with the join button so the observe button does not sit
                // off-centre.
                if( !can_join )
                {
                    rootView.findViewById(R.id.button_join).setVisibility(View.GONE);
                    rootView.findViewById(R.id.space_between_buttons).setVisibility(View.GONE);
                }

                // observing stays possible while there are free spectator places,
                // unless the player is in the room or above its rating limit
                if( room.getSpectatorCount() < room.getMaxSpectators() )
                {
                    // Each return keeps observe visible. With free spectator places, the method
                    // returns when the player is not in the room and "r" does not exceed their
                    // rating. Otherwise it still returns when they already observe.
                    if( activity == null || !GameState.containsPlayer(activity.networkClient.myPlayerId(), room) )
                    {
                        if( !room.containsVariable("r") || !(room.getVariable("r").getIntValue() > activity.networkClient.getRating(activity.networkClient.myPlayerId())) )
                            return;
                    }

                    if( activity.networkClient.isObserver() )
                        return;
                }

                // Reaching here hides observe. The password row is also dropped when joining is
                // blocked, because no button is left to use it.
                if( !can_join )
                    rootView.findViewById(R.id.password_item).setVisibility(View.GONE);

                rootView.findViewById(R.id.button_observe).setVisibility(View.GONE);
                rootView.findViewById(R.id.space_between_buttons).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds views tagged with the selected player id in the players, observers and partners rows
     * and binds each one again. refreshView runs once per row that holds a match.
     */
    @Override
    public void onSelected( int playerId ) {
        MainActivity activity = (MainActivity)getActivity();

        if( activity == null )
            return;

        int[] containers = new int[] {
                R.id.players_container,
                R.id.observers_container,
                R.id.partners_container
        };

        for( int container: containers )
        {
            View player = rootView.findViewById(container).findViewWithTag(playerId);

            if( player != null )
            {
                activity.networkClient.avatars.bind(playerId, player);

                // Partner avatars are seat choices, so they need the click listener back after
                // binding.
                if( container == R.id.partners_container )
                    player.setOnClickListener( this );

                refreshView();
            }
        }
    }

    /**
     * Events for other room ids are ignored. onCreateView calls this with the room's own id to do
     * the first fill.
     */
    @Override
    public void onRoomListChanged(int roomId) {
        // Skip the event if it's not updates for our room
        if( roomId != room.getId() )
            return;

        MainActivity activity = (MainActivity)getActivity();

        if( activity == null )
            return;

        ((TextView)rootView.findViewById(R.id.room_name)).setText( room.getName() );

        LinearLayout layout = rootView.findViewById(R.id.players_container);
        layout.removeAllViews();

        // The live player list comes first. When it is empty, the "p" room variable stands in, so
        // rooms that are not joined still show who sits there.
        List users = room.getPlayerList();

        if( users != null && users.size() > 0 )
            addUserAvatars(users, layout);
        else
            addVariableAvatars("p", 1.0f, layout);

        // Invitees from "i" are added dimmed, except when "s" is set.
        if( !room.getVariable("s").getBoolValue() )
            addVariableAvatars("i", 0.6f, layout);

        if( users != null && users.size() > 0 && room.isJoined() && rules.isCustom() )
        {
            LinearLayout partners = rootView.findViewById(R.id.partners_container);
            partners.removeAllViews();

            // Four partner slots are built from the first four users, skipping the player's own
            // entry, and missing users are bound as -1. For example, with three users where index
            // 0 is the player, this gives two user avatars plus one empty slot.
            for( int i = 0; i < 4; i++ )
            {
                User user = i < users.size() ? (User)users.get(i) : null;

                if( user != null && user.isItMe() )
                    continue;

                View player = activity.getLayoutInflater().inflate(R.layout.avatar_with_name, partners, false);

                // set up the avatar
                activity.networkClient.avatars.bind(user != null ? GameState.userId(user) : -1, player);

                player.setOnClickListener( this );

                partners.addView( player );
            }
        }

        // The observer title and row are shown only while the room has spectators.
        users = room.getSpectatorList();
        if( users != null && users.size() > 0 )
        {
            rootView.findViewById(R.id.observers_title).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.observers_container).setVisibility(View.VISIBLE);

            layout = rootView.findViewById(R.id.observers_container);
            layout.removeAllViews();

            addUserAvatars(users, layout);
        }
        else
        {
            rootView.findViewById(R.id.observers_title).setVisibility(View.GONE);
            rootView.findViewById(R.id.observers_container).setVisibility(View.GONE);
        }

        updateControlVisibility();
    }

    /**
     * Always consumes the back press. An open partner layer is closed first, and only a second
     * press leaves.
     */
    @Override
    public boolean onBackPressed() {
        if( rootView.findViewById(R.id.choose_partner_layer).getVisibility() != View.GONE )
        {
            rootView.findViewById(R.id.choose_partner_layer).setVisibility(View.GONE);
            return true;
        }

        MainActivity activity = (MainActivity)getActivity();

        if( activity == null )
            return true;

        // if still in the room, leave it
        if( room.isJoined() )
        {
            // The leaving flag keeps a second back press from sending another leave request while
            // one is under way.
            if( !activity.networkClient.leaving )
            {
                activity.networkClient.leaveRoom( room );
                activity.showScreen(Screen.ONLINE_MENU);
            }
        }
        else
        {
            // if returned from an invitation that wasn't accepted
            if( invitation != null )
                activity.networkClient.respondInvitation(invitation, false);

            // Reached when the room was only viewed, and also when the activity has gone.
            activity.screenRouter.resumeGameScreen(this);
        }

        return true;
    }

    /**
     * Handles every click on this screen: remove name, join, observe, layer tap, chat, friends,
     * start and partner seats.
     */
    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity)getActivity();

        if( activity == null )
            return;

        // buttons have sound
        activity.soundPlayer.play( R.raw.click );

        // Handled before the join checks because the button is shown only to moderators, in any
        // room state.
        if( view.getId() == R.id.button_remove_name )
        {
            activity.networkClient.removeName(room.getId());
            return;
        }

        // Join and observe need a password. An invitation carries its own, otherwise it is read
        // from the edit box.
        if( !room.isJoined() )
        {
            // Get password
            String password = invitation == null ? ((TextView)rootView.findViewById(R.id.edit_password)).getText().toString() : invitation.getParams().getUtfString("p");

            // Detect a password too short case
            if( room.isPasswordProtected() && password.length() == 0 )
            {
                // A protected room with an empty password shows an error dialog and sends nothing.
                activity.screenRouter.postAction(Screen.DIALOG_ERROR, String.format(getString(R.string.PasswordTooShort), password));
                return;
            }

            if( view.getId() == R.id.button_join )
                activity.networkClient.joinRoom( room.getId(), password );

            if( view.getId() == R.id.button_observe )
                activity.networkClient.observeRoom( room.getId(), password );
        }

        // A tap on the partner layer closes it, just as back does.
        if( view.getId() == R.id.choose_partner_layer )
            onBackPressed();

        if( view.getId() == R.id.button_chat )
            activity.showScreen( Screen.CHAT );

        if( view.getId() == R.id.button_friends )
            activity.showScreen( Screen.FRIENDS );

        // Rooms without custom rules start at once with sitAt(0). Custom rooms first open the
        // partner layer.
        if( view.getId() == R.id.button_start )
        {
            if(!rules.isCustom())
            {
                activity.showScreen(Screen.CONNECTING);
                activity.networkClient.sitAt(0);
            }
            else
                rootView.findViewById(R.id.choose_partner_layer).setVisibility(View.VISIBLE);
        }

        // A partner avatar was tapped. Its Integer tag, which onSelected also uses to find it, is
        // passed to sitAt, and only when at least two users are present.
        if( view.getId() == R.id.player )
        {
            if( hasEnoughPlayers() ) {
                activity.showScreen(Screen.CONNECTING);
                activity.networkClient.sitAt((Integer) view.getTag());
            }
        }
    }

    /**
     * The room's rules and rating limit are shown in the rules text before the avatars and
     * controls are set up.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        prepareView();

        rootView = inflater.inflate(R.layout.room, container, false);

        // No rules are known for the very new game, do not describe the current game
        if(room.containsVariable("f") && room.getVariable("f").getIntValue() > 0 )
            ((TextView)rootView.findViewById(R.id.rules)).setText(R.string.NewerVersionGame);
        else {
            // Read the room rules
            rules = new GameRules(GameSettings.defaults);
            // The rules are loaded over a copy of the defaults, so showDifferences lists only what
            // this room changes.
            rules.load(room.getVariable("u").getSFSObjectValue().getByteArray("u"));

            // Fill TextView with available differences
            rules.showDifferences(rootView, getResources(), GameSettings.defaults);
        }

        // Too high rating case
        MainActivity activity = (MainActivity)getActivity();

        if( activity != null ) {
            // If the room's rating limit is above the player's rating, the Error40 message naming
            // the room goes before the rules text, separated by a blank line.
            if( room.containsVariable("r") && room.getVariable("r").getIntValue() > activity.networkClient.getRating(activity.networkClient.myPlayerId()) ) {
                String message = String.format(getString(R.string.Error40), room.getName());
                ((TextView)rootView.findViewById(R.id.rules)).setText(message + "\n\n" + ((TextView)rootView.findViewById(R.id.rules)).getText());
            }
        }

        ((TextView)rootView.findViewById(R.id.room_name)).setText( room.getName() );

        // Put avatars into room seats
        onRoomListChanged(room.getId());

        // Focus the password edit when a password has to be typed
        if( !room.isJoined() && room.isPasswordProtected() && invitation == null )
            rootView.findViewById(R.id.edit_password).requestFocus();
        else
            // Otherwise hide password edit because it's not needed
            rootView.findViewById(R.id.password_item).setVisibility(View.GONE);

        rootView.findViewById(R.id.button_join).setOnClickListener( this );
        rootView.findViewById(R.id.button_observe).setOnClickListener( this );
        rootView.findViewById(R.id.button_chat).setOnClickListener( this );
        rootView.findViewById(R.id.button_friends).setOnClickListener( this );
        rootView.findViewById(R.id.button_start).setOnClickListener( this );
        rootView.findViewById(R.id.choose_partner_layer).setOnClickListener( this );

        // Moderator rights, icons, background and chat visibility all need the activity.
        if( activity != null )
        {
            if( activity.networkClient.isModerator() )
            {
                rootView.findViewById(R.id.button_remove_name).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.button_remove_name).setOnClickListener(this);
            }

            // The icons load through images and are set as button backgrounds.
            MainScreenController.setViewBackground(rootView.findViewById(R.id.button_chat), activity.images.loadIcon("key_chat"));
            MainScreenController.setViewBackground(rootView.findViewById(R.id.button_friends), activity.images.loadIcon("key_smile"));

            // The chat button is made INVISIBLE rather than GONE, so it keeps its place in the
            // layout when both modes equal 2.
            activity.screenRouter.updateBackground();

            // Hide chat in this room and game mode
            if( activity.networkClient.chatsMode == 2 && activity.networkClient.pmMode == 2 )
                rootView.findViewById(R.id.button_chat).setVisibility(View.INVISIBLE);
        }

        // Room background
        MainScreenController.setViewBackground(rootView.findViewById(R.id.background), BitmapCache.createGradient(GameSettings.backgroundColor));

        return rootView;
    }

    /**
     * Releases entries from the player cache, and leaves the room only for fragments built with
     * leaveOnDetach true.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        MainActivity activity = (MainActivity)getActivity();

        if( activity != null )
            activity.networkClient.playerCache.release( 16 );

        if( activity != null && leaveOnDetach )
            activity.networkClient.leaveRoomOnDetach();
    }
}
