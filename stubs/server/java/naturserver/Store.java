// Stand-in for the app's REST server: its in-memory data. Seeded from the files in the data folder at each start
// (species, locations, reference lists, species groups, atlas items, image info, red-list codes, users,
// observations, placeholder images); posted observations and images are kept here under new ids.
package naturserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    static final long DAY = 24L * 60 * 60 * 1000;
    private static final Pattern SERVER_DATE = Pattern.compile("/Date\\((-?\\d+)");

    private final Gson gson = new Gson();
    final JsonArray ages, genders, activities, groups, atlas;
    private final List<JsonObject> species, locations, observations, untagged;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, JsonObject> redList = new HashMap<>();
    private final JsonObject imageInfo;
    /** Uploaded images by the names the app asks for them under. */
    private final Map<String, byte[]> images = new HashMap<>();
    /** The image file name the app posted with an observation, by observation id, until its image arrives. */
    private final Map<Integer, String> postedImageNames = new HashMap<>();
    final byte[] photo, map, graph, atlasImage;
    private int nextObservationId, nextUntaggedId;

    Store(Path dir) throws IOException {
        long now = System.currentTimeMillis();
        ages = read(dir, "ages.json").getAsJsonArray();
        genders = read(dir, "genders.json").getAsJsonArray();
        activities = read(dir, "activities.json").getAsJsonArray();
        groups = read(dir, "groups.json").getAsJsonArray();
        atlas = read(dir, "atlas.json").getAsJsonArray();
        imageInfo = read(dir, "imageinfo.json").getAsJsonObject();
        species = objects(read(dir, "species.json"));
        locations = objects(read(dir, "locations.json"));
        for (JsonObject u : objects(read(dir, "users.json"))) users.put(u.get("Brugernavn").getAsString(), u);
        for (JsonObject r : objects(read(dir, "redlist.json"))) redList.put(r.get("SpeciesId").getAsString(), r);

        observations = objects(read(dir, "observations.json"));
        for (JsonObject o : observations) {
            String date = serverDate(now - o.remove("daysAgo").getAsInt() * DAY);
            o.addProperty("ObsDato", date);
            o.addProperty("IndtastTime", date);
            o.addProperty("lastUpdate", date);
            o.addProperty("Offline", false);
            o.addProperty("Sloering", false);
            o.addProperty("BelaegsEksemplar", false);
            JsonObject user = users.get(str(o, "Brugernavn"));
            if (user != null) o.add("BrugerFuldeNavn", user.get("FuldeNavn"));
            placeAtLocation(o);
            nextObservationId = Math.max(nextObservationId, o.get("Id").getAsInt());
        }
        untagged = objects(read(dir, "untagged.json"));
        for (JsonObject u : untagged) {
            u.addProperty("ObsDato", serverDate(now - u.remove("daysAgo").getAsInt() * DAY));
            u.addProperty("BilledeUrl", "untaggedObs" + str(u, "Id") + "foto.jpg");
            u.addProperty("offline", false);
            u.addProperty("pictureUploaded", true);
            u.addProperty("Slettet", false);
            nextUntaggedId = Math.max(nextUntaggedId, Integer.parseInt(str(u, "Id")));
        }
        nextObservationId++;
        nextUntaggedId++;

        Path img = dir.resolve("images");
        photo = Files.readAllBytes(img.resolve("foto.png"));
        map = Files.readAllBytes(img.resolve("kort.png"));
        graph = Files.readAllBytes(img.resolve("graf.png"));
        atlasImage = Files.readAllBytes(img.resolve("atlas.png"));
    }

    // ---------------------------------------------------------------- login

    /**
     * The login name for an Authorization header "base64(user);base64(code)". 401 when it is missing, malformed or
     * does not match a user and code; 464 when the user and code match an account not yet confirmed.
     */
    String login(String header) throws HttpFail {
        if (header == null) throw new HttpFail(401, "Login mangler");
        String[] parts = header.trim().split(";", -1);
        JsonObject user = null;
        String code = null;
        if (parts.length == 2) {
            try {
                Base64.Decoder decoder = Base64.getDecoder();
                user = users.get(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8));
                code = new String(decoder.decode(parts[1]), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                user = null;
            }
        }
        if (user == null || !str(user, "Kode").equals(code)) throw new HttpFail(401, "Forkert brugernavn eller kode");
        if (!user.get("Bekraeftet").getAsBoolean()) throw new HttpFail(464, "Brugeren er ikke bekræftet");
        return str(user, "Brugernavn");
    }

    // ---------------------------------------------------------------- reference data

    /** Species added after sinceId or with a description newer than sinceDescriptionId, by id, paged. */
    synchronized JsonArray species(int start, int limit, int sinceDescriptionId, int sinceId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject s : species) {
            if (s.get("Id").getAsInt() > sinceId || s.get("BeskrivelsesId").getAsInt() > sinceDescriptionId) result.add(s);
        }
        return page(result, start, limit);
    }

    synchronized JsonArray locations(int start, int limit, int sinceId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject l : locations) if (l.get("Id").getAsInt() > sinceId) result.add(l);
        return page(result, start, limit);
    }

    JsonArray imagesInfo(int speciesId) {
        JsonElement list = imageInfo.get(String.valueOf(speciesId));
        return list == null ? new JsonArray() : list.getAsJsonArray();
    }

    JsonObject redListCode(int speciesId) {
        return redList.get(String.valueOf(speciesId));
    }

    JsonObject findSpecies(int id) {
        for (JsonObject s : species) if (s.get("Id").getAsInt() == id) return s;
        return null;
    }

    // ---------------------------------------------------------------- observations

    /** The user's observations (or untagged ones) dated on or after since, by id, paged. */
    synchronized JsonArray own(boolean tagged, String user, long since, int start, int limit) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject o : tagged ? observations : untagged) {
            if (user.equals(str(o, tagged ? "Brugernavn" : "BrugerId")) && millis(str(o, "ObsDato")) >= since) result.add(o);
        }
        return page(result, start, limit);
    }

    synchronized JsonObject findOwn(boolean tagged, String user, String id) {
        for (JsonObject o : tagged ? observations : untagged) {
            if (str(o, "Id").equals(id) && user.equals(str(o, tagged ? "Brugernavn" : "BrugerId"))) return o;
        }
        return null;
    }

    /**
     * Stores a posted observation under a new id for the user. The answer is the stored copy, carrying the image
     * file name as posted: the app reads its local picture by that name before it uploads it.
     */
    synchronized JsonObject addObservation(JsonObject posted, String user) throws HttpFail {
        if (!posted.has("ArtID") || findSpecies(posted.get("ArtID").getAsInt()) == null) throw new HttpFail(400, "Ukendt art");
        if (str(posted, "ObsDato") == null || millis(str(posted, "ObsDato")) == Long.MIN_VALUE) {
            throw new HttpFail(400, "Dato mangler");
        }
        JsonObject o = copy(posted);
        int id = nextObservationId++;
        String now = serverDate(System.currentTimeMillis());
        o.addProperty("Id", id);
        o.addProperty("Brugernavn", user);
        o.add("BrugerFuldeNavn", users.get(user).get("FuldeNavn"));
        o.addProperty("Offline", false);
        o.addProperty("Kvalitetssikret", 0);
        o.addProperty("IndtastTime", now);
        o.addProperty("lastUpdate", now);
        o.remove("BilledeUrl");
        placeAtLocation(o);
        observations.add(o);
        JsonObject answer = copy(o);
        String imageName = str(posted, "BilledeUrl");
        if (imageName != null && !imageName.isEmpty()) {
            postedImageNames.put(id, imageName);
            answer.addProperty("BilledeUrl", imageName);
        }
        return answer;
    }

    synchronized JsonObject addUntagged(JsonObject posted, String user) throws HttpFail {
        if (str(posted, "ObsDato") == null || millis(str(posted, "ObsDato")) == Long.MIN_VALUE) {
            throw new HttpFail(400, "Dato mangler");
        }
        JsonObject u = copy(posted);
        String id = String.valueOf(nextUntaggedId++);
        u.addProperty("Id", id);
        u.addProperty("BrugerId", user);
        u.addProperty("BilledeUrl", "untaggedObs" + id + "foto.jpg");
        u.addProperty("offline", false);
        u.addProperty("pictureUploaded", false);
        u.addProperty("Slettet", false);
        untagged.add(u);
        return copy(u);
    }

    /** Keeps an observation's image; it is then served under obsfoto_<id>.jpg and the name it was posted with. */
    synchronized void addObservationImage(String user, String id, byte[] image) throws HttpFail {
        JsonObject o = findOwn(true, user, id);
        if (o == null) throw new HttpFail(404, "Observationen findes ikke");
        if (image.length == 0) throw new HttpFail(400, "Billedet mangler");
        String name = "obsfoto_" + id + ".jpg";
        images.put(name, image);
        String posted = postedImageNames.get(Integer.valueOf(id));
        if (posted != null) images.put(posted, image);
        o.addProperty("BilledeUrl", name);
        o.addProperty("lastUpdate", serverDate(System.currentTimeMillis()));
    }

    synchronized void addUntaggedImage(String user, String id, byte[] image) throws HttpFail {
        JsonObject u = findOwn(false, user, id);
        if (u == null) throw new HttpFail(404, "Observationen findes ikke");
        if (image.length == 0) throw new HttpFail(400, "Billedet mangler");
        images.put(str(u, "BilledeUrl"), image);
        u.addProperty("pictureUploaded", true);
    }

    synchronized void delete(boolean tagged, String user, String id) throws HttpFail {
        JsonObject o = findOwn(tagged, user, id);
        if (o == null) throw new HttpFail(404, "Observationen findes ikke");
        (tagged ? observations : untagged).remove(o);
        if (str(o, "BilledeUrl") != null) images.remove(str(o, "BilledeUrl"));
        String posted = tagged ? postedImageNames.remove(Integer.valueOf(id)) : null;
        if (posted != null) images.remove(posted);
    }

    /** An uploaded image by name, or null when none was uploaded under it. */
    synchronized byte[] image(String name) {
        return images.get(name);
    }

    // ---------------------------------------------------------------- species near

    /**
     * Species seen within radius metres of the point in the last days days, of the group named type ("0" = all),
     * with the number of observations of each, most observed first. The photo is the newest observation photo of
     * the species there, else its first gallery image.
     */
    synchronized JsonArray speciesNear(double lat, double lng, double radius, int days, String type) {
        long from = System.currentTimeMillis() - days * DAY;
        Map<Integer, JsonObject> found = new LinkedHashMap<>();
        Map<Integer, Long> photoDates = new HashMap<>();
        for (JsonObject o : observations) {
            long date = millis(str(o, "ObsDato"));
            if (date < from || distance(lat, lng, num(o, "Latitude"), num(o, "Longitude")) > radius) continue;
            int speciesId = o.get("ArtID").getAsInt();
            JsonObject s = findSpecies(speciesId);
            if (!"0".equals(type) && (s == null || !type.equalsIgnoreCase(str(s, "Gruppe")))) continue;
            JsonObject entry = found.get(speciesId);
            if (entry == null) {
                entry = new JsonObject();
                entry.addProperty("Id", String.valueOf(speciesId));
                entry.addProperty("Antal", 0);
                found.put(speciesId, entry);
                JsonArray gallery = imagesInfo(speciesId);
                if (gallery.size() > 0) {
                    entry.add("DisplayPhoto", gallery.get(0).getAsJsonObject().get("ImagePath"));
                    entry.add("DisplayPhotoUserFullName", gallery.get(0).getAsJsonObject().get("FotografNavn"));
                }
            }
            entry.addProperty("Antal", entry.get("Antal").getAsInt() + 1);
            String photoName = str(o, "BilledeUrl");
            if (photoName != null && (!photoDates.containsKey(speciesId) || photoDates.get(speciesId) < date)) {
                photoDates.put(speciesId, date);
                entry.addProperty("DisplayPhoto", photoName);
                entry.add("DisplayPhotoUserFullName", o.get("BrugerFuldeNavn"));
            }
        }
        List<JsonObject> result = new ArrayList<>(found.values());
        result.sort(Comparator.comparingInt((JsonObject e) -> -e.get("Antal").getAsInt())
                .thenComparingInt(e -> Integer.parseInt(str(e, "Id"))));
        JsonArray answer = new JsonArray();
        for (JsonObject e : result) answer.add(e);
        return answer;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ---------------------------------------------------------------- helpers

    /** The app's date form: "/Date(<millis><zone>)/". */
    static String serverDate(long millis) {
        return "/Date(" + millis + "+0000)/";
    }

    /** The millis of a "/Date(...)/" value, Long.MIN_VALUE when it is not one. */
    static long millis(String serverDate) {
        Matcher m = serverDate == null ? null : SERVER_DATE.matcher(serverDate);
        return m != null && m.lookingAt() ? Long.parseLong(m.group(1)) : Long.MIN_VALUE;
    }

    /** An observation without a position (0, 0) takes its location's. */
    private void placeAtLocation(JsonObject o) {
        if (num(o, "Latitude") != 0 || num(o, "Longitude") != 0 || !o.has("LokalitetID")) return;
        for (JsonObject l : locations) {
            if (l.get("Id").getAsInt() == o.get("LokalitetID").getAsInt()) {
                o.add("Latitude", l.get("Latitude"));
                o.add("Longitude", l.get("Longitude"));
            }
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static JsonArray page(List<JsonObject> list, int start, int limit) {
        list.sort(Comparator.comparingLong(o -> o.get("Id").getAsLong()));
        JsonArray result = new JsonArray();
        for (int i = Math.max(start, 0); i < list.size() && i - start < limit; i++) result.add(copy(list.get(i)));
        return result;
    }

    private static JsonObject copy(JsonObject o) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) c.add(e.getKey(), e.getValue());
        return c;
    }

    private static List<JsonObject> objects(JsonElement array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array.getAsJsonArray()) list.add(e.getAsJsonObject());
        return list;
    }

    private JsonElement read(Path dir, String name) throws IOException {
        try (Reader r = Files.newBufferedReader(dir.resolve(name), StandardCharsets.UTF_8)) {
            return gson.fromJson(r, JsonElement.class);
        }
    }

    /** A request refused with an HTTP status and a message. */
    static final class HttpFail extends Exception {
        final int status;

        HttpFail(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
