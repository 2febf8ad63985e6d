/*
 * Orders rooms for the room lists. Rooms with more unblocked buddies come first. Next, rooms whose
 * rules load come before those with a positive f, and then GameRules.compareTo decides. For game
 * rooms, the s flag and the r rating against a threshold come after that. Room name breaks any
 * remaining tie, and any exception during the comparison also falls back to the name.
 */
package app.screens;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.game.GameRules;
import app.game.GameSettings;
import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;

public class RoomComparator implements Comparator
{
    /**
     * Ids of unblocked buddies, parsed from their names; null when built without a buddy list,
     * which turns buddy counting off.
     */
    private final Set buddyIds;
    private final double threshold;

    /**
     * Rating-only ordering; RatedRoomAdapter uses this form.
     */
    RoomComparator(final double ratingThreshold)
    {
        threshold = ratingThreshold;
        buddyIds = null;
    }

    RoomComparator(final double ratingThreshold, final List buddies)
    {
        threshold = ratingThreshold;
        buddyIds = new HashSet<>();
        // A null list leaves the set empty, which countBuddiesIn treats like having no buddies; a
        // non-numeric buddy name throws here.
        if (buddies != null)
        {
            for (Object object : buddies) {
                final Buddy buddy = (Buddy)object;
                if (!buddy.isBlocked()) buddyIds.add(Integer.parseInt(buddy.getName()));
            }
        }
    }

    /**
     * Counts the entries in the room's p array whose id is a buddy id. For example, buddies {7, 9}
     * and players 7, 3 and 9 give 2.
     */
    private int countBuddiesIn(final Room room)
    {
        if (buddyIds == null || buddyIds.isEmpty() || !room.containsVariable("p")) return 0;
        final ISFSArray players = room.getVariable("p").getSFSArrayValue();
        int count = 0;
        for (int i = 0; i < players.size(); i++)
        {
            final ISFSObject obj = players.getSFSObject(i);
            final Integer buddyId = obj.getInt("id");
            if (buddyIds.contains(buddyId)) count++;
        }
        return count;
    }

    public int compareRooms(final Room room1, final Room room2)
    {
        try
        {
            int difference = countBuddiesIn(room1) - countBuddiesIn(room2);
            // Negated so the room with more buddies sorts first: 2 buddies against 0 gives a
            // difference of 2, returned as -2.
            if (difference != 0) return -difference;

            GameRules rules1 = null, rules2 = null;

            if (room1.containsVariable("f") && room1.getVariable("f").getIntValue() > 0)
            {
                rules1 = null; // rules not loaded
            }
            else
            {
                rules1 = new GameRules(GameSettings.defaults);
                rules1.load(room1.getVariable("u").getSFSObjectValue().getByteArray("u"));
            }

            if (room2.containsVariable("f") && room2.getVariable("f").getIntValue() > 0)
            {
                rules2 = null; // rules not loaded
            }
            else
            {
                rules2 = new GameRules(GameSettings.defaults);
                rules2.load(room2.getVariable("u").getSFSObjectValue().getByteArray("u"));
            }

            // When exactly one room has loaded rules, that room comes first.
            if ((rules1 == null) != (rules2 == null))
            {
                return rules1 != null ? -1 : 1;
            }

            if (rules1 != null && rules2 != null)
            {
                difference = rules1.compareTo(rules2); // respect rules first
                if (difference != 0) return difference;
            }

            if (room1.isGame())
            {
                // Checked only when room1 is a game room; the room whose s is false comes first.
                if (!room1.getVariable("s").getBoolValue().equals(room2.getVariable("s").getBoolValue()))
                {
                    return !room1.getVariable("s").getBoolValue() ? -1 : 1;
                }

                // A missing r counts as 0. With threshold 1500, ratings 1200 and 1600 put the 1200
                // room first. Ratings 1600 and 1700 both lie above it, so 1700 comes first.
                final int rating1 = room1.containsVariable("r") ? room1.getVariable("r").getIntValue() : 0;
                final int rating2 = room2.containsVariable("r") ? room2.getVariable("r").getIntValue() : 0;

                if ((rating1 > threshold) != (rating2 > threshold)) // ratings not above the threshold first
                {
                    return !(rating1 > threshold) ? -1 : 1;
                }

                if (rating1 != rating2) // highest rating first
                {
                    return rating2 - rating1;
                }
            }
        }
        catch (final Exception ex) {}

        // Reached on ties and after any exception above; String.compareTo orders names by UTF-16
        // code unit and is case-sensitive.
        return room1.getName().compareTo(room2.getName()); // sort by room name
    }

    @Override
    public int compare(Object room1, Object room2)
    {
        // Unchecked casts, so every element sorted with this comparator must be a Room.
        return compareRooms((Room)room1, (Room)room2);
    }
}
