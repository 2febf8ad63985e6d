/*
 * Shows an incoming game invitation with the inviter's name and avatar, and sends the player's
 * answer back through the activity's network client. The invitation is fixed at construction.
 * onCreateView registers the inviter with the player cache and binds the avatar, onSelected
 * rebinds the avatar when the inviter's id is reported later, and onDetach unwatches that id.
 * Inviter user names are parsed as integer ids everywhere, so a non-numeric name throws
 * NumberFormatException.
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

import game.player.GameState;
import sfs2x.client.entities.User;
import sfs2x.client.entities.invitation.Invitation;

public class InvitationDialog extends BaseDialogFragment implements View.OnClickListener, SelectionListener
{
    /**
     * Set once in the constructor; every handler reads the inviter from it.
     */
    private final Invitation invitation;

    public InvitationDialog(final Invitation invitation)
    {
        this.invitation = invitation;
    }

    /**
     * Selections for any other user are ignored; only the inviter's numeric name binds the avatar
     * into the dialog's current view.
     */
    @Override
    public void onSelected(int id)
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        final int userId = Integer.parseInt(invitation.getInviter().getName());
        if (id == userId)
        {
            activity.networkClient.avatars.bind(id, getView());
        }
    }

    @Override
    public void onClick(View v)
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        activity.soundPlayer.play(R.raw.click);

        // OK and No both decline, although OK is hidden in onCreateView and so cannot be tapped.
        if (v.getId() == R.id.button_ok || v.getId() == R.id.button_no)
        {
            activity.networkClient.respondInvitation(invitation, false);
        }

        if (v.getId() == R.id.button_yes)
        {
            activity.networkClient.respondInvitation(invitation, true);
        }

        // Runs for every click, after any response has been sent.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.dialog_invitation, container, false);
        ((TextView) rootView.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());

        final MainActivity activity = (MainActivity) getActivity();
        final User inviter = invitation.getInviter();

        if (activity != null)
        {
            // Pending kind 4 must match the removeListener call in onDetach. Neither registration
            // nor avatar loading happens while detached.
            activity.networkClient.playerCache.addPending(inviter, 4);
            activity.networkClient.avatars.bind(Integer.parseInt(inviter.getName()), rootView);
        }

        final View buttonOk = rootView.findViewById(R.id.button_ok);
        // Only Yes and No are visible; OK stays in the layout as GONE and still gets the listener
        // below.
        buttonOk.setVisibility(View.GONE);

        final String playerName = GameState.userName(inviter);
        // The InvitationText resource is a format pattern that receives the display name from
        // GameState.userName.
        final String text = String.format(getString(R.string.InvitationText), playerName);
        ((TextView) rootView.findViewById(R.id.text)).setText(text);

        rootView.findViewById(R.id.button_yes).setOnClickListener(this);
        rootView.findViewById(R.id.button_no).setOnClickListener(this);
        rootView.findViewById(R.id.button_ok).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        final int userId = Integer.parseInt(invitation.getInviter().getName());
        activity.networkClient.playerCache.unwatch(userId, 4);
    }
}
