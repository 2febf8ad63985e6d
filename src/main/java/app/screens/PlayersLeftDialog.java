/*
 * Notice that other players have left the game, and it cannot be cancelled. Its only button ends
 * the game on the network client and returns to the online menu.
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

import ads.Screen;

public class PlayersLeftDialog extends BaseDialogFragment implements View.OnClickListener
{
    @Override
    public void onClick(final View v)
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        if (v.getId() == R.id.button_ok)
        {
            activity.soundPlayer.play(R.raw.click);
            activity.networkClient.finishGame();
            dismiss();
            // The dialog dismisses itself first, then the menu screen is requested, then
            // REMOVE_DIALOGS, in that order.
            activity.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
            activity.showScreen(Screen.REMOVE_DIALOGS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Back presses and outside taps cannot close it, so OK is the only way out.
        setCancelable(false);

        final View rootView = inflater.inflate(R.layout.dialog_ok, container, false);
        ((TextView) rootView.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) rootView.findViewById(R.id.text)).setText(R.string.PlayersLeftGame);
        rootView.findViewById(R.id.button_ok).setOnClickListener(this);

        return rootView;
    }
}
