/*
 * Stand-in: replaces the file side of the app's remote server, as called by net/MetaServiceClient
 * (meta, create_folder, trash, move), net/DataServiceClient (thumbnails, read, chunked_upload,
 * commit_chunked_upload) and the streaming URLs of ShowVideoActivity/PlayMusicActivity (read with a
 * Range header). Each group has one tree (root "meepo") of folders and versioned files, kept in
 * memory. Meta replies carry only the keys of the app's metaservice/Meta.
 */
package stub.server;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import stub.server.Accounts.Group;
import stub.server.Accounts.User;
import stub.server.StubServer.ApiError;
import stub.server.StubServer.Reply;
import stub.server.StubServer.Req;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import static stub.server.StubServer.JSON;

final class Storage {
    static final long DAY = 24L * 3600 * 1000;
    static final int THUMB = 128;
    static final Map<String, String> ICONS = new HashMap<>();
    static {
        String table = "jpg jpeg png gif bmp=page_white_picture;mp3 wav ogg m4a aac flac amr wma=page_white_music;"
                + "mp4 3gp avi mkv mov wmv flv rmvb=video;pdf=page_white_acrobat;doc docx=page_white_word;"
                + "xls xlsx=page_white_excel;ppt pptx=page_white_powerpoint;zip rar 7z gz tar=page_white_zip;"
                + "txt log=page_white_text;htm html=page_white_html;xml=page_white_xml;java=page_white_java;"
                + "js=page_white_javascript;php=page_white_php;py=page_white_python;rb=page_white_ruby;"
                + "c=page_white_c;h=page_white_cheader;cpp cc=page_white_cplusplus;cs=page_white_csharp;"
                + "exe=page_white_exe;psd=photoshop;ai=illustrator";
        for (String row : table.split(";")) {
            String[] kv = row.split("=");
            for (String ext : kv[0].split(" ")) ICONS.put(ext, kv[1]);
        }
    }

    /** A folder, or a file with all its versions (version numbers are global and never repeat). */
    static final class Node {
        boolean dir;
        long version, created, modified, uploaded;
        String createdBy, modifiedBy, uploadedBy;
        final TreeMap<Long, byte[]> versions = new TreeMap<>();

        long size() {
            return dir ? 0 : versions.get(version).length;
        }
    }

    static final class Upload {
        String id, groupId, userId;
        long expires;
        final Buffer data = new Buffer();
    }

    static final class Buffer extends ByteArrayOutputStream {
        void truncate(int length) {
            count = length;
        }
    }

    final Accounts accounts;
    final Map<String, Upload> uploads = new HashMap<>();
    long lastVersion;

    Storage(Accounts accounts) {
        this.accounts = accounts;
    }

    // ---- paths ----

    /** Leading "/", no empty segments, no trailing "/"; "" is "/". */
    static String norm(String path) {
        StringBuilder b = new StringBuilder();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) b.append('/').append(s);
        }
        return b.length() == 0 ? "/" : b.toString();
    }

    static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    static String base(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String ext(String path) {
        String name = base(path);
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i + 1).toLowerCase(Locale.ROOT);
    }

    static void checkName(String path) {
        if (path.equals("/") || path.contains("/./") || path.endsWith("/.") || path.contains("/../") || path.endsWith("/..")) {
            throw new ApiError(40010001, "bad path " + path, "This name cannot be used.");
        }
    }

    /** Everything strictly below a folder. */
    static SortedMap<String, Node> below(Group g, String path) {
        String prefix = path.equals("/") ? "/" : path + "/";
        return g.files.subMap(prefix, false, prefix + Character.MAX_VALUE, true);
    }

    static ApiError noEntry(String path) {
        return new ApiError(40410001, "no such file or folder " + path, "The file or folder does not exist.");
    }

    static ApiError exists(String path) {
        return new ApiError(40910001, "already exists " + path, "A file or folder with this name already exists.");
    }

    Group space(Req r, String gid) {
        User u = accounts.auth(r);
        Group g = accounts.group(gid);
        Accounts.approved(g, u);
        return g;
    }

    static Node entry(Group g, String path) {
        Node n = g.files.get(path);
        if (n == null) throw noEntry(path);
        return n;
    }

    static byte[] content(Req r, Group g, String path) {
        Node n = entry(g, path);
        if (n.dir) throw noEntry(path);
        long version = r.num("version", 0);
        byte[] data = n.versions.get(version == 0 ? n.version : version);
        if (data == null) throw noEntry(path + " version " + version);
        return data;
    }

    // ---- meta ----

    static ObjectNode metaJson(String path, Node n) {
        ObjectNode m = JSON.createObjectNode();
        m.put("name", path.equals("/") ? "/" : base(path));
        m.put("is_dir", n.dir);
        m.put("size", n.size());
        m.put("version", n.version);
        m.put("thumbnail_exists", !n.dir && ImageIO.getImageReadersBySuffix(ext(path)).hasNext());
        m.put("icon", n.dir ? "folder_normal" : ICONS.getOrDefault(ext(path), "page_white"));
        m.put("created", n.created);
        m.put("created_by", n.createdBy);
        m.put("modified", n.modified);
        m.put("modified_by", n.modifiedBy);
        if (!n.dir) {
            m.put("uploaded", n.uploaded);
            m.put("uploaded_by", n.uploadedBy);
        }
        return m;
    }

    ObjectNode meta(Req r, String gid, String path) {
        Group g = space(r, gid);
        Node n = entry(g, path);
        ObjectNode m = metaJson(path, n);
        if ("true".equals(r.p("list"))) {
            ArrayNode contents = m.putArray("contents");
            if (n.dir) {
                String prefix = path.equals("/") ? "/" : path + "/";
                below(g, path).forEach((p, child) -> {
                    if (p.indexOf('/', prefix.length()) < 0) contents.add(metaJson(p, child));
                });
            }
        }
        return m;
    }

    ObjectNode createFolder(Req r, String gid, String path) {
        User u = accounts.auth(r);
        Group g = space(r, gid);
        checkName(path);
        if (g.files.containsKey(path)) throw exists(path);
        Node parent = entry(g, parent(path));
        if (!parent.dir) throw noEntry(parent(path));
        return metaJson(path, folder(g, path, u));
    }

    static Node folder(Group g, String path, User u) {
        Node n = new Node();
        n.dir = true;
        n.created = n.modified = System.currentTimeMillis();
        n.createdBy = n.modifiedBy = u.name;
        g.files.put(path, n);
        return n;
    }

    ObjectNode trash(Req r, String gid, String path) {
        Group g = space(r, gid);
        checkName(path);
        Node n = entry(g, path);
        below(g, path).clear();
        g.files.remove(path);
        return metaJson(path, n);
    }

    ObjectNode move(Req r, String gid, String path) {
        Group g = space(r, gid);
        String to = norm(r.p("to_path") == null ? "" : r.p("to_path"));
        checkName(path);
        checkName(to);
        Node n = entry(g, path);
        if (to.equals(path) || to.startsWith(path + "/")) {
            throw new ApiError(40910002, "cannot move into itself", "A folder cannot be moved into itself.");
        }
        if (g.files.containsKey(to)) throw exists(to);
        Node parent = entry(g, parent(to));
        if (!parent.dir) throw noEntry(parent(to));
        SortedMap<String, Node> sub = below(g, path);
        Map<String, Node> moved = new TreeMap<>();
        sub.forEach((p, child) -> moved.put(to + p.substring(path.length()), child));
        sub.clear();
        g.files.remove(path);
        g.files.put(to, n);
        g.files.putAll(moved);
        return metaJson(to, n);
    }

    // ---- data ----

    Reply read(Req r, String gid, String path) {
        Group g = space(r, gid);
        byte[] data = content(r, g, path);
        String type = URLConnection.guessContentTypeFromName(base(path));
        if (type == null) type = "application/octet-stream";
        String range = r.headers.getFirst("Range");
        Reply reply;
        if (range != null && range.startsWith("bytes=")) {
            String[] ab = range.substring(6).split(",")[0].trim().split("-", 2);
            long len = data.length, from, to;
            try {
                from = ab[0].isEmpty() ? Math.max(0, len - Long.parseLong(ab[1])) : Long.parseLong(ab[0]);
                to = ab[0].isEmpty() || ab[1].isEmpty() ? len - 1 : Math.min(Long.parseLong(ab[1]), len - 1);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                throw new ApiError(40000001, "bad Range " + range, "Invalid request.");
            }
            if (from >= len || from > to) {
                throw new ApiError(41600001, "range not satisfiable", "Invalid request.");
            }
            reply = Reply.bytes(206, type, data, (int) from, (int) (to - from + 1));
            reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + len);
        } else {
            int from = (int) Math.min(r.num("offset", 0), data.length);
            long size = r.num("size", -1);
            int to = size < 0 ? data.length : (int) Math.min(data.length, from + size);
            reply = Reply.bytes(200, type, data, from, to - from);
        }
        reply.headers.put("Accept-Ranges", "bytes");
        return reply;
    }

    Reply thumbnail(Req r, String gid, String path) throws IOException {
        Group g = space(r, gid);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(content(r, g, path)));
        if (image == null) throw new ApiError(40410002, "no thumbnail for " + path, "No thumbnail for this file.");
        double k = Math.min(1.0, THUMB / (double) Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * k));
        int h = Math.max(1, (int) Math.round(image.getHeight() * k));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gr = thumb.createGraphics();
        gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        gr.drawImage(image, 0, 0, w, h, null);
        gr.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", png);
        return Reply.bytes(200, "image/png", png.toByteArray(), 0, -1);
    }

    ObjectNode chunk(Req r, String gid) {
        User u = accounts.auth(r);
        Group g = space(r, gid);
        String id = r.p("upload_id");
        Upload up;
        if (id == null) {
            up = new Upload();
            up.id = Accounts.randomToken();
            up.groupId = g.id;
            up.userId = u.id;
            uploads.put(up.id, up);
        } else {
            up = upload(id, g, u);
        }
        long offset = r.num("offset", 0);
        if (offset > up.data.size()) {
            throw new ApiError(40021001, "offset beyond uploaded data", "Upload failed, please retry.");
        }
        up.data.truncate((int) offset);
        up.data.write(r.body, 0, r.body.length);
        up.expires = System.currentTimeMillis() + DAY;
        ObjectNode n = JSON.createObjectNode();
        n.put("upload_id", up.id);
        n.put("offset", up.data.size());
        n.put("expires", up.expires);
        return n;
    }

    Upload upload(String id, Group g, User u) {
        Upload up = id == null ? null : uploads.get(id);
        if (up == null || !up.groupId.equals(g.id) || !up.userId.equals(u.id)) {
            throw new ApiError(40421001, "no such upload " + id, "The upload has expired, please retry.");
        }
        return up;
    }

    ObjectNode commit(Req r, String gid, String path) {
        User u = accounts.auth(r);
        Group g = space(r, gid);
        Upload up = upload(r.p("upload_id"), g, u);
        checkName(path);
        List<String> missing = new ArrayList<>();
        for (String p = parent(path); !g.files.containsKey(p); p = parent(p)) missing.add(0, p);
        // The target must not be a folder, and no ancestor may be a file.
        for (String p = path; !p.equals("/"); p = parent(p)) {
            Node existing = g.files.get(p);
            if (existing != null && existing.dir == p.equals(path)) throw exists(p);
        }
        for (String p : missing) folder(g, p, u);
        long now = System.currentTimeMillis();
        Node n = g.files.get(path);
        if (n == null) {
            n = new Node();
            n.created = now;
            n.createdBy = u.name;
            g.files.put(path, n);
        }
        n.version = ++lastVersion;
        n.versions.put(n.version, up.data.toByteArray());
        n.modified = r.num("modified", now);
        n.modifiedBy = n.uploadedBy = u.name;
        n.uploaded = now;
        uploads.remove(up.id);
        return metaJson(path, n);
    }
}
