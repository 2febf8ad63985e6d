/*
 * Screen listing the rated rooms through a RatedRoomAdapter. It has a header row whose column
 * labels share the list font size, and a remember-choice checkbox tied to networkClient.prefs.
 * Tapping a room posts the rated-rules dialog for it. Back, or a tap on the background, requests a
 * fresh room list and returns to the online menu. When the fragment detaches, the checkbox value
 * is written back to prefs and the room list is refreshed again.
 */
package app.screens;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;

import ads.Screen;
import sfs2x.client.entities.Room;

public class RatedRoomListFragment extends BaseFragment implements BackHandler, AdapterView.OnItemClickListener, View.OnClickListener, RoomListListener
{
    private RatedRoomAdapter roomAdapter;

    /**
     * Sizes the four header column labels from the given dimension resource. getDimension returns
     * pixels, hence COMPLEX_UNIT_PX.
     */
    private void applyTextSize(final int id)
    {
        ((TextView)rootView.findViewById(R.id.title).findViewById(R.id.waiting)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(id));
        ((TextView)rootView.findViewById(R.id.title).findViewById(R.id.players)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(id));
        ((TextView)rootView.findViewById(R.id.title).findViewById(R.id.passing)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(id));
        ((TextView)rootView.findViewById(R.id.title).findViewById(R.id.jack_points)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(id));
    }

    /**
     * The room id is ignored because the adapter re-reads the group itself. roomAdapter exists only
     * after onCreateView.
     */
    @Override
    public void onRoomListChanged(final int roomId)
    {
        roomAdapter.loadRooms();
    }

    /**
     * Always reports the back press as handled, even with no activity attached, so the default
     * back behaviour never runs here.
     */
    @Override
    public boolean onBackPressed()
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            activity.networkClient.refreshRoomList();
            activity.showScreen(Screen.ONLINE_MENU);
        }
        return true;
    }

    @Override
    public void onClick(View v)
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        activity.soundPlayer.play(R.raw.click);

        // Only taps on the root view itself go back; taps on list rows arrive through onItemClick.
        if (v == rootView)
        {
            onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        prepareView();

        rootView = inflater.inflate(R.layout.rated_room_list, container, false);
        final MainActivity activity = (MainActivity) getActivity();

        // The adapter loads and sorts the rooms in its constructor, before the list view is
        // attached.
        roomAdapter = new RatedRoomAdapter(activity);

        // The title row uses the same column ids as a room row; its icon is made INVISIBLE so the
        // columns keep their alignment.
        rootView.findViewById(R.id.title).findViewById(R.id.icon).setVisibility(View.INVISIBLE);
        applyTextSize(R.dimen.font);

        ((ListView) rootView.findViewById(R.id.room_list)).setAdapter(roomAdapter);
        ((ListView) rootView.findViewById(R.id.room_list)).setOnItemClickListener(this);

        ((CheckBox) rootView.findViewById(R.id.remember_choice)).setChecked(activity.networkClient.prefs.rememberChoice);
        ((CheckBox) rootView.findViewById(R.id.remember_choice)).setText(" " + getString(R.string.RememberChoice));

        rootView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        // The checkbox is read through the stored rootView, and the preference is written before
        // the refresh request.
        activity.networkClient.prefs.rememberChoice = ((CheckBox) rootView.findViewById(R.id.remember_choice)).isChecked();
        activity.networkClient.refreshRoomList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        activity.soundPlayer.play(R.raw.click);

        final Room room = (Room) parent.getAdapter().getItem(position);

        // The room is handed to the screen router, which opens the rated-rules dialog for it.
        activity.screenRouter.postAction(Screen.DIALOG_RATED_RULES, room);
    }
}
