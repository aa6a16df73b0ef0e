package jalveno.scan;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Wraps DbxClientV2 for use by other classes that need to use the Dropbox API.
 */
public class DropboxClientHolder {
    /**
     * One client per process, shared by every Dropbox class.
     */
    private static DbxClientV2 client;

    /**
     * Only the first call builds a client; later tokens are ignored while it exists.
     */
    public static void initClient(String accessToken) {
        if (client == null) {
            // Create Dropbox client
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(OkHttp3Requestor.INSTANCE)
                    .build();
            client = new DbxClientV2(config, accessToken);
        }
    }

    /**
     * Throws until initClient has run at least once.
     */
    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }
}
