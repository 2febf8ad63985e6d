/*
 * Text-selection action-mode callback that adds one item with the given title and intent each time
 * the menu is prepared, unless an equivalent item is already there. Item clicks return false and
 * are not handled here.
 */
package app.screens;

import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class TranslateActionCallback implements ActionMode.Callback
{
    TranslateActionCallback(String title, Intent intent)
    {
        super();
        this.title = title;
        this.intent = intent;
    }

    String title;
    Intent intent;

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
        // Prepare can run many times, and the duplicate check keeps it to one item.
        addTranslateItem(menu);
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
	}

    // adds the translate item unless the menu already has one
    private void addTranslateItem(Menu menu)
    {
        boolean notContainTranslateItem = true;
        for (int i = 0; i < menu.size(); i++)
        {
            // An item counts as present if its title matches ignoring case, its intent action is
            // ACTION_TRANSLATE, or its component's package name contains the given translate
            // package string.
            if (((menu.getItem(i).getTitle() != null) && (menu.getItem(i).getTitle().toString().equalsIgnoreCase(title)))
                || ((menu.getItem(i).getIntent() != null) && ((Intent.ACTION_TRANSLATE.equals(menu.getItem(i).getIntent().getAction()))
                    || ((menu.getItem(i).getIntent().getComponent() != null) && (menu.getItem(i).getIntent().getComponent().getPackageName() != null)
                        && menu.getItem(i).getIntent().getComponent().getPackageName().contains("com.google.android.apps.translate")))))
            {
                notContainTranslateItem = false;
            }
        }
        if (notContainTranslateItem)
            menu.add(Menu.NONE, Menu.NONE, 100, title).setIntent(intent).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }
}
