// Stand-in for the crash log server that CrashHandler uploads to (not to be had here): a small HTTP
// server that takes the multipart/form-data upload on /uploadLog, keeps what it got and answers 200.
package logserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogServer {

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    // each upload: the form's part names mapped to their contents
    public final BlockingQueue<Map<String, String>> uploads = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public LogServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/uploadLog", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            uploads.add(parse(body, "--" + type.substring(type.indexOf("boundary=") + 9)));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private static Map<String, String> parse(String body, String boundary) {
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String content = part.substring(headersEnd + 4, part.length() - 2);
            parts.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return parts;
    }
}
