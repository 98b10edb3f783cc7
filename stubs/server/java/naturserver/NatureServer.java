// Stand-in for the app's REST server (R.string.server_url) on this machine: a JDK HttpServer answering exactly the
// endpoints of network/NatureService.java and network/NatureDatabaseService.java with the model classes' JSON names,
// plus the image URLs the app builds (gallery, species map and graph, untagged photos, atlas images).
// Data comes from Store, seeded fresh from stubs/server/data (system property naturserver.data) at each start.
package naturserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public final class NatureServer {

    private final HttpServer http;
    private final Store store;
    private final Gson gson = new Gson();

    private NatureServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    /** Seeds the data and serves it on localhost:port until stop(). */
    public static NatureServer start(int port) throws IOException {
        Store store = new Store(Paths.get(System.getProperty("naturserver.data", "stubs/server/data")));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        NatureServer server = new NatureServer(http, store);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port);
        System.out.println("Naturserver on http://localhost:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Store.HttpFail f) {
            error(ex, f.status, f.getMessage());
        } catch (RuntimeException e) { // malformed numbers or JSON in the request
            error(ex, 400, "Ugyldig forespørgsel: " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException, Store.HttpFail {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String id;

        if (method.equals("GET")) {
            switch (path) {
                case "/logincheck":
                    json(ex, new JsonPrimitive(store.login(auth(ex))));
                    return;
                case "/getSpeciesGroups":
                    json(ex, store.groups);
                    return;
                case "/aldre":
                    json(ex, store.ages);
                    return;
                case "/koen":
                    json(ex, store.genders);
                    return;
                case "/aktiviteter":
                    json(ex, store.activities);
                    return;
                case "/atlas":
                    json(ex, atlasItems(ex));
                    return;
                case "/arterNear":
                    json(ex, store.speciesNear(Double.parseDouble(required(q, "lat")), Double.parseDouble(required(q, "lng")),
                            Double.parseDouble(required(q, "radius")), Integer.parseInt(required(q, "daysDelta")),
                            required(q, "type")));
                    return;
                case "/arter":
                    json(ex, store.species(number(q, "start", 0), number(q, "limit", Integer.MAX_VALUE),
                            number(q, "sinceBeskrivelsesId", 0), number(q, "sinceId", 0)));
                    return;
                case "/lokaliteter":
                    json(ex, store.locations(number(q, "start", 0), number(q, "limit", Integer.MAX_VALUE), number(q, "sinceId", 0)));
                    return;
                case "/observationer":
                case "/untaggedObservations":
                    json(ex, store.own(path.equals("/observationer"), store.login(auth(ex)), since(q.get("sinceDate")),
                            number(q, "start", 0), number(q, "limit", Integer.MAX_VALUE)));
                    return;
                case "/observation":
                    JsonObject o = store.findOwn(true, store.login(auth(ex)), required(q, "id"));
                    if (o == null) throw new Store.HttpFail(404, "Observationen findes ikke");
                    json(ex, o);
                    return;
            }
            if ((id = match(path, "/arter/*/imageInfo")) != null) {
                JsonArray images = store.imagesInfo(Integer.parseInt(id));
                if (images.size() == 0) throw new Store.HttpFail(404, "Ingen billeder af arten");
                json(ex, images.get(0));
            } else if ((id = match(path, "/arter/*/imagesInfo")) != null) {
                json(ex, store.imagesInfo(Integer.parseInt(id)));
            } else if ((id = match(path, "/arter/*/redListCode")) != null) {
                JsonObject code = store.redListCode(Integer.parseInt(id));
                if (code == null) throw new Store.HttpFail(404, "Ingen rødlistekode for arten");
                json(ex, code);
            } else if ((id = match(path, "/obsgallery/*")) != null || (id = match(path, "/gallery/*")) != null
                    || (id = match(path, "/untaggedImage/*")) != null) {
                byte[] uploaded = store.image(id);
                image(ex, uploaded != null ? uploaded : store.photo);
            } else if (match(path, "/map/*") != null) {
                image(ex, store.map);
            } else if (match(path, "/graph/*") != null) {
                image(ex, store.graph);
            } else if (match(path, "/atlasbilleder/*") != null) {
                image(ex, store.atlasImage);
            } else {
                throw new Store.HttpFail(404, "Ukendt adresse");
            }
        } else if (method.equals("POST")) {
            String user = store.login(auth(ex));
            if (path.equals("/observationer")) {
                json(ex, store.addObservation(body(ex), user));
            } else if (path.equals("/untaggedObservations")) {
                json(ex, store.addUntagged(body(ex), user));
            } else if ((id = match(path, "/images/*")) != null) {
                store.addObservationImage(user, id, ex.getRequestBody().readAllBytes());
                empty(ex);
            } else if ((id = match(path, "/untaggedImages/*")) != null) {
                store.addUntaggedImage(user, id, ex.getRequestBody().readAllBytes());
                empty(ex);
            } else {
                throw new Store.HttpFail(404, "Ukendt adresse");
            }
        } else if (method.equals("DELETE")) {
            String user = store.login(auth(ex));
            if ((id = match(path, "/observationer/*")) != null) {
                store.delete(true, user, id);
            } else if ((id = match(path, "/untaggedobservations/*")) != null) {
                store.delete(false, user, id);
            } else {
                throw new Store.HttpFail(404, "Ukendt adresse");
            }
            empty(ex);
        } else {
            throw new Store.HttpFail(405, "Metoden understøttes ikke");
        }
    }

    /** The atlas items, with an image path on this server made a full URL from the request's Host. */
    private JsonArray atlasItems(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "localhost:" + http.getAddress().getPort();
        JsonArray result = new JsonArray();
        for (JsonElement e : store.atlas) {
            JsonObject item = new JsonObject();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) item.add(f.getKey(), f.getValue());
            String image = Store.str(item, "Image");
            if (image != null && image.startsWith("/")) item.addProperty("Image", "http://" + host + image);
            result.add(item);
        }
        return result;
    }

    /** The sinceDate parameter, written yyyy-dd-MM as the app's FormatHelper writes it, as millis. */
    private static long since(String sinceDate) throws Store.HttpFail {
        if (sinceDate == null) return Long.MIN_VALUE;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-dd-MM");
        format.setLenient(false);
        try {
            return format.parse(sinceDate).getTime();
        } catch (ParseException e) {
            throw new Store.HttpFail(400, "Ugyldig dato: " + sinceDate);
        }
    }

    /** The one segment a '*' in the pattern stands for, or null when the path does not match. */
    private static String match(String path, String pattern) {
        int star = pattern.indexOf('*');
        String prefix = pattern.substring(0, star), suffix = pattern.substring(star + 1);
        if (!path.startsWith(prefix) || !path.endsWith(suffix) || path.length() <= prefix.length() + suffix.length()) {
            return null;
        }
        String segment = path.substring(prefix.length(), path.length() - suffix.length());
        return segment.contains("/") ? null : segment;
    }

    private static String auth(HttpExchange ex) {
        return ex.getRequestHeaders().getFirst("Authorization");
    }

    private JsonObject body(HttpExchange ex) throws IOException, Store.HttpFail {
        JsonElement e = gson.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonElement.class);
        if (e == null || !e.isJsonObject()) throw new Store.HttpFail(400, "JSON-objekt forventet");
        return e.getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String required(Map<String, String> q, String name) throws Store.HttpFail {
        String value = q.get(name);
        if (value == null) throw new Store.HttpFail(400, "Parameter mangler: " + name);
        return value;
    }

    private static int number(Map<String, String> q, String name, int absent) {
        String value = q.get(name);
        return value == null ? absent : Integer.parseInt(value);
    }

    private void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("Message", message);
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void image(HttpExchange ex, byte[] data) throws IOException {
        boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        send(ex, 200, png ? "image/png" : "image/jpeg", data);
    }

    /** A success without a body (the app's callbacks for these take Void). */
    private static void empty(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(200, -1);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
