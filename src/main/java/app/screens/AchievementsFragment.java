/*
 * Full-screen achievements list that returns to the game screen on the back key or on a tap on its
 * root view.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;

public class AchievementsFragment extends BaseFragment implements View.OnClickListener, BackHandler {
    private View rootView;
    
    @Override
    public boolean onBackPressed() {
        MainActivity activity = (MainActivity) getActivity();
        // Returning true marks the back press as handled even when the fragment no longer has an
        // activity.
        if (activity != null) activity.screenRouter.resumeGameScreen(this);
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        // Only the root view triggers closing, and the click sound plays before it takes the same
        // path as the back key.
        if (v == rootView) {
            activity.soundPlayer.play(R.raw.click);
            onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.achievements, container, false);
        MainActivity activity = (MainActivity) getActivity();
        ((ListView) rootView.findViewById(R.id.achievements)).setAdapter(new AchievementsAdapter(activity));
        rootView.setOnClickListener(this);
        return rootView;
    }
}
