/*
 * Dialog telling the player they have sat out, which vibrates the device when its view is built.
 * Its only button, cancel, plays the click sound, dismisses the dialog even after state has been
 * saved and clears the table's timedOut flag.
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

public class SitOutDialogFragment extends BaseDialogFragment implements View.OnClickListener
{
	@Override
	public void onClick(View v)
	{
		MainActivity main = (MainActivity) getActivity();
		if (main == null)
		{
			return;
		}

		if (v.getId() == R.id.button_cancel)
		{
			main.soundPlayer.play(R.raw.click);
			dismissAllowingStateLoss();
			main.table.timedOut = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Back presses and outside touches cannot close it, so within this dialog only the cancel
		// button closes it and resets timedOut.
		setCancelable(false);
		View view = inflater.inflate(R.layout.dialog_sitout, container, false);
		TextView text = view.findViewById(R.id.text);
		text.setMovementMethod(new ScrollingMovementMethod());
		text.setText(R.string.SitOutText);
		view.findViewById(R.id.button_cancel).setOnClickListener(this);

		MainActivity main = (MainActivity) getActivity();
		if (main != null)
		{
			main.vibrateDevice();
		}

		return view;
	}
}
