/*
 * Stand-in for the Dropbox API v2 on this machine (127.0.0.1, a free port), for the calls the app
 * makes: files/upload, files/list_folder, files/download, sharing/list_shared_links and
 * sharing/create_shared_link_with_settings. Files are kept in a local folder; a shared link is
 * served at /s/<path>. MarketConfig.dropboxServerUrl is pointed at url(). Any access token is
 * taken.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DropboxServer extends LocalServer {
    private final File root;
    /** path_lower of a shared file → its link */
    private final Map<String, String> links = new HashMap<String, String>();

    public DropboxServer(File root) throws IOException {
        this.root = root;
        root.mkdirs();
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The stored file of a Dropbox path; as in Dropbox, case does not matter. */
    public File file(String path) {
        File file = root;
        for (String part : path.split("/")) {
            if (part.isEmpty())
                continue;
            File match = new File(file, part);
            String[] names = file.list();
            for (String name : names == null ? new String[0] : names)
                if (name.equalsIgnoreCase(part))
                    match = new File(file, name);
            file = match;
        }
        return file;
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String endpoint = exchange.getRequestURI().getPath();
        byte[] request = readAll(exchange.getRequestBody());
        String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JSONObject in = new JSONObject(arg != null ? arg : request.length > 0 ? new String(request, "UTF-8") : "{}");
        String path = in.optString("path");
        if (endpoint.startsWith("/s/")) {
            File shared = file(URLDecoder.decode(endpoint.substring(2), "UTF-8"));
            send(exchange, shared.isFile() ? 200 : 404, shared.isFile() ? Files.readAllBytes(shared.toPath()) : new byte[0]);
        } else if (endpoint.equals("/2/files/upload")) {
            // The mode argument is ignored and any existing file is overwritten, whereas Dropbox's
            // default add mode answers 409 with a conflict error instead.
            file(path).getParentFile().mkdirs();
            Files.write(file(path).toPath(), request);
            json(exchange, 200, metadata(path));
        } else if (endpoint.equals("/2/files/list_folder")) {
            // All entries come in one answer and a missing folder gives an empty list, whereas
            // Dropbox pages long listings and answers 409 path/not_found.
            JSONArray entries = new JSONArray();
            String[] names = file(path).list();
            for (String name : names == null ? new String[0] : names)
                entries.put(metadata(path + "/" + name));
            json(exchange, 200, new JSONObject().put("entries", entries).put("cursor", "0").put("has_more", false));
        } else if (endpoint.equals("/2/files/download")) {
            if (!file(path).isFile()) {
                json(exchange, 409, new JSONObject().put("error_summary", "path/not_found/")
                        .put("error", new JSONObject().put(".tag", "path").put("path", new JSONObject().put(".tag", "not_found"))));
                return;
            }
            exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(path).toString());
            send(exchange, 200, Files.readAllBytes(file(path).toPath()));
        } else if (endpoint.equals("/2/sharing/list_shared_links")) {
            JSONArray found = new JSONArray();
            if (links.containsKey(path.toLowerCase(Locale.ROOT)))
                found.put(link(path));
            json(exchange, 200, new JSONObject().put("links", found).put("has_more", false));
        } else if (endpoint.equals("/2/sharing/create_shared_link_with_settings")) {
            // Repeating this call replaces the link and still answers 200, even for a missing
            // file, whereas Dropbox answers 409 shared_link_already_exists or path/not_found.
            links.put(path.toLowerCase(Locale.ROOT), url() + "s" + URLEncoder.encode(path, "UTF-8").replace("%2F", "/").replace("+", "%20"));
            json(exchange, 200, link(path));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private JSONObject metadata(String path) throws JSONException {
        File file = file(path);
        JSONObject m = new JSONObject().put(".tag", file.isDirectory() ? "folder" : "file").put("name", file.getName())
                .put("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()))
                .put("path_lower", path.toLowerCase(Locale.ROOT)).put("path_display", path);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = format.format(new Date(file.lastModified()));
            // Unlike Dropbox file metadata, rev is taken from the modification time and
            // content_hash is never given.
            m.put("client_modified", time).put("server_modified", time).put("size", file.length())
                    .put("rev", String.format(Locale.US, "%012x", file.lastModified()));
        }
        return m;
    }

    private JSONObject link(String path) throws JSONException {
        return metadata(path).put("url", links.get(path.toLowerCase(Locale.ROOT)))
                .put("link_permissions", new JSONObject().put("can_revoke", true));
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, body.toString().getBytes("UTF-8"));
    }
}
