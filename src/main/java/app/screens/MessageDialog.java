/*
 * Non-cancelable notice that shows one string resource with an OK button. OK plays the click
 * sound, dismisses the notice and returns to the main menu.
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

public class MessageDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Passed to TextView.setText(int), which looks it up as a string resource, so it must name a
     * string.
     */
    private final int messageResId;

    public MessageDialog(int messageResId) {
        this.messageResId = messageResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set during view creation, so back presses and outside taps cannot close the notice; only
        // OK leads back to the menu.
        setCancelable(false);
        final View view = inflater.inflate(R.layout.dialog_ok, container, false);
        ((TextView) view.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) view.findViewById(R.id.text)).setText(messageResId);
        view.findViewById(R.id.button_ok).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;

        switch (v.getId()) {
            case R.id.button_ok:
                mainActivity.soundPlayer.play(R.raw.click);
                dismiss();
                mainActivity.showScreen(Screen.MENU);
                break;
        }
    }

}
