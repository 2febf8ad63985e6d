/*
 * Dialog that shows a message given by the caller in a scrollable text view with one OK button;
 * pressing OK plays the click sound and dismisses the dialog.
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

public class OkDialogFragment extends BaseDialogFragment implements View.OnClickListener
{
	/**
	 * Set once at construction and put into the text view each time onCreateView builds the
	 * layout.
	 */
	private final String message;

	public OkDialogFragment(String message)
	{
		super();
		this.message = message;
	}

	@Override
	public void onClick(View v)
	{
		MainActivity main = (MainActivity) getActivity();
		// Without an attached activity there is no sound player to reach, so the click is dropped
		// and the dialog stays open.
		if (main == null)
		{
			return;
		}

		if (v.getId() == R.id.button_ok)
		{
			main.soundPlayer.play(R.raw.click);
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_ok, container, false);
		TextView text = view.findViewById(R.id.text);
		text.setMovementMethod(new ScrollingMovementMethod());
		text.setText(message);
		text.setMovementMethod(new ScrollingMovementMethod());

		view.findViewById(R.id.button_ok).setOnClickListener(this);

		return view;
	}
}
