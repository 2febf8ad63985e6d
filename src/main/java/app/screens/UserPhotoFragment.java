/*
 * Shows one player's photo, either bound by user id through the avatar loader or decoded from raw
 * image bytes. It closes back to the game screen on the back key or any tap on its root. The
 * inflated view is kept and reused across onCreateView calls, and onSelected rebinds it when the
 * same player is selected again.
 */
package app.screens;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;

public class UserPhotoFragment extends BaseFragment implements SelectionListener, BackHandler, View.OnClickListener {
    /**
     * Stays 0 when the byte-array constructor is used.
     */
    private int userId;
    private View rootView;
    /**
     * Set only by the byte-array constructor; when non-null the photo is decoded from it instead
     * of bound by id.
     */
    private byte[] photoBytes;

    public UserPhotoFragment(int userId) {
        this.userId = userId;
    }

    public UserPhotoFragment(byte[] bytes) {
        photoBytes = bytes;
    }

    @Override
    public void onSelected(int userId) {
        // Events for other players are ignored; for this one the avatar is rebound and focus taken
        // again.
        if (this.userId != userId) return;
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.networkClient.avatars.bind(userId, rootView);
        rootView.setOnClickListener(this);
        rootView.requestFocus();
    }

    @Override
    public boolean onBackPressed() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) activity.screenRouter.resumeGameScreen(this);
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.soundPlayer.play(R.raw.click);
        // Any tap on the root closes the photo, after the click sound.
        activity.screenRouter.resumeGameScreen(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The kept view is detached from its previous parent before being returned again.
        if (rootView != null) {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.user_photo, container, false);
        if (photoBytes == null) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.networkClient.avatars.bind(userId, rootView);
                // Paired with the unwatch in onDetach, which uses the same id and value.
                activity.networkClient.playerCache.watch(userId, 4);
            }
        } else {
            // Load photo from bytes received
            try {
                ((ImageView) rootView.findViewById(R.id.avatar)).setImageBitmap(BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length));
            } catch (Exception e) {
            }
        }

        rootView.setOnClickListener(this);
        return rootView;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) activity.networkClient.playerCache.unwatch(userId, 4);
    }
}
