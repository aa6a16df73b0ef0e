/*
 * Draws the watermark text in place into the lower-right corner of the given bitmap, only when
 * MarketConfig.showWatermark is set. The bitmap must be mutable for the Canvas. The text is drawn
 * twice, first white offset by one pixel and then black on top, so it stays readable on light or
 * dark areas.
 */
package jalveno.scan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Watermark {
  public Watermark(final Bitmap photo) {
    if (MarketConfig.showWatermark) {
      final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
      Canvas c = new Canvas(photo);
      // The text size is 1/48 of the bitmap height (1920 px gives 40), and the same value serves
      // as the margin from the edges.
      int sz = photo.getHeight() / 48;
      p.setTextSize(sz);
      Rect textBounds = new Rect();

      String subscr = ScanApp.getWatermark();
      String[] lines = subscr.split("\n");
      int height = 0;
      int width = 0;
      int lh = 0;
      for (String s : lines) {
        p.getTextBounds(s, 0, s.length(), textBounds);
        // The last line's height is reused as the step for every line, each advancing 1.5 times
        // it.
        lh = textBounds.height();
        height += lh * 3 / 2;
        width = Math.max(width, textBounds.width());
      }
      int x = photo.getWidth() - width - sz;
      // For example, with two lines of lh 30, height is 90, so on a 1920 px bitmap the baselines
      // fall at 1920 - 45 - 40 = 1835 and then 1880.
      int y = photo.getHeight() - height / 2 - sz;
      // shadow
      p.setColor(Color.rgb(255, 255, 255));
      lines = subscr.split("\n");
      for (String s : lines) {
        c.drawText(s, x + 1, y + 1, p);
        y += lh * 3 / 2;
      }

      p.setColor(Color.rgb(0, 0, 0));
      y = photo.getHeight() - height / 2 - sz;
      lines = subscr.split("\n");
      for (String s : lines) {
        c.drawText(s, x, y, p);
        y += lh * 3 / 2;
      }
    }

  }
}
