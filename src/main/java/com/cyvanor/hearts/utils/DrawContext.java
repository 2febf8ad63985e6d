/*
 * Wraps a Canvas and one shared Paint with drawing calls that take anchor flags for placement.
 * Colour, transparency and style set on the paint carry over to every later call until changed.
 * Two clip mechanisms use the canvas save stack: setClip and resetClip keep one replaceable clip
 * through clipSave, while clipRect and restoreClip push and pop nested saves.
 */
package com.cyvanor.hearts.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Canvas wrapper for the canvas screens. Anchors combine HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8,
 * TOP 16, BOTTOM 32 and BASELINE 64 (20 = TOP|LEFT, 3 = centred); a missing part means left/top.
 */
public class DrawContext {
	public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32, BASELINE = 64;

	public Canvas canvas;
	/**
	 * Shared by all draw calls; drawRect leaves it in FILL style, and drawBitmapRounded works on a
	 * copy so its shader never lands here.
	 */
	public Paint paint;
	/** Save count before the clip that setClip replaces, or -1. */
	private int clipSave = -1;
	private final Rect clip = new Rect();

	public DrawContext(Canvas canvas) {
		this(canvas, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
	}

	public DrawContext(Canvas canvas, Paint paint) {
		this.canvas = canvas;
		this.paint = paint;
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
		// The save count belonged to the old canvas, so it is forgotten rather than restored on
		// the new one.
		clipSave = -1;
	}

	/**
	 * rgb is 0xRRGGBB; the colour is always opaque.
	 */
	public void setColor(int rgb) {
		paint.setColor(0xFF000000 | rgb);
	}

	/**
	 * transparency 0 draws opaque, 255 invisible.
	 */
	public void setTransparency(int transparency) {
		// 64 gives alpha 191. setColor sets alpha back to opaque, so call this after setColor.
		paint.setAlpha(255 - transparency);
	}

	public void fillRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	/**
	 * Outline covering w + 1 by h + 1 pixels.
	 */
	public void drawRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.STROKE);
		// The half-pixel offset centres the one-pixel stroke on pixel centres, so the outline
		// spans x to x + w inclusive.
		canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, paint);
		// Puts FILL back so the shared paint stays in the style the other calls expect.
		paint.setStyle(Paint.Style.FILL);
	}

	public void drawString(String text, float x, float y, int anchor) {
		if (text == null)
			return;
		paint.setStyle(Paint.Style.FILL);
		// A text 40 wide drawn at x 100 starts at 80 with HCENTER and at 60 with RIGHT; HCENTER
		// wins when both flags are set.
		if ((anchor & (HCENTER | RIGHT)) != 0) {
			float width = paint.measureText(text);
			x -= (anchor & HCENTER) != 0 ? width / 2 : width;
		}
		// Canvas draws text on its baseline, so other anchors move y. Ascent is negative, so TOP
		// moves y down by the ascent height, and VCENTER moves it by half of ascent plus descent.
		if ((anchor & BASELINE) == 0) {
			Paint.FontMetrics fm = paint.getFontMetrics();
			if ((anchor & VCENTER) != 0)
				y -= (fm.ascent + fm.descent) / 2;
			else if ((anchor & BOTTOM) != 0)
				y -= fm.descent;
			else
				y -= fm.ascent;
		}
		canvas.drawText(text, x, y, paint);
	}

	private static int anchorX(int x, int w, int anchor) {
		// Integer halving: a width of 5 centred at x 10 gives a left edge of 8.
		return (anchor & HCENTER) != 0 ? x - w / 2 : (anchor & RIGHT) != 0 ? x - w : x;
	}

	private static int anchorY(int y, int h, int anchor) {
		return (anchor & VCENTER) != 0 ? y - h / 2 : (anchor & BOTTOM) != 0 ? y - h : y;
	}

	public void drawImage(Bitmap bitmap, int x, int y, int anchor) {
		if (bitmap == null)
			return;
		canvas.drawBitmap(bitmap, anchorX(x, bitmap.getWidth(), anchor), anchorY(y, bitmap.getHeight(), anchor), paint);
	}

	/**
	 * Draws the bitmap with corners rounded by a sixth of its smaller side.
	 */
	public void drawBitmapRounded(Bitmap bitmap, int x, int y, int anchor) {
		if (bitmap == null)
			return;
		int left = anchorX(x, bitmap.getWidth(), anchor), top = anchorY(y, bitmap.getHeight(), anchor);
		// The copy keeps the paint's alpha and filtering while the shader stays off the shared
		// paint.
		Paint rounded = new Paint(paint);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		android.graphics.Matrix matrix = new android.graphics.Matrix();
		// The shader samples in canvas coordinates, so it is moved to the drawn position;
		// otherwise the image would stay at 0, 0 and not line up with the rounded rectangle.
		matrix.setTranslate(left, top);
		shader.setLocalMatrix(matrix);
		rounded.setShader(shader);
		// A 60 by 90 bitmap gets a radius of 10.
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 6f;
		canvas.drawRoundRect(left, top, left + bitmap.getWidth(), top + bitmap.getHeight(), radius, radius, rounded);
	}

	public void drawDrawable(Drawable drawable, int x, int y, int w, int h) {
		drawable.setBounds(x, y, x + w, y + h);
		drawable.draw(canvas);
	}

	public int getClipX() {
		// Each getter rereads the clip bounds, since the clip may have changed between calls.
		canvas.getClipBounds(clip);
		return clip.left;
	}

	public int getClipY() {
		canvas.getClipBounds(clip);
		return clip.top;
	}

	public int getClipWidth() {
		canvas.getClipBounds(clip);
		return clip.width();
	}

	public int getClipHeight() {
		canvas.getClipBounds(clip);
		return clip.height();
	}

	/**
	 * Replaces the clip set by the previous setClip, so a saved larger clip can be set again.
	 */
	public void setClip(int x, int y, int w, int h) {
		// restoreToCount also pops any clipRect saves made after the previous setClip, because it
		// drops every level above that count.
		if (clipSave >= 0)
			canvas.restoreToCount(clipSave);
		clipSave = canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
	}

	/**
	 * Undoes the clip of the last setClip, if one is in force.
	 */
	public void resetClip() {
		if (clipSave >= 0) {
			canvas.restoreToCount(clipSave);
			clipSave = -1;
		}
	}

	/**
	 * Narrows the current clip until restoreClip.
	 */
	public void clipRect(int x, int y, int w, int h) {
		canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
	}

	/**
	 * Undoes the last clipRect.
	 */
	public void restoreClip() {
		// Never restores the lowest level, so a restoreClip without a matching clipRect does
		// nothing.
		if (canvas.getSaveCount() > 1)
			canvas.restore();
	}
}
