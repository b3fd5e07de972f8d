/*
 * Part of the stand-in backend (see StubServer): the files it serves. Pictures are drawn and clips
 * and packages are made from their names, so that each name always gives the same bytes; clips
 * honour a Range header, as downloads resume.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.imageio.ImageIO;

class Files {

    private static final int CLIP_BYTES = 48 * 1024;

    static void serve(HttpExchange exchange, String path) throws IOException {
        byte[] bytes;
        String type;
        if (path.endsWith(".png")) {
            bytes = picture(path);
            type = "image/png";
        } else if (path.endsWith(".mp4") || path.endsWith(".apk")) {
            bytes = made(path);
            type = path.endsWith(".mp4") ? "video/mp4" : "application/vnd.android.package-archive";
        } else {
            StubServer.send(exchange, 404, StubServer.result(404, "not found").toString());
            return;
        }
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, from, bytes.length - from);
        }
    }

    // A picture in a colour of its own name, with a band across it.
    private static byte[] picture(String path) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x404040 | (path.hashCode() & 0xBFBFBF)));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.fillRect(0, 80, 160, 12);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // A file that starts with its kind and name, then bytes seeded by the name.
    private static byte[] made(String path) {
        byte[] bytes = new byte[CLIP_BYTES];
        new Random(path.hashCode()).nextBytes(bytes);
        byte[] head = ((path.endsWith(".mp4") ? "\0\0\0\u0018ftypmp42" : "PK") + path).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(head, 0, bytes, 0, head.length);
        return bytes;
    }
}
