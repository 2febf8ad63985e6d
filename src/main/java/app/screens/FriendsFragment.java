/*
 * Builds the friends or stop-list screen around a FriendsAdapter and keeps it filtered by the
 * search text. Each text change and each onSelected callback re-runs filter with the field's
 * current contents. Tapping the background returns to the game screen, and the plus button opens
 * the find-friends screen.
 */
package app.screens;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import ads.Screen;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;

/**
 * Shows the friends, or the stop list. showFriends is passed straight to FriendsAdapter.filter and
 * also decides the title and the plus button.
 */
public class FriendsFragment extends BaseFragment implements TextWatcher, View.OnClickListener, SelectionListener, BackHandler {
  private final boolean showFriends;
  private View rootView;
  private FriendsAdapter friendsAdapter;

  public FriendsFragment(boolean showFriends) {
    this.showFriends = showFriends;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.friends_list, container, false);
    MainActivity activity = (MainActivity) getActivity();

    friendsAdapter = new FriendsAdapter(activity);
    if (!showFriends) {
      ((TextView) rootView.findViewById(R.id.title)).setText(R.string.StopList);
    }
    ((GridView) rootView.findViewById(R.id.friends_list)).setAdapter(friendsAdapter);

    rootView.findViewById(R.id.button_plus).setVisibility(showFriends ? View.VISIBLE : View.GONE);
    rootView.findViewById(R.id.button_plus).setOnClickListener(this);
    // The root view's click listener lets a tap outside the grid close the screen through onClick.
    rootView.setOnClickListener(this);

    ((EditText) rootView.findViewById(R.id.edit_text)).addTextChangedListener(this);
    // Filters once with the initial field text, so the count check below sees real data.
    refreshAdapter();

    // With matches present the search field gets focus. An empty friends list jumps
    // straight to FIND_FRIENDS.
    if (friendsAdapter.getCount() > 0) {
      rootView.findViewById(R.id.edit_text).requestFocus();
    } else if (activity != null && showFriends) {
      activity.showScreen(Screen.FIND_FRIENDS);
    }

    return rootView;
  }

  private void refreshAdapter() {
    friendsAdapter.filter(showFriends, ((TextView) rootView.findViewById(R.id.edit_text)).getText().toString());
  }

  @Override
  public void onSelected(int buddyId) {
    refreshAdapter();
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void afterTextChanged(Editable s) {
    // Every edit re-filters from the full buddy list.
    refreshAdapter();
  }

  @Override
  public boolean onBackPressed() {
    MainActivity activity = (MainActivity) getActivity();
    if (activity != null)
      activity.screenRouter.resumeGameScreen(this);
    // Returns true even when detached, so the back press is always consumed.
    return true;
  }

  @Override
  public void onClick(View v) {
    MainActivity activity = (MainActivity) getActivity();
    if (activity == null) return;
    // The click sound plays for every click before the code decides between closing the screen and
    // opening the find screen.
    activity.soundPlayer.play(R.raw.click);
    if (v == rootView) onBackPressed();
    if (v.getId() == R.id.button_plus) activity.showScreen(Screen.FIND_FRIENDS);
  }

}
