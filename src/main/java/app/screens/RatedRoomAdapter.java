/*
 * List adapter for the rooms in the Rated_Games group, sorted around the local player's rating.
 * Each row shows the room's user count, the value of its p variable, the jack points and the
 * passing mode. loadRooms replaces the list from the SmartFox client and notifies the attached
 * list; callers run it again when the room list changes. Rows for rooms with a positive f variable
 * show question marks in place of rule values.
 */
package app.screens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.game.GameRules;
import game.player.GameState;
import sfs2x.client.entities.Room;

public class RatedRoomAdapter extends BaseAdapter
{
    MainActivity activity;
    List rooms;

    public RatedRoomAdapter (MainActivity a)
    {
        activity = a;
        loadRooms();
    }

    /**
     * The list is taken from the client's group and sorted in place.
     */
    public void loadRooms()
    {
        rooms = activity.networkClient.smartFox.getRoomListFromGroup("Rated_Games");
        try
        {
            // The one-argument RoomComparator has no buddy set, so buddy counts never affect this
            // order. An exception during sorting is swallowed and the list keeps whatever order it
            // has reached.
            final Comparator comparator = new RoomComparator(activity.networkClient.getRating(activity.networkClient.myPlayerId()));
            Collections.sort(rooms, comparator);
        }
        catch (Exception ex) {}
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return rooms.size();
    }

    @Override
    public Object getItem(final int position)
    {
        return rooms.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        // Positions serve as ids, so an id names a different room after each reload.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        // Fonts are set only when a row is first inflated; recycled rows keep them.
        if (convertView == null)
        {
            final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.rated_room_item, parent, false);

            ((TextView)convertView.findViewById(R.id.players)).setTypeface(activity.screenRouter.typeface);
            ((TextView)convertView.findViewById(R.id.waiting)).setTypeface(activity.screenRouter.typeface);
            ((TextView)convertView.findViewById(R.id.jack_points)).setTypeface(activity.screenRouter.typeface);
            ((TextView)convertView.findViewById(R.id.passing)).setTypeface(activity.screenRouter.typeface);
        }

        final Room room = (Room) getItem(position);

        // A missing variable or bad rule data stops filling the row at that point without failing
        // the list.
        try
        {
            ((TextView) convertView.findViewById(R.id.waiting)).setText(String.format("%d", room.getUserCount()));
            ((TextView) convertView.findViewById(R.id.players)).setText(String.format("%d", room.getVariable("p").getIntValue()));

            // For a positive f, the rules are not parsed, and both rule columns show the
            // QuestionSign string twice.
            if (room.containsVariable("f") && room.getVariable("f").getIntValue() > 0)
            {
                ((TextView) convertView.findViewById(R.id.jack_points)).setText(activity.getString(R.string.QuestionSign) + activity.getString(R.string.QuestionSign));
                ((TextView) convertView.findViewById(R.id.passing)).setText(activity.getString(R.string.QuestionSign) + activity.getString(R.string.QuestionSign));
            }
            else
            {
                final GameRules rules = new GameRules();
                final SFSObject object = (SFSObject)GameState.getRoomVariable(room, "u");
                // Rules are decoded from the byte array under key u inside the room's u variable.
                // jackOfDiamonds shows -10, else 0. passMode indexes the pass_modes string array.
                rules.load(object.getByteArray("u"));

                ((TextView) convertView.findViewById(R.id.jack_points)).setText(String.format("%d", rules.jackOfDiamonds ? -10 : 0));
                ((TextView) convertView.findViewById(R.id.passing)).setText(activity.getResources().getStringArray(R.array.pass_modes)[rules.passMode]);
            }
        }
        catch (final Exception ex) {}

        convertView.requestLayout();

        return convertView;
    }
}
