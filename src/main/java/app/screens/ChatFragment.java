/*
 * Shows the chat screen with three tabs: the current room, a common chat room and private chats.
 * `showChat` is the central switch: it saves the old room's scroll, turns an empty room name into
 * a common room, updates the tab buttons, joins chat rooms, points the adapter at the new source
 * and restores scroll. The static `notify` and `refresh` methods find the fragment by its "CHAT"
 * tag and forward network events, and `keepScrollPosition` reloads the adapter while keeping the
 * reader's place. A null `roomName` selects the private tab: `privateChatId` 0 is the private
 * overview without input controls, and any other value is one conversation. Typed text moves
 * through `networkClient.chatDraft` from `onPause` to the next `onCreateView`.
 */
package app.screens;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ads.Screen;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;

import game.player.GameState;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import sfs2x.client.entities.Room;

public class ChatFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, SelectionListener, BackHandler {
	public View rootView;
	/**
	 * When true, margins are zeroed, the background is transparent and tapping the root view does
	 * not close the screen.
	 */
	private boolean embedded =false;
	private ChatAdapter adapter;
	/**
	 * The `int` constructor stores a conversation id here so that `onCreateView` opens that
	 * conversation.
	 */
	public int privateChatId=0;
	/**
	 * Maps a room name to a `ScrollState`. An entry exists only while the user was scrolled away
	 * from the last message, so a missing entry means jump to the newest line.
	 */
	private final HashMap scrollStates = new HashMap(); 
	/**
	 * `lastMessageTime` of the current room chat at the last reload, which `keepScrollPosition`
	 * compares to tell whether new messages arrived.
	 */
	private long lastRoomStamp;
	/**
	 * The array order is the tab index used by `showChat` and `onClick`: 0 is the room, 1 is
	 * common and 2 is private.
	 */
	private final int[] tabButtonIds = new int[]{R.id.button_room, R.id.button_common, R.id.button_private};
	public String roomName; 
	
	/**
	 * `position` is the last visible adapter index and `offset` is the top in pixels of the last
	 * visible child.
	 */
	static class ScrollState {
		public int position;
		public int offset;
	}
	
	/**
	 * In a private conversation the button shows the partner's name. Otherwise it shows the unread
	 * total of all non-muted groups, e.g. 2 and 3 unread give "(5) Private".
	 */
	private void updatePrivateButton() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) return;
		if (roomName==null && privateChatId>0) 
			((TextView)rootView.findViewById(R.id.button_private)).setText(activity.networkClient.nameOf(privateChatId));
		else {
			int unreadMessages = 0;
			// Locks the shared groups map so it is not iterated while other code holding the same
			// lock changes it.
			synchronized (activity.networkClient.groups) {
				for (Integer id : activity.networkClient.groups.keySet()) {
					if (!activity.networkClient.isMuted(id)) {
						unreadMessages += activity.networkClient.groups.get(id).unreadCount;
					}
				}
			}
			((TextView)rootView.findViewById(R.id.button_private)).setText((unreadMessages>0?"(" + unreadMessages + ") ":"") + getString(R.string.Private));
		}
	}
	
	/**
	 * These helpers do nothing when no fragment with the "CHAT" tag is present.
	 */
	public static void refreshChatView(MainActivity activity) {
		ChatFragment chat = (ChatFragment)activity.screenRouter.findFragmentByTag("CHAT");
		if (chat != null) {
			chat.keepScrollPosition();
		}
	}
	
	public static void notifyPrivateUpdate(MainActivity activity, int chatId) {
		ChatFragment chat = (ChatFragment)activity.screenRouter.findFragmentByTag("CHAT");
		if (chat != null) {
			chat.onPrivateUpdate(chatId);
		}
	}

	public static void notifyRoomMessage(MainActivity activity, String roomName) {
		ChatFragment chat = (ChatFragment)activity.screenRouter.findFragmentByTag("CHAT");
		if (chat != null) {
			chat.onRoomMessage(roomName);
		}
	}

	// keeps the scroll of the chat roughly on the latest line
	private void keepScrollPosition() {
		// Records the item id and top offset of the last visible row before reloading, then puts
		// that message back at the same spot so incoming lines do not move what the user is
		// reading.
		ListView list = (ListView)rootView.findViewById(R.id.chat_messages);
		
		// find out the current item and view 
		int listLastIndex = adapter.getCount() -1;
		int listLastVisibleIndex = 0;
		int id = -1;
		int offset = 0;
		// With an empty adapter nothing is recorded and no repositioning follows.
		if (listLastIndex>=0) {
			listLastVisibleIndex  = list.getLastVisiblePosition();
			if (listLastVisibleIndex >= 0) {
				id = (int) list.getItemIdAtPosition(listLastVisibleIndex);
				// The last child is the row at the last visible position, and its top is the
				// offset to restore.
				View view = list.getChildAt(list.getChildCount()-1);
				offset = view!=null?view.getTop():0;
			}
		}
		adapter.reload();
		
		// restore the scroll position 
		MainActivity activity = (MainActivity) getActivity();
		// Repositions only when the user was scrolled up; if the last row was visible, no explicit
		// selection is made.
		if (listLastIndex>=0 && listLastVisibleIndex>=0 && listLastVisibleIndex<listLastIndex) {
			int visibleItem;
			// If the room stamp is unchanged, or in private or without an activity, the rows may
			// have shifted without new lines at the end, so the remembered id is searched.
			// Otherwise the index moves by the growth, e.g. last index 49, visible 40 and 53 rows
			// after reload give 40 + (52 - 49) = 43.
			if (activity==null || roomName==null || lastRoomStamp==activity.networkClient.getRoomChat(roomName).lastMessageTime) {
				// bump up: search the previously visible item id
				visibleItem = Math.min(listLastVisibleIndex, list.getCount()-1);
				if (list.getItemIdAtPosition(visibleItem) != id) {
					int itsid =  (int) list.getItemIdAtPosition(visibleItem);
					if (itsid > id) {
						visibleItem = Math.max(0, visibleItem - itsid - id);
					}
					int top = list.getCount()-1;
					int bottom = visibleItem;
					// Binary search over [visibleItem, count-1] that assumes ids rise with
					// position. It ends with `top` at the matching row or at the first row with a
					// larger id.
					while (bottom<top) {
						int middle = (top + bottom)/2;
						int itemid = (int) list.getItemIdAtPosition(middle);
						if (itemid == id) {
							top=middle;
							bottom=top;
						}else if (itemid < id) {
							bottom = middle + 1;
						} else {
							top = middle;
							// If ids rise by at least one per row, the target lies no more than
							// itemid-id rows before `middle`, e.g. looking for id 100 with id 103
							// at index 20 gives a lower bound of 17.
							bottom = Math.max(bottom, middle - itemid + id);
						}
					}
					visibleItem = top;
				}
			} else {
				// bump down by the number of added items
				visibleItem = listLastVisibleIndex + (adapter.getCount()-1-listLastIndex);
			}
			if (visibleItem >=0) {
				// Padding is subtracted because the child's top was measured from the list edge,
				// while this offset is counted from inside the padding.
				list.setSelectionFromTop(visibleItem, offset - list.getPaddingTop());
	            list.measure(            		
	            		View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), 
	            		View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			}
		}
		if (activity!=null && roomName!=null) {
			// Refreshing the stamp after every reload makes the next call compare against this
			// state.
			lastRoomStamp = activity.networkClient.getRoomChat(roomName).lastMessageTime;
		}
	}

	/**
	 * Returns the room in the "Chats" group whose name equals the device's display language name,
	 * ignoring case, using the server's spelling. It falls back to "Chat" when nothing matches or
	 * the activity is gone.
	 */
	private String commonRoomForLanguage() {
		String locale = Locale.getDefault().getDisplayLanguage();
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) return "Chat"; 
		List<Room>rooms = activity.networkClient.smartFox.getRoomListFromGroup("Chats"); 
		if (rooms != null)
			for (Room room:rooms) {
				if (room.getName().equalsIgnoreCase(locale)) {
					return room.getName();
				}		
			}
		return "Chat";
	}
	
	private boolean isChatAvailable() {
		MainActivity activity = (MainActivity) getActivity();
		return activity!=null && activity.networkClient.hasChatRooms(); 
	}

	private void restoreScrollState() {
		if (roomName == null) return;
		ScrollState scrollState = (ScrollState) scrollStates.get(roomName);
		ListView list = (ListView)rootView.findViewById(R.id.chat_messages);
		// Setting the adapter again resets the list before the saved position is applied.
		list.setAdapter(adapter);
		int count = adapter.getCount();
		// A saved position is used only if it is still in range and not the last row; otherwise
		// the list jumps to the last message.
		if (scrollState != null && count > 0 
				&& scrollState.position < count-1
				&& scrollState.position >= 0) {
			list.setSelectionFromTop(scrollState.position, scrollState.offset - list.getPaddingTop());
		} else {
			list.setSelection(adapter.getCount()-1);
		}
	}
	
	private void saveScrollState() {
		if (roomName == null) return;
		ListView list = (ListView)rootView.findViewById(R.id.chat_messages);
		int count = adapter.getCount();
		// The old entry is removed first, so leaving a room at the bottom or empty stores nothing
		// and the next visit opens at the newest line.
		scrollStates.remove(roomName);
		if (count > 0) {
			ScrollState scrollState = new ScrollState();
			scrollState.position = list.getLastVisiblePosition();
			if (scrollState.position >= adapter.getCount()-1) {
				return;
			}
			View view = list.getChildAt(list.getChildCount()-1);
			scrollState.offset = view==null?0:view.getTop();
			scrollStates.put(roomName, scrollState);
		}
	}
	
	private void sendMessage() {
		
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) {
			return;
		}
		
		String text = ((EditText)rootView.findViewById(R.id.edit_text)).getText().toString();
		// Empty input is ignored and the field stays unchanged.
		if (text == null || text.length() <= 0) {
			return;
		}

		// A private message the client refuses is dropped, and the typed text stays in the field.
		if (roomName==null && !activity.networkClient.canMessage(privateChatId)) {
			return;
		}
		
		((EditText)rootView.findViewById(R.id.edit_text)).setText("");

		if (roomName==null) {
			activity.networkClient.sendPrivateMessage(privateChatId, text);
		} else {
			if (activity.networkClient.currentRoom != null) {
				// In game rooms, room chat needs a moderator or at least ratedChatRound rounds.
				// In the Rated_Games group, it also needs publicChatRound rounds. A refused
				// message is already cleared from the field, and a dialog shows both limits.
				if ((!activity.networkClient.currentRoom.isGame() || activity.networkClient.isModerator()
						|| activity.networkClient.achievements.roundCount >= activity.networkClient.achievements.ratedChatRound)
						&& (!activity.networkClient.currentRoom.getGroupId().equals("Rated_Games")
						|| activity.networkClient.achievements.roundCount >= activity.networkClient.achievements.publicChatRound)) {
					activity.networkClient.sendRoomMessage(roomName, text);
				} else {
					if (activity.networkClient.currentRoom.isGame()) {
						activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.CantChatInRated), 
								activity.networkClient.achievements.ratedChatRound, activity.networkClient.achievements.roundCount));
					} else {
						activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.CantChatInPublic),
								activity.networkClient.achievements.publicChatRound, activity.networkClient.achievements.roundCount));
					}
				}
			} else {
				// Outside any current room, room messages are sent without the round checks.
				activity.networkClient.sendRoomMessage(roomName, text);
			}
		}
		// Clears the saved draft so an earlier unsent text is not restored later.
		activity.networkClient.chatDraft = null;
		
	}
	
	private void updateCommonButton() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null || !isChatAvailable()) return;
		// Label precedence: the viewed room if it is a chat room, then the player's saved chat
		// room, then the language match. The generic "Chat" is shown as the localized Common text.
		String common = roomName!=null && GameState.isChatRoom(activity.networkClient.smartFox.getRoomByName(roomName))?
				roomName : 
				!activity.networkClient.player.chatRoom.isEmpty() ? activity.networkClient.player.chatRoom : commonRoomForLanguage();
		if (common.equals("Chat")) {
			common = getString(R.string.Common);
		}
		((TextView)rootView.findViewById(R.id.button_common)).setText(common);
		
	}
	
	public void showChat(String room, int chatId) {
		
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) return;

		
		// Skips the switch when the same room is requested again, or when staying on the private
		// tab with the same chat id. For example, `showChat(null, 3)` is skipped while
		// conversation 3 is open, but runs while a room is shown.
		if ((   room==null || !room.equals(roomName)) &&
				(room!=null || roomName!=null || privateChatId!=chatId)) {

			// Must run before the fields change because it stores the state under the old
			// `roomName`.
			saveScrollState();

			// An empty room name means "the common room". The saved chat room is used when it
			// still exists and the "Chats" group still has `chatRoomCount` rooms; otherwise the
			// language match is used and the language picker opens.
			if (room!=null && room.isEmpty()) {
				if (isChatAvailable()) {
					if (!activity.networkClient.player.chatRoom.isEmpty()
							&& activity.networkClient.smartFox.getRoomByName(activity.networkClient.player.chatRoom) != null 
							&& activity.networkClient.player.chatRoomCount == activity.networkClient.smartFox.getRoomListFromGroup("Chats").size()) {
						room=activity.networkClient.player.chatRoom;
					} else {
						room = commonRoomForLanguage();
						activity.screenRouter.openFragment(new ChatLanguageFragment(this));
					}	
				} else {
					room="Chat";
					
				}
				
			}
			
			roomName = room;
			privateChatId = chatId; 

			updateCommonButton();
			updatePrivateButton();
		
			if (room!= null && GameState.isChatRoom(activity.networkClient.smartFox.getRoomByName(room))) {
				activity.networkClient.joinChatRoom(room);
			}

			((ListView)rootView.findViewById(R.id.chat_messages)).setStackFromBottom(room != null || chatId !=0);
			// Tab 2 is private when there is no room, tab 1 is a room of the chat group and tab 0
			// is any other room.
			int tab = room==null ? 
					2 : 
					GameState.isChatRoom(activity.networkClient.smartFox.getRoomByName(room)) ? 1: 0;
			for (int t =0;t<3;t++) {
				// The common tab uses arrow backgrounds when chat rooms exist; the selected tab
				// gets the light variant.
				if (t==1 && isChatAvailable()) {
					rootView.findViewById(tabButtonIds[t]).setBackgroundResource(t == tab? 
							R.drawable.chat_button_arrow_light :
							R.drawable.chat_button_arrow);
				} else {
					rootView.findViewById(tabButtonIds[t]).setBackgroundResource(t == tab ? 
							R.drawable.chat_send_button_light :
							R.drawable.chat_button);
				}
			}
			adapter.setRoom(room, chatId);
			// Restarts the stamp for the new room so that later reloads compare against its own
			// chat.
			lastRoomStamp = room==null? 0L : activity.networkClient.getRoomChat(room).lastMessageTime;
			rootView.findViewById(R.id.chat_controls).setVisibility(room==null && chatId==0? View.GONE : View.VISIBLE);
			// The template button appears only while seated, before a game starts and while
			// viewing the current room.
			rootView.findViewById(R.id.button_plus).setVisibility(activity.networkClient.isSeated && !activity.table.isInGame() && room!=null 
					&& activity.networkClient.currentRoom!=null	
					&& room.equals(activity.networkClient.currentRoom.getName()) ? View.VISIBLE : View.GONE);
			// `chatsMode` 2 hides sending and input everywhere except in a private conversation.
			rootView.findViewById(R.id.button_send).setVisibility(activity.networkClient.chatsMode!=2||chatId!=0? View.VISIBLE: View.GONE);		
			rootView.findViewById(R.id.edit_text).setVisibility(activity.networkClient.chatsMode!=2||chatId!=0? View.VISIBLE: View.GONE);
			restoreScrollState();
		}
	}

	/**
	 * The overview is rebuilt through `setRoom` on any update; an open conversation reloads only
	 * for its own id; room tabs update just the button label.
	 */
	public void onPrivateUpdate(int chatId) {
		
		updatePrivateButton();
		
		if (roomName==null) {
			if (privateChatId==0) {
				adapter.setRoom(null, privateChatId);	
			} else {
				if (chatId==privateChatId) {
					keepScrollPosition();
				} 
			}
		}

	}

	public void onRoomMessage(String roomName) {
		// Compares against the field, so messages for other rooms, or any message while on the
		// private tab, are ignored.
		if (!roomName.equals(this.roomName)) {
			return;
		}
		keepScrollPosition();
	}

	@Override
	public void onSelected(int id) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) return;
		// Rebinds rows only when a view tagged with the selected id is currently shown.
		if (rootView.findViewWithTag(id) != null) {
			adapter.notifyDataSetChanged();
		}
		refreshView();
	}

	@Override
	public boolean onBackPressed() {
		// From a room or the private overview, back leaves the chat screen; from a conversation it
		// returns to the overview. The event is always consumed.
		if (roomName!=null || privateChatId==0) {
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null) {
				activity.screenRouter.resumeGameScreen(this);
			}
		} else {
			showChat(null, 0);
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) return;
		activity.soundPlayer.play(R.raw.click);
    	
		// Only a standalone fragment registers the root as clickable, so tapping outside the panel
		// acts as back.
		if (view == rootView) {
			onBackPressed();
		}
		
		if (view.getId()==R.id.button_plus) {
			activity.showScreen(Screen.CHAT_TEMPLATES);
		}
		
		for (int tab = 0; tab<3; tab++) {
			if (view.getId()==tabButtonIds[tab]) { 
				switch (tab) {
				case 0: if (activity.networkClient.currentRoom != null) {
						showChat(activity.networkClient.currentRoom.getName(), 0);
					}
					break;
				// Opens the saved chat room when chat rooms are missing, on the private tab or
				// while viewing the current room; an empty saved name goes through the empty-room
				// path of `showChat`. From another chat room it opens the language picker.
				case 1: if (!isChatAvailable() || roomName==null || activity.networkClient.currentRoom!=null && activity.networkClient.currentRoom.getName().equals(roomName)) { 
						showChat(activity.networkClient.player.chatRoom, 0);
					} else {
						activity.screenRouter.openFragment(new ChatLanguageFragment(this));
					}
					break;
				case 2: showChat(null, 0);
					break;
				}
			}
		}
		if (view.getId()==R.id.button_send) {
			sendMessage();
		}
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.chat, container, false);
		
		MainActivity activity = (MainActivity) getActivity();
		adapter = new ChatAdapter(activity);
		
		// Opens the current room unless there is none, the chat mode restricts it or too few
		// rounds were played. Otherwise it opens the common room when allowed, or else the private
		// overview.
		if (privateChatId==0) {
			String roomName = null;
			// open the current room only when chatting there is allowed
			if (activity.networkClient.currentRoom==null || 
					activity.networkClient.chatsMode!=0 && (!activity.networkClient.currentRoom.isGame() || activity.networkClient.chatsMode==2 && !activity.networkClient.isSeated) ||
					activity.networkClient.achievements.roundCount<activity.networkClient.achievements.publicChatRound &&
						!activity.networkClient.currentRoom.isGame() &&
						!(activity.networkClient.currentRoom.getGroupId().equals("Rated_Games")
							&& activity.networkClient.achievements.roundCount>=activity.networkClient.achievements.ratedChatRound)) {
				if (activity.networkClient.chatsMode==0 && activity.networkClient.achievements.roundCount>=activity.networkClient.achievements.publicChatRound) {
					roomName ="";
				} else {
					// Setting 1 makes the overview switch run: with null `roomName` and id 0
					// already in the fields, `showChat(null, 0)` would be skipped.
					privateChatId=1;
				}
			} else {
				roomName = activity.networkClient.currentRoom.getName();
			}
			showChat(roomName, 0);
		} else {
			int chatId = privateChatId;
			// Zeroed so `showChat` sees a change and opens the conversation instead of skipping.
			privateChatId = 0;
			showChat(null, chatId);
		}
		
		if (embedded) {
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)rootView.findViewById(R.id.chat_encompassing_layout).getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			rootView.findViewById(R.id.chat_encompassing_layout).setLayoutParams(layoutParams);
		} else if (activity.networkClient.currentRoom==null) {
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)rootView.findViewById(R.id.chat_encompassing_layout).getLayoutParams();
			// Without a current room, portrait halves the top margin and drops the side margins,
			// while landscape drops the top and bottom margins.
			if (getResources().getDisplayMetrics().widthPixels < getResources().getDisplayMetrics().heightPixels) {
		        layoutParams.setMargins(
		        		0, 
		        		layoutParams.topMargin/2, 
		        		0, 
		        		layoutParams.bottomMargin);
			} else {
		        layoutParams.setMargins(
		        		layoutParams.leftMargin, 
		        		0, 
		        		layoutParams.rightMargin, 
		        		0);
			}
			rootView.findViewById(R.id.chat_encompassing_layout).setLayoutParams(layoutParams);
		}
		
		// Hides the whole tab bar, the parent of the room button, when private messages are in
		// mode 2 and room chat is restricted, or when too few rounds were played.
		if ((activity.networkClient.pmMode==2&&(activity.networkClient.chatsMode!=0||activity.networkClient.currentRoom==null && !isChatAvailable())) 
				|| activity.networkClient.achievements.roundCount<activity.networkClient.achievements.publicChatRound) {
			((View)rootView.findViewById(R.id.button_room).getParent()).setVisibility(View.GONE);
		}
		
		// The room tab needs a current room and either unrestricted chat with enough rounds, or a
		// game room where spectators are not excluded by `chatsMode` 2.
		rootView.findViewById(R.id.button_room).setVisibility(
				activity.networkClient.currentRoom!=null && 
				(activity.networkClient.chatsMode==0 && activity.networkClient.achievements.roundCount>=activity.networkClient.achievements.publicChatRound || 
				activity.networkClient.currentRoom.isGame() &&
				!(activity.networkClient.chatsMode==2 && !activity.networkClient.isSeated)) ? View.VISIBLE : View.GONE);
		
		rootView.findViewById(R.id.button_common).setVisibility(
				activity.networkClient.chatsMode!=0||activity.networkClient.achievements.roundCount<activity.networkClient.achievements.publicChatRound ? View.GONE:View.VISIBLE);

		rootView.findViewById(R.id.button_private).setVisibility(
				activity.networkClient.pmMode==2 || activity.networkClient.achievements.roundCount<activity.networkClient.achievements.publicChatRound ? View.GONE:View.VISIBLE);

		((ListView)rootView.findViewById(R.id.chat_messages)).setAdapter(adapter);
		
		// Restores the text saved by `onPause`.
		if (activity.networkClient.chatDraft != null) {
			((EditText)rootView.findViewById(R.id.edit_text)).setText(activity.networkClient.chatDraft);
		}
		
		((EditText)rootView.findViewById(R.id.edit_text)).setOnEditorActionListener(this);
		((EditText)rootView.findViewById(R.id.edit_text)).requestFocus();
		rootView.findViewById(R.id.button_plus).setOnClickListener(this);
		rootView.findViewById(R.id.button_send).setOnClickListener(this);
		for (int tab = 0; tab<3; tab++) {
			rootView.findViewById(tabButtonIds[tab]).setOnClickListener(this);
		}
		if (!embedded) {
			rootView.setOnClickListener(this);
		} else {
			rootView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		
		return rootView;
	}


	
	@Override
	public void onDetach() {
		super.onDetach();
		
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) return;
		
		// Tells the network client the chat closed, then drops focus and hides the soft keyboard
		// if a view still has focus.
		activity.networkClient.onChatClosed();

		rootView.findViewById(R.id.edit_text).clearFocus();
		if (activity.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Accepts the IME send action or a hardware Enter key-down. Anything else returns false so
		// the editor handles it normally.
		if (actionId != EditorInfo.IME_ACTION_SEND
				&& (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
			return false;
		}
		sendMessage();
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			// Saves unsent text so the next `onCreateView` puts it back into the field.
			activity.networkClient.chatDraft = ((EditText)rootView.findViewById(R.id.edit_text)).getText().toString();
		}
	}

	/**
	 * Opens by the normal room rules; `embedded` controls margins, background and tap-outside
	 * closing.
	 */
	public ChatFragment(boolean embedded) {
		this.embedded = embedded;
	}
	
	/**
	 * Opens directly in the private conversation with this id.
	 */
	public ChatFragment(int chatId) {
		privateChatId = chatId;
	}


}
