/*
 * Stand-in for the Qiniu upload servers, which can't be reached here: a small working upload
 * server on 127.0.0.1 that the Qiniu Android SDK reaches through the JVM's HTTP proxy setting.
 * It takes form uploads (POST / as multipart/form-data) and block uploads (mkblk, bput, mkfile),
 * stores each file under its key in a folder, keeps its x: fields, checks crc32 when it is sent
 * and refuses a request without a token with 401.
 */
package uploadserver;

import com.qiniu.android.utils.Etag;
import com.qiniu.android.utils.UrlSafeBase64;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONObject;

public class QiniuUploadServer {

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer server;
    private final File dir;
    private final Map<String, ByteArrayOutputStream> blocks = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> xFields = new ConcurrentHashMap<>();

    /** Starts the server on a free port of 127.0.0.1, storing into dir. */
    public QiniuUploadServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                respond(exchange, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
            }
        });
        server.start();
    }

    /** Points the JVM's HTTP proxy at this server, so that every request of the SDK comes here. */
    public void useAsProxy() {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getAddress().getPort()));
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored file of key. */
    public File file(String key) {
        return new File(dir, key);
    }

    /** The x: fields the file of key came with. */
    public Map<String, String> xFields(String key) {
        return xFields.get(key);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] path = exchange.getRequestURI().getPath().split("/");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.length == 0) {
            Map<String, byte[]> form = parseMultipart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
            // Any token passes, even an invalid one. Qiniu verifies a token before accepting the
            // upload.
            if (!form.containsKey("token")) {
                respond(exchange, 401, "{\"error\":\"token not specified\"}");
                return;
            }
            byte[] data = form.get("file");
            String crc = text(form.get("crc32"));
            if (crc != null && Long.parseLong(crc) != crc32(data)) {
                respond(exchange, 406, "{\"error\":\"crc32 not match\"}");
                return;
            }
            Map<String, String> fields = new HashMap<>();
            for (Map.Entry<String, byte[]> entry : form.entrySet()) {
                if (entry.getKey().startsWith("x:")) {
                    fields.put(entry.getKey(), text(entry.getValue()));
                }
            }
            store(exchange, text(form.get("key")), data, fields);
        } else if (auth == null || !auth.startsWith("UpToken ")) {
            respond(exchange, 401, "{\"error\":\"token not specified\"}");
        } else if (path[1].equals("mkblk") || path[1].equals("bput")) {
            String ctx = path[1].equals("mkblk") ? UUID.randomUUID().toString() : path[2];
            blocks.computeIfAbsent(ctx, c -> new ByteArrayOutputStream()).write(body);
            respond(exchange, 200, "{\"ctx\":\"" + ctx + "\",\"crc32\":" + crc32(body)
                    + ",\"offset\":" + blocks.get(ctx).size() + "}");
        } else if (path[1].equals("mkfile")) {
            // /mkfile/<size>[/key/<b64>][/mimeType/<b64>][/fname/<b64>][/x:name/<b64>…]
            String key = null;
            Map<String, String> fields = new HashMap<>();
            // mimeType and fname are read but dropped. Qiniu stores them with the file.
            for (int i = 3; i + 1 < path.length; i += 2) {
                String value = new String(UrlSafeBase64.decode(path[i + 1]), StandardCharsets.UTF_8);
                if (path[i].equals("key")) {
                    key = value;
                } else if (path[i].startsWith("x:")) {
                    fields.put(path[i], value);
                }
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
                blocks.remove(ctx).writeTo(data);
            }
            store(exchange, key, data.toByteArray(), fields);
        } else {
            respond(exchange, 404, "{\"error\":\"no such entry\"}");
        }
    }

    private void store(HttpExchange exchange, String key, byte[] data, Map<String, String> fields) throws IOException {
        Files.write(file(key).toPath(), data);
        xFields.put(key, fields);
        respond(exchange, 200, "{\"hash\":\"" + Etag.data(data) + "\",\"key\":" + JSONObject.quote(key) + "}");
    }

    private static void respond(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, byte[]> parts = new HashMap<>();
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (end > 0 && name.find() && name.start() < end) {
                parts.put(name.group(1), part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }
}
