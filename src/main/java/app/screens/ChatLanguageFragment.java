/*
 * Shows a popup list of chat room names taken from the server's "Chats" room group, with a
 * localized Common entry standing for the room named "Chat". The list is sized to its widest item
 * and placed just below the Common button of the owning ChatFragment, and that placement is
 * repeated on every global layout pass. Choosing an entry stores the room name and the list size
 * on the player, returns to the game screen and opens that room through ChatFragment.showChat.
 */
package app.screens;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;
import com.cyvanor.hearts.utils.TypefaceArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import sfs2x.client.entities.Room;

public class ChatLanguageFragment extends BaseFragment implements AdapterView.OnItemClickListener, BackHandler, ViewTreeObserver.OnGlobalLayoutListener {

  /**
   * The owning chat screen: its Common button anchors the popup, and its showChat opens the chosen
   * room.
   */
  private final ChatFragment chatFragment;
  private View rootView;
  /**
   * Display names in sorted order. onItemClick indexes it by list position, so it must stay the
   * same list the adapter shows.
   */
  private List languages;

  ChatLanguageFragment(ChatFragment fragment) {
    super();
    chatFragment = fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.chat_languages, container, false);

    populateLanguages();
    return rootView;
  }

  private void populateLanguages() {
    List<Room> rooms = ((MainActivity) getActivity()).networkClient.smartFox.getRoomListFromGroup("Chats");
    languages = new ArrayList<>();
    languages.add(getString(R.string.Common));

    for (Room room : rooms) {
      // The "Chat" room is skipped because the Common entry already stands for it.
      if (!room.getName().equals("Chat")) languages.add(room.getName());
    }

    Collections.sort(languages, new LanguageComparator());

    TypefaceArrayAdapter adapter = new TypefaceArrayAdapter(getActivity(), R.layout.chat_language_item, languages);
    ((ListView) rootView.findViewById(R.id.chat_languages)).setAdapter(adapter);
    // Placed once now, then again on each global layout through the listener registered next.
    positionPopup();
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    ((ListView) rootView.findViewById(R.id.chat_languages)).setOnItemClickListener(this);
  }

  private void positionPopup() {
    // The FrameLayout.LayoutParams casts need the list's parent to be a FrameLayout. Any exception
    // thrown here is swallowed, and placement stops at that point.
    try {
      ListView listView = rootView.findViewById(R.id.chat_languages);
      Adapter adapter = listView.getAdapter();
      int measuredWidth = 0;
      View itemView = null;
      FrameLayout frameLayout = getContext() == null ? null : new FrameLayout(getContext());
      // Each item is measured with an unspecified spec, and one item view is reused as
      // convertView. The widest item plus the list padding sets the width, and the Common button's
      // width is the minimum.
      for (int i = 0; i < adapter.getCount(); i++) {
        itemView = adapter.getView(i, itemView, frameLayout);
        itemView.measure(0, 0);
        measuredWidth = Math.max(measuredWidth, itemView.getMeasuredWidth());
      }
      measuredWidth += listView.getPaddingLeft() + listView.getPaddingRight();
      if (chatFragment.getView() != null)
        measuredWidth = Math.max(measuredWidth, chatFragment.getView().findViewById(R.id.button_common).getWidth());
      listView.getLayoutParams().width = measuredWidth;
      if (chatFragment.getView() != null && getActivity() != null) {
        int[] commonButtonLocation = new int[2];
        int[] containerLocation = new int[2];
        chatFragment.getView().findViewById(R.id.button_common).getLocationInWindow(commonButtonLocation);

        // The margins are the button's window position minus the container's. Example: a button at
        // (40, 100) with height 50 and a container at (0, 24) give leftMargin 40 and topMargin
        // 126, so the list starts at the button's bottom edge.
        getActivity().findViewById(R.id.container).getLocationInWindow(containerLocation);
        ((FrameLayout.LayoutParams) listView.getLayoutParams()).gravity = Gravity.LEFT | Gravity.TOP;
        ((FrameLayout.LayoutParams) listView.getLayoutParams()).leftMargin = commonButtonLocation[0] - containerLocation[0];
        ((FrameLayout.LayoutParams) listView.getLayoutParams()).topMargin = commonButtonLocation[1] + chatFragment.getView().findViewById(R.id.button_common).getHeight() - containerLocation[1];
      }
    } catch (Exception ignore) {
    }
  }

  @Override
  public boolean onBackPressed() {
    MainActivity activity = (MainActivity) getActivity();
    if (activity != null) activity.screenRouter.resumeGameScreen(this);
    // Always consumes the back press, even when the fragment has no activity.
    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The listener went to the window's observer when the view was attached; the view is
    // detached by now, so it is removed from the container's, which is the window's.
    getActivity().findViewById(R.id.container).getViewTreeObserver().removeOnGlobalLayoutListener(this);
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    MainActivity activity = (MainActivity) getActivity();
    if (activity == null) return;
    // The Common label maps back to the room name "Chat"; every other entry is used as a room name
    // directly.
    String roomName = ((String) languages.get(position)).equals(getString(R.string.Common)) ? "Chat" :  (String) languages.get(position);
    activity.networkClient.player.chatRoom = roomName;
    // chatRoomCount is the list size, which includes the Common entry.
    activity.networkClient.player.chatRoomCount = languages.size();
    activity.screenRouter.resumeGameScreen(this);
    // The game screen is resumed first, then the chosen room is opened with group id 0.
    chatFragment.showChat(roomName, 0);
  }

  @Override
  public void onGlobalLayout() {
    positionPopup();
  }

  private class LanguageComparator implements Comparator {

    /**
     * Puts the device's display language first, then Common, then plain string order. Example:
     * with display language English, the entries Deutsch, Common and English sort as English,
     * Common, Deutsch. If getString throws, the pair falls back to compareTo.
     */
    public int compareLanguages(String s1, String s2) {
      if (s1.compareTo(s2) == 0) {
        return 0;
      }
      try {
        String locale = Locale.getDefault().getDisplayLanguage();
        if (s1.equalsIgnoreCase(locale)) return -1;
        if (s2.equalsIgnoreCase(locale)) return 1;
        if (s1.equals(getString(R.string.Common))) {
          return -1;
        } else if (s2.equals(getString(R.string.Common))) {
          return 1;
        }
      } catch (Exception ignore) {
      }
      return s1.compareTo(s2);
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareLanguages((String) o1, (String) o2);
    }
  }
}
