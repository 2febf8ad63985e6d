/*
 * Backs a chat list view with two modes chosen by setRoom: a sorted list of group ids, or a
 * snapshot copy of one chat's messages. reload later re-copies the same chat's messages, refreshes
 * the muted-id snapshot when its size has changed, and requests a redraw. In named rooms with
 * muted senders, getCount, getItem and getItemId route each adapter position through
 * visibleIndexes, so getView and onClick work with a message index rather than the raw row.
 * getView also asks for older room history when rows near the top are drawn. onClick either opens
 * a group from the chat list or records which message was tapped.
 */
package app.screens;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;

import game.player.ChatMessage;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Lists one of two things. In chat-list mode it shows the group ids in sortedIds. Otherwise it
 * shows a copy of one chat's messages: a named room when roomName is set, or a group by groupId.
 * Only named rooms filter rows through visibleIndexes.
 */
public class ChatAdapter extends BaseAdapter implements View.OnClickListener {
  private final MainActivity activity;
  private final DateFormat timeFormat;
  private final DateFormat dateFormat;
  /**
   * Snapshot of the player's muted sender ids, taken again in setRoom and whenever reload sees a
   * size change. compareIds, rebuildVisibleIndexes and the count methods all read this copy, not
   * the live set.
   */
  private Collection mutedIds;
  /**
   * Maps a muted sender id to the one message of theirs that stays visible in a named room.
   * Entries are never cleared by setRoom or reload.
   */
  private final HashMap messagesById;
  /**
   * Private copy of the current chat's messages, null in chat-list mode. It is also the lock that
   * the index-mapping methods share.
   */
  private ArrayList messages;
  private String roomName;
  private int groupId;
  private boolean chatListMode;
  private ArrayList sortedIds;
  /**
   * Index into messages of the last tapped row, or -1 after setRoom. reload uses it to choose
   * which message stays visible for a sender who was just muted.
   */
  private int selectedPosition;
  /**
   * Maps adapter positions to message indexes. Only the first visibleCount entries are valid,
   * because the array is reused whenever it is already large enough.
   */
  private int[] visibleIndexes;
  private int visibleCount;
  /**
   * Selection action-mode callback for message text. It stays null when no matching
   * text-processing activity was found.
   */
  private TranslateActionCallback translateCallback;

  public ChatAdapter(MainActivity mainActivity) {
    activity = mainActivity;
    // Today's messages show only a short time; older ones use a medium date plus a short time.
    // getView chooses between them with DateUtils.isToday.
    timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    this.messagesById = new HashMap<>();
    this.mutedIds = new HashSet<>();

    // This is the only call in the shown code. If it finds nothing, getView attaches no selection
    // callback to new rows.
    findTranslateApp();
  }

  // For muted ids only one message (the remembered one) stays visible.
  private void rebuildVisibleIndexes() {
    // Locks the current messages copy, the same object the count and item methods lock, so they
    // never read a half-built index array.
    synchronized (messages) {
      if (mutedIds.isEmpty()) {
        // With nothing muted the array is dropped, and getCount falls back to messages.size().
        visibleIndexes = null;
      } else {
        // The array only ever grows, so stale entries can remain past visibleCount.
        if (visibleIndexes == null || visibleIndexes.length < messages.size()) {
          visibleIndexes = new int[messages.size()];
        }
        int count = 0;
        for (int i = 0; i < messages.size(); i++) {
          int code = ((ChatMessage) messages.get(i)).senderId;
          if (mutedIds.contains(code)) {
            // When no message is remembered for this sender (null), or the remembered one is not
            // in this copy, the first of their messages met in order becomes the one kept.
            if (!messages.contains(messagesById.get(code))) {
              messagesById.put(code, messages.get(i));
            }
            // This is an identity check. Example: code 7 is muted and has messages at 2, 5 and 9.
            // Only index 2 stays, giving visibleIndexes 0,1,2,3,4,6,8,...
            if (messagesById.get(code) != messages.get(i)) {
              continue;
            }
          }
          visibleIndexes[count++] = i;
        }
        visibleCount = count;
      }
    }
  }

  /**
   * Sort order: ids not in mutedIds come first, then groups with unread messages before those
   * without, then by name, then by id. Both ids must have an entry in groups.
   */
  private int compareIds(Integer id1, Integer id2) {
    if (mutedIds.contains(id1) != mutedIds.contains(id2)) {
      return mutedIds.contains(id1) ? 1 : -1;
    }
    int index1 = activity.networkClient.groups.get(id1).unreadCount;
    int index2 = activity.networkClient.groups.get(id2).unreadCount;
    // Example: id 3 with unreadCount 2 against id 5 with 0 returns -1, so 3 is listed first.
    // Counts of 2 and 7 both pass on to the name comparison.
    if (index1 == 0 && index2 > 0) {
      return 1;
    }
    if (index1 > 0 && index2 == 0) {
      return -1;
    }
    String name1 = activity.networkClient.nameOf(id1);
    String name2 = activity.networkClient.nameOf(id2);
    // Equal names fall back to the numeric id difference, so two distinct groups do not compare as
    // equal.
    return name1.equals(name2) ? id1 - id2 : name1.compareTo(name2);
  }

  /**
   * Queries activities that accept ACTION_PROCESS_TEXT for plain text and keeps the first whose
   * package name contains the fixed translate package string. That activity's label and an
   * explicit read-only intent aimed at it go into translateCallback. With no match, or on any
   * exception, the field is left as it was.
   */
  public void findTranslateApp() {
    try {
      Intent intent =
            new Intent()
                  .setAction(Intent.ACTION_PROCESS_TEXT)
                  .setType("text/plain");
      PackageManager pm = activity.getPackageManager();
      List<ResolveInfo> results = pm.queryIntentActivities(intent, 0);
      for (ResolveInfo info : results) {
        if (info != null && info.activityInfo != null
              && info.activityInfo.packageName != null && info.activityInfo.packageName.contains("com.google.android.apps.translate")) {
          translateCallback = new TranslateActionCallback(info.loadLabel(pm).toString(),
                new Intent()
                      .setAction(Intent.ACTION_PROCESS_TEXT)
                      .setType("text/plain")
                      .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
                      .setClassName(info.activityInfo.packageName, info.activityInfo.name));
          // Stops at the first match, so only one text-processing target is ever offered.
          break;
        }
      }
    } catch (Exception ignore) {
    }
  }

  /**
   * Switches the adapter to a new chat and redraws. The muted snapshot is taken before the
   * chat-list sort because compareIds reads it.
   */
  public void setRoom(String name, int groupId) {
    roomName = name;
    this.groupId = groupId;
    // A null name with group 0 selects chat-list mode. A non-null name selects a named room.
    // Otherwise the chat is a group looked up by id.
    chatListMode = name == null && groupId == 0;
    // Clears any row tapped in the previous chat, so reload cannot remember a message through a
    // stale index.
    selectedPosition = -1;
    // This is a snapshot of the player's mutedIds. reload compares only its size against the live set to
    // decide whether to refresh it.
    mutedIds = new HashSet<>(activity.networkClient.player.mutedIds);

    if (chatListMode) {
      messages = null;
      Comparator<Integer> comparator = this::compareIds;
      // The sort runs under the groups lock because compareIds reads a groups entry for every pair
      // it compares.
      synchronized (activity.networkClient.groups) {
        ArrayList roomList = new ArrayList<>(activity.networkClient.groups.keySet());
        Collections.sort(roomList, comparator);
        sortedIds = roomList;
      }
    } else {
      sortedIds = null;
      if (name != null) {
        messages = new ArrayList<>(activity.networkClient.getRoomChat(name).messages);
        // Only named rooms build the filtered index array; group chats keep every message as a
        // row.
        rebuildVisibleIndexes();
      } else {
        synchronized (activity.networkClient.groups) {
          // prepareGroup runs under the same lock before the entry for groupId is read and reset.
          activity.networkClient.prepareGroup(groupId);
          // Opening a group resets its index to 0. This drops the "(n)" from its label in the
          // chat list and sorts it after groups that still have a count.
          activity.networkClient.groups.get(groupId).unreadCount = 0;
          messages = new ArrayList<>(activity.networkClient.groups.get(groupId).messages);
        }
      }
    }

    notifyDataSetChanged();
  }

  /**
   * Refreshes the chat chosen by the last setRoom without resetting selectedPosition. The mode is
   * recomputed from roomName and groupId with the same rule setRoom uses.
   */
  public void reload() {
    chatListMode = roomName == null && groupId == 0;
    // In chat-list mode nothing is reloaded. sortedIds keeps its old order and only a redraw is
    // requested.
    if (!chatListMode) {
      if (roomName != null) {
        messages = new ArrayList<>(activity.networkClient.getRoomChat(roomName).messages);
        if (activity.networkClient.player.mutedIds.size() != mutedIds.size()) {
          // This removes the current user from the player's own mutedIds set, not from a copy.
          activity.networkClient.player.mutedIds.remove(activity.networkClient.myPlayerId());
          // selectedPosition is an index into messages, set in onClick. If the tapped message's
          // sender has just been muted, that message is remembered. It then stays the visible
          // one for that sender instead of the earliest.
          if (selectedPosition >= 0 && selectedPosition < messages.size()) {
            int id = ((ChatMessage) messages.get(selectedPosition)).senderId;
            if (activity.networkClient.player.mutedIds.contains(id) && !mutedIds.contains(id)) {
              messagesById.put(id, messages.get(selectedPosition));
            }
          }
          // Taken again only after the own-id removal and the remember step, because that step
          // needs the old snapshot to spot newly muted ids.
          mutedIds = new HashSet<>(activity.networkClient.player.mutedIds);
        }
        rebuildVisibleIndexes();
      } else {
        synchronized (activity.networkClient.groups) {
          if (activity.networkClient.player.mutedIds.size() != mutedIds.size()) {
            mutedIds = new HashSet<>(activity.networkClient.player.mutedIds);
          }
          // A group that stays open has its unread count cleared again at every reload.
          activity.networkClient.groups.get(groupId).unreadCount = 0;
          messages = new ArrayList<>(activity.networkClient.groups.get(groupId).messages);
        }
      }
    }

    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    if (chatListMode) {
      return sortedIds != null ? sortedIds.size() : 0;
    } else if (messages == null) {
      return 0;
    } else {
      synchronized (messages) {
        // The filtered count applies only to named rooms with muted ids and a built index array.
        return roomName == null ||  mutedIds.isEmpty()  ||   visibleIndexes == null ? messages.size() : visibleCount;
      }
    }
  }

  @Override
  public Object getItem(int position) {
    if (chatListMode) {
      // In chat-list mode the item is a boxed group id from sortedIds.
      return sortedIds.get(position);
    } else {
      synchronized (messages) {
        // The position is first mapped to a message index. An index outside the copy gives null,
        // and getView then hides the row.
        int id = (int) getItemId(position);
        return id >= 0 && id < messages.size() ? messages.get(id) : null;
      }
    }
  }

  @Override
  public long getItemId(int position) {
    // Chat-list and group modes use the position itself as the id.
    if (chatListMode || roomName == null) {
      return position;
    } else {
      synchronized (messages) {
        if (messages == null || mutedIds.isEmpty()  ||   visibleIndexes == null || position < 0 || position >= visibleCount) {
          return position;
        } else {
          // Example: with visibleIndexes 0,1,2,3,4,6, position 5 returns message index 6.
          return visibleIndexes[position];
        }
      }
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    boolean isLeftAligned;
    if (view == null) {
      // Newly inflated rows get the router's typeface on all three text views and, when one
      // exists, the translate callback on the message text. Recycled rows keep these settings.
      view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chat_item, parent, false);
      ((TextView) view.findViewById(R.id.name)).setTypeface(activity.screenRouter.typeface);
      ((TextView) view.findViewById(R.id.time)).setTypeface(activity.screenRouter.typeface);
      ((TextView) view.findViewById(R.id.text)).setTypeface(activity.screenRouter.typeface);
      if (translateCallback != null) {
        ((TextView) view.findViewById(R.id.text)).setCustomSelectionActionModeCallback(translateCallback);
      }
    }
    // Cleared on every bind because rows are recycled. Only rows with a real sender set it again,
    // so onClick reads null for chat-list entries and system messages.
    view.setTag(R.id.chat_id, null);
    // Binding a row near the top requests older room history. The threshold is max(10, min(size /
    // 5, 60)): 30 messages give 10, 100 give 20 and 1000 give 60.
    if (roomName != null && position < Math.max(10, Math.min(messages.size() / 5, 60))) {
      activity.networkClient.loadHistory(roomName);
    }

    if (chatListMode) {
      view.setVisibility(View.VISIBLE);
      view.findViewById(R.id.message).setBackgroundResource(R.drawable.bid_window);
      // New LayoutParams replace the recycled ones, so rules added while laying out an earlier row
      // do not carry over.
      LayoutParams avatarLayout = (LayoutParams) view.findViewById(R.id.avatar).getLayoutParams();
      LayoutParams newLayout = new LayoutParams(avatarLayout.width, avatarLayout.height);
      newLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      view.findViewById(R.id.avatar).setLayoutParams(newLayout);
      LayoutParams messageLayout = (LayoutParams) view.findViewById(R.id.message).getLayoutParams();
      newLayout = new LayoutParams(messageLayout.width, messageLayout.height);
      newLayout.addRule(RelativeLayout.RIGHT_OF, R.id.avatar);
      newLayout.addRule(RelativeLayout.CENTER_VERTICAL);
      view.findViewById(R.id.message).setLayoutParams(newLayout);

      view.findViewById(R.id.name).setVisibility(View.GONE);
      view.findViewById(R.id.time).setVisibility(View.GONE);
      view.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
      view.findViewById(R.id.message).setVisibility(View.VISIBLE);
      // getItem returns the boxed group id in this mode.
      int id = (int) getItem(position);
      activity.networkClient.avatars.bind(id, view);
      ((TextView) view.findViewById(R.id.text)).setText(activity.networkClient.nameOf(id) + (activity.networkClient.groups.containsKey(id) && activity.networkClient.groups.get(id).unreadCount > 0 ? ("(" + activity.networkClient.groups.get(id).unreadCount + ")") : ""));
      view.setOnClickListener(this);
    } else {
      ChatMessage message = (ChatMessage) getItem(position);
      if (message == null) {
        view.setVisibility(View.GONE);
        // Clearing the plain tag makes onClick skip the avatar action for this row.
        view.setTag(null);
      } else {
        // A senderId of 0 marks a system message, which is drawn centred with no name, time or
        // avatar.
        if (message.senderId != 0) {
          view.setVisibility(View.VISIBLE);
          isLeftAligned = !activity.networkClient.isOwnMessage(message.senderId);
          view.findViewById(R.id.message).setBackgroundResource(isLeftAligned ? R.drawable.background_incoming_message_auto_mirrored : R.drawable.background_outgoing_message_auto_mirrored);

          LayoutParams align = (LayoutParams) view.findViewById(R.id.avatar).getLayoutParams();
          LayoutParams newLayout = new LayoutParams(align.width, align.height);
          // Example: in a left-to-right layout an incoming message gives true XOR true, which is
          // false, so the avatar sits on the left; an outgoing message puts it on the right.
          // Right-to-left layouts mirror both cases.
          boolean avatarOnRight = isLeftAligned ^ (ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_LTR);
          if (avatarOnRight) {
            newLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
          } else {
            newLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
          }
          view.findViewById(R.id.avatar).setLayoutParams(newLayout);
          align = (LayoutParams) view.findViewById(R.id.message).getLayoutParams();
          newLayout = new LayoutParams(align.width, align.height);
          int rule = avatarOnRight ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF;
          newLayout.addRule(rule, R.id.avatar);
          view.findViewById(R.id.message).setLayoutParams(newLayout);

          view.findViewById(R.id.name).setVisibility(View.VISIBLE);
          view.findViewById(R.id.time).setVisibility(View.VISIBLE);
          view.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
          // A muted sender keeps the name, time and avatar, but the message bubble is hidden.
          view.findViewById(R.id.message).setVisibility(activity.networkClient.isMuted(message.senderId) ? View.GONE : View.VISIBLE);

          activity.networkClient.avatars.bind(message.senderId, view);

          // The adapter position goes in the chat_id tag, and onClick maps it to a message index
          // with getItemId.
          view.setTag(R.id.chat_id, position);
          view.setOnClickListener(this);

          ((TextView) view.findViewById(R.id.time)).setText( DateUtils.isToday(message.time) ?  timeFormat.format(new Date(message.time)) : dateFormat.format(new Date(message.time)));
        } else {
          view.setVisibility(View.VISIBLE);
          // The click listener and plain tag are removed, so tapping a system message does
          // nothing.
          view.setOnClickListener(null);
          view.setTag(null);
          LayoutParams messageLayout = (LayoutParams) view.findViewById(R.id.message).getLayoutParams();
          LayoutParams newLayout = new LayoutParams(messageLayout.width, messageLayout.height);
          newLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
          view.findViewById(R.id.message).setLayoutParams(newLayout);
          view.findViewById(R.id.name).setVisibility(View.GONE);
          view.findViewById(R.id.time).setVisibility(View.GONE);
          view.findViewById(R.id.avatar).setVisibility(View.GONE);
          view.findViewById(R.id.message).setVisibility(View.VISIBLE);
          view.findViewById(R.id.message).setBackgroundResource(R.drawable.background_system_message_auto_mirrored);
        }
        ((TextView) view.findViewById(R.id.text)).setText(message.text);
      }
    }
    return view;
  }

  @Override
  public void onClick(View v) {
    // In chat-list mode the row's plain tag is read as the group id. That group's unread count is
    // cleared before the chat fragment opens it through showChat.
    if (chatListMode) {
      ChatFragment fragment = (ChatFragment) activity.screenRouter.findFragmentByTag("CHAT");
      int id = (int) v.getTag();
      if (activity.networkClient.groups.containsKey(id)) {
        activity.networkClient.groups.get(id).unreadCount = 0;
      }
      if (fragment != null) {
        fragment.showChat(null, id);
      }
    } else {
      Integer index = (Integer) v.getTag(R.id.chat_id);
      if (index != null) {
        // Stored as a message index, not a position, because reload reads
        // messages.get(selectedPosition).
        selectedPosition = (int) getItemId(index);
      }

      Integer id = (Integer) v.getTag();
      // The plain tag is taken as the sender id. The avatar action runs only for other players'
      // messages, and not for -1.
      if (id != null && !activity.networkClient.isOwnMessage(id) && id != -1) {
        activity.networkClient.avatars.onClick(v);
      }
    }
  }
}
