/*
 * Builds each spinner entry by drawing the preview card of the deck at that position into a new
 * card-sized bitmap through DrawContext, padded on every side.
 */
package com.cyvanor.hearts.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvanor.hearts.MainActivity;

/**
 * The card decks of the settings spinner, each shown by its queen of spades; the position is
 * the deck number (the atlas cards_N).
 */
public class DeckAdapter extends BaseAdapter {
	public static final int DECK_COUNT = 4;
	/** The queen of spades. */
	private static final int PREVIEW_CARD = 10;

	private final MainActivity activity;

	public DeckAdapter(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return DECK_COUNT;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled ImageView is reused, but it always gets a freshly drawn bitmap.
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
		// 4 dp in pixels, for example 8 on a density 2.0 screen.
		int padding = (int) (4 * activity.getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
		Bitmap card = Bitmap.createBitmap(activity.images.getCardWidth(), activity.images.getCardHeight(), Bitmap.Config.ARGB_8888);
		// Drawn at 0, 0 into a bitmap of exactly the card's size, so the card fills it; the
		// position picks the deck.
		activity.images.drawCard(new DrawContext(new Canvas(card)), PREVIEW_CARD, 0, 0, position, true);
		view.setImageBitmap(card);
		return view;
	}
}
