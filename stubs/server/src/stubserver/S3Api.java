/* Part of the stand-in backend for this machine (stubs/server): the S3 host (path-style object store). */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

/**
 * s3.us-west-2.amazonaws.com, path-style: PUT /bucket/key stores the bytes (the AWS SDK's
 * aws-chunked bodies are decoded) and answers ETag = "hex MD5", which the SDK checks; GET/HEAD
 * returns them; DELETE removes them. The maintenance file config.example/platform.json is one
 * such object, seeded from seed.json's "maintenance", so a PUT of new JSON there switches
 * maintenance on or off. Objects of bucket stub_media that were never stored come back as a
 * plain coloured JPEG (the seed's pictures).
 */
final class S3Api extends Api {

    static final String MEDIA_BUCKET = "stub_media";

    S3Api(Store st) {
        super(st);
    }

    @Override
    Resp handle(Req r) {
        StringBuilder key = new StringBuilder();
        for (int k = 0; k < r.segCount(); k++) {
            key.append(k == 0 ? "" : "/").append(r.seg(k));
        }
        if (r.segCount() < 2) {
            return error(400, "InvalidRequest", "Only path-style object requests are served.");
        }
        String bucketKey = key.toString();
        switch (r.method) {
            case "PUT": {
                byte[] data = isChunked(r) ? decodeChunked(r.body) : r.body;
                st.putObject(bucketKey, data, r.header("Content-Type"));
                return Resp.bytes(200, null, new byte[0]).header("ETag", etag(data));
            }
            case "GET":
            case "HEAD": {
                byte[] data = st.objects.get(bucketKey);
                String type = st.objectTypes.getOrDefault(bucketKey, "application/octet-stream");
                if (data == null && r.seg(0).equals(MEDIA_BUCKET)) {
                    data = placeholderJpeg(bucketKey);
                    type = "image/jpeg";
                }
                if (data == null) {
                    return error(404, "NoSuchKey", "The specified key does not exist.");
                }
                return Resp.bytes(200, type, data).header("ETag", etag(data));
            }
            case "DELETE":
                st.objects.remove(bucketKey);
                st.objectTypes.remove(bucketKey);
                return Resp.bytes(204, null, new byte[0]);
            default:
                return error(405, "MethodNotAllowed", "The method is not allowed.");
        }
    }

    private static Resp error(int status, String code, String message) {
        return Resp.text(status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>"
                + code + "</Code><Message>" + message + "</Message></Error>");
    }

    private static boolean isChunked(Req r) {
        String sha = r.header("x-amz-content-sha256");
        String enc = r.header("Content-Encoding");
        return (sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"));
    }

    /** SigV4 streaming body: "hex-size;chunk-signature=…\r\n" data "\r\n" …, ending with size 0. */
    static byte[] decodeChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < body.length) {
            int eol = i;
            while (eol + 1 < body.length && !(body[eol] == '\r' && body[eol + 1] == '\n')) {
                eol++;
            }
            String header = new String(body, i, eol - i, StandardCharsets.US_ASCII);
            int semi = header.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? header : header.substring(0, semi)).trim(), 16);
            i = eol + 2;
            if (size == 0) {
                break;
            }
            out.write(body, i, Math.min(size, body.length - i));
            i += size + 2;
        }
        return out.toByteArray();
    }

    static String etag(byte[] data) {
        return "\"" + md5Hex(data) + "\"";
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 320×320 JPEG of one colour taken from the name. */
    static byte[] placeholderJpeg(String name) {
        BufferedImage image = new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x404040 | (name.hashCode() & 0x7f7f7f)));
        g.fillRect(0, 0, 320, 320);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
