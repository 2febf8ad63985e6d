/*
 * Supplies player ids for a grid of avatars. filter rebuilds the id list from the buddy list,
 * keeping either unblocked or blocked buddies, and getView binds each id through the avatar helper
 * with the same showFriends flag. The list stays empty until filter first runs.
 */
package app.screens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import sfs2x.client.entities.Buddy;

public class FriendsAdapter extends BaseAdapter {
  private final MainActivity activity;
  /**
   * Player ids parsed from buddy names, sorted by display name and then by id.
   */
  ArrayList buddies;
  private boolean showFriends;

  public FriendsAdapter(MainActivity mainActivity) {
    activity = mainActivity;
    buddies = new ArrayList<>();
  }

  @Override
  public int getCount() {
    return buddies.size();
  }

  @Override
  public Integer getItem(int position) {
    return (Integer) buddies.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.avatar_with_name_small, parent, false);
      ((TextView) view.findViewById(R.id.name)).setTypeface(activity.screenRouter.typeface);
    }
    int id = getItem(position);
    activity.networkClient.avatars.bindPlayer(id, showFriends, view);
    return view;
  }

  public void filter(boolean showFriends, String prefix) {
    this.showFriends = showFriends;
    // Matching ignores case and may hit anywhere in the name, so the prefix "an" keeps the name
    // "Dana".
    prefix = prefix.toLowerCase();
    List<Buddy> buddies = activity.networkClient.smartFox.getBuddyManager().getBuddyList();

    this.buddies.clear();
    for (Buddy buddy : buddies) {
      // Buddy names must be numeric ids, because parseInt throws on anything else.
      int id = Integer.parseInt(buddy.getName());
      // A buddy is kept only when isBlocked() differs from showFriends and its name contains the
      // prefix.
      if (buddy.isBlocked() == showFriends || !activity.networkClient.nameOf(id).toLowerCase().contains(prefix)) continue;
      this.buddies.add(id);
    }
    Collections.sort(this.buddies, new Comparator() {
      public int compareByName(Integer id1, Integer id2) {
        int d = activity.networkClient.nameOf(id1).compareTo(activity.networkClient.nameOf(id2));
        if (d != 0) return d;
        // Equal names fall back to id order, so two buddies with the same name keep a fixed
        // relative order.
        return id1 - id2;
      }

      @Override
      public int compare(Object id1, Object id2) {
        return compareByName((Integer) id1, (Integer) id2);
      }
    });
    notifyDataSetChanged();
  }

}
