/*
 * Drives the account screen. It shows a list of saved accounts whose last row opens a form, and a
 * form whose login, register, delete-from-server and recover buttons reveal their fields step by
 * step. onClick routes each press through the shared choosingAction and firstStep flags, either to
 * reveal fields or to validate the text fields and call the network client. onBackPressed walks
 * the same states backwards: fields, then buttons, then list, then the main menu. onCreateView
 * builds the view once, reuses it afterwards, binds the list to the account store and turns
 * bracketed legal text into a link.
 */
package app.screens;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;

import ads.Screen;

/**
 * Login screen that switches between a list of saved accounts and an account form. In the form,
 * choosingAction true means only the action buttons show and the next button press reveals that
 * action's fields; false means fields are showing and the next press submits.
 */
public class LoginScreen extends BaseFragment implements View.OnClickListener, BackHandler
{
   /**
    * rootView is inflated once and kept across onCreateView calls, so the screen's state lives in
    * its children's visibilities.
    */
   private View rootView;
   /**
    * firstStep starts true. The first login press while choosing only refreshes the store's friend
    * list, and the next one opens recovery mode, which sets it back to true.
    */
   private boolean choosingAction, firstStep = true;

   private boolean canSubmit()
   {
      return true;
   }

   /**
    * Looks the screen up in the router by the tag "LOGIN SCREEN" and does nothing when no such
    * fragment is found.
    */
   public static void showRecoveryScreen(MainActivity activity)
   {
      LoginScreen screen = (LoginScreen)activity.screenRouter.findFragmentByTag("LOGIN SCREEN");
      if (screen != null)
         screen.showRecoveryMode();
   }

   /**
    * Resets the screen to the action choice with every field hidden. It is used when back leaves a
    * field state, when the list has fewer than two rows and when the store holds no accounts.
    */
   private void showLoginForm()
   {
      rootView.findViewById(R.id.accounts_list).setVisibility(View.GONE);
      rootView.findViewById(R.id.button_login).setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.button_register).setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.button_delete_from_server).setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.button_recover).setVisibility(View.GONE);
      rootView.findViewById(R.id.hint_old_account).setVisibility(View.GONE);
      rootView.findViewById(R.id.legal_text).setVisibility(View.GONE);
      setEmailVisible(false);
      setNicknameVisible(false);
      setPasswordVisible(false);
      setCodeVisible(false);
      choosingAction = true;
   }

   /**
    * Each visibility helper toggles a title and its edit field together, using GONE so hidden
    * pairs take no space.
    */
   private void setCodeVisible(boolean visible)
   {
      rootView.findViewById(R.id.title_code).setVisibility(visible? View.VISIBLE : View.GONE);
      rootView.findViewById(R.id.edit_code).setVisibility(visible? View.VISIBLE : View.GONE);
   }

   private void setEmailVisible(boolean visible)
   {
      rootView.findViewById(R.id.title_email).setVisibility(visible? View.VISIBLE : View.GONE);
      rootView.findViewById(R.id.edit_email).setVisibility(visible? View.VISIBLE : View.GONE);
   }

   private void setNicknameVisible(boolean visible)
   {
      rootView.findViewById(R.id.title_nickname).setVisibility(visible? View.VISIBLE : View.GONE);
      rootView.findViewById(R.id.edit_nickname).setVisibility(visible? View.VISIBLE : View.GONE);
   }

   private void setPasswordVisible(boolean visible)
   {
      rootView.findViewById(R.id.title_password).setVisibility(visible? View.VISIBLE : View.GONE);
      rootView.findViewById(R.id.edit_password).setVisibility(visible? View.VISIBLE : View.GONE);
   }

   private boolean isEmailValid()
   {
      String email = getEmail();
      if (email == null || email.length() < 5 || !email.contains("@") || !email.contains("."))
      {
         final MainActivity activity = (MainActivity)getActivity();
         if (activity != null)
            activity.screenRouter.postAction(Screen.DIALOG_ERROR, String.format(getString(R.string.InvalidEmail), email));
         return false;
      }
      return true;
   }

   /**
    * Each getter turns newlines into spaces and trims, so pasted multi-line text becomes one line.
    * Only the email is also lowercased.
    */
   private String getCode()
   {
      EditText editField = (EditText)rootView.findViewById(R.id.edit_code);
      return editField.getText().toString().replace('\n', ' ').trim();
   }


   private String getEmail()
   {
      EditText editField = (EditText)rootView.findViewById(R.id.edit_email);
      return editField.getText().toString().replace('\n', ' ').trim().toLowerCase();
   }

   private String getNickname()
   {
      EditText editField = (EditText)rootView.findViewById(R.id.edit_nickname);
      return editField.getText().toString().replace('\n', ' ').trim();
   }

   private String getPassword()
   {
      EditText editField = (EditText)rootView.findViewById(R.id.edit_password);
      return editField.getText().toString().replace('\n', ' ').trim();
   }

   /**
    * A nickname fails only when it is empty after trimming. The error dialog shows it formatted
    * in.
    */
   private boolean isNicknameValid()
   {
      String nick = getNickname();
      if (nick == null || nick.length() < 1)
      {
         final MainActivity activity = (MainActivity)getActivity();
         if (activity != null)
            activity.screenRouter.postAction(Screen.DIALOG_ERROR, String.format(getString(R.string.NicknameTooShort), nick));
         return false;
      }
      return true;
   }

   /**
    * Refreshes the list from the adapter's data. The last row opens the form, so fewer than two
    * rows means there is no account to pick and the form is shown instead.
    */
   public void refreshAccounts()
   {
      ListView list = (ListView)rootView.findViewById(R.id.accounts_list);
      ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
      if (list.getAdapter().getCount() < 2)
      {
         showLoginForm();
      }
   }

   public void showRecoveryMode()
   {
      // The login button stays visible and now submits email and password. choosingAction is
      // false, so back returns to the button choice.
      firstStep = true;
      setEmailVisible(true);
      setPasswordVisible(true);
      rootView.findViewById(R.id.button_register).setVisibility(View.GONE);
      rootView.findViewById(R.id.button_delete_from_server).setVisibility(View.GONE);
      // The recover button appears only in this mode and sends the email alone.
      rootView.findViewById(R.id.button_recover).setVisibility(View.VISIBLE);
      choosingAction = false;
   }

   /**
    * Goes back one level. Visible fields return to the action buttons. The buttons return to the
    * account list when it has at least two rows. Otherwise back goes to the main menu. The press
    * is always reported as handled.
    */
   @Override
   public boolean onBackPressed()
   {
      if (rootView.findViewById(R.id.accounts_list).getVisibility() == View.GONE)
      {
         if (!choosingAction)
         {
            showLoginForm();
            return true;
         }
         if (((ListView)rootView.findViewById(R.id.accounts_list)).getCount() >= 2)
         {
            rootView.findViewById(R.id.accounts_list).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.button_login).setVisibility(View.GONE);
            rootView.findViewById(R.id.button_register).setVisibility(View.GONE);
            rootView.findViewById(R.id.button_delete_from_server).setVisibility(View.GONE);
            rootView.findViewById(R.id.button_recover).setVisibility(View.GONE);
            rootView.findViewById(R.id.hint_old_account).setVisibility(View.GONE);
            rootView.findViewById(R.id.legal_text).setVisibility(View.GONE);
            return true;
         }
      }
      MainActivity activity = (MainActivity)getActivity();
      if (activity != null)
         activity.showScreen(Screen.MENU);
      return true;
   }

   @Override
   public void onClick(View v)
   {
      final MainActivity activity = (MainActivity)getActivity();
      if (activity == null)
         return;
      activity.soundPlayer.play(R.raw.click);
      if (v == rootView)
         onBackPressed();

      // pos is the list position of the row holding the clicked view; only the row buttons use it.
      ListView list = (ListView)rootView.findViewById(R.id.accounts_list);
      View row = (View)v.getParent();
      int pos = list.getPositionForView(row);

      if (v.getId() == R.id.button_login_with_account)
      {
         // the last row of the list opens the login form
         if (pos == list.getAdapter().getCount() - 1)
         {
            showLoginForm();
         }
         else
         {
            // Any other row logs in with the account at that index, so list order has to match the
            // account store's order.
            activity.networkClient.loginWithAccount(pos);
         }
      }

      if (v.getId() == R.id.button_delete)
      {
         // The delete-account dialog receives the store's entry at the same row position.
         activity.screenRouter.postAction(Screen.DIALOG_DELETE_ACCOUNT, activity.networkClient.accountStore.getFriend(pos));
      }

      if (v.getId() == R.id.button_login)
      {
         // While choosing, the first press refreshes friends and a later one reveals email and
         // password through showRecoveryMode. Once fields show, a valid email submits the login
         // with the password.
         if (choosingAction)
         {
            if (firstStep)
            {
               activity.networkClient.accountStore.refreshFriends();
               firstStep = false;
            }
            else
            {
               showRecoveryMode();
            }
         }
         else if (isEmailValid() && canSubmit())
         {
            activity.networkClient.login(getEmail(), getPassword());
         }
      }

      if (v.getId() == R.id.button_register)
      {
         // The first press clears the store's selection and reveals email, nickname and password
         // with the old-account hint and the legal text.
         if (choosingAction)
         {
            activity.networkClient.accountStore.clearSelection();
            setEmailVisible(true);
            setNicknameVisible(true);
            setPasswordVisible(true);
            rootView.findViewById(R.id.button_login).setVisibility(View.GONE);
            rootView.findViewById(R.id.button_recover).setVisibility(View.GONE);
            rootView.findViewById(R.id.button_delete_from_server).setVisibility(View.GONE);
            rootView.findViewById(R.id.hint_old_account).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.legal_text).setVisibility(View.VISIBLE);
            choosingAction = false;
         }
         else if (isEmailValid() && isNicknameValid() && canSubmit())
         {
            // Registration is not sent from here: the terms dialog receives the email with all
            // spaces removed, the nickname and the password.
            activity.screenRouter.showDialog(new TermsDialog(getEmail().replaceAll(" ", ""), getNickname(), getPassword()));
         }
      }

      if (v.getId() == R.id.button_delete_from_server)
      {
         // The first press reveals email and code. The second press validates only the email, then
         // sends it without spaces together with the code.
         if (choosingAction)
         {
            activity.networkClient.accountStore.clearSelection();
            setEmailVisible(true);
            setCodeVisible(true);
            rootView.findViewById(R.id.button_login).setVisibility(View.GONE);
            rootView.findViewById(R.id.button_register).setVisibility(View.GONE);
            choosingAction = false;
         }
         else if (isEmailValid())
         {
            activity.networkClient.deleteAccountFromServer(getEmail().replaceAll(" ", ""), getCode());
         }
      }

      if (v.getId() == R.id.button_recover)
      {
         if (isEmailValid())
         {
            activity.networkClient.recoverPassword(getEmail());
         }
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // On later calls the saved view is detached from its old parent so the new container can
      // take it, keeping all visibility state.
      if (rootView != null)
      {
         if (rootView.getParent() != null)
            ((ViewGroup)rootView.getParent()).removeView(rootView);
         return rootView;
      }
      rootView = inflater.inflate(R.layout.login_screen, container, false);

      final MainActivity activity = (MainActivity)getActivity();
      ((ListView)rootView.findViewById(R.id.accounts_list)).setAdapter(new AccountsAdapter(activity, activity.networkClient.accountStore.friends, this));
      rootView.findViewById(R.id.button_login).setOnClickListener(this);
      rootView.findViewById(R.id.button_register).setOnClickListener(this);
      rootView.findViewById(R.id.button_delete_from_server).setOnClickListener(this);
      rootView.findViewById(R.id.button_recover).setOnClickListener(this);

      String legal = getString(R.string.LegalText);
      String link = "http://policy.example/policy.html";
      // the text in square brackets becomes the policy link
      int openBracket = legal.indexOf('[');
      if (openBracket >= 0)
      {
         int closeBracket = legal.indexOf(']', openBracket);
         // For example, "Read [our policy] now" becomes "Read <a href=link>our policy</a> now".
         // With no closing bracket the text is left unchanged.
         if (closeBracket > 0)
            legal = legal.substring(0, openBracket) + String.format("<a href=\"%2$s\">%1$s</a>", legal.substring(openBracket + 1, closeBracket), link) + legal.substring(closeBracket + 1);
      }
      Spanned spanned;
      if (Build.VERSION.SDK_INT >= 24)
          spanned = Html.fromHtml(legal, Html.FROM_HTML_MODE_LEGACY); // for 24 api and more
      else
          spanned = Html.fromHtml(legal); // or for older api
      ((TextView)rootView.findViewById(R.id.legal_text)).setText(spanned);
      ((TextView)rootView.findViewById(R.id.legal_text)).setMovementMethod(LinkMovementMethod.getInstance());
      // Taps on the background reach onClick, which treats them as back.
      rootView.setOnClickListener(this);
      // With no saved accounts the list is skipped and the form is shown at once.
      if (activity.networkClient.accountStore.count() == 0)
      {
         showLoginForm();
      }
      return rootView;
   }
}
