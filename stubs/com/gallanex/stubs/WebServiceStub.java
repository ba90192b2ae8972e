package com.gallanex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's web service (StringAdditional.getServerUrl, the server.url setting): a
 * small HTTP server on 127.0.0.1 that keeps the user's settings, albums, pictures (with their
 * hotspots) and stored files, answers the app's calls from them and keeps every request received.
 *
 * Calls: POST /service/mobile_update (multipart part "data": todo delete_album / delete_picture),
 * POST /service/mobile_upload (one shot of a draft: "data" = the picture's serverJSON plus album_name,
 * image_file + index or equi_file + file_min), POST /service/mobile_progress ("data" = picture ids;
 * each call moves processing on a third, status 5 storing the thumbnail and the six cube faces),
 * POST /service/mobile_sync ("data" = {MD5_ALBUMS, MD5_PICTURES, MD5_HOTSPOTS}: the settings, the
 * collections whose MD5 differs and the MD5s as they stand),
 * GET /storage/USER/PICTURE/NAME (the files StringAdditional.getStorageUrl names), POST /web/tour
 * (the tour editor page WebActivity shows; its form saves the tour and the page hands
 * {ID, NAME, CODE} to the app through app.tourSaved).
 * JSON calls answer {"result":200,"response":...} or {"result":CODE,"errmess":"..."}.
 *
 * Seed file (JSON, all keys optional):
 * {"settings": {"TOUR_PANO_LIMIT": 10, ...},
 *  "albums": [{"album_id", "user_id", "album_name", "album_code", "album_status", "album_created", "album_updated"}],
 *  "pictures": [{"PICTURE_ID", "ALBUM_ID", "USER_ID", "PICTURE_NAME", "PICTURE_STATUS", "PICTURE_TYPE", "PICTURE_HFOV",
 *                "PICTURE_VFOV", "PICTURE_READ_CODE", ..., "PICTURE_HOTSPOT": [{"HOTSPOT_ID", "SOURCE_ID", "DEST_ID",
 *                "THETA", "PHI", "HOTSPOT_TYPE", "HOTSPOT_INFO"}]}],
 *  "files": {"USER/PICTURE/NAME": "image file, relative to the seed file"}}
 *
 * Alone: java -cp gson-2.3.1.jar stubs/com/gallanex/stubs/WebServiceStub.java PORT [SEED.json]
 * In a test: WebServiceStub.start(0, seedPath) ... getPort() ... stop().
 */
public class WebServiceStub {

    /** One request as received. */
    public static class Request {
        public String method, path, userAgent;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, Part> parts = new LinkedHashMap<>();

        public String text(String name) {
            Part part = parts.get(name);
            return part == null ? null : new String(part.body, StandardCharsets.UTF_8);
        }

        /** The part's JSON, null when the part is missing; throws when it is not JSON. */
        public JsonElement json(String name) {
            String text = text(name);
            return text == null ? null : new JsonParser().parse(text);
        }
    }

    /** One multipart (or form) part. */
    public static class Part {
        public String name, filename, contentType;
        public byte[] body;
    }

    interface JsonHandler {
        JsonObject handle(Request request) throws Exception;
    }

    interface PageHandler {
        /** Writes the answer itself. */
        void handle(Request request, HttpExchange exchange) throws Exception;
    }

    public final JsonObject settings = new JsonObject();
    public final List<JsonObject> albums = new CopyOnWriteArrayList<>();
    public final List<JsonObject> pictures = new CopyOnWriteArrayList<>();
    /** Stored files by "USER/PICTURE/NAME". */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    private HttpServer server;

    public static WebServiceStub start(int port, String seedPath) throws IOException {
        WebServiceStub stub = new WebServiceStub();
        if (seedPath != null) stub.seed(new File(seedPath));
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.json("/service/mobile_update", stub::mobileUpdate);
        stub.json("/service/mobile_upload", stub::mobileUpload);
        stub.json("/service/mobile_progress", stub::mobileProgress);
        stub.json("/service/mobile_sync", stub::mobileSync);
        stub.page("/storage/", stub::storage);
        stub.page("/web/tour", stub::webTour);
        stub.server.setExecutor(Executors.newFixedThreadPool(4));
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WebServiceStub stub = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("WebServiceStub on http://127.0.0.1:" + stub.getPort());
    }

    private void seed(File seedFile) throws IOException {
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        if (seed.has("settings"))
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("settings").entrySet()) settings.add(e.getKey(), e.getValue());
        if (seed.has("albums"))
            for (JsonElement e : seed.getAsJsonArray("albums")) albums.add(e.getAsJsonObject());
        if (seed.has("pictures"))
            for (JsonElement e : seed.getAsJsonArray("pictures")) pictures.add(e.getAsJsonObject());
        if (seed.has("files"))
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("files").entrySet())
                files.put(e.getKey(), Files.readAllBytes(new File(seedFile.getAbsoluteFile().getParentFile(), e.getValue().getAsString()).toPath()));
    }

    // ---- store

    public JsonObject findAlbum(String albumId) {
        for (JsonObject album : albums) if (albumId != null && albumId.equalsIgnoreCase(str(album, "album_id"))) return album;
        return null;
    }

    public JsonObject findPicture(String pictureId) {
        for (JsonObject picture : pictures) if (pictureId != null && pictureId.equalsIgnoreCase(str(picture, "PICTURE_ID"))) return picture;
        return null;
    }

    public static String storageKey(String userId, String pictureId, String name) {
        return userId + "/" + pictureId + "/" + name;
    }

    /** Removes the picture, its stored files and the hotspots leading to it. */
    void removePicture(JsonObject picture) {
        String pictureId = str(picture, "PICTURE_ID");
        pictures.remove(picture);
        files.keySet().removeIf(key -> key.contains("/" + pictureId + "/"));
        for (JsonObject other : pictures) {
            if (!other.has("PICTURE_HOTSPOT")) continue;
            JsonArray kept = new JsonArray();
            for (JsonElement h : other.getAsJsonArray("PICTURE_HOTSPOT"))
                if (!pictureId.equalsIgnoreCase(str(h.getAsJsonObject(), "DEST_ID"))) kept.add(h);
            other.add("PICTURE_HOTSPOT", kept);
        }
    }

    static String str(JsonObject object, String key) {
        JsonElement e = object.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---- answers

    static JsonObject ok(JsonElement response) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 200);
        answer.add("response", response);
        return answer;
    }

    static JsonObject error(int result, String errmess) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        answer.addProperty("errmess", errmess);
        return answer;
    }

    // ---- /service/mobile_update: data {user_id, todo, album_id | picture_id}

    JsonObject mobileUpdate(Request request) {
        JsonObject data;
        try {
            data = request.json("data").getAsJsonObject();
        } catch (Exception e) {
            return error(400, "Malformed data");
        }
        String todo = str(data, "todo");
        String idKey;
        if ("delete_album".equalsIgnoreCase(todo)) {
            idKey = "album_id";
            JsonObject album = findAlbum(str(data, idKey));
            if (album == null) return error(404, "Unknown tour");
            albums.remove(album);
            for (JsonObject picture : pictures)
                if (str(album, "album_id").equalsIgnoreCase(str(picture, "ALBUM_ID"))) removePicture(picture);
        } else if ("delete_picture".equalsIgnoreCase(todo)) {
            idKey = "picture_id";
            JsonObject picture = findPicture(str(data, idKey));
            if (picture == null) return error(404, "Unknown picture");
            removePicture(picture);
        } else {
            return error(400, "Unknown todo: " + todo);
        }
        JsonObject echo = new JsonObject();
        echo.addProperty("todo", todo);
        echo.addProperty(idKey, str(data, idKey));
        JsonObject response = new JsonObject();
        response.add("data", echo);
        return ok(response);
    }

    // ---- /service/mobile_upload: data (serverJSON + album_name), image_file + index (rotate, lens_crop,
    // lens_ref) or equi_file + file_min; the shot is kept as storage file origN.jpg

    JsonObject mobileUpload(Request request) throws Exception {
        JsonObject data;
        try {
            data = request.json("data").getAsJsonObject();
        } catch (Exception e) {
            return error(400, "Malformed data");
        }
        boolean equi = request.parts.containsKey("equi_file");
        Part file = request.parts.get(equi ? "equi_file" : "image_file");
        String pictureId = str(data, "picture_id");
        if (file == null || pictureId == null || !data.has("picture_count")) return error(400, "Missing file, picture_id or picture_count");
        if (ImageIO.read(new ByteArrayInputStream(file.body)) == null) return error(415, "The file sent is not an image");
        int index = equi ? 1 : Integer.parseInt(request.text("index"));
        int count = data.get("picture_count").getAsInt();
        if (index < 1 || index > count) return error(400, "Shot " + index + " out of " + count);
        String userId = str(data, "user_id") == null ? "" : str(data, "user_id");
        // the tour, made from the picture's data when the service doesn't hold it yet
        if (findAlbum(str(data, "album_id")) == null) {
            JsonObject album = new JsonObject();
            album.addProperty("album_id", str(data, "album_id"));
            album.addProperty("user_id", userId);
            album.addProperty("album_name", str(data, "album_name"));
            album.addProperty("album_status", 1);
            album.addProperty("album_created", System.currentTimeMillis());
            album.addProperty("album_updated", System.currentTimeMillis());
            albums.add(album);
        }
        JsonObject picture = findPicture(pictureId);
        if (picture == null) {
            picture = new JsonObject();
            picture.addProperty("PICTURE_ID", pictureId);
            picture.addProperty("ALBUM_ID", str(data, "album_id"));
            picture.addProperty("USER_ID", userId);
            picture.addProperty("PICTURE_NAME", str(data, "picture_name"));
            picture.addProperty("PICTURE_TYPE", equi ? "EQUI360" : "SPHERICAL");
            picture.addProperty("PICTURE_STATUS", 1);
            picture.addProperty("PICTURE_PROGRESSION", 0);
            picture.addProperty("PICTURE_HFOV", data.get("picture_hfov").getAsDouble());
            picture.addProperty("PICTURE_VFOV", data.get("picture_vfov").getAsDouble());
            picture.addProperty("PICTURE_COMPASS", data.get("picture_compass").getAsDouble());
            picture.addProperty("PICTURE_LAT", data.get("picture_lat").getAsDouble());
            picture.addProperty("PICTURE_LON", data.get("picture_lon").getAsDouble());
            picture.addProperty("PICTURE_COUNT_SHOT", count);
            picture.addProperty("PICTURE_READ_CODE", "");
            picture.addProperty("PICTURE_CREATED", str(data, "picture_created"));
            picture.addProperty("PICTURE_UPDATED", str(data, "picture_updated"));
            picture.add("PICTURE_HOTSPOT", new JsonArray());
            pictures.add(picture);
        }
        files.put(storageKey(userId, pictureId, "orig" + index + ".jpg"), file.body);
        // the shots held from the first on; all of them sends the picture to processing
        int held = 0;
        while (held < count && files.containsKey(storageKey(userId, pictureId, "orig" + (held + 1) + ".jpg"))) held++;
        picture.addProperty("PICTURE_COUNT_UPLOAD", held);
        if (held == count && picture.get("PICTURE_STATUS").getAsInt() < 2) picture.addProperty("PICTURE_STATUS", 2);
        JsonObject response = new JsonObject();
        response.addProperty("picture_id", pictureId);
        response.addProperty("index", held);
        JsonObject answer = ok(response);
        if (held == count) answer.addProperty("result", 201);
        return answer;
    }

    // ---- /service/mobile_progress: data [picture ids]; a call moves progression on a third, 100 is status 5
    // (the app polls only the pictures it holds at status 2)

    JsonObject mobileProgress(Request request) throws Exception {
        JsonArray ids;
        try {
            ids = request.json("data").getAsJsonArray();
        } catch (Exception e) {
            return error(400, "Malformed data");
        }
        JsonArray list = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject picture = findPicture(id.getAsString());
            if (picture == null) continue;
            int status = picture.get("PICTURE_STATUS").getAsInt();
            if (status >= 2 && status < 5) {
                int progression = Math.min(100, picture.get("PICTURE_PROGRESSION").getAsInt() + 34);
                picture.addProperty("PICTURE_PROGRESSION", progression);
                if (progression == 100) {
                    status = 5;
                    picture.addProperty("PICTURE_STATUS", status);
                    process(picture);
                }
            }
            JsonObject item = new JsonObject();
            item.addProperty("picture_id", str(picture, "PICTURE_ID"));
            item.addProperty("picture_status", status);
            item.add("picture_progression", picture.get("PICTURE_PROGRESSION"));
            item.addProperty("picture_read_code", str(picture, "PICTURE_READ_CODE"));
            item.add("picture_hfov", picture.get("PICTURE_HFOV"));
            item.add("picture_vfov", picture.get("PICTURE_VFOV"));
            list.add(item);
        }
        JsonObject response = new JsonObject();
        response.add("pictures", list);
        return ok(response);
    }

    /** Stores thumb21.jpg and the six cube faces, cut plainly from the shots laid side by side. */
    void process(JsonObject picture) throws IOException {
        String userId = str(picture, "USER_ID"), pictureId = str(picture, "PICTURE_ID");
        List<BufferedImage> shots = new ArrayList<>();
        for (int n = 1; files.containsKey(storageKey(userId, pictureId, "orig" + n + ".jpg")); n++)
            shots.add(ImageIO.read(new ByteArrayInputStream(files.get(storageKey(userId, pictureId, "orig" + n + ".jpg")))));
        int height = shots.get(0).getHeight(), width = 0;
        for (BufferedImage shot : shots) width += shot.getWidth() * height / shot.getHeight();
        BufferedImage pano = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = pano.createGraphics();
        int x = 0;
        for (BufferedImage shot : shots) {
            int w = shot.getWidth() * height / shot.getHeight();
            g.drawImage(shot, x, 0, w, height, null);
            x += w;
        }
        g.dispose();
        files.put(storageKey(userId, pictureId, "thumb21.jpg"), cut(pano, 0, 0, width, height, 300, 150));
        // the middle half's four quarters are the sides, the top and bottom quarters up and down
        String[] sides = {"left", "front", "right", "back"};
        for (int k = 0; k < 4; k++)
            files.put(storageKey(userId, pictureId, sides[k] + ".jpg"), cut(pano, k * width / 4, height / 4, (k + 1) * width / 4, 3 * height / 4, 512, 512));
        files.put(storageKey(userId, pictureId, "up.jpg"), cut(pano, 0, 0, width, height / 4, 512, 512));
        files.put(storageKey(userId, pictureId, "down.jpg"), cut(pano, 0, 3 * height / 4, width, height, 512, 512));
        picture.addProperty("PICTURE_READ_CODE", Long.toString(Math.abs(pictureId.hashCode()), 36));
        picture.addProperty("PICTURE_UPDATED", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    static byte[] cut(BufferedImage image, int x1, int y1, int x2, int y2, int width, int height) throws IOException {
        BufferedImage face = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = face.createGraphics();
        g.drawImage(image, 0, 0, width, height, x1, y1, x2, y2, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(face, "jpg", out);
        return out.toByteArray();
    }

    // ---- /service/mobile_sync: data {MD5_ALBUMS, MD5_PICTURES, MD5_HOTSPOTS}; a collection whose MD5
    // matches the one sent comes back empty (pictures carry their hotspots)

    JsonObject mobileSync(Request request) throws Exception {
        JsonObject data;
        try {
            data = request.json("data").getAsJsonObject();
        } catch (Exception e) {
            return error(400, "Malformed data");
        }
        JsonArray albumList = new JsonArray(), pictureList = new JsonArray(), hotspotList = new JsonArray();
        for (JsonObject album : albums) albumList.add(album);
        for (JsonObject picture : pictures) {
            pictureList.add(picture);
            if (picture.has("PICTURE_HOTSPOT")) for (JsonElement h : picture.getAsJsonArray("PICTURE_HOTSPOT")) hotspotList.add(h);
        }
        String md5Albums = md5(albumList), md5Pictures = md5(pictureList), md5Hotspots = md5(hotspotList);
        JsonObject response = new JsonObject();
        response.add("settings", settings);
        response.add("albums", md5Albums.equals(str(data, "MD5_ALBUMS")) ? new JsonArray() : albumList);
        response.add("pictures", md5Pictures.equals(str(data, "MD5_PICTURES")) && md5Hotspots.equals(str(data, "MD5_HOTSPOTS")) ? new JsonArray() : pictureList);
        response.addProperty("MD5_ALBUMS", md5Albums);
        response.addProperty("MD5_PICTURES", md5Pictures);
        response.addProperty("MD5_HOTSPOTS", md5Hotspots);
        return ok(response);
    }

    static String md5(JsonElement element) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(element.toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    // ---- /storage/USER/PICTURE/NAME

    void storage(Request request, HttpExchange exchange) throws IOException {
        byte[] body = files.get(request.path.substring("/storage/".length()));
        if (body == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/jpeg", body);
        }
    }

    // ---- /web/tour: the editor (form posted by WebActivity: mode, id, data) and /web/tour/save

    void webTour(Request request, HttpExchange exchange) throws IOException {
        boolean save = request.path.equals("/web/tour/save");
        JsonObject album = findAlbum(request.text(save ? "album_id" : "id"));
        String html;
        if (album == null) {
            html = "<html><body><p>Unknown tour</p></body></html>";
            send(exchange, 404, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (save) {
            album.addProperty("album_name", request.text("album_name"));
            album.addProperty("album_updated", System.currentTimeMillis());
            if (str(album, "album_code") == null || str(album, "album_code").isEmpty())
                album.addProperty("album_code", Long.toString(Math.abs(str(album, "album_id").hashCode()), 36));
            JsonObject saved = new JsonObject();
            saved.addProperty("ID", str(album, "album_id"));
            saved.addProperty("NAME", str(album, "album_name"));
            saved.addProperty("CODE", str(album, "album_code"));
            html = "<html><body><p>Tour saved</p><script>app.tourSaved(JSON.stringify(" + new Gson().toJson(saved) + "));</script></body></html>";
        } else {
            html = "<html><body><form method=\"post\" action=\"/web/tour/save\">"
                    + "<input type=\"hidden\" name=\"album_id\" value=\"" + escape(str(album, "album_id")) + "\">"
                    + "<input name=\"album_name\" value=\"" + escape(str(album, "album_name")) + "\">"
                    + "<button type=\"submit\">Save</button></form></body></html>";
        }
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    // ---- plumbing

    /** Adds a call answering JSON. */
    void json(String path, JsonHandler handler) {
        page(path, (request, exchange) -> {
            JsonObject answer;
            try {
                answer = handler.handle(request);
            } catch (Exception e) {
                answer = error(500, String.valueOf(e));
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** Adds a call writing its own answer. */
    void page(String path, PageHandler handler) {
        server.createContext(path, exchange -> {
            try {
                Request request = read(exchange);
                requests.add(request);
                synchronized (this) {
                    handler.handle(request, exchange);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        parseForm(exchange.getRequestURI().getRawQuery(), request.query);
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null) return request;
        if (contentType.startsWith("multipart/")) {
            parseMultipart(body, boundary(contentType), request.parts);
        } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
            Map<String, String> form = new LinkedHashMap<>();
            parseForm(new String(body, StandardCharsets.ISO_8859_1), form);
            for (Map.Entry<String, String> e : form.entrySet()) {
                Part part = new Part();
                part.name = e.getKey();
                part.body = e.getValue().getBytes(StandardCharsets.UTF_8);
                request.parts.put(part.name, part);
            }
        }
        return request;
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static String boundary(String contentType) {
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.startsWith("boundary=")) return param.substring("boundary=".length()).replace("\"", "");
        }
        return "";
    }

    /** Splits a multipart/form-data body into its parts (headers, then the bytes up to the next boundary). */
    static void parseMultipart(byte[] body, String boundary, Map<String, Part> into) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') break;
            headersStart += 2; // CRLF after the boundary
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) break;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
            if (next < 0) break;
            Part part = new Part();
            for (String header : new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = param(header, "name");
                    part.filename = param(header, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = header.substring("content-type:".length()).trim();
                }
            }
            part.body = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            if (part.name != null) into.put(part.name, part);
            start = next + 2;
        }
    }

    static String param(String header, String name) {
        for (String param : header.split(";")) {
            param = param.trim();
            if (param.startsWith(name + "=")) return param.substring(name.length() + 1).replace("\"", "");
        }
        return null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
        return out.toByteArray();
    }
}
