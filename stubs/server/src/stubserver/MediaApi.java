/* Part of the stand-in backend for this machine (stubs/server): the Cloudinary signature, upload and delivery hosts. */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * media.example POST /images/signature: a signed upload slot {public_id, timestamp, api_key,
 * signature}, where signature = hex SHA-1 of "public_id=…&amp;timestamp=…" plus the API secret
 * (Cloudinary's scheme). api.cloudinary.com POST /v1_1/example-cloud/video/upload: the multipart
 * upload, checked against that signature and kept (Content-Range chunks are joined).
 * res.cloudinary.com GET /example-cloud/video/upload/…/{public_id}.m4v|.mp4 gives the video back;
 * .jpg gives a plain thumbnail.
 */
final class MediaApi extends Api {

    static final String API_KEY = "stub-cloudinary-key";
    static final String API_SECRET = "stub-cloudinary-secret";

    /** Chunked uploads in progress, by X-Unique-Upload-Id. */
    private final Map<String, byte[]> partial = new LinkedHashMap<>();

    MediaApi(Store st) {
        super(st);
    }

    @Override
    Resp handle(Req r) throws Exception {
        if (r.host.equals("media.example") && r.is("POST", "/images/signature")) {
            me(r);
            String publicId = "pv" + st.next("video") + Store.random().substring(0, 8);
            long timestamp = System.currentTimeMillis() / 1000;
            return Resp.json(200, Json.obj("public_id", publicId, "timestamp", timestamp, "api_key", API_KEY,
                    "signature", sign(publicId, String.valueOf(timestamp))));
        }
        if (r.host.equals("api.cloudinary.com") && r.is("POST", "/v1_1/example-cloud/*/upload")) {
            return upload(r);
        }
        if (r.host.equals("res.cloudinary.com") && r.method.equals("GET") && r.path.startsWith("/example-cloud/")) {
            String last = r.seg(r.segCount() - 1);
            int dot = last.lastIndexOf('.');
            String id = dot < 0 ? last : last.substring(0, dot);
            String ext = dot < 0 ? "" : last.substring(dot + 1);
            // Cloudinary extracts a frame from the stored video when a .jpg is requested; this
            // stub returns a placeholder built from the id instead. It reads only the last path
            // segment, so transformation segments earlier in the URL have no effect.
            if (ext.equals("jpg")) {
                return Resp.bytes(200, "image/jpeg", S3Api.placeholderJpeg(id));
            }
            // The stored upload is returned unchanged as video/mp4 whatever extension was
            // requested, whereas Cloudinary converts the video to the requested format.
            byte[] video = st.videos.get(id);
            return video == null ? Resp.text(404, "text/plain", "not found") : Resp.bytes(200, "video/mp4", video);
        }
        return null;
    }

    static String sign(String publicId, String timestamp) throws Exception {
        // Cloudinary signs every upload parameter except file, resource_type, api_key and
        // cloud_name, sorted by name and joined with '&'; this stub hashes only public_id and
        // timestamp. A request signed over further parameters therefore fails the check in upload
        // with a 401.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                ("public_id=" + publicId + "&timestamp=" + timestamp + API_SECRET).getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        for (byte x : digest) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    private Resp upload(Req r) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] file = multipart(r, fields);
        String publicId = fields.get("public_id");
        if (publicId == null || fields.get("timestamp") == null || !API_KEY.equals(fields.get("api_key"))
                || !sign(publicId, fields.get("timestamp")).equals(fields.get("signature"))) {
            return Resp.json(401, Json.obj("error", Json.obj("message", "Invalid Signature")));
        }
        if (file == null) {
            return Resp.json(400, Json.obj("error", Json.obj("message", "Missing required parameter - file")));
        }
        String range = r.header("Content-Range");
        if (range != null && range.matches("bytes \\d+-\\d+/\\d+")) {
            String uploadId = String.valueOf(r.header("X-Unique-Upload-Id"));
            String[] n = range.substring(6).split("[-/]");
            byte[] sofar = partial.getOrDefault(uploadId, new byte[0]);
            byte[] joined = new byte[sofar.length + file.length];
            System.arraycopy(sofar, 0, joined, 0, sofar.length);
            System.arraycopy(file, 0, joined, sofar.length, file.length);
            if (Long.parseLong(n[1]) + 1 < Long.parseLong(n[2])) {
                partial.put(uploadId, joined);
                return Resp.json(200, Json.obj("done", false));
            }
            partial.remove(uploadId);
            file = joined;
        }
        st.videos.put(publicId, file);
        String url = Store.CLOUDINARY_RES + publicId + ".m4v";
        return Resp.json(200, Json.obj("public_id", publicId, "version", System.currentTimeMillis() / 1000,
                "signature", fields.get("signature"), "resource_type", "video", "format", "m4v",
                "created_at", Store.now(), "bytes", file.length, "type", "upload",
                "url", url.replace("https://", "http://"), "secure_url", url));
    }

    /** Reads a multipart/form-data body: text fields into the map, the "file" part returned. */
    private static byte[] multipart(Req r, Map<String, String> fields) {
        String type = String.valueOf(r.header("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            fields.putAll(r.form());
            return null;
        }
        String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!m.find()) {
                continue;
            }
            if (headers.contains("filename=")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(m.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return file;
    }
}
