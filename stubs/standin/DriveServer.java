/*
 * Stand-in for the Google Drive REST API v2 on this machine (127.0.0.1, a free port), for the
 * calls the app makes: files list (by title and type) and insert (metadata, or a resumable
 * upload), permissions insert, parents insert and delete, about. Each file is kept in a local
 * folder as <id>.json (its metadata) beside <id>.bin (its content); a file's alternateLink
 * serves the content. MarketConfig.driveServerUrl is pointed at url(). Requests need a bearer
 * token, whatever it is.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer extends LocalServer {
    private final File root;
    private int nextId = 1;

    public DriveServer(File root) throws IOException {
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

    /** The metadata of a stored file, or null. */
    public JSONObject metadata(String id) throws IOException, JSONException {
        File meta = new File(root, id + ".json");
        return meta.isFile() ? new JSONObject(new String(Files.readAllBytes(meta.toPath()), "UTF-8")) : null;
    }

    /** The content of a stored file. */
    public File content(String id) {
        return new File(root, id + ".bin");
    }

    private synchronized void answer(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        // the client compresses what it sends
        boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        byte[] body = readAll(gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody());
        if (path.startsWith("/file/")) {
            File file = content(path.substring(6));
            send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            json(exchange, 401, new JSONObject().put("error", new JSONObject().put("code", 401).put("message", "Login Required")));
            return;
        }
        String[] parts = path.split("/");
        if (path.equals("/drive/v2/files") && method.equals("GET")) {
            // Every match comes back in one list, with no nextPageToken; Drive pages results.
            JSONArray items = new JSONArray();
            String q = query == null ? "" : URLDecoder.decode(query, "UTF-8");
            for (String name : root.list())
                if (name.endsWith(".json")) {
                    JSONObject file = metadata(name.substring(0, name.length() - 5));
                    if (matches(q, "title", file) && matches(q, "mimeType", file))
                        items.put(file);
                }
            json(exchange, 200, new JSONObject().put("kind", "drive#fileList").put("items", items));
        } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
            json(exchange, 200, store(new JSONObject(new String(body, "UTF-8")), null));
        } else if (path.equals("/upload/drive/v2/files") && method.equals("POST")) {
            // a resumable upload starts: the metadata now, the content at the given place
            JSONObject file = store(new JSONObject(new String(body, "UTF-8")), null);
            // The file is stored and listed before any content arrives; Drive creates it only when
            // the upload completes.
            exchange.getResponseHeaders().set("Location", url() + "upload/drive/v2/files?upload_id=" + file.getString("id"));
            send(exchange, 200, new byte[0]);
        } else if (path.equals("/upload/drive/v2/files") && method.equals("PUT")) {
            // All content must come in this one PUT; Drive's chunked uploads with Content-Range
            // aren't taken.
            String id = query.substring(query.indexOf("upload_id=") + 10);
            json(exchange, 200, store(metadata(id), body));
        } else if (parts.length == 6 && parts[5].equals("permissions") && method.equals("POST")) {
            JSONObject file = metadata(parts[4]);
            // The permission always gets the id anyoneWithLink and replaces earlier ones; Drive
            // keeps them and sets the id by grantee.
            JSONObject permission = new JSONObject(new String(body, "UTF-8")).put("kind", "drive#permission").put("id", "anyoneWithLink");
            file.put("shared", true).put("permissions", new JSONArray().put(permission));
            store(file, null);
            json(exchange, 200, permission);
        } else if (parts.length == 6 && parts[5].equals("parents") && method.equals("POST")) {
            JSONObject file = metadata(parts[4]);
            JSONObject parent = new JSONObject(new String(body, "UTF-8"));
            file.getJSONArray("parents").put(new JSONObject().put("id", parent.getString("id")));
            store(file, null);
            json(exchange, 200, new JSONObject().put("kind", "drive#parentReference").put("id", parent.getString("id")));
        } else if (parts.length == 7 && parts[5].equals("parents") && method.equals("DELETE")) {
            JSONObject file = metadata(parts[4]);
            JSONArray kept = new JSONArray();
            JSONArray parents = file.getJSONArray("parents");
            for (int i = 0; i < parents.length(); i++)
                if (!parents.getJSONObject(i).getString("id").equals(parts[6]))
                    kept.put(parents.getJSONObject(i));
            store(file.put("parents", kept), null);
            send(exchange, 204, new byte[0]);
        } else if (path.equals("/drive/v2/about")) {
            // root is an alias here; Drive gives the root folder's own id.
            json(exchange, 200, new JSONObject().put("kind", "drive#about").put("rootFolderId", "root"));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /** A condition such as title='x' in the query must hold, when it is there. */
    private static boolean matches(String q, String field, JSONObject file) {
        // Only a field='value' test on this field counts, the first if several; other conditions
        // in q, such as trashed, are ignored, while Drive applies them all.
        Matcher m = Pattern.compile(field + "\\s*=\\s*'([^']*)'").matcher(q);
        return !m.find() || m.group(1).equals(file.optString(field));
    }

    /** Keeps the metadata (a new file gets an id, the root as parent and its link) and content. */
    private JSONObject store(JSONObject file, byte[] content) throws IOException, JSONException {
        if (!file.has("id")) {
            String id = "f" + nextId++;
            while (new File(root, id + ".json").exists())
                id = "f" + nextId++;
            file.put("id", id).put("kind", "drive#file").put("alternateLink", url() + "file/" + id)
                    .put("parents", new JSONArray().put(new JSONObject().put("id", "root")));
        }
        if (content != null) {
            Files.write(content(file.getString("id")).toPath(), content);
            file.put("fileSize", String.valueOf(content.length));
        }
        Files.write(new File(root, file.getString("id") + ".json").toPath(), file.toString().getBytes("UTF-8"));
        return file;
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, status, body.toString().getBytes("UTF-8"));
    }
}
