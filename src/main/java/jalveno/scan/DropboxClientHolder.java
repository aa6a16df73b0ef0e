/*
 * Holds one process-wide Dropbox client, built from the given token on the first initClient call,
 * and hands it out through getClient. When MarketConfig.dropboxServerUrl is set, each request is
 * redirected to that server's scheme, host and port.
 */
package jalveno.scan;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Wraps DbxClientV2 for use by other classes that need to use the Dropbox API.
 */
public class DropboxClientHolder {
    private static DbxClientV2 client;

    public static void initClient(String accessToken) {
        // Once a client exists, later calls keep it even when given a different token.
        if (client == null) {
            // Create Dropbox client
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(MarketConfig.dropboxServerUrl == null ? OkHttp3Requestor.INSTANCE : localRequestor())
                    .build();
            client = new DbxClientV2(config, accessToken);
        }
    }

    /**
     * Sends the API's requests to MarketConfig.dropboxServerUrl instead of Dropbox's hosts.
     */
    private static OkHttp3Requestor localRequestor() {
        final HttpUrl server = HttpUrl.get(MarketConfig.dropboxServerUrl);
        return new OkHttp3Requestor(new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // Only the scheme, host and port change; the path, query, headers and body stay as
                // the API built them.
                HttpUrl url = request.url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        }).build());
    }

    public static DbxClientV2 getClient() {
        if (client == null) {
            // Throws until initClient has run at least once.
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }
}
