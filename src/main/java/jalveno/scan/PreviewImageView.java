package jalveno.scan;

import android.app.Activity;

public class PreviewImageView {
    static void showPreview(Activity activity, String imagePath, int width, int x, int y) {
    }
}
