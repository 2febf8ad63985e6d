/*
 * Builds and runs the settings screen: it inflates a layout of collapsible option groups and fills
 * spinners, a deck spinner, a color grid, seek bars, a rating bar and name fields. Each user
 * change is written straight into static GameSettings fields or into the activity's networkClient.
 * onCreateView attaches the listeners, fixes isOnline from the login state and then calls
 * populateControls to show stored values. isOnline decides which online section is visible and
 * whether personal online fields are filled. rootView is built once and reused when the view is
 * recreated, and most handlers stop early when no MainActivity is attached.
 */
package app.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.MobileAds;
import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;
import com.cyvanor.hearts.utils.ColorPalette;
import com.cyvanor.hearts.utils.DeckAdapter;

import ads.Screen;
import ads.SoundPlayer;

import app.device.ActivityWindowMode;
import app.device.FeatureFlags;
import app.screens.SelectionListener;

public class SettingsFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, BackHandler, SeekBar.OnSeekBarChangeListener,
        TextWatcher, AdapterView.OnItemClickListener, SelectionListener, RatingBar.OnRatingBarChangeListener {

    /**
     * Set in onCreateView from networkClient.isLoggedIn(). It is cleared only when the connection
     * spinner turns the connection off, which also swaps the online sections. It guards the
     * personal online fields in populateControls and the avatar refresh in onSelected.
     */
    private boolean isOnline;

    /**
     * Index 0 is the local player's own avatar and indices 1 to 3 are the other seats. The array
     * must stay aligned index for index with nameFieldIds.
     */
    public int[] avatarIds = {R.id.avatar0, R.id.avatar1, R.id.avatar2, R.id.avatar3 };
    /**
     * Index 0 is the online nickname read by getNickname. afterTextChanged starts its loop at 1,
     * so edits to the nickname field are never stored in playerNames.
     */
    public int[] nameFieldIds = {R.id.edit_nickname, R.id.editName1, R.id.editName2, R.id.editName3};
    /**
     * Each pair is {header view, body view}. onCreateView hides every body and makes every header
     * clickable, and onClick toggles the body whose header was tapped.
     */
    public int[][] optionGroupIds = {
            {R.id.rules_title, R.id.rules_group},
            {R.id.online_title, R.id.online_group},
            {R.id.change_password_title, R.id.change_password_group},
            {R.id.visuals_title, R.id.visuals_group},
            {R.id.speed_title, R.id.speed_group},
            {R.id.volume_title, R.id.volume_group}
    };

    /**
     * The seekbar and seekbar_value ids repeat inside every group, so the lookup goes through the
     * group id first. onProgressChanged ignores the non-user change made by setProgress, so
     * filling the control never rewrites the setting.
     */
    private void setupSeekBar(int groupId, int value) {
        ((SeekBar) rootView.findViewById(groupId).findViewById(R.id.seekbar)).setProgress(value);
        ((SeekBar) rootView.findViewById(groupId).findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
        ((TextView) rootView.findViewById(groupId).findViewById(R.id.seekbar_value)).setText(String.format("%d", value));
    }

    /**
     * The three getters turn newlines into spaces and then trim, so an entry like " bob\n" becomes
     * "bob".
     */
    private String getNewPassword() {
        return ((EditText) rootView.findViewById(R.id.new_password)).getText().toString().replace('\n', ' ').trim();
    }

    private String getNickname() {
        return ((EditText) rootView.findViewById(R.id.edit_nickname)).getText().toString().replace('\n', ' ').trim();
    }

    private String getPassword() {
        return ((EditText) rootView.findViewById(R.id.edit_password)).getText().toString().replace('\n', ' ').trim();
    }

    /**
     * On API 24 and above the platform query is used. Below that, a FeatureFlags check gates
     * ActivityWindowMode, and any Throwable from either falls back to false, so older devices
     * count as full-window unless both steps succeed.
     */
    private boolean isInMultiWindow() {
        if (Build.VERSION.SDK_INT >= 24) {
            return getActivity().isInMultiWindowMode();
        } else {
            FeatureFlags flags = new FeatureFlags();
            try {
                flags.initialize(getActivity().getApplicationContext());
                if (flags.isEnabled(FeatureFlags.MULTI_WINDOW)) {
                    return new ActivityWindowMode(getActivity()).isMultiWindow();
                }
            } catch (Throwable throwable) { }
            return false;
        }
    }

    /**
     * An empty trimmed nickname posts an error dialog formatted with that nickname and returns
     * false. When the activity is gone the dialog is skipped, but false is still returned.
     */
    private boolean isNicknameValid() {
        String nickname = getNickname();
        if ((nickname == null) || (nickname.length() < 1)) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.screenRouter.postAction(Screen.DIALOG_ERROR,
                        String.format(getString(R.string.NicknameTooShort), nickname));
            }
            return false;
        }
        return true;
    }

    /**
     * Only the local player's slot, index 0, is updated.
     */
    public void setAvatarImage(Bitmap bitmap) {
        ((ImageView) rootView.findViewById(avatarIds[0])).setImageBitmap(bitmap);
    }

    /**
     * Recomputes the status bar and navbar rows, whose visibility depends on multi-window state
     * that can change while the screen is open.
     */
    public void refreshLayout() {
        updateBarVisibility();
    }

    /**
     * Boolean settings map true to position 0 and false to position 1, matching the position == 0
     * tests in onItemSelected. Reordering any two-entry array would therefore invert that setting.
     * Deck and autoplay indexes are used directly as positions.
     */
    public void populateControls() {
        ((Spinner) rootView.findViewById(R.id.decks_spinner)).setSelection(GameSettings.deckIndex);
        ((Spinner) rootView.findViewById(R.id.autoplay_spinner)).setSelection(GameSettings.autoplayIndex);
        ((Spinner) rootView.findViewById(R.id.not_mattering_spinner)).setSelection(GameSettings.rules.autoPlayNotMattering ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.take_the_rest_spinner)).setSelection(GameSettings.rules.takeTheRest ? 0 : 1);
        ((RatingBar) rootView.findViewById(R.id.opponents_level)).setRating(GameSettings.rules.opponents);
        ((Spinner) rootView.findViewById(R.id.statusbar_spinner)).setSelection(GameSettings.statusBarVisible ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.navbar_spinner)).setSelection(GameSettings.navBarVisible ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.cards_order_spinner)).setSelection(GameSettings.cardsDescending ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.dim_invalid_spinner)).setSelection(GameSettings.dimInvalid ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.vibration_spinner)).setSelection(GameSettings.vibration ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.card_selection_spinner)).setSelection(GameSettings.tapToPlay ? 0 : 1);
        // backgroundColor is compared with palette entries, not positions. If nothing matches, the grid
        // selection stays unchanged; with duplicates the last match wins.
        for (int i = 0; i < ColorPalette.colors.length; i++) {
            if (ColorPalette.colors[i] == GameSettings.backgroundColor) {
                ((GridView) rootView.findViewById(R.id.colors_grid)).setSelection(i);
            }
        }
        ((GridView) rootView.findViewById(R.id.colors_grid)).setOnItemClickListener(this);

        // Controls above are filled even without an activity. The connection, online, seat and
        // seek bar parts below are skipped when it is missing.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        ((Spinner) rootView.findViewById(R.id.connection_spinner)).setSelection(activity.networkClient.connectionEnabled ? 0 : 1);
        // Only when logged in at creation: this fills the own avatar from the image cache by its
        // server avatar key, plus the nickname and the visibility settings. The chat,
        // private-message and invitation mode integers are used directly as spinner positions.
        if (isOnline) {
            ((ImageView) rootView.findViewById(avatarIds[0])).setImageBitmap(activity.images.getBitmap(activity.networkClient.getAvatarKey(activity.networkClient.myPlayerId())));
            ((EditText) rootView.findViewById(nameFieldIds[0])).setText(activity.networkClient.nameOf(activity.networkClient.myPlayerId()));
            ((Spinner) rootView.findViewById(R.id.online_status_spinner)).setSelection(activity.networkClient.isOnlineVisible() ? 0 : 1);
            ((Spinner) rootView.findViewById(R.id.chats_status_spinner)).setSelection(activity.networkClient.chatsMode);
            ((Spinner) rootView.findViewById(R.id.pm_status_spinner)).setSelection(activity.networkClient.pmMode);
            ((Spinner) rootView.findViewById(R.id.invitations_status_spinner)).setSelection(activity.networkClient.invitationsMode);
            ((Spinner) rootView.findViewById(R.id.load_avatars_spinner)).setSelection(activity.networkClient.loadAvatars ? 0 : 1);
            // When chatsEnabled is false, the whole rows (the spinners' parents) for chats and
            // private messages are hidden. Nothing here shows them again.
            if (!activity.networkClient.chatsEnabled) {
                ((View) rootView.findViewById(R.id.chats_status_spinner).getParent()).setVisibility(View.GONE);
                ((View) rootView.findViewById(R.id.pm_status_spinner).getParent()).setVisibility(View.GONE);
            }
        }
        // Seats 1 to 3 take the bitmap keyed "avatar" plus GameSettings.avatarNames[i], so a name
        // "3" gives key "avatar3", and take their names from appSettings. Setting the text calls
        // afterTextChanged, which finds it equal to the saved name and stores nothing.
        for (int i = 1; i < 4; i++) {
            ((ImageView) rootView.findViewById(avatarIds[i])).setImageBitmap(activity.images.getBitmap("avatar" + GameSettings.avatarNames[i]));
            ((EditText) rootView.findViewById(nameFieldIds[i])).setText(activity.appSettings.getName(i));
        }

        // The seek bars show raw stored progress values. Sound volume is converted for the ads SDK
        // only in onProgressChanged.
        setupSeekBar(R.id.cards_speed, GameSettings.cardsSpeed);
        setupSeekBar(R.id.trick_speed, GameSettings.trickSpeed);
        setupSeekBar(R.id.sound_volume, GameSettings.soundVolume);
        setupSeekBar(R.id.talk_volume, GameSettings.talkVolume);
    }

    /**
     * Only a selection of this user's own id while online refreshes the local avatar. Other ids,
     * or offline use, change nothing.
     */
    @Override
    public void onSelected(int playerId) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (isOnline && (playerId == activity.networkClient.myPlayerId())) {
            ((ImageView) rootView.findViewById(avatarIds[0])).setImageBitmap(activity.images.getBitmap(activity.networkClient.getAvatarKey(activity.networkClient.myPlayerId())));
        }
    }

    /**
     * One watcher serves all four name fields, so the Editable is matched by identity against each
     * seat field's text to find which seat changed.
     */
    @Override
    public void afterTextChanged(Editable text) {
        for (int i = 1; i < 4; i++) {
            if (((EditText) rootView.findViewById(nameFieldIds[i])).getText() == text) {
                String name = ((EditText) rootView.findViewById(nameFieldIds[i])).getText().toString().trim();
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    // A name is stored in playerNames only when it differs from the saved name.
                    // Reverting to the saved name leaves the earlier entry in place.
                    if (!name.equals(activity.appSettings.getName(i))) {
                        GameSettings.playerNames[i] = name;
                    }
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Returns true in every case, so the press counts as handled even when no activity is
     * attached.
     */
    @Override
    public boolean onBackPressed() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.showScreen(Screen.MENU);
        return true;
    }

    /**
     * The rules sub-screen is added only when rules_group holds no fragment yet, so recreation
     * does not stack a second copy. commitAllowingStateLoss lets the transaction run even after
     * state has been saved.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager childFragments = getChildFragmentManager();
        if (childFragments.findFragmentById(R.id.rules_group) == null) {
            childFragments.beginTransaction().replace(R.id.rules_group, new RulesSettingsFragment(GameSettings.rules)).commitAllowingStateLoss();
        }
    }

    /**
     * Plays the click sound for any click once an activity exists. It then tests the view id
     * against every kind of target, and the checks are separate ifs, so each matching branch runs.
     */
    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.soundPlayer.play(R.raw.click);

        for (int[] optionGroupId : optionGroupIds) {
            if (view.getId() == optionGroupId[0]) {
                // Opening is inferred from the body's current GONE state, looked up in the
                // activity's view tree. The header background, the plus/minus icon and the body
                // visibility are then flipped together.
                boolean isOpening = getActivity().findViewById(optionGroupId[1]).getVisibility() == View.GONE;
                view.setBackgroundResource(isOpening ? R.drawable.options_group_open : R.drawable.options_group_closed);
                ((ImageView) view.findViewById(R.id.imageGroup)).setImageResource(isOpening ? R.drawable.options_minus : R.drawable.options_plus);
                activity.findViewById(optionGroupId[1]).setVisibility(isOpening ? View.VISIBLE : View.GONE);
            }
        }

        // The tapped slot index, 0 to 3, is passed as the code to the avatar chooser screen.
        for (int i = 0; i < avatarIds.length; i++) {
            if (view.getId() == avatarIds[i]) {
                activity.showScreenWithCode(Screen.CHOOSE_AVATARS, i);
            }
        }

        if (view.getId() == R.id.button_ads_settings) {
            activity.consentManager.showConsentForm();
        }

        if (view.getId() == R.id.button_change_name) {
            if (!isNicknameValid()) {
                return;
            }
            // A name change is refused while nameRound is positive and roundCount is still below
            // it. For example, nameRound 50 with roundCount 20 shows the message formatted with 50
            // and 20 and returns. A nameRound of 0 or less allows a change at any time.
            if ((activity.networkClient.achievements.nameRound > 0) && (activity.networkClient.achievements.roundCount < activity.networkClient.achievements.nameRound)) {
                activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT,
                        String.format(activity.getString(R.string.CantChangeName), activity.networkClient.achievements.nameRound,activity.networkClient.achievements.roundCount));
                return;
            }
            activity.networkClient.changeName(getNickname());
        }

        // Both the current and the new password are sent, then the connecting screen is shown. No
        // local check of the new password is made here.
        if (view.getId() == R.id.button_change_password) {
            activity.networkClient.changePassword(getPassword(), getNewPassword());
            activity.showScreen(Screen.CONNECTING);
        }
    }

    /**
     * A previously built rootView is detached from its old parent and returned, because a view can
     * have only one parent. All setup below runs only on first creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }
        MainActivity activity = (MainActivity) getActivity();

        rootView = inflater.inflate(R.layout.settings, container, false);
        for (int[] optionGroupId : optionGroupIds) {
            rootView.findViewById(optionGroupId[0]).setOnClickListener(this);
            rootView.findViewById(optionGroupId[1]).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.button_change_name).setOnClickListener(this);
        rootView.findViewById(R.id.button_change_password).setOnClickListener(this);
        // The order of each string array fixes what each position means in populateControls and
        // onItemSelected. pm_modes backs both the private-message and the invitation spinners.
        populateSpinner(R.id.connection_spinner, getResources().getStringArray(R.array.connection_modes));
        populateSpinner(R.id.online_status_spinner, getResources().getStringArray(R.array.show_hide));
        populateSpinner(R.id.chats_status_spinner, getResources().getStringArray(R.array.chat_modes));
        populateSpinner(R.id.pm_status_spinner, getResources().getStringArray(R.array.pm_modes));
        populateSpinner(R.id.invitations_status_spinner, getResources().getStringArray(R.array.pm_modes));
        populateSpinner(R.id.load_avatars_spinner, getResources().getStringArray(R.array.on_off));
        populateSpinner(R.id.statusbar_spinner, getResources().getStringArray(R.array.show_hide));
        populateSpinner(R.id.navbar_spinner, getResources().getStringArray(R.array.show_hide));
        populateSpinner(R.id.cards_order_spinner, getResources().getStringArray(R.array.descending_ascending));
        populateSpinner(R.id.dim_invalid_spinner, getResources().getStringArray(R.array.on_off));
        populateSpinner(R.id.vibration_spinner, getResources().getStringArray(R.array.on_off));
        populateSpinner(R.id.autoplay_spinner, getResources().getStringArray(R.array.autoplay_options));
        populateSpinner(R.id.not_mattering_spinner, getResources().getStringArray(R.array.on_off));
        populateSpinner(R.id.take_the_rest_spinner, getResources().getStringArray(R.array.on_off));
        populateSpinner(R.id.card_selection_spinner, getResources().getStringArray(R.array.tap_drag));
        ((Spinner) rootView.findViewById(R.id.decks_spinner)).setOnItemSelectedListener(this);
        ((Spinner) rootView.findViewById(R.id.decks_spinner)).setAdapter(
                new DeckAdapter((MainActivity) getActivity()));
        ((GridView) rootView.findViewById(R.id.colors_grid)).setAdapter(
                new ColorPalette(getActivity()));

        // Every avatar slot is clickable, and every name field, including the nickname at index 0,
        // reports to afterTextChanged.
        for (int i = 0; i < avatarIds.length; i++) {
            rootView.findViewById(avatarIds[i]).setOnClickListener(this);
            ((EditText) rootView.findViewById(nameFieldIds[i])).addTextChangedListener(this);
        }
        // isOnline is fixed here. The section that does not apply is hidden: online_settings_off
        // when logged in, online_settings_on otherwise.
        isOnline = activity.networkClient.isLoggedIn();
        rootView.findViewById(isOnline ? R.id.online_settings_off : R.id.online_settings_on).setVisibility(View.GONE);
        // The vibration row is hidden when the device reports no vibrator.
        Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if ((v == null) || !v.hasVibrator()) {
            rootView.findViewById(R.id.vibration_item).setVisibility(View.GONE);
        }
        ((RatingBar) rootView.findViewById(R.id.opponents_level)).setOnRatingBarChangeListener(this);
        rootView.findViewById(R.id.button_ads_settings).setOnClickListener(this);
        // The ads privacy button is shown only when consentManager reports that privacy options
        // are required.
        rootView.findViewById(R.id.button_ads_settings).setVisibility(activity.consentManager.isPrivacyOptionsRequired() ? View.VISIBLE : View.GONE);
        // populateControls relies on isOnline being set and listeners attached above.
        // updateBarVisibility then reads the tapToPlay value just shown.
        populateControls();
        updateBarVisibility();
        activity.screenRouter.updateBackground();

        // Uses the same FeatureFlags gate as isInMultiWindow. It registers a callback with no
        // overridden methods and swallows any failure, so setup still returns the view.
        FeatureFlags flags = new FeatureFlags();
        try {
            flags.initialize(activity.getApplicationContext());
            if (flags.isEnabled(FeatureFlags.MULTI_WINDOW)) {
                new ActivityWindowMode(activity).setCallback(new ActivityWindowMode.WindowModeCallback() {});
            }
        } catch (Throwable throwable) {}
        return rootView;
    }

    /**
     * A position equal to or past the palette length opens the color picker screen. A lower
     * position, say 3, sets backgroundColor to colors[3] and repaints the background.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity activity = (MainActivity) getActivity();
        if ((parent.getId() == R.id.colors_grid) && (activity != null)) {
            if (position >= ColorPalette.colors.length) {
                activity.showScreen(Screen.PICK_COLOR);
            } else {
                GameSettings.backgroundColor = ColorPalette.colors[position];
                activity.screenRouter.updateBackground();
            }
        }
    }

    /**
     * Local game settings are written before the activity check, so they update even when
     * detached. Network and window settings need the activity.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.decks_spinner) {
            GameSettings.deckIndex = position;
        }
        if (parent.getId() == R.id.autoplay_spinner) {
            GameSettings.autoplayIndex = position;
        }
        if (parent.getId() == R.id.not_mattering_spinner) {
            GameSettings.rules.autoPlayNotMattering = (position == 0);
        }
        if (parent.getId() == R.id.take_the_rest_spinner) {
            GameSettings.rules.takeTheRest = (position == 0);
        }
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Only a real change acts. Turning the connection off while online clears isOnline, swaps
        // back to the offline section and disconnects smartFox. Turning it on only sets the flag.
        if (parent.getId() == R.id.connection_spinner) {
            if (activity.networkClient.connectionEnabled != (position == 0)) {
                activity.networkClient.connectionEnabled = (position == 0);
                if (isOnline) {
                    isOnline = false;
                    rootView.findViewById(R.id.online_settings_off).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.online_settings_on).setVisibility(View.GONE);
                    activity.networkClient.smartFox.disconnect();
                }
            }
        }
        if (parent.getId() == R.id.online_status_spinner) {
            activity.networkClient.setOnlineStatus((position == 0));
        }
        if (parent.getId() == R.id.chats_status_spinner) {
            activity.networkClient.setChatsMode(position);
        }
        if (parent.getId() == R.id.pm_status_spinner) {
            activity.networkClient.setPmMode(position);
        }
        if (parent.getId() == R.id.invitations_status_spinner) {
            activity.networkClient.setInvitationsMode(position);
        }
        if (parent.getId() == R.id.load_avatars_spinner) {
            activity.networkClient.setLoadAvatars((position == 0));
        }

        // FLAG_FULLSCREEN serves as the mask, so only that bit changes: it is cleared when the
        // status bar is shown and set when it is hidden.
        if (parent.getId() == R.id.statusbar_spinner) {
            GameSettings.statusBarVisible = (position == 0);
            getActivity().getWindow().setFlags(GameSettings.statusBarVisible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // navBarVisible is only stored here, and no window flag changes.
        if (parent.getId() == R.id.navbar_spinner) {
            GameSettings.navBarVisible = (position == 0);
        }
        if (parent.getId() == R.id.cards_order_spinner) {
            GameSettings.cardsDescending = (position == 0);
        }
        if (parent.getId() == R.id.dim_invalid_spinner) {
            GameSettings.dimInvalid = (position == 0);
        }
        if (parent.getId() == R.id.vibration_spinner) {
            GameSettings.vibration = (position == 0);
        }
        if (parent.getId() == R.id.card_selection_spinner) {
            // Tap-to-play also decides whether the navbar row can appear.
            GameSettings.tapToPlay = (position == 0);
            updateBarVisibility();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Programmatic changes are ignored, so setupSeekBar never rewrites settings. The group id is
     * read two parents up from the seek bar and the label one parent up, so the nesting must stay
     * seekbar, row, group.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        switch (((ViewGroup) seekBar.getParent().getParent()).getId()) {
            case R.id.cards_speed:
                GameSettings.cardsSpeed = progress;
                break;
            case R.id.trick_speed:
                GameSettings.trickSpeed = progress;
                break;
            case R.id.sound_volume:
                GameSettings.soundVolume = progress;
                try {
                    // Sound volume also sets the ads audio level via SoundPlayer.toAppVolume. Any
                    // exception is ignored, so the setting is still kept and the label still
                    // updated.
                    MobileAds.setAppVolume(SoundPlayer.toAppVolume(progress));
                } catch (Exception ignored) {}
                break;
            case R.id.talk_volume:
                GameSettings.talkVolume = progress;
                break;
        }
        ((TextView) ((ViewGroup) seekBar.getParent()).findViewById(R.id.seekbar_value)).setText(String.format("%d", progress));
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // A rating below 3 is pushed back to 3, so three is the lowest level shown.
        if (rating < 3) {
            ratingBar.setRating(3);
        }
        if (fromUser) {
            // Only user changes are stored, truncated and floored at 3. A rating of 4.5 stores 4,
            // and 1 stores 3.
            GameSettings.rules.opponents = Math.max(3, (int) rating);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onTextChanged(CharSequence text, int i, int i1, int i2) {

    }

    /**
     * Called from onCreateView, refreshLayout and a tap-mode change, so rootView already exists.
     * The status bar row is hidden in multi-window mode.
     */
    public void updateBarVisibility() {
        ((View) rootView.findViewById(R.id.statusbar_spinner).getParent()).setVisibility(
                isInMultiWindow() ? View.GONE : View.VISIBLE);
        // The navbar row is shown only with tap-to-play on, outside multi-window, and when the
        // device lacks a hardware back or home key.
        rootView.findViewById(R.id.navbar_layout).setVisibility(
                !GameSettings.tapToPlay || isInMultiWindow() ||
                        (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) &&
                                KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME)) ? View.GONE : View.VISIBLE);

    }
}
