// Stand-in for the update server, the product's own back end, which is not in this repo. It serves one bank,
// a folder of web files with index.html at its root, under the version given: GET /latest answers
// {"version": VERSION}, GET /bank.zip the folder, zipped anew on each request.
// Run: java stubs/UpdateServer.java FOLDER VERSION (on port 8787, as in capacitor.config.json)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]), args[1], 8787);
    }

    public static HttpServer start(Path folder, String version, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/latest", exchange ->
            send(exchange, ("{\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/bank.zip", exchange -> send(exchange, zip(folder)));
        server.start();
        return server;
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
