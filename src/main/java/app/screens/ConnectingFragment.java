/*
 * Dialog shown while connecting that swallows every back press; once it has been up for more than
 * 15 seconds, a back press also asks the activity to remove it.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ads.Screen;
import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseDialogFragment;

public class ConnectingFragment extends BaseDialogFragment implements BackHandler
{
	/**
	 * Wall-clock milliseconds at construction, the start point for the 15-second back-key wait.
	 */
	private final long createdAt;

	public ConnectingFragment()
	{
		super();
		createdAt = System.currentTimeMillis();
	}

	@Override
	public boolean onBackPressed()
	{
		// Strictly more than 15000 ms must pass: created at t=0, a press at 15001 ms removes the
		// screen, while a press at 15000 ms does nothing but is still consumed.
		if (createdAt + 15 * 1000L < System.currentTimeMillis())
		{
			MainActivity main = (MainActivity) getActivity();
			if (main != null)
			{
				main.showScreen(Screen.REMOVE_CONNECTING);
			}
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.connecting_screen, container, false);
	}
}
