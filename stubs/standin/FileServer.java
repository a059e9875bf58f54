/*
 * Stand-in for the file server that the display browses: it serves a folder of this
 * machine over HTTP, each file with its length, and for any folder's loginXML.php the index of that
 * folder as ParseXmlFile reads it:
 *   <list><file name="holiday" type="fdir" /><file name="beach.jpg" type="jpg" size="52311" /></list>
 * It prints each request it answers, so the u and p that the app sends are seen.
 *
 * Run: java -cp target/classes standin.FileServer <port> <folder>
 * and point the app at it: GET http://<display>:8082/?url=http://<this machine>:<port>/
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;

public class FileServer {
    private final HttpServer server;

    public FileServer(PrintStream out, int port, File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            synchronized (out) {
                out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                out.flush();
            }
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path);
            if (path.endsWith("/loginXML.php") && file.getParentFile().isDirectory()) {
                send(exchange, 200, index(file.getParentFile()), "text/xml");
            } else if (file.isFile()) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream os = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), os); // streamed: a request that is never read holds no copy
                }
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            }
        });
        server.setExecutor(Executors.newCachedThreadPool()); // each request on its own, as a real server
        server.start();
    }

    private static byte[] index(File folder) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<list>\n");
        File[] entries = folder.listFiles();
        Arrays.sort(entries);
        for (File entry : entries) {
            String name = entry.getName();
            xml.append("<file name=\"").append(escape(name)).append("\" type=\"");
            if (entry.isDirectory()) {
                xml.append("fdir\" />\n");
            } else {
                int dot = name.lastIndexOf('.');
                String ext = dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
                xml.append(escape(ext)).append("\" size=\"").append(entry.length()).append("\" />\n");
            }
        }
        return xml.append("</list>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args[1]);
        new FileServer(System.out, Integer.parseInt(args[0]), root);
        System.out.println("file server stand-in serving " + root.getAbsolutePath() + " on port " + args[0]);
    }
}
