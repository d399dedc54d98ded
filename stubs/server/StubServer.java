// Stands in for the station's content and analytics backend, which can't be had: it serves the
// documents of a data folder, records the events the app posts, and serves generated audio and
// images. JDK only: run with `java stubs/server/StubServer.java <port> <dataDir>`, or start it
// in-process with `new StubServer(port, dataDir).start()`.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * GET PATH?k1=v1&k2=v2 answers the first data file of PATH/v1/v2.json, PATH/v1.json, PATH.json
 * and PATH itself. POSTs are recorded as "PATH BODY" (events()). /audio/NAME.mp3 is one second
 * of silence, or an endless stream paced in real time when NAME starts with "live";
 * /images/NAME.png a small image of a colour of its own; /status/CODE answers that status code.
 */
public class StubServer {
    private static final int MP3_FRAME_SIZE = 417;
    private static final int MP3_FRAMES_PER_SECOND = 38;

    private final int port;
    private final File dataDir;
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;
    private boolean verbose;

    public StubServer(int port, String dataDir) {
        this.port = port;
        this.dataDir = new File(dataDir);
    }

    public static void main(String[] args) throws IOException {
        StubServer stubServer = new StubServer(Integer.parseInt(args[0]), args[1]);
        stubServer.verbose = true;
        stubServer.start();
        System.out.println("Stub server on http://localhost:" + args[0] + "/ serving " + stubServer.dataDir.getAbsolutePath());
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The posted events so far, each "PATH BODY", oldest first.
     */
    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(method)) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (events) {
                    events.add(path + " " + body);
                }
                log(method + " " + path + " " + body);
                send(exchange, 204, null, null);
                return;
            }
            log(method + " " + exchange.getRequestURI());
            if (path.startsWith("/status/")) {
                send(exchange, Integer.parseInt(path.split("/")[2]), null, null);
            } else if (path.startsWith("/audio/") && path.endsWith(".mp3")) {
                if (path.startsWith("/audio/live")) {
                    streamLive(exchange);
                } else {
                    send(exchange, 200, "audio/mpeg", silentMp3(1));
                }
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", png(path));
            } else {
                File file = dataFile(path.substring(1), exchange.getRequestURI().getRawQuery());
                if (file == null) {
                    send(exchange, 404, null, null);
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private File dataFile(String path, String query) throws IOException {
        List<String> values = new ArrayList<>();
        if (query != null) {
            for (String parameter : query.split("&")) {
                values.add(URLDecoder.decode(parameter.substring(parameter.indexOf('=') + 1), "UTF-8"));
            }
        }
        for (int count = values.size(); count >= 0; count--) {
            String name = path + (count > 0 ? "/" + String.join("/", values.subList(0, count)) : "") + ".json";
            File file = new File(dataDir, name);
            if (file.isFile()) {
                return file;
            }
        }
        File file = new File(dataDir, path);
        return file.isFile() ? file : null;
    }

    private void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean hasBody = body != null && body.length > 0;
        exchange.sendResponseHeaders(code, hasBody ? body.length : -1);
        if (hasBody) {
            exchange.getResponseBody().write(body);
        }
    }

    /**
     * A second of silence each second, until the player goes or the server stops.
     */
    private void streamLive(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        byte[] second = silentMp3(1);
        try {
            while (running) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the player went away, or the server stopped
        }
    }

    /**
     * MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz, whose empty side information decodes as
     * silence.
     */
    private static byte[] silentMp3(int seconds) {
        byte[] audio = new byte[seconds * MP3_FRAMES_PER_SECOND * MP3_FRAME_SIZE];
        for (int offset = 0; offset < audio.length; offset += MP3_FRAME_SIZE) {
            audio[offset] = (byte) 0xFF;
            audio[offset + 1] = (byte) 0xFB;
            audio[offset + 2] = (byte) 0x90;
            audio[offset + 3] = (byte) 0x44;
        }
        return audio;
    }

    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xFF) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        return name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
    }

    private void log(String line) {
        if (verbose) {
            System.out.println(line);
        }
    }
}
