/*
 * Stand-in for the OCR language-pack server, on this machine (127.0.0.1, a free port): index.txt
 * lists the codes of the .traineddata files in a folder, one a line, and <code>.zip holds that
 * file. MarketConfig.ocrServerUrl is pointed at url().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OcrPackServer {
    private final HttpServer server;

    public OcrPackServer(final File tessdata) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(1);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int status = 200;
                if (name.equals("index.txt")) {
                    String[] files = tessdata.list();
                    for (String file : files == null ? new String[0] : files)
                        if (file.endsWith(".traineddata"))
                            body.write((file.substring(0, file.length() - ".traineddata".length()) + "\n").getBytes("UTF-8"));
                } else if (name.endsWith(".zip") && new File(tessdata, name.replace(".zip", ".traineddata")).isFile()) {
                    String pack = name.replace(".zip", ".traineddata");
                    ZipOutputStream zip = new ZipOutputStream(body);
                    zip.putNextEntry(new ZipEntry(pack));
                    zip.write(Files.readAllBytes(new File(tessdata, pack).toPath()));
                    zip.close();
                } else {
                    status = 404;
                }
                exchange.sendResponseHeaders(status, body.size() == 0 ? -1 : body.size());
                OutputStream out = exchange.getResponseBody();
                body.writeTo(out);
                out.close();
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
