package app.screens;

/**
 * Told when the room list changes; the implementer shown reloads and ignores the room id.
 */
public interface RoomListListener
{
    public void onRoomListChanged(int roomId);
}
