/*
 * A yes/no confirmation dialog about one player id. Depending on the action type, it asks whether
 * to block that player's photo, kick them or delete them. The constructor fixes the type and
 * target. onCreateView picks the prompt text from the type and formats the target's name into it.
 * onClick plays a click sound and closes the dialog, and only on yes does it send the matching
 * request through the activity's network client.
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

public class ConfirmDialog extends BaseDialogFragment implements View.OnClickListener
{
   /**
    * actionType chooses the request: 0 blocks the photo, 1 kicks and 2 deletes the player.
    * targetId is used both for the name lookup and as the request argument.
    */
   private final int actionType, targetId;

   public ConfirmDialog(int targetId, int type)
   {
      actionType = type;
      this.targetId = targetId;
      setCancelable(true);
   }

   @Override
   public void onClick(View button)
   {
      // When detached from an activity the press is ignored: no sound and no dismissal.
      final MainActivity activity = (MainActivity)getActivity();
      if (activity == null)
         return;
      activity.soundPlayer.play(R.raw.click);
      switch (button.getId())
      {
         case R.id.button_no:
            dismiss();
            break;
         case R.id.button_yes:
            // The dialog closes before the request goes out. A type other than 0, 1 or 2 only
            // closes it.
            dismiss();
            switch (actionType)
            {
               case 0:
                  activity.networkClient.blockPhoto(targetId, true);
                  break;
               case 1:
                  activity.networkClient.kickPlayer(targetId);
                  break;
               case 2:
                  activity.networkClient.deletePlayer(targetId);
                  break;
            }
            break;
      }
   }

   @Override
   public View onCreateView(LayoutInflater l, ViewGroup parent, Bundle savedInstanceState)
   {
      View rootView = l.inflate(R.layout.dialog_yes_no, parent, false);
      ((TextView)rootView.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());
      int id;
      switch (actionType)
      {
         case 1:
            id = R.string.ConfirmKick;
            break;
         case 2:
            id = R.string.ConfirmDeletePlayer;
            break;
         // Type 0 and any other unlisted value show the block-photo prompt.
         default:
            id = R.string.ConfirmBlockPhoto;
            break;
      }

      // The resource string is used as a format with the nickname as its only argument.
      // getActivity is cast and used without a null check, so the fragment must be attached here.
      String nickname = ((MainActivity)getActivity()).networkClient.nameOf(targetId);
      ((TextView)rootView.findViewById(R.id.text)).setText(String.format(getString(id), nickname));
      rootView.findViewById(R.id.button_yes).setOnClickListener(this);
      rootView.findViewById(R.id.button_no).setOnClickListener(this);
      return rootView;
   }

}
