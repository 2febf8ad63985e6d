/*
 * Screen listing rooms through a RoomListAdapter, from which the player opens a room, creates a
 * new table or goes back to the online menu. The adapter is built in onCreateView and refreshed
 * later by onRoomListChanged and onSelected, so those callbacks need the view to exist first. The
 * list and its title are hidden while the adapter is empty and shown again once it has rooms. On
 * detach, the network client is told the room list closed if an activity is still reachable.
 */
package app.screens;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import ads.Screen;
import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;
import com.smartfoxserver.v2.entities.data.ISFSArray;

import sfs2x.client.entities.Room;

public class RoomListFragment extends BaseFragment implements BackHandler, AdapterView.OnItemClickListener, View.OnClickListener, RoomListListener, SelectionListener
{
	/**
	 * Null until onCreateView runs; both listener callbacks dereference it.
	 */
	private RoomListAdapter roomAdapter;

	private void hidePlayersList()
	{
		rootView.findViewById(R.id.players).setVisibility(View.GONE);
	}

	@Override
	public void onSelected(final int playerId)
	{
		MainActivity main = (MainActivity) getActivity();
		if (main == null)
		{
			return;
		}

		// Looks for the player in each Friendly_Games room's p variable, an array of objects with
		// an int id. The first match refreshes the adapter and returns, and if no room has the
		// player the list is left as it is.
		for (Room room : main.networkClient.smartFox.getRoomListFromGroup("Friendly_Games"))
		{
			if (room.containsVariable("p"))
			{
				ISFSArray players = room.getVariable("p").getSFSArrayValue();

				for (int i = 0; i < players.size(); i++)
				{
					if (playerId == players.getSFSObject(i).getInt("id").intValue())
					{
						roomAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
	}


	@Override
	public void onRoomListChanged(final int roomId)
	{
		// Rooms are reloaded before the count is read, so the show or hide choice below matches
		// the new list.
		roomAdapter.loadRooms();
		ListView lv = rootView.findViewById(R.id.room_list);
		if (lv.getAdapter().getCount() == 0)
		{
			rootView.findViewById(R.id.title).setVisibility(View.GONE);
			rootView.findViewById(R.id.room_list).setVisibility(View.GONE);
		}
		else
		{
			rootView.findViewById(R.id.title).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.room_list).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onBackPressed()
	{
		MainActivity main = (MainActivity) getActivity();
		if (main != null)
		{
			main.showScreen(Screen.ONLINE_MENU);
		}
		return true;
	}


	@Override
	public void onClick(View v)
	{
		MainActivity main = (MainActivity) getActivity();
		if (main == null)
		{
			return;
		}

		main.soundPlayer.play(R.raw.click);

		// A click on the root view acts like the back key and returns to the online menu.
		if (v == rootView)
		{
			onBackPressed();
		}
		if (v.getId() == R.id.button_new_table)
		{
			main.screenRouter.openFragment(new RoomCreatorFragment());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		prepareView();
		rootView = inflater.inflate(R.layout.room_list, container, false);
		rootView.findViewById(R.id.button_new_table).setOnClickListener(this);
		hidePlayersList();

		MainActivity main = (MainActivity) getActivity();

		roomAdapter = new RoomListAdapter(main);
		ListView lv = rootView.findViewById(R.id.room_list);
		lv.setAdapter(roomAdapter);
		lv.setOnItemClickListener(this);
		rootView.setOnClickListener(this);

		// The list starts hidden when the adapter begins with no rooms; from then on,
		// onRoomListChanged switches it on and off.
		if (lv.getAdapter().getCount() == 0)
		{
			rootView.findViewById(R.id.title).setVisibility(View.GONE);
			rootView.findViewById(R.id.room_list).setVisibility(View.GONE);
		}

		TextView tv = rootView.findViewById(R.id.room_name);
		final int maxFontSizePx = getResources().getDimensionPixelSize(R.dimen.font);
		// Room name text shrinks uniformly from the font dimension down to 2 px in 1 px steps.
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv, 2, maxFontSizePx, 1, TypedValue.COMPLEX_UNIT_PX);

		return rootView;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		MainActivity main = (MainActivity) getActivity();
		if (main == null)
		{
			return;
		}

		main.networkClient.onRoomListClosed();
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id)
	{
		MainActivity main = (MainActivity) getActivity();
		if (main == null)
		{
			return;
		}

		main.soundPlayer.play(R.raw.click);

		Room room = (Room) adapterView.getAdapter().getItem(position);
		// A room whose f variable is above zero cannot be opened here and shows the newer-version
		// text instead. Otherwise a room already joined goes straight to the room screen, and any
		// other room opens its details with the Room passed along.
		if (room.containsVariable("f") && room.getVariable("f").getIntValue() > 0)
		{
			main.screenRouter.postAction(Screen.DIALOG_SHOW_TEXT, getString(R.string.NewerVersionGame));
		}
		else if (room.isJoined())
		{
			main.showScreen(Screen.SHOW_ROOM);
		}
		else
		{
			main.screenRouter.postAction(Screen.ROOM_DETAILS, room);
		}
	}


}
