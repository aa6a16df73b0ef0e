/*
 * Builds one Picasso instance, only once and on the first call, with a request handler for Dropbox
 * thumbnails that uses the given client.
 */
package jalveno.scan;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.Picasso;

/**
 * Keeps one Picasso that also loads Dropbox thumbnails (dropbox://dropbox/<path>).
 */
public class ImageLoaderSetup {
    private static Picasso picasso;

    /**
     * Later calls leave the first instance as it is, so a client passed on a second call is never
     * used.
     */
    static void init(Context context, DbxClientV2 client) {
        if (picasso == null) {
            // The application context keeps the long-lived static instance from holding on to an
            // Activity.
            picasso = new Picasso.Builder(context.getApplicationContext())
                    .addRequestHandler(new DropboxThumbnailHandler(client))
                    .build();
        }
    }
}
