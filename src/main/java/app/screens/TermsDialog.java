/*
 * Asks the user to accept the terms before an action goes ahead. The three strings given to the
 * constructor are held unchanged and passed to networkClient.acceptTerms only when the yes button
 * is pressed, while no just dismisses the dialog. onCreateView builds the agreement text with
 * links and wires both buttons to onClick.
 */
package app.screens;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BaseDialogFragment;

public class TermsDialog extends BaseDialogFragment implements View.OnClickListener {

    private final String confirmAction;
    private final String confirmTarget;
    private final String confirmPayload;

    public TermsDialog(String confirmAction, String confirmTarget, String confirmPayload) {
        this.confirmAction = confirmAction;
        this.confirmTarget = confirmTarget;
        this.confirmPayload = confirmPayload;
    }

    @Override
    public void onClick(View v) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;
        mainActivity.soundPlayer.play(R.raw.click);
        // Any other clicked view only plays the sound. On yes the dialog is dismissed first, then
        // acceptTerms is called.
        final int id = v.getId();
        if (id != R.id.button_no) {
            if (id == R.id.button_yes) {
                dismiss();
                mainActivity.networkClient.acceptTerms(confirmAction, confirmTarget, confirmPayload);
            }
        } else {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_yes_no, container, false);

        // turn each [text] in the agreement into a link, in order
        String agreeLink = getString(R.string.AgreeText);
        // Each pass turns the first remaining bracketed text into a link to the next URL, dropping
        // its brackets, so the second pass finds the second pair. For example "See [Terms] and
        // [Policy]" ends with Terms linked to the first URL and Policy to the second. A pass with
        // no complete pair leaves the text unchanged.
        for (final String link : new String[]{"http://studio.example/terms.html", "http://studio.example/policy.html"}) {
            final int agreeBegin = agreeLink.indexOf('[');
            if (agreeBegin < 0)
                continue;
            final int agreeEnd = agreeLink.indexOf(']', agreeBegin);
            if (agreeEnd <= 0)
                continue;
            final String linkPrefix = agreeLink.substring(0, agreeBegin);
            agreeLink = linkPrefix
                    + String.format("<a href=\"%2$s\">%1$s</a>", agreeLink.substring(agreeBegin + 1, agreeEnd), link)
                    + agreeLink.substring(agreeEnd + 1);
        }
        final Spanned agreeSpan;
        // API 24 and later take the legacy-mode flag, older versions the single-argument form;
        // LinkMovementMethod below makes the resulting links tappable.
        if (Build.VERSION.SDK_INT >= 24)
            agreeSpan = Html.fromHtml(agreeLink, Html.FROM_HTML_MODE_LEGACY);
        else
            agreeSpan = Html.fromHtml(agreeLink);

        ((TextView) rootView.findViewById(R.id.text)).setText(agreeSpan);
        ((TextView) rootView.findViewById(R.id.text)).setMovementMethod(LinkMovementMethod.getInstance());
        ((Button) rootView.findViewById(R.id.button_yes)).setText(R.string.Accept);
        ((Button) rootView.findViewById(R.id.button_no)).setText(R.string.Cancel);

        rootView.findViewById(R.id.button_yes).setOnClickListener(this);
        rootView.findViewById(R.id.button_no).setOnClickListener(this);

        return rootView;
    }
}
