// Stand-in for the two outside servers the app calls: the comic source (/bqgmh/bqgmh.php) and the
// config host (/dncomic/qd.php, app.json and the page that its "url" names). An HTTP server on
// 127.0.0.1 with an ephemeral port, answering from stubs/comics.json and stubs/app.json; every
// cover is the placeholder stubs/cover.png. Used by the start and the tests.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComicServer {
    public static final int PAGE_SIZE = 6;
    public final String base;
    /** What /dncomic/app.json answers, $BASE standing for this server's address. */
    public volatile String appJson;
    private final HttpServer http;
    private final JSONObject data;

    public ComicServer() throws IOException, JSONException {
        data = new JSONObject(Files.readString(Paths.get("stubs/comics.json")));
        appJson = Files.readString(Paths.get("stubs/app.json"));
        byte[] cover = Files.readAllBytes(Paths.get("stubs/cover.png"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/bqgmh/bqgmh.php", ex -> send(ex, 200, "application/json", comics(query(ex)).getBytes(StandardCharsets.UTF_8)));
        http.createContext("/cover/", ex -> send(ex, 200, "image/png", cover));
        http.createContext("/dncomic/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/dncomic/".length());
            String body = name.equals("qd.php") ? "ok" : name.equals("app.json") ? appJson.replace("$BASE", base)
                    : name.equals("page.html") ? "<html><head><title>推荐漫画</title></head><body>推荐</body></html>" : null;
            send(ex, body == null ? 404 : 200, name.endsWith(".html") ? "text/html; charset=utf-8" : "application/json",
                    String.valueOf(body).getBytes(StandardCharsets.UTF_8));
        });
        http.start();
    }

    private String comics(Map<String, String> q) {
        try {
            JSONArray list = new JSONArray();
            JSONArray tags = data.getJSONArray("tags"), comics = data.getJSONArray("comics");
            String type = String.valueOf(q.get("type"));
            if (type.equals("tags")) {
                for (int i = 0; i < tags.length(); i++) {
                    list.put(new JSONObject().put("tagid", tags.getJSONArray(i).get(0)).put("tagtitle", tags.getJSONArray(i).get(1)));
                }
            }
            List<JSONArray> chosen = new ArrayList<>();
            for (int i = 0; i < comics.length(); i++) {
                JSONArray c = comics.getJSONArray(i);
                if (type.equals("updatecomic") || type.equals("phb")
                        || type.equals("comiclist") && c.getString(1).equals(q.get("tagid"))
                        || type.equals("search") && c.getString(2).contains(q.get("key"))) chosen.add(c);
            }
            if (type.equals("phb")) chosen.sort((a, b) -> Integer.compare(b.optInt(3), a.optInt(3)));
            if (type.equals("comiclist")) {
                int from = (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * PAGE_SIZE;
                chosen = chosen.subList(Math.min(from, chosen.size()), Math.min(from + PAGE_SIZE, chosen.size()));
            }
            for (int i = 0; i < chosen.size(); i++) {
                JSONArray c = chosen.get(i);
                JSONObject item = new JSONObject().put("comicid", c.get(0)).put("image", base + "/cover/" + c.get(0) + ".png");
                item.put(type.equals("comiclist") ? "title" : "name", c.get(2));
                if (type.equals("phb")) item.put("rank", String.valueOf(i + 1));
                list.put(item);
            }
            return new JSONObject().put("list", list).toString();
        } catch (JSONException | NumberFormatException e) {
            return "{\"list\":[]}";
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
