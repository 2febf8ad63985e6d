/*
 * Grid of avatar cells whose choice is written into GameSettings.avatarNames for the seat, after
 * which the settings screen is refreshed to show it. When photoCell is set, every grid position is
 * shifted by one, and avatarAt maps a position back to an avatar number. Any choice, and back,
 * first returns to the screen below. A bundled choice for the own seat of a logged-in player is
 * also sent through the network client.
 */
package com.cyvanor.hearts.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.game.GameSettings;
import app.game.SettingsFragment;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;

/**
 * Chooses the avatar of a seat (0 is the player's own) among the bundled ones "avatar0"... For
 * the own seat of a player with an online account, a first cell picks a photo instead: the image
 * pick answers MainScreenController.onActivityResult with request 1020, which opens the crop.
 */
public class AvatarPickerFragment extends BaseFragment implements BackHandler, AdapterView.OnItemClickListener {
	/**
	 * Bundled images are read by name as avatar0 through avatar15.
	 */
	public static final int AVATAR_COUNT = 16;
	/**
	 * Request code of the image pick; the activity's result handling tells the pick apart by this
	 * value.
	 */
	public static final int REQUEST_PICK_PHOTO = 1020;

	private final int slot;
	/**
	 * Set in onCreateView: true only for seat 0 while the client is logged in. It decides the
	 * extra first cell and the position offset.
	 */
	private boolean photoCell;

	public AvatarPickerFragment(int slot) {
		this.slot = slot;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final MainActivity activity = (MainActivity) getActivity();
		prepareView();
		rootView = inflater.inflate(R.layout.avatar_picker, container, false);
		photoCell = slot == 0 && activity.networkClient.isLoggedIn();
		GridView grid = rootView.findViewById(R.id.avatars_grid);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// With the photo cell: 16 avatars plus 1 gives 17 positions.
				return AVATAR_COUNT + (photoCell ? 1 : 0);
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is ignored and a new view is built each time, so a cell never
				// carries over the content of the other kind of cell.
				if (photoCell && position == 0) {
					TextView photo = new TextView(activity);
					photo.setText(R.string.Photo);
					photo.setGravity(Gravity.CENTER);
					// Taking the height of avatar0 keeps the text cell in line with the image
					// cells in its grid row.
					photo.setMinHeight(activity.images.getBitmap("avatar0").getHeight());
					return photo;
				}
				ImageView avatar = new ImageView(activity);
				avatar.setImageBitmap(activity.images.getBitmap("avatar" + avatarAt(position)));
				return avatar;
			}
		});
		grid.setOnItemClickListener(this);
		return rootView;
	}

	private int avatarAt(int position) {
		// With the photo cell, position 1 gives avatar 0 and position 16 gives avatar 15; without
		// it, the position is the avatar number.
		return photoCell ? position - 1 : position;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return;
		activity.soundPlayer.play(R.raw.click);
		// Leaving first puts the screen below back in the container, where the crop finds it.
		activity.screenRouter.resumeGameScreen(this);
		if (photoCell && position == 0) {
			activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_PHOTO);
			return;
		}
		// Stores the avatar number, not the grid position, for the seat.
		GameSettings.avatarNames[slot] = avatarAt(position);
		// Only a logged-in player choosing for the own seat sends the choice; other seats change
		// locally only.
		if (photoCell)
			activity.networkClient.sendAvatar(avatarAt(position));
		// Looked up by its tag; if no settings screen is in the fragment manager, nothing is
		// refreshed.
		Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("Settings");
		if (settings instanceof SettingsFragment)
			((SettingsFragment) settings).populateControls();
	}

	@Override
	public boolean onBackPressed() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
			activity.screenRouter.resumeGameScreen(this);
		return true;
	}
}
