/*
 * Shows an image file as a popup of a given width at a window position, decoded at reduced
 * resolution. A tap dismisses it, and the popup is returned so the caller can close it too.
 */
package jalveno.scan;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

/**
 * A document's first page shown over the list, at the row it belongs to; a tap closes it.
 */
public class PreviewImageView {
    static PopupWindow showPreview(Activity activity, String imagePath, int width, int x, int y) {
        if (imagePath == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        // The bounds pass reads the width without decoding pixels; e.g. 3000 / 400 gives 7, which
        // the decoder may round down to a power of two. A width of 0 counts as 1.
        options.inSampleSize = Math.max(1, options.outWidth / Math.max(1, width));
        options.inJustDecodeBounds = false;

        ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        image.setImageBitmap(BitmapFactory.decodeFile(imagePath, options));
        final PopupWindow popup = new PopupWindow(image, width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, x, y);
        return popup;
    }
}
