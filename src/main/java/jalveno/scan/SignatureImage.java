package jalveno.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

public class SignatureImage {
    Rect bounds = new Rect();

    SignatureImage(Context context, Page page) {
    }

    void updateBounds(Context context, Page page) {
    }

    Bitmap loadBitmap() {
        return null;
    }
}
