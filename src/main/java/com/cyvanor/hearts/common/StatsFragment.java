/*
 * Shows the player's game statistics with a mode spinner and clear and share buttons. The inflated
 * view is cached and handed back on later onCreateView calls, so the spinner and table keep their
 * state. Picking a mode writes the static GameStats.mode and reloads the rows from
 * GameStats.getCurrent. Sharing draws the same table into a bitmap and passes it to the screen
 * router, and back always returns to the menu.
 */
package com.cyvanor.hearts.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.game.CardSizeTable;
import app.game.GameStats;

import ads.Screen;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;
import com.cyvanor.hearts.utils.DrawContext;
import com.cyvanor.hearts.utils.TypefaceArrayAdapter;

import java.util.Arrays;

public class StatsFragment extends BaseFragment implements BackHandler, View.OnClickListener, AdapterView.OnItemSelectedListener {
  /**
   * Inflated once and reused for the fragment's whole life, so later view creations skip the
   * setup.
   */
  private View rootView;

  @Override
  public boolean onBackPressed() {
    MainActivity a = (MainActivity) getActivity();
    if (a != null)
      a.showScreen(Screen.MENU);
    // Returning true consumes the press, so MainActivity neither pops the back stack nor exits.
    return true;
  }

  @Override
  public void onClick(View view) {
    MainActivity a = (MainActivity) getActivity();
    if (a == null)
      return;
    if (view.getId() == R.id.clear_stats) {
      a.soundPlayer.play(R.raw.click);
      a.showScreen(Screen.DIALOG_CLEAR_STATS);
    }
    // The bitmap is sized from the table's preferred width, which is never below its label column
    // width. drawTable therefore never takes its narrow layout here, and getContentHeight, which
    // leaves out the extra label lines, is tall enough.
    if (view.getId() == R.id.share_stats) {
      a.soundPlayer.play(R.raw.click);
      StatsView table = rootView.findViewById(R.id.stats_content);
      int width = table.getPreferredWidth();
      Bitmap bitmap = Bitmap.createBitmap(width, table.getContentHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(0xFFE9E0AF);
      table.drawTable(new DrawContext(canvas, a.images.paint), width);
      a.screenRouter.postAction(Screen.SHARE, bitmap);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A view can only have one parent, so the cached view is detached from its old container
    // before it is returned again.
    if (rootView != null) {
      if (rootView.getParent() != null)
        ((ViewGroup) rootView.getParent()).removeView(rootView);
    } else {
      rootView = inflater.inflate(R.layout.stats, container, false);
      ArrayAdapter<String> adapter = new TypefaceArrayAdapter(getActivity(), android.R.layout.simple_spinner_item,
              Arrays.asList(getResources().getStringArray(R.array.stats_modes)));
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      Spinner modeSpinner = rootView.findViewById(R.id.stats_mode_spinner);
      modeSpinner.setAdapter(adapter);
      modeSpinner.setOnItemSelectedListener(this);
      // Starts the spinner on the mode last chosen, kept in the static GameStats.mode.
      modeSpinner.setSelection(GameStats.mode);
      StatsView statsView = rootView.findViewById(R.id.stats_content);
      statsView.rows = GameStats.getCurrent((MainActivity) getActivity()).getRows();
      // Without sharing, the button and its spacer are hidden, and the listener attached next can
      // never fire for it.
      if (!CardSizeTable.shareEnabled) {
        rootView.findViewById(R.id.share_stats).setVisibility(View.GONE);
        rootView.findViewById(R.id.share_space).setVisibility(View.GONE);
      }
      rootView.findViewById(R.id.share_stats).setOnClickListener(this);
      rootView.findViewById(R.id.clear_stats).setOnClickListener(this);
      ((MainActivity) getActivity()).screenRouter.updateBackground();
    }
    return rootView;
  }

  @Override
  public void onItemSelected(AdapterView parent, View view, int pos, long id) {
    MainActivity a = (MainActivity) getActivity();
    if (a == null)
      return;
    // Only the mode spinner writes the shared mode, but the rows are reloaded after any selection.
    if (parent.getId() == R.id.stats_mode_spinner && GameStats.mode != pos)
      GameStats.mode = pos;
    StatsView statsView = rootView.findViewById(R.id.stats_content);
    statsView.rows = GameStats.getCurrent((MainActivity) getActivity()).getRows();
    statsView.invalidate();
    // A different mode can have another number of rows, so the view is measured again as well as
    // redrawn.
    statsView.requestLayout();
  }

  @Override
  public void onNothingSelected(AdapterView parent) {
  }
}
