/*
 * Adapter for the background colour grid. Positions below colors.length are swatches whose item is
 * the colour, and the last position has a null item and shows the other-colour label. Cells are
 * plain TextViews of a fixed height.
 */
package com.cyvanor.hearts.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvanor.hearts.R;

/**
 * The background colours offered in the settings grid, one cell each, and a last cell that opens
 * the colour picker.
 */
public class ColorPalette extends BaseAdapter {
	/** 0xRRGGBB; the first is the default background. */
	public static int[] colors = {0x1E6B34, 0x0F4C81, 0x5B2C6F, 0x8E1B1B, 0x5D4037, 0x37474F, 0x00695C, 0x283593};

	private final Context context;

	public ColorPalette(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return colors.length + 1;
	}

	@Override
	public Object getItem(int position) {
		// Null marks the picker cell; with the eight colours shown, that is position 8.
		return position < colors.length ? colors[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (48 * context.getResources().getDisplayMetrics().density)));
		cell.setGravity(Gravity.CENTER);
		if (position < colors.length) {
			// Clears any text that a recycled picker cell may carry.
			cell.setText("");
			// The palette entries hold no alpha, so an opaque alpha is added.
			cell.setBackgroundColor(0xFF000000 | colors[position]);
		} else {
			cell.setText(R.string.OtherColor);
			cell.setTextColor(0xFF000000);
			cell.setBackgroundColor(0xFFE9E0AF);
		}
		return cell;
	}
}
