/*
 * Static helpers with no state beyond lookup tables built once at class load. File names are
 * classified by their lower-cased extension against fixed lists, and the same lists together with
 * extIcons choose icons through IconMap. Path helpers split and join "/"-separated strings. The
 * rest format times, sizes, tags and hashes, read streams, and pick the user-facing message for an
 * IO error.
 */
package com.mirorio.meepo.android.zf.internal;

import android.content.Context;
import android.text.TextUtils;

import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers for paths, file types, icons and formatting. Paths use "/" and the root is "/".
 */
public class MeePoUtils {

    /**
     * Entries are lower-case and getExtension lowers its result, so matching ignores case: "A.JPG"
     * counts as an image.
     */
    private static final List<String> IMAGE_EXTS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO_EXTS = Arrays.asList("mp4", "3gp", "webm", "mkv", "avi", "mov", "wmv",
            "flv", "rm", "rmvb", "mpg", "mpeg", "ts");
    /**
     * Videos and audio the platform player streams; other videos are opened in another app.
     */
    private static final List<String> SUPPORTED_VIDEO_EXTS = Arrays.asList("mp4", "3gp", "webm", "mkv");
    private static final List<String> SUPPORTED_AUDIO_EXTS = Arrays.asList("mp3", "m4a", "aac", "ogg", "wav", "flac",
            "amr", "mid");

    /**
     * Turns icon names into drawable ids; one shared instance serves both icon methods.
     */
    private static final IconMap iconMap = new IconMap();
    /**
     * Extension to IconMap name, for types the lists above do not cover.
     */
    private static final HashMap<String, String> extIcons = new HashMap<String, String>();
    static {
        // Each row is an icon name followed by the extensions that use it.
        String[][] icons = {{"page_white_word", "doc", "docx"}, {"page_white_excel", "xls", "xlsx", "csv"},
                {"page_white_powerpoint", "ppt", "pptx"}, {"page_white_acrobat", "pdf"},
                {"page_white_zip", "zip", "rar", "7z", "gz", "tar"}, {"page_white_text", "txt", "log"},
                {"page_white_html", "html", "htm"}, {"page_white_xml", "xml"}, {"page_white_java", "java"},
                {"page_white_javascript", "js"}, {"page_white_php", "php"}, {"page_white_python", "py"},
                {"page_white_ruby", "rb"}, {"page_white_c", "c"}, {"page_white_cheader", "h"},
                {"page_white_cplusplus", "cpp", "cc", "cxx"}, {"page_white_csharp", "cs"},
                {"page_white_exe", "exe"}, {"photoshop", "psd"}, {"illustrator", "ai"}};
        for (String[] icon : icons) {
            // Starts at 1 to skip the icon name in slot 0; if an extension appeared in two rows,
            // the later row's icon would win.
            for (int i = 1; i < icon.length; ++i) {
                extIcons.put(icon[i], icon[0]);
            }
        }
    }

    /**
     * Joins with exactly one "/" between the parts: ("/", "a") gives "/a", ("/a/", "/b") gives
     * "/a/b". An empty parent gives the child unchanged.
     */
    public static String joinPath(String parent, String child) {
        if (parent.length() == 0) {
            return child;
        }
        // Only one slash is trimmed from each side: ("/a//", "b") gives "/a//b".
        if (parent.endsWith("/")) {
            parent = parent.substring(0, parent.length() - 1);
        }
        if (child.startsWith("/")) {
            child = child.substring(1);
        }
        // With parent "/" the trim leaves "", so the result is "/" plus the child, e.g. "/b".
        return parent + "/" + child;
    }

    /**
     * The folder holding path: "/a/b" gives "/a", "/a" and "/" give "/", a name without "/" gives "".
     */
    public static String getParent(String path) {
        // The length > 1 check keeps "/" itself intact; a longer path loses its trailing slash, so
        // "/a/b/" becomes "/a/b" and gives "/a".
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            return "";
        }
        // Index 0 means the only slash is the leading one, as in "/a", so the parent is the root.
        return index == 0 ? "/" : path.substring(0, index);
    }

    public static String getFileDir(String filePath) {
        return getParent(filePath);
    }

    /**
     * The last segment: "/a/b.txt" gives "b.txt", "/a/b/" gives "b".
     */
    public static String getFileName(String path) {
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // With no "/", lastIndexOf gives -1 and the whole name is returned; for "/" itself the
        // result is "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Lower-case text after the last ".", or "" when there is none.
     */
    private static String getExtension(String name) {
        int index = name.lastIndexOf('.');
        // Only text after the last dot counts, so "a.tar.gz" gives "gz" and "README" gives "".
        return index < 0 ? "" : name.substring(index + 1).toLowerCase(Locale.US);
    }

    /**
     * Drawable for a file name, chosen by its extension.
     */
    public static int getIconByName(String name) {
        String ext = getExtension(name);
        // The table lookup runs first, but the media lists override it, so image, video and
        // supported-audio extensions always take the media icons.
        String icon = extIcons.get(ext);
        if (IMAGE_EXTS.contains(ext)) {
            icon = "page_white_picture";
        } else if (VIDEO_EXTS.contains(ext)) {
            icon = "video";
        } else if (SUPPORTED_AUDIO_EXTS.contains(ext)) {
            icon = "page_white_music";
        }
        // With no match anywhere, the plain page_white icon is used.
        return iconMap.getIconResourceByName(icon == null ? "page_white" : icon);
    }

    /**
     * Drawable for an icon name sent by the server; unknown names give page_white.
     */
    public static int getIconResourceByName(String iconName) {
        return iconMap.getIconResourceByName(iconName);
    }

    public static boolean isImage(String name) {
        return IMAGE_EXTS.contains(getExtension(name));
    }

    public static boolean isVideo(String name) {
        return VIDEO_EXTS.contains(getExtension(name));
    }

    public static boolean isSupportedVideo(String name) {
        return SUPPORTED_VIDEO_EXTS.contains(getExtension(name));
    }

    public static boolean isSupportedAudio(String name) {
        return SUPPORTED_AUDIO_EXTS.contains(getExtension(name));
    }

    /**
     * Milliseconds since the epoch as local "yyyy-MM-dd HH:mm".
     */
    public static String long2TimeString(long time) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; it formats
        // in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
    }

    /**
     * Bytes as whole kilobytes, e.g. 2048 gives "2KB".
     */
    public static String sizeToKBString(long size) {
        // Integer division truncates: 1023 bytes gives "0KB" and 1535 gives "1KB".
        return (size / 1024) + "KB";
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes of text.
     */
    public static String sha256hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits and prints a negative byte as its unsigned
                // value, so the result is always 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tags joined with ","; null gives "".
     */
    public static String tagsToString(String[] tags) {
        return tags == null ? "" : TextUtils.join(",", tags);
    }

    /**
     * Reads the stream to its end as UTF-8. The stream is not closed.
     */
    public static String getStreamData(InputStream in) throws IOException {
        return IOUtils.toString(in, "UTF-8");
    }

    /**
     * The message shown for a local IO error: a storage problem or, for every other code, a
     * network error.
     */
    public static String loadIOErrorString(MeePoIOException e, Context context) {
        if (e.getErrorCode() == MeePoIOException.LOCAL_STORAGE_ERROR) {
            return context.getString(R.string.no_sdCard_warning);
        }
        return context.getString(R.string.network_error);
    }
}
