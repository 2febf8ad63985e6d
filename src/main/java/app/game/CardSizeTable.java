package app.game;

import com.cyvanor.hearts.R;

/**
 * Fixed tables of the app: the layout sizes the drawing scales between, the other games offered
 * in the menu, the what's-new notes and the chat templates a player can unlock.
 */
public class CardSizeTable {
    /** Short screen sides the layout snaps to, largest first; the last is the smallest base. */
    public static int[] sizes = {1080, 800, 720, 640, 480, 320};
    /** Games opened by the menu's other-game item. */
    public static String[] packageNames = {"com.cyvanor.spades"};
    /** Pairs of {version, string id}; the string takes the version text "1.N". */
    public static int[] whatsNewEntries = {50, R.string.WhatsNewVersion};
    /** Chat templates beyond the 16 base ones, unlocked per player. */
    public static int[] templateIds = {R.string.ChatTemplateExtra1, R.string.ChatTemplateExtra2, R.string.ChatTemplateExtra3, R.string.ChatTemplateExtra4};
    /** Whether screens offer sharing a picture (through the app's FileProvider). */
    public static boolean shareEnabled = true;
}
