package app.screens;

/**
 * Told when the room list changes; the implementer shown reloads and ignores size.
 */
public interface RoomListListener
{
    public void onRoomListChanged(int size);
}
