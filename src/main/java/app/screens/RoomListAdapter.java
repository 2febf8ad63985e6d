/*
 * Backs the list of rooms in the "Friendly_Games" group, ordered by RoomComparator from the
 * player's rating and buddy list. getView turns each room's variables into one row: name, seats,
 * rating limit, jack points, pass mode, player names, and icons for a buddy, the player's own room
 * or a password. loadRooms fetches the list again, sorts it and tells the attached list to redraw.
 */
package app.screens;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.Collections;
import java.util.List;

import app.game.GameRules;
import game.player.GameState;
import sfs2x.client.entities.Room;
import ads.MainScreenController;

public class RoomListAdapter extends BaseAdapter
{
	MainActivity activity;
	List rooms;

	public RoomListAdapter( MainActivity activity )
	{
		this.activity = activity;

		loadRooms();
	}

	public void loadRooms()
	{
		// Each call replaces the list, so rows reflect the rooms only as of the last load.
		rooms = activity.networkClient.smartFox.getRoomListFromGroup( "Friendly_Games" );

		try
		{
			// If sorting throws, the list stays in the server's order, and the notify below still
			// runs.
			Collections.sort(rooms, new RoomComparator(activity.networkClient.getRating(activity.networkClient.myPlayerId()), activity.networkClient.smartFox.getBuddyManager().getBuddyList() ));
		}
		catch( Exception x )
		{
			// the list stays unsorted
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return rooms.size();
	}

	@Override
	public Object getItem( int position )
	{
		return rooms.get(position);
	}

	@Override
	public long getItemId( int position )
	{
		// Positions serve as ids, so an id refers to whatever room sits at that position after the
		// latest load.
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		// Typefaces are set only when a row is first inflated, because recycled rows keep them.
		if( convertView == null )
		{
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			convertView = inflater.inflate( R.layout.room_item, parent, false);

			((TextView)convertView.findViewById(R.id.room_name)).setTypeface( activity.screenRouter.typeface );
			((TextView)convertView.findViewById(R.id.players)).setTypeface( activity.screenRouter.typeface );
			((TextView)convertView.findViewById(R.id.seats)).setTypeface( activity.screenRouter.typeface );
			((TextView)convertView.findViewById(R.id.rating)).setTypeface( activity.screenRouter.typeface );
			((TextView)convertView.findViewById(R.id.jack_points)).setTypeface( activity.screenRouter.typeface );
			((TextView)convertView.findViewById(R.id.passing)).setTypeface( activity.screenRouter.typeface );
		}

		// Everything below is overwritten on each call, so a recycled row never keeps another
		// room's data unless an exception stops the filling partway.
		Room room = (Room) getItem(position);

		try
		{
			((TextView)convertView.findViewById(R.id.room_name)).setText( room.getName() );

			// seats depend on the "s" room variable
			String seats = room.getVariable("s").getBoolValue() ? String.format("%d", room.containsVariable("p") ? room.getVariable("p").getSFSArrayValue().size() : 0 ) :
					String.format("%d/%d", room.containsVariable("p") ? room.getVariable("p").getSFSArrayValue().size() : 0, room.getMaxUsers() );

			((TextView)convertView.findViewById(R.id.seats)).setText( seats );

			// Rooms without an "r" limit show 0.
			if( room.containsVariable("r") )
				((TextView)convertView.findViewById(R.id.rating)).setText( String.format( "%d", room.getVariable("r").getIntValue() ) );
			else
				((TextView)convertView.findViewById(R.id.rating)).setText( String.format( "%d", 0 ) );

			// A positive "f" means the rules can't be read here, so both rule columns show two
			// question signs.
			if(room.containsVariable("f") && room.getVariable("f").getIntValue() > 0 )
			{
				((TextView) convertView.findViewById(R.id.jack_points)).setText(activity.getString(R.string.QuestionSign) + activity.getString(R.string.QuestionSign));
				((TextView) convertView.findViewById(R.id.passing)).setText(activity.getString(R.string.QuestionSign) + activity.getString(R.string.QuestionSign));
			}
			else
			{
				// The rules are decoded from the byte array in "u". Jack points show -10 when the
				// Jack of Diamonds rule is on, otherwise 0, and passMode indexes the pass_modes
				// string array.
				GameRules roomGameRules = new GameRules();
				roomGameRules.load(((SFSObject) GameState.getRoomVariable(room, "u")).getByteArray("u"));

				((TextView) convertView.findViewById(R.id.jack_points)).setText(String.format("%d", roomGameRules.jackOfDiamonds ? -10 : 0));
				((TextView) convertView.findViewById(R.id.passing)).setText(activity.getResources().getStringArray(R.array.pass_modes)[roomGameRules.passMode]);
			}

			String playersList = "";
			boolean haveBuddy = false;

			// get the list of players from the room variable
			if( room.containsVariable("p") )
			{
				ISFSArray array = room.getVariable("p").getSFSArrayValue();

				// check if there is at least one buddy in the room
				for( int i = 0; i < array.size(); i++ )
				{
					ISFSObject playerObject = array.getSFSObject( i );

					// Names are joined with ", " and nothing after the last one, so A, B and C
					// give "A, B, C".
					playersList += playerObject.getUtfString("n") + ( i < array.size() - 1 ? ", " : "" );

					if( activity.networkClient.isFriend(playerObject.getInt("id")) )
						haveBuddy = true;
				}
			}

			// show the names of the players
			((TextView)convertView.findViewById(R.id.players)).setText( playersList );

			String iconBuddy = null;
			String iconLock = null;

			if( haveBuddy )
				iconBuddy = "key_smile";

			// if I'm in the room
			if( GameState.containsPlayer( activity.networkClient.myPlayerId(), room ) )
			{
				// The player's own room takes this icon in place of the lock, even when the room
				// is also protected.
				iconLock = "key_block2";
			}
			else if( room.isPasswordProtected() )
			{
				iconLock = "key_lock";
			}

			// Show more than one icon when needed
			if( iconBuddy != null && iconLock != null )
			{
				// Both icons are stacked in one LayerDrawable, with the buddy icon below and the
				// lock or own-room icon on top.
				Drawable layers[] = new Drawable[2];
				layers[0] = new BitmapDrawable( activity.getResources(), activity.images.getBitmap(iconBuddy) );
				layers[1] = new BitmapDrawable( activity.getResources(), activity.images.getBitmap(iconLock) );
				MainScreenController.setViewBackground(convertView.findViewById(R.id.icon), new LayerDrawable(layers));
			}
			// Only one icon, or no icons
			else if( iconBuddy != null || iconLock != null )
			{
				MainScreenController.setViewBackground(convertView.findViewById(R.id.icon), new BitmapDrawable(activity.getResources(), activity.images.getBitmap(iconBuddy != null ? iconBuddy : iconLock)));
			}
			else {
				// The default icon is set explicitly, so a recycled row drops any icon its
				// previous room had.
				convertView.findViewById(R.id.icon).setBackgroundResource(R.drawable.icon);
			}
		}
		catch( Exception x )
		{
			// the row keeps what was filled in so far
		}

		convertView.requestLayout();

		return convertView;
	}
}
