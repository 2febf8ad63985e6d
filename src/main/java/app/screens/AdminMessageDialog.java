package app.screens;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BaseDialogFragment;

import sfs2x.client.entities.Room;

// admin can send messages to a room chat in the lobby
public class AdminMessageDialog extends BaseDialogFragment implements View.OnClickListener, TextView.OnEditorActionListener
{
    /**
     * The dialog is a single edit box with a send button. A positive userId sends to that
     * player. A zero userId resolves a chat room when the view is created.
     */
    private View dialogView;

    // from where the message was send
    private Room chatRoom;

    /**
     * Negative values send nothing, because chatRoom is resolved only for zero.
     */
    private final int userId;

    public AdminMessageDialog( int userId )
    {
        super();

        this.userId = userId;

        // may be cancelled
        setCancelable(true);
    }

    /**
     * Empty text sends nothing, but the dialog is dismissed either way.
     */
    private void sendMessage() {
        MainActivity activity = (MainActivity)getActivity();

        if( activity == null )
            return;

        String message = ((EditText)dialogView.findViewById(R.id.edit_text)).getText().toString();

        if( message != null && message.length() > 0 )
        {
            // send to the player whose id the user menu passed
            if( userId > 0 )
                activity.networkClient.sendToUserId( userId, message );
            else if( chatRoom != null )
                activity.networkClient.sendToRoom( chatRoom, message );
        }

        dismiss();
    }

    // Button click handler
    @Override
    public void onClick( View view )
    {
        MainActivity activity = (MainActivity)getActivity();

        if( activity == null )
            return;

        // buttons have sound
        activity.soundPlayer.play( R.raw.click );

        if( view.getId() == R.id.button_send )
            sendMessage();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        dialogView = inflater.inflate(R.layout.dialog_admin_message, container, false);

        // Edit box
        EditText editText = (EditText)dialogView.findViewById(R.id.edit_text);
        editText.setOnEditorActionListener(this);

        // Single-line input, so Enter triggers the send action instead of adding a newline.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setSingleLine(true);
        // Five visible lines without horizontal scrolling let long text wrap.
        editText.setLines(5);
        editText.setHorizontallyScrolling(false);

        editText.setImeOptions(EditorInfo.IME_ACTION_SEND);

        // preferred to send to a room
        if( userId == 0 )
        {
            MainActivity activity = (MainActivity)getActivity();

            if( activity != null )
            {
                ChatFragment fragment = (ChatFragment)activity.screenRouter.findFragmentByTag("CHAT");

                // if on the chat screen
                if(fragment != null && fragment.roomName != null )
                    chatRoom = activity.networkClient.smartFox.getRoomByName(fragment.roomName);
                // or on the landing screen (lobby access)
                else if( activity.networkClient.lobbyChatRoom != null )
                    chatRoom = activity.networkClient.lobbyChatRoom;
                else
                    chatRoom = activity.networkClient.smartFox.getRoomByName("Chat");
            }

            // The hint names the target, so the admin sees where the message goes.
            if( chatRoom != null )
            {
                editText.setText("");
                editText.setHint("Message to " + chatRoom.getName());
            }
        }

        // give focus to the edit box
        dialogView.findViewById(R.id.edit_text).requestFocus();

        dialogView.findViewById(R.id.button_send).setOnClickListener(this);

        return dialogView;
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // The keyboard's send action or an Enter key press sends, and either one consumes the
        // event.
        if (id == EditorInfo.IME_ACTION_SEND ||
                (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

            sendMessage();
            return true;
        }

        return false;
    }
}
