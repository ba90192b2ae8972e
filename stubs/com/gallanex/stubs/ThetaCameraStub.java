/*
 * Imitates the camera's OSC HTTP server on the loopback address. handle reads each request, logs
 * it in requests and routes POSTs by path, and execute runs commands against state guarded by the
 * object's lock. Opening or closing a session, starting or stopping interval capture and each shot
 * raise the fingerprint that /osc/state and checkForUpdates report, which is how a client can see
 * a change. Shots are generated images kept in files, which getImage serves whole or scaled to
 * 320x160. The live preview streams generated frames until its session is closed or replaced, or
 * stop is called.
 */
package com.gallanex.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Ricoh Theta 360 camera (a device on its own Wi-Fi at 192.168.1.1): serves, on
 * 127.0.0.1, the camera's HTTP API as the app sends it:
 * POST /osc/state, POST /osc/checkForUpdates and POST /osc/commands/execute with camera.startSession,
 * camera.closeSession, camera.takePicture, camera._startCapture, camera._stopCapture,
 * camera.getImage (_type "thumb" or full) and camera._getLivePreview (an endless multipart MJPEG
 * stream). Each shot is a new 2:1 equirectangular JPEG drawn from its number and time, with its
 * pose in XMP. Unknown commands, missing parameters and bad sessions get the camera's error reply.
 * <p>
 * Alone: {@code java -cp gson-2.3.1.jar stubs/com/gallanex/stubs/ThetaCameraStub.java PORT};
 * in tests: {@code ThetaCameraStub.start(0)}, then theta.ip = "127.0.0.1:" + getPort().
 */
public class ThetaCameraStub {
    private static final String BOUNDARY = "---osclivepreview---";
    private static final int SESSION_TIMEOUT = 180;
    private static final int CAPTURE_INTERVAL = 8;

    /** Every request received: "PATH BODY", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The camera's files by URI, full JPEG bytes. */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

    private final HttpServer server;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r));
    private volatile boolean running = true;

    // camera state
    private int fingerprint = 1;
    private int sessionCount;
    private String sessionId;
    private long sessionUsed;
    private int shotCount;
    private String latestFileUri = "";
    private boolean storageChanged;
    private String captureStatus = "idle";
    private ScheduledFuture<?> capture;

    public static void main(String[] args) throws Exception {
        ThetaCameraStub camera = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Theta camera stand-in on 127.0.0.1:" + camera.getPort());
        Thread.currentThread().join();
    }

    public static ThetaCameraStub start(int port) throws IOException {
        return new ThetaCameraStub(port);
    }

    private ThetaCameraStub(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> daemon(r)));
        server.start();
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "theta-camera-stub");
        t.setDaemon(true);
        return t;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        timer.shutdownNow();
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public synchronized String getLatestFileUri() {
        return latestFileUri;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + body);
            JsonObject request = body.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
            if (!"POST".equals(exchange.getRequestMethod())) {
                error(exchange, 405, path, "invalidParameterName", "Only POST is accepted");
            } else if (path.equals("/osc/state")) {
                json(exchange, 200, state());
            } else if (path.equals("/osc/checkForUpdates")) {
                checkForUpdates(exchange, request);
            } else if (path.equals("/osc/commands/execute")) {
                execute(exchange, request);
            } else {
                error(exchange, 404, path, "unknownCommand", "Endpoint is unknown");
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "", "invalidParameterValue", "Bad request: " + e);
        } finally {
            exchange.close();
        }
    }

    private synchronized JsonObject state() {
        JsonObject state = new JsonObject();
        state.addProperty("sessionId", sessionValid(sessionId) ? sessionId : "");
        // The level is made up from the shot count, losing 0.01 per shot down to 0.1 (0.95 after
        // five shots), where a real camera reports its actual battery; _batteryState is likewise
        // fixed at disconnect.
        state.addProperty("batteryLevel", Math.max(0.1, 1.0 - shotCount * 0.01));
        state.addProperty("storageChanged", storageChanged);
        state.addProperty("_captureStatus", captureStatus);
        state.addProperty("_recordedTime", 0);
        state.addProperty("_recordableTime", 0);
        state.addProperty("_latestFileUri", latestFileUri);
        state.addProperty("_batteryState", "disconnect");
        JsonObject reply = new JsonObject();
        reply.addProperty("fingerprint", fingerprint());
        reply.add("state", state);
        return reply;
    }

    private String fingerprint() {
        return String.format("FIG_%04d", fingerprint);
    }

    private void checkForUpdates(HttpExchange exchange, JsonObject request) throws IOException {
        if (!request.has("stateFingerprint")) {
            error(exchange, 400, "", "missingParameter", "stateFingerprint is missing");
            return;
        }
        JsonObject reply = new JsonObject();
        synchronized (this) {
            reply.addProperty("stateFingerprint", fingerprint());
        }
        reply.addProperty("throttleTimeout", 60);
        json(exchange, 200, reply);
    }

    private void execute(HttpExchange exchange, JsonObject request) throws IOException {
        String name = request.has("name") ? request.get("name").getAsString() : "";
        JsonObject parameters = request.has("parameters") && request.get("parameters").isJsonObject()
                ? request.getAsJsonObject("parameters") : new JsonObject();
        JsonObject reply = new JsonObject();
        reply.addProperty("name", name);
        reply.addProperty("state", "done");
        JsonObject results = new JsonObject();
        if (name.equals("camera.getImage")) {
            getImage(exchange, name, parameters);
            return;
        }

        synchronized (this) {
            switch (name) {
                case "camera.startSession":
                    sessionId = String.format("SID_%04d", ++sessionCount);
                    sessionUsed = System.currentTimeMillis();
                    fingerprint++;
                    results.addProperty("sessionId", sessionId);
                    results.addProperty("timeout", SESSION_TIMEOUT);
                    reply.add("results", results);
                    break;
                case "camera.closeSession":
                    if (!checkSession(exchange, name, parameters)) return;
                    sessionId = null;
                    fingerprint++;
                    break;
                // Replies done with the fileUri in the same response. The real camera's
                // takePicture runs in the background and answers inProgress with a command id,
                // giving the file URI later through /osc/commands/status, which this stub answers
                // with unknownCommand.
                case "camera.takePicture":
                    if (!checkSession(exchange, name, parameters)) return;
                    if (!"idle".equals(captureStatus)) {
                        error(exchange, 400, name, "disabledCommand", "Capture is in progress");
                        return;
                    }
                    results.addProperty("fileUri", shoot());
                    reply.add("results", results);
                    break;
                case "camera._startCapture":
                    if (!checkSession(exchange, name, parameters)) return;
                    if (!"idle".equals(captureStatus)) {
                        error(exchange, 400, name, "disabledCommand", "Capture is in progress");
                        return;
                    }
                    // interval shooting: one shot now, then one every CAPTURE_INTERVAL seconds
                    captureStatus = "shooting";
                    fingerprint++;
                    capture = timer.scheduleAtFixedRate(() -> {
                        synchronized (this) {
                            shoot();
                        }
                    }, 0, CAPTURE_INTERVAL, TimeUnit.SECONDS);
                    break;
                case "camera._stopCapture":
                    if (!checkSession(exchange, name, parameters)) return;
                    if (!"shooting".equals(captureStatus)) {
                        error(exchange, 400, name, "disabledCommand", "No capture in progress");
                        return;
                    }
                    capture.cancel(false);
                    captureStatus = "idle";
                    fingerprint++;
                    break;
                case "camera._getLivePreview":
                    if (!checkSession(exchange, name, parameters)) return;
                    break;
                default:
                    error(exchange, 400, name, "unknownCommand", "Command executed is unknown.");
                    return;
            }
        }
        if (name.equals("camera._getLivePreview")) {
            livePreview(exchange, parameters.get("sessionId").getAsString());
        } else {
            json(exchange, 200, reply);
        }
    }

    private boolean sessionValid(String id) {
        return id != null && id.equals(sessionId)
                && System.currentTimeMillis() - sessionUsed < SESSION_TIMEOUT * 1000L;
    }

    private boolean checkSession(HttpExchange exchange, String name, JsonObject parameters) throws IOException {
        JsonElement id = parameters.get("sessionId");
        if (id == null || id.isJsonNull()) {
            error(exchange, 400, name, "missingParameter", "sessionId is missing");
            return false;
        }
        if (!sessionValid(id.getAsString())) {
            error(exchange, 400, name, "invalidSessionId", "Session " + id.getAsString() + " is not open");
            return false;
        }
        sessionUsed = System.currentTimeMillis();
        return true;
    }

    /** Takes one picture: a new file that becomes the latest. */
    private String shoot() {
        shotCount++;
        String fileUri = String.format("100RICOH/R%07d.JPG", shotCount);
        files.put(fileUri, withPose(jpeg(picture(2048, shotCount, String.format("%tT", new Date()))), (shotCount * 45) % 360));
        latestFileUri = fileUri;
        storageChanged = true;
        fingerprint++;
        return fileUri;
    }

    private void getImage(HttpExchange exchange, String name, JsonObject parameters) throws IOException {
        JsonElement fileUri = parameters.get("fileUri");
        if (fileUri == null || fileUri.isJsonNull()) {
            error(exchange, 400, name, "missingParameter", "fileUri is missing");
            return;
        }
        byte[] file = files.get(fileUri.getAsString());
        if (file == null) {
            error(exchange, 400, name, "invalidParameterValue", "No file " + fileUri.getAsString());
            return;
        }
        if (parameters.has("_type") && "thumb".equals(parameters.get("_type").getAsString())) {
            BufferedImage full = ImageIO.read(new ByteArrayInputStream(file));
            BufferedImage thumb = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(full, 0, 0, 320, 160, null);
            g.dispose();
            file = jpeg(thumb);
        }
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, file.length);
        exchange.getResponseBody().write(file);
    }

    /** Frames of the live view, five a second, for as long as the client reads and the session lasts. */
    private void livePreview(HttpExchange exchange, String session) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=\"" + BOUNDARY + "\"");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        int frame = 0;
        try {
            while (running) {
                // a streaming session stays in use until it is closed or replaced
                synchronized (this) {
                    if (!session.equals(sessionId)) break;
                    sessionUsed = System.currentTimeMillis();
                }
                byte[] jpeg = jpeg(picture(640, ++frame, String.format("live %tT", new Date())));
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the stand-in stopped
        }
    }

    /** A 2:1 equirectangular picture: sky, ground, horizon, a meridian every 30 degrees and its label. */
    private static BufferedImage picture(int width, int number, String time) {
        int height = width / 2;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color tint = Color.getHSBColor((number * 0.13f) % 1f, 0.5f, 0.9f);
        g.setPaint(new GradientPaint(0, 0, new Color(40, 90, 200), 0, height / 2f, tint));
        g.fillRect(0, 0, width, height / 2);
        g.setPaint(new GradientPaint(0, height / 2f, new Color(90, 140, 60), 0, height, new Color(60, 40, 20)));
        g.fillRect(0, height / 2, width, height - height / 2);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(Math.max(1, width / 512f)));
        g.drawLine(0, height / 2, width, height / 2);
        for (int i = 0; i < 12; i++) {
            g.drawLine(i * width / 12, 0, i * width / 12, height);
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, width / 40));
        for (int i = 0; i < 4; i++) {
            g.drawString("#" + number + " " + time, i * width / 4 + width / 64, height / 2 - width / 64);
        }
        g.dispose();
        return image;
    }

    private static byte[] jpeg(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the XMP the camera writes into each shot (GPano projection and pose) after the JFIF header. */
    private static byte[] withPose(byte[] jpeg, double heading) {
        String xmp = "http://ns.adobe.com/xap/1.0/\0"
                + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\""
                + " GPano:ProjectionType=\"equirectangular\" GPano:UsePanoramaViewer=\"True\""
                + " GPano:PoseHeadingDegrees=\"" + heading + "\" GPano:PosePitchDegrees=\"0.0\" GPano:PoseRollDegrees=\"0.0\"/>"
                + "</rdf:RDF></x:xmpmeta>";
        byte[] segment = xmp.getBytes(StandardCharsets.UTF_8);
        int at = 2 + 2 + (((jpeg[4] & 0xff) << 8) | (jpeg[5] & 0xff)); // after SOI and the APP0 segment
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jpeg, 0, at);
        out.write(0xFF);
        out.write(0xE1);
        out.write((segment.length + 2) >> 8);
        out.write((segment.length + 2) & 0xff);
        out.write(segment, 0, segment.length);
        out.write(jpeg, at, jpeg.length - at);
        return out.toByteArray();
    }

    private void json(HttpExchange exchange, int code, JsonObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private void error(HttpExchange exchange, int code, String name, String errorCode, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", errorCode);
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.addProperty("name", name);
        reply.addProperty("state", "error");
        reply.add("error", error);
        json(exchange, code, reply);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }
}
