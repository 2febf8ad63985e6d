/*
 * Base class for game logic objects bound to the main activity. It keeps that activity and a
 * private random source, and passes its array and stream helpers straight to the static versions
 * in TableSeatFragment and GameSettings. Calls that touch the table screen look it up by the
 * fragment tag "GAME" on every call. When that fragment is missing or of another type, they do
 * nothing, return null or report false.
 */
package ads;

import androidx.fragment.app.Fragment;

import app.game.GameSettings;
import app.game.GameTableScreen;

import com.cyvanor.hearts.MainActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public abstract class GameComponent 
{
	protected MainActivity activity;
	private final Random random = new Random();


	protected GameComponent(MainActivity a)
	{
		activity = a;
	}
	
	/**
	 * Returns a value in [0, max) when max is positive; for zero or a negative max it returns max
	 * itself instead of throwing, e.g. nextRandomInt(0) gives 0 and nextRandomInt(-3) gives -3.
	 */
	public int nextRandomInt(int max)
	{		
		if (max <= 0)
			return max;
		return random.nextInt(max);
	}

	/**
	 * The lookup is repeated on every call, so the result can be null before the screen is added
	 * or after it has been replaced.
	 */
	public GameTableScreen getGameFragment()
	{
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag("GAME");
		return f != null && (f instanceof GameTableScreen) ? (GameTableScreen) f: null;
	}
	
	public String getString(int resource)
	{
		return activity.getString(resource);
	}

	public static int[] appendInt(int[] a, int e)
	{
		return TableSeatFragment.appendInt(a, e);
	}

	public static String[] appendString(String[] a, String e)
	{
		return TableSeatFragment.appendString(a, e);
	}

	public static int[][] appendIntArray(int[][] a, int[] e)
	{
		return TableSeatFragment.appendIntArray(a, e);
	}

	public static String[][] appendStringArray(String[][] a, String[] e)
	{
		return TableSeatFragment.appendStringArray( a, e);
	}

	public static int[] concatInts(int[] i1, int[] i2)
	{
		return TableSeatFragment.concatInts(i1, i2);
	}

	public static int[] removeIntAt(int[] a, int index)
	{
		return TableSeatFragment.removeIntAt(a, index);
	}

	/**
	 * With no game screen found this reports false, so callers see no cards in motion.
	 */
	protected boolean hasMovingCards()
	{
		GameTableScreen gameFragment = getGameFragment();
		return gameFragment != null ? gameFragment.hasMovingCards() : false; 
	}

	public static int[] readIntArrayChecked(DataInputStream dis) throws Exception
	{
		return GameSettings.readIntArrayChecked(dis);
	}

	public static int[] readIntArray(DataInputStream dis) throws IOException
	{
		return GameSettings.readIntArray(dis);
	}

	public static void writeIntArray(DataOutputStream dos, int[] el) throws IOException
	{
		GameSettings.writeIntArray(dos, el);
	}
	
	/**
	 * Only sets a flag on the game screen, and the rebuild happens wherever needsLayoutRebuild is
	 * read; with no game screen the request is dropped.
	 */
	protected void requestLayoutRebuild()
	{
		GameTableScreen gameFragment = getGameFragment();
		if (gameFragment != null)
			gameFragment.needsLayoutRebuild = true; 
	}
}
