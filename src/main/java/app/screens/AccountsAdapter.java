/*
 * Feeds a list view with one row per saved PlayerInfo account plus one trailing row for another
 * account. Every button in every row shares the single click listener supplied by the screen. Rows
 * are recycled, so getView rewrites the text and the delete button's visibility on every call
 * rather than only when inflating.
 */
package app.screens;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;

import java.util.List;

import game.player.PlayerInfo;

/**
 * LoginScreen's saved accounts, one row each with login and delete buttons, and one last row that
 * opens the login form. Both buttons are direct children of the row, so the listener finds the
 * row position from the button's parent.
 */
public class AccountsAdapter extends BaseAdapter {
    private final MainActivity activity;
    /**
     * Held as given; getView casts each element to PlayerInfo.
     */
    private final List accounts;
    private final View.OnClickListener listener;

    public AccountsAdapter(MainActivity activity, List accounts, View.OnClickListener listener) {
        this.activity = activity;
        this.accounts = accounts;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // One extra for the trailing other-account row; with no saved accounts the count is 1 and
        // only that row shows.
        return accounts.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the accounts map to null, which getView reads as the other-account row;
        // with 2 accounts, position 2 gives null.
        return position < accounts.size() ? accounts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Listeners are attached only when a row is first inflated; a recycled row already
            // carries them.
            convertView = LayoutInflater.from(activity).inflate(R.layout.account_item, parent, false);
            convertView.findViewById(R.id.button_login_with_account).setOnClickListener(listener);
            convertView.findViewById(R.id.button_delete).setOnClickListener(listener);
        }
        PlayerInfo account = (PlayerInfo) getItem(position);
        ((Button) convertView.findViewById(R.id.button_login_with_account)).setText(account != null ? account.name : activity.getString(R.string.OtherAccount));
        // The trailing row hides its delete button with GONE, so recycled account rows must set
        // VISIBLE again, because they may have been that row before.
        convertView.findViewById(R.id.button_delete).setVisibility(account != null ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
