/*
 * Stand-in for the translation service (API v1.5), on this machine (127.0.0.1, a free port).
 * getLangs gives the directions between the languages it is made with, named in the asked
 * interface language; translate hands the text back as it is (no translation is done here).
 * MarketConfig.translateServerUrl is pointed at url().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TranslateServer extends LocalServer {
    private final List<String> codes;

    /** languages: two-letter codes */
    public TranslateServer(String... languages) throws IOException {
        codes = Arrays.asList(languages);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        // The key is not checked, and a repeated text parameter keeps only its last value, whereas
        // the real service rejects a bad key and translates every text given.
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        JSONObject answer = new JSONObject();
        try {
            if (exchange.getRequestURI().getPath().endsWith("/getLangs")) {
                JSONArray dirs = new JSONArray();
                JSONObject names = new JSONObject();
                Locale ui = new Locale(query.containsKey("ui") ? query.get("ui") : "en");
                for (String from : codes) {
                    names.put(from, new Locale(from).getDisplayLanguage(ui));
                    for (String to : codes)
                        if (!to.equals(from))
                            dirs.put(from + "-" + to);
                }
                answer.put("dirs", dirs).put("langs", names);
            } else {
                String lang = query.get("lang");
                String to = lang == null ? "" : lang.substring(lang.indexOf('-') + 1);
                boolean known = codes.contains(to) && (!lang.contains("-") || codes.contains(lang.substring(0, lang.indexOf('-'))));
                answer.put("code", known ? 200 : 501);
                if (known)
                    answer.put("lang", lang).put("text", new JSONArray().put(query.get("text")));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, body);
    }
}
