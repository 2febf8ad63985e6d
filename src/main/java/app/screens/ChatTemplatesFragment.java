/*
 * Shows a list of chat templates the player can pick to send at the table, then returns to the
 * game screen. populateTemplates builds the list from the base string array plus each unlocked
 * extra template, sorts it by text, and keeps templateIndices parallel to the displayed rows.
 * onItemClick uses that array to turn a row position back into a template number. Tapping the
 * background or pressing back both go through onBackPressed, which resumes the game screen.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.game.CardSizeTable;
import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;
import com.cyvanor.hearts.utils.TypefaceArrayAdapter;
import ads.TableSeatFragment;

import java.util.Arrays;

public class ChatTemplatesFragment extends BaseFragment implements BackHandler, AdapterView.OnItemClickListener, View.OnClickListener {

    private View rootView;

    /**
     * Template number for each displayed row, in the adapter's order; base templates keep their
     * array index, extra templates store their CardSizeTable.templateIds index plus 16.
     */
    private int[] templateIndices;

    /**
     * Needs rootView already inflated, so it runs from onCreateView; with no activity attached the
     * list stays empty.
     */
    private void populateTemplates() {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        String[] chatTemplates = getResources().getStringArray(R.array.ChatTemplates);
        System.arraycopy(getResources().getStringArray(R.array.ChatTemplates), 0, chatTemplates, 0, 16);
        templateIndices = new int[chatTemplates.length];
        for (int ii=0; ii < templateIndices.length; ++ii)
            templateIndices[ii] = ii;

        // unlocked extra templates are numbered from 16 on
        for (int ii = 0; ii < CardSizeTable.templateIds.length; ++ii)
            if (mainActivity.networkClient.isTemplateUnlocked(ii)) {
                chatTemplates = TableSeatFragment.appendString(chatTemplates, getString(CardSizeTable.templateIds[ii]));
                templateIndices = TableSeatFragment.appendInt(templateIndices, ii + 16);
            }
        
        // insertion sort by text, moving the indices along
        for (int ii = 0; ii < chatTemplates.length; ++ii) {
            // Stable insertion sort: jj stops at the first earlier entry that sorts after the
            // current text, so equal texts keep their order. For texts [b, a] with indices [0, 1],
            // at ii = 1 jj stays 0, and both arrays shift to [a, b] and [1, 0].
            int jj = 0;
            while (jj < ii && chatTemplates[ii].compareTo(chatTemplates[jj]) >= 0)
                ++jj;
            final String tmpStr = chatTemplates[ii];
            System.arraycopy(chatTemplates, jj, chatTemplates, jj + 1, ii - jj);
            chatTemplates[jj] = tmpStr;
            final int tmpInt = templateIndices[ii];
            System.arraycopy(templateIndices, jj, templateIndices, jj + 1, ii - jj);
            templateIndices[jj] = tmpInt;
        }

        final TypefaceArrayAdapter adapter = new TypefaceArrayAdapter(getActivity(), R.layout.chat_template_item, Arrays.asList(chatTemplates));
        ((ListView) rootView.findViewById(R.id.chat_templates)).setAdapter(adapter);
        ((ListView) rootView.findViewById(R.id.chat_templates)).setOnItemClickListener(this);
    }

    /**
     * Returns true so the back press counts as handled once the game screen is resumed.
     */
    @Override
    public boolean onBackPressed() {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
            mainActivity.screenRouter.resumeGameScreen(this);
        return true;
    }

    @Override
    public void onClick(View v) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;
        mainActivity.soundPlayer.play(R.raw.click);
        if (v == rootView) {
            onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        rootView = inflater.inflate(R.layout.chat_templates, container, false);
        rootView.setOnClickListener(this);        
        populateTemplates();
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;
        // A number of 16 or more is an extra template, sent as (true, number - 16), so 18 sends
        // extra 2, and only if the table isn't already showing it; base templates are always sent
        // as (false, number). The game screen resumes either way.
        final int index = templateIndices[position];
        if (index < 16 || !mainActivity.table.isTemplateShowing(CardSizeTable.templateIds[index - 16]))
            mainActivity.networkClient.sendTemplate(index >= 16, index >= 16 ? index - 16 : index);
        mainActivity.screenRouter.resumeGameScreen(this);
    }
}
