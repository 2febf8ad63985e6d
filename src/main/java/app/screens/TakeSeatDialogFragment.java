/*
 * Yes/no dialog asking whether to take the seat given at construction. Both buttons play the click
 * sound and dismiss it, and yes then asks the network client to take that seat index.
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

public class TakeSeatDialogFragment extends BaseDialogFragment implements View.OnClickListener
{

	/**
	 * Seat index from the constructor, passed unchanged to takeSeat when the player answers yes.
	 */
	int seatIndex;

	public TakeSeatDialogFragment(int index)
	{
		super();

		seatIndex = index;
	}


	@Override
	public void onClick(View v)
	{
		MainActivity main = (MainActivity) getActivity();
		if (main == null)
		{
			return;
		}

		main.soundPlayer.play(R.raw.click);

		// A click on any other view still plays the click sound but changes nothing.
		switch (v.getId())
		{
			case R.id.button_yes:
				dismiss();
				main.networkClient.takeSeat(seatIndex);
				break;
			case R.id.button_no:
				dismiss();
				break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_yes_no, container, false);
		TextView text = view.findViewById(R.id.text);
		text.setMovementMethod(new ScrollingMovementMethod());
		text.setText(R.string.TakeSeatText);
		view.findViewById(R.id.button_yes).setOnClickListener(this);
		view.findViewById(R.id.button_no).setOnClickListener(this);
		return view;
	}
}
