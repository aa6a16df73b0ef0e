/*
 * Holds the current signature's file path and where it sits on a page. The constructor reads the
 * path from Prefs and places the bounds at once. updateBounds can be called again for another page
 * size: it places the bounds only while they are empty and otherwise just moves them back inside
 * the page. loadBitmap decodes the file again on every call.
 */
package jalveno.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * The current signature placed over a page; bounds are in the page image's pixels.
 */
public class SignatureImage {
    /**
     * Empty bounds are what trigger the default placement in updateBounds.
     */
    Rect bounds = new Rect();
    private final String path;

    SignatureImage(Context context, Page page) {
        path = Prefs.getSignature(context);
        updateBounds(context, page);
    }

    /**
     * A new signature goes to the bottom right, a third of the page wide; a placed one is kept
     * inside the page.
     */
    void updateBounds(Context context, Page page) {
        Point size = page.getImageSize();
        if (bounds.isEmpty()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the file header is read, for the signature's aspect ratio.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int width = size.x / 3;
            // A 600x200 signature on a 3000-wide page gets width 1000 and height 1000 * 200 / 600
            // = 333. A file that cannot be read (outWidth 0 or less) gets a third of the width
            // instead.
            int height = options.outWidth > 0 ? width * options.outHeight / options.outWidth : width / 3;
            // The margin is a twentieth of the page width on both the right and the bottom: 150
            // pixels on a 3000-wide page.
            int margin = size.x / 20;
            bounds.set(size.x - width - margin, size.y - height - margin, size.x - margin, size.y - margin);
        }
        // Moves the bounds without resizing them. Each edge is first capped so the far edge stays
        // on the page, then floored at 0, so a signature wider than the page starts at 0.
        bounds.offsetTo(Math.max(0, Math.min(bounds.left, size.x - bounds.width())), Math.max(0, Math.min(bounds.top, size.y - bounds.height())));
    }

    Bitmap loadBitmap() {
        return BitmapFactory.decodeFile(path);
    }
}
