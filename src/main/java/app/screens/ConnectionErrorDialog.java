/*
 * Non-cancelable error dialog that says the connection failed. Its only action, OK, asks the
 * network client to reconnect and returns the user to the online menu.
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

public class ConnectionErrorDialog extends BaseDialogFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_ok, container, false);
        ((TextView) view.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());

        ((TextView) view.findViewById(R.id.text)).setText(R.string.CouldNotConnect);

        view.findViewById(R.id.button_ok).setOnClickListener(this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancel is disabled so the dialog can only close through OK, which ensures the reconnect
        // request runs.
        this.setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;

        switch (v.getId()) {
            case R.id.button_ok:
                mainActivity.soundPlayer.play(R.raw.click);
                mainActivity.networkClient.reconnect();
                // The online menu is shown before this dialog is dismissed. Any other open popups
                // are cleared afterwards, so none of them is left covering the menu.
                mainActivity.showScreen(Screen.ONLINE_MENU);
                dismiss();
                mainActivity.showScreen(Screen.REMOVE_DIALOGS); // removes all open popups
                break;
        }
    }

}
