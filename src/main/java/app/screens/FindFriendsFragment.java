/*
 * Friend-search form with nickname, email and numeric id fields; each button click checks its own
 * field and passes the normalized text to the matching network search. The id row is hidden unless
 * the player is logged in with player id 10 or lower. A tap on the root view or back resumes the
 * game screen.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;

public class FindFriendsFragment extends BaseFragment implements View.OnClickListener, BackHandler
{
    private View rootView;

    private boolean isEmailValid()
    {
        String email = getEmail();
        return ((email != null) && (email.length() >= 5) && email.contains("@") && email.contains("."));
    }

    private String getEmail()
    {
        // Newlines become spaces, then the text is trimmed and lowercased; the nickname keeps its
        // case.
        return ((EditText) rootView.findViewById(R.id.edit_email)).getText().toString().replace('\n', ' ').trim().toLowerCase();
    }

    private String getNickname()
    {
        return ((EditText) rootView.findViewById(R.id.edit_nickname)).getText().toString().replace('\n', ' ').trim();
    }

    private boolean isNicknameValid()
    {
        String nickname = getNickname();
        // The trim makes whitespace-only nicknames fail.
        return ((nickname != null) && (nickname.length() >= 1));
    }

    @Override
    public boolean onBackPressed()
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            activity.screenRouter.resumeGameScreen(this);
        }
        return true;
    }

    @Override
    public void onClick(View view)
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.soundPlayer.play(R.raw.click);
        // The root view gets this listener too, so a tap outside the controls goes back.
        if (view == rootView)
            this.onBackPressed();
        if ((view.getId() == R.id.button_find_name) && isNicknameValid())
            activity.networkClient.searchByName(getNickname());
        if ((view.getId() == R.id.button_find_email) && isEmailValid())
            activity.networkClient.searchByEmail(getEmail());
        if (view.getId() == R.id.button_find_id)
        {
            try
            {
                // parseInt throws for empty text, non-digits or values outside int range, and then
                // no search is sent.
                activity.networkClient.searchById(Integer.parseInt(((EditText) rootView.findViewById(R.id.edit_id)).getText().toString()));
            }
            catch (NumberFormatException ignore) { } // empty or non-numeric id
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
        rootView = inflater.inflate(R.layout.find_friends, parent, false);
        rootView.findViewById(R.id.button_find_name).setOnClickListener(this);
        rootView.findViewById(R.id.button_find_email).setOnClickListener(this);
        rootView.findViewById(R.id.button_find_id).setOnClickListener(this);
        MainActivity activity = (MainActivity) getActivity();
        boolean hideIdSearch = (activity == null) || !activity.networkClient.isLoggedIn() || (activity.networkClient.myPlayerId() > 10);
        if (hideIdSearch)
        {
            rootView.findViewById(R.id.label_id).setVisibility(View.GONE);
            View button = rootView.findViewById(R.id.button_find_id);
            // The button's parent container is hidden along with the label.
            View layout = (View) button.getParent();
            layout.setVisibility(View.GONE);
        }
        rootView.setOnClickListener(this);
        return rootView;
    }
}
