/*
 * Dialog opened for a chosen rated room. A room with a positive f variable gets a plain notice
 * about a newer game version. Any other room gets a list of how its rules differ from the
 * defaults, with join and cancel buttons. onClick serves both layouts, and onDetach may ask for a
 * fresh room list.
 */
package app.screens;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BaseDialogFragment;

import app.game.GameRules;
import app.game.GameSettings;
import sfs2x.client.entities.Room;

public class RatedRoomDialog extends BaseDialogFragment implements View.OnClickListener
{
    Room room;

    public RatedRoomDialog(final Room aRoom)
    {
        super();
        room = aRoom;
    }

    @Override
    public void onClick(View v)
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        activity.soundPlayer.play(R.raw.click);

        // The click sound plays for every button before the switch.
        switch (v.getId())
        {
            case R.id.button_join:
                dismiss();

                // For a positive f, join only dismisses, so no join request is ever sent for such
                // a room.
                if (room.containsVariable("f") && room.getVariable("f").getIntValue() > 0)
                {
                    break;
                }

                activity.networkClient.joinRoom(room.getId(), "");

                break;
            case R.id.button_cancel:
            case R.id.button_ok:
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView;

        if (room.containsVariable("f") && room.getVariable("f").getIntValue() > 0)
        {
            rootView = inflater.inflate(R.layout.dialog_ok, container, false);
            ((TextView) rootView.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());
            ((TextView) rootView.findViewById(R.id.text)).setText(R.string.NewerVersionGame);
            rootView.findViewById(R.id.button_ok).setOnClickListener(this);
        }
        else
        {
            rootView = inflater.inflate(R.layout.dialog_rated_rules, container, false);

            // Rules start from GameSettings.defaults and are overwritten from the room's u data.
            // showDifferences then compares them with the same defaults to fill the view.
            final GameRules rules = new GameRules(GameSettings.defaults);
            rules.load(room.getVariable("u").getSFSObjectValue().getByteArray("u"));
            rules.showDifferences(rootView, getResources(), GameSettings.defaults);

            rootView.findViewById(R.id.button_join).setOnClickListener(this);
            rootView.findViewById(R.id.button_cancel).setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        // refresh when a single rated room remains
        if (activity.networkClient.smartFox.getRoomListFromGroup("Rated_Games").size() == 1)
        {
            activity.networkClient.refreshRoomList();
        }
    }
}
