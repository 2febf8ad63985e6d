/*
 * Draws statistics rows as a grid whose layout depends on each row's cell count: one cell is a
 * centred heading, and two to five cells are a label followed by value columns. Widths are
 * measured per cell count, so all rows of the same length share column widths. When the label plus
 * values of the widest row don't fit, drawTable moves each labelled multi-column row's label onto
 * its own line above its values, and onMeasure adds one line per such row to match.
 * getPreferredWidth and getContentHeight let the same drawing be rendered off-screen.
 */
package com.cyvanor.hearts.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;

import ads.TableSeatFragment;

import com.cyvanor.hearts.utils.DrawContext;

public class StatsView extends View {
  private final int textSize = TableSeatFragment.fontSize;
  private final Paint paint = new Paint();
  /**
   * Each row must have one to five cells, since widths are indexed by row length in an array of
   * six; a null row is skipped but still takes one blank line.
   */
  public String[][] rows;

  public StatsView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void drawText(DrawContext dc, String text, int x, int y, int anchor) {
    // The DrawContext's paint may be another object, such as the card image paint when sharing, so
    // the size is set on every call.
    dc.paint.setTextSize(textSize);
    dc.drawString(text, x, y, anchor);
  }

  /**
   * Keeps the longest prefix whose width with a trailing dot stays under maxWidth minus 2, drops
   * spaces at its end and adds the dot. The loop stops at the first prefix that reaches the limit,
   * and the first decrement steps back to the one before it.
   */
  private String truncateText(String text, int maxWidth) {
    maxWidth -= 2;
    if (measureTextWidth(text) > maxWidth) {
      int i = 0;
      for (int width = 0; width < maxWidth; width = measureTextWidth(text.substring(0, i) + "."))
        ++i;
      while (--i > 0)
        if (text.charAt(i - 1) != ' ')
          break;
      text = text.substring(0, Math.max(0, i)) + ".";
    }
    return text;
  }

  private int getLineHeight() {
    return getFontHeight();
  }

  /**
   * Finds the width the widest heading or three-to-five-cell row needs, not counting two-cell
   * rows. A four-cell row with a 100 px label and 50 px values needs 100 + 50 × 3 + 1 = 251.
   */
  private int getLabelColumnWidth() {
    int[][] widths = getWidths();
    int maxWidth = widths[1] != null ? widths[1][0] : 0;
    for (int i = 3; i <= 5; ++i)
      if (widths[i] != null)
        maxWidth = Math.max(maxWidth, widths[i][0] + widths[i][1] * (i - 1) + 1);
    return maxWidth;
  }

  private int getFontHeight() {
    paint.setTextSize(textSize);
    // The top of the font metrics lies above the baseline and is negative, so the sum is the full
    // line height.
    return -paint.getFontMetricsInt().top + paint.getFontMetricsInt().bottom;
  }

  /**
   * widths[len][0] is the widest label and widths[len][1] the widest value among rows with len
   * cells; every measure adds 4 px. For a header row of three or more cells with an empty label,
   * only its second cell is measured.
   */
  private int[][] getWidths() {
    int[][] widths = new int[6][];
    for (String[] row : rows)
      if (row != null) {
        int len = row.length;
        if (widths[len] == null)
          widths[len] = new int[Math.min(2, len)];
        for (int i = 0; i < len; i++) {
          if (len <= 2 || row[0].length() > 0 || i == 1)
            widths[len][Math.min(1, i)] =
                    Math.max(widths[len][Math.min(1, i)], measureTextWidth(row[i]) + 4);
        }
      }
    return widths;
  }

  private int measureTextWidth(String text) {
    paint.setTextSize(textSize);
    return (int) paint.measureText(text);
  }

  protected void drawTable(DrawContext dc, int width) {
    String[][] rows = this.rows;
    int[][] widths = getWidths();
    // Narrow mode is chosen when the widest heading or multi-column row needs more than the width
    // given.
    boolean adjust = getLabelColumnWidth() > width;
    if (adjust)
      for (int i = 3; i <= 5; ++i)
        if (widths[1] != null && widths[i] != null)
          widths[1][0] = Math.max(widths[1][0], widths[i][0]);
    // The per-cell padding starts at a fortieth of the width, 10 px for 400, and only shrinks to
    // fit. A two-cell row with a 250 px label and 120 px value in 400 px gives (400 − 250 − 120) /
    // 2 = 15, so it stays 10.
    int xOffset = width / 40;
    int tableWidth = 0;
    for (int i = 0; i < widths.length; ++i)
      if (widths[i] != null)
        if (widths[i].length == 1)
          tableWidth = Math.max(tableWidth, widths[i][0] + xOffset);
        else if (i > 2 && adjust) {
          xOffset = Math.min(xOffset, width / (i - 1) - widths[i][1]);
          tableWidth = Math.max(tableWidth, (widths[i][1] + xOffset) * (i - 1));
        } else {
          xOffset = Math.max(1, Math.min(xOffset, (width - widths[i][0] - widths[i][1] * (i - 1)) / i));
          tableWidth = Math.max(tableWidth, widths[i][0] + xOffset + (widths[i][1] + xOffset) * (i - 1));
        }
    // In narrow mode the value columns are widened until together they cover the label drawn above
    // them. A 120 px label over three columns with padding 5 needs at least 120 / 3 + 1 − 5 = 36
    // px per column.
    if (adjust)
      for (int i = 3; i <= 5; ++i)
        if (widths[i] != null)
          widths[i][1] = Math.max(widths[i][1], widths[i][0] / (i - 1) + 1 - xOffset);
    int lineHeight = getLineHeight();
    dc.setColor(0);
    boolean ltr = ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_LTR;
    // text anchors: 17 centered, 20 left aligned, 24 right aligned
    int y = 0;
    for (int i = 0; i < rows.length; ++i, y += lineHeight) {
      if (rows[i] == null)
        continue;
      int len = rows[i].length;
      if (len == 1) {
        dc.setColor(0);
        drawText(dc, rows[i][0], width / 2, y, 17);
        continue;
      }
      int labelWidth;
      // In narrow mode the label takes no width in the value line, because it sits on its own
      // line.
      if (len > 2 && adjust)
        labelWidth = 0;
      else
        labelWidth = Math.min(widths[len][0] + xOffset, width - (len - 1) * (widths[len][1] + xOffset));
      // The starting x centres the row; in right-to-left layouts each rectangle is mirrored with
      // width − x − cellWidth.
      int x = (width - labelWidth - (widths[len][1] + xOffset) * (len - 1)) / 2;
      for (int k = 0; k < len; k++) {
        // when narrow, the label of a multi-column row takes its own line above the values
        boolean spanning = k <= 0 && adjust && len > 2;
        // Rows with an empty first cell are column headers: dark cells with white, truncated text.
        // Label cells alternate between two fills by row parity.
        if (rows[i][0].length() == 0)
          dc.setColor(0);
        else if (k == 0)
          dc.setColor((i % 2 == 0) ? 0x7F543B : 0xC24F12);
        else
          dc.setColor(0xE9E0AF);
        int cellWidth = spanning ? (widths[len][1] + xOffset) * (len - 1) : (widths[len][Math.min(1, k)] + xOffset);
        dc.fillRect(ltr ? x : (width - x - cellWidth), y, cellWidth, lineHeight);
        if (rows[i][0].length() == 0) {
          dc.setColor(0xFFFFFF);
          drawText(dc, rows[i][0].length() == 0 ? truncateText(rows[i][k], widths[len][1] + xOffset - 2) :
                  rows[i][k], ltr ? x + (widths[len][1] + xOffset) / 2 :
                  (width - x - (widths[len][1] + xOffset) / 2), y, 17);
        } else if (k == 0) {
          dc.setColor(0xFFFFFF);
          if (len > 2 && adjust)
            drawText(dc, rows[i][0], width / 2, y, 17);
          else if (ltr)
            drawText(dc, truncateText(rows[i][k], labelWidth - xOffset),
                    x + (xOffset + 1) / 2, y, 20);
          else
            drawText(dc, truncateText(rows[i][k], labelWidth - xOffset),
                    width - x - (xOffset + 1) / 2, y, 24);
          dc.setColor(0);
        } else {
          dc.setColor(0);
          if (ltr)
            drawText(dc, rows[i][k], x + (widths[len][1] + xOffset) / 2, y, 17);
          else
            drawText(dc, rows[i][k], width - x - (widths[len][1] + xOffset) / 2, y, 17);
        }
        int w = k == 0 ? labelWidth : widths[len][1] + xOffset;
        int frameWidth = spanning ? (widths[len][1] + xOffset) * (len - 1) : w;
        dc.drawRect(ltr ? x : (width - x - frameWidth), y, frameWidth, lineHeight);
        // After a spanning label, y moves down one line and x stays put, so the values start under
        // the label. A header row with an empty label stays on one line.
        if (spanning) {
          if (rows[i][0].length() > 0)
            y += lineHeight;
        } else
          x += w;
      }
    }
  }

  public int getContentHeight() {
    // Counts one line per row, null rows included, plus one pixel for the closing frame line; the
    // extra narrow-mode label lines are added in onMeasure.
    return getLineHeight() * rows.length + 1;
  }

  public int getPreferredWidth() {
    int[][] widths = getWidths();
    int maxWidth = getLabelColumnWidth();
    int i = 2;
    // Two-cell rows are included here but not in getLabelColumnWidth, so this can be wider.
    maxWidth = widths[i] != null ? Math.max(maxWidth, widths[i][0] + widths[i][1] + 1) : maxWidth;
    return maxWidth;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    DrawContext dc = new DrawContext(canvas, paint);
    int w = getWidth();
    drawTable(dc, w);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = View.resolveSize(Integer.MAX_VALUE, widthMeasureSpec), lineHeight = getLineHeight(), height = getContentHeight();
    // The same test that switches drawTable to narrow mode adds one line for each labelled row of
    // three or more cells.
    if (getLabelColumnWidth() > View.MeasureSpec.getSize(width))
      for (String[] row : rows)
        if (row != null && row.length > 2 && row[0].length() > 0)
          height += lineHeight;
    setMeasuredDimension(width, View.resolveSize(height, heightMeasureSpec));
  }

  public void setTypeface(Typeface typeface) {
    // Only this view's own paint changes; the shared paint used for sharing is left as it is.
    paint.setTypeface(typeface);
    invalidate();
  }
}
