/*
 * Stand-in for the OCR language-pack server, on this machine (127.0.0.1, a free port): index.txt
 * lists the codes of the .traineddata files in a folder, one a line, and <code>.zip holds that
 * file. MarketConfig.ocrServerUrl is pointed at url().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OcrPackServer extends LocalServer {
    private final File tessdata;

    public OcrPackServer(File tessdata) throws IOException {
        this.tessdata = tessdata;
    }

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
        send(exchange, status, body.toByteArray());
    }
}
