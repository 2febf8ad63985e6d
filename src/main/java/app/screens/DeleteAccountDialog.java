/*
 * Yes/No dialog built around one PlayerInfo. The prompt is formatted with its userId and name. Yes
 * dismisses the dialog and passes that same object to accountStore.removeFriend; No only
 * dismisses.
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

import game.player.PlayerInfo;

public class DeleteAccountDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Set once by the constructor and read both for the prompt and for the Yes action, so it must
     * be non-null before onCreateView runs.
     */
    PlayerInfo deleteTarget;

    public DeleteAccountDialog(PlayerInfo deleteTarget) {
        super();
        this.deleteTarget = deleteTarget;
    }

    @Override
    public void onClick(View v) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;
        // The click sound plays for every click routed here, before the button is identified.
        mainActivity.soundPlayer.play(R.raw.click);
        switch (v.getId()) {
            case R.id.button_yes:
                // Dismissal comes first, so the popup closes before removeFriend is called.
                dismiss();
                mainActivity.networkClient.accountStore.removeFriend(deleteTarget);
                break;
            case R.id.button_no:
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_yes_no, container, false);
        ((TextView) view.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());

        ((TextView) view.findViewById(R.id.text)).setText(String.format(getString(R.string.ConfirmDeleteAccount), deleteTarget.userId, deleteTarget.name));

        view.findViewById(R.id.button_yes).setOnClickListener(this);
        view.findViewById(R.id.button_no).setOnClickListener(this);
        return view;
    }
}
