/*
 * Static text helpers: splitting a command line with backslash-escaped spaces, dumping an object's
 * instance fields by reflection, splitting with trimming, locale-aware date and time formatting of
 * epoch milliseconds, and readable byte sizes. The methods are independent and share only the unit
 * table.
 */
package com.mirorio.meepo.android.zf.net;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StringUtils {
    /**
     * Indexed by the power of 1024 computed in sizeToString; the byte unit is padded to two
     * characters like the others.
     */
    public static final String[] SIZE_UNITS = {"B ", "KB", "MB", "GB", "TB"};

    /**
     * Splits on spaces, and runs of spaces collapse because an empty builder is never added. A
     * backslash must be followed by a space, which joins the argument; otherwise null is returned.
     * Example: "a\ b  c" yields ["a b", "c"].
     */
    public static String[] parseCommandLine(String cmd) {
        String[] ss = null;
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder argBuilder = new StringBuilder();
        for (int i = 0; i < cmd.length(); ++i) {
            char ch = cmd.charAt(i);
            if (ch == '\\') {
                if (i == cmd.length() - 1) {
                    return ss;
                }
                if (cmd.charAt(i + 1) == ' ') {
                    argBuilder.append(" ");
                    i++;
                } else {
                    return ss;
                }
                continue;
            }

            if (ch == ' ') {
                if (argBuilder.length() != 0) {
                    args.add(argBuilder.toString());
                }
                argBuilder = new StringBuilder();
                continue;
            }

            argBuilder.append(ch);
        }

        // Flush the last argument, since no trailing space ends it.
        if (argBuilder.length() != 0) {
            args.add(argBuilder.toString());
        }

        ss = args.toArray(new String[0]);
        return ss;
    }

    /**
     * Produces ClassName{field:value field:value} from fields declared on the runtime class only,
     * not inherited ones; reflection failures are rethrown unchecked.
     */
    public static String objectToString(Object obj) {
        try {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(obj.getClass().getName());
            strBuilder.append("{");
            Field[] fields = obj.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }

                field.setAccessible(true);
                strBuilder.append(field.getName());
                strBuilder.append(":");
                if (field.get(obj) == null) {
                    strBuilder.append("null");
                } else {
                    strBuilder.append(field.get(obj).toString());
                }
                strBuilder.append(" ");
            }
            // Drops the separator after the last field; with no instance fields the last char is
            // '{' and nothing is removed.
            if (strBuilder.charAt(strBuilder.length() - 1) == ' ') {
                strBuilder.deleteCharAt(strBuilder.length() - 1);
            }
            strBuilder.append("}");
            return strBuilder.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empty or whitespace-only segments are dropped, so " a , ,b" split on "," gives ["a", "b"].
     */
    public static String[] splitTrim(String str, String regex) {
        String[] parts = str.split(regex);

        List<String> segList = new ArrayList<String>(parts.length);
        for (int i = 0; i < parts.length; ++i) {
            String seg = parts[i].trim();
            if (seg.length() == 0) {
                continue;
            }
            segList.add(seg);
        }
        return segList.toArray(new String[0]);
    }

    public static String dateTimeToString(long time, Locale locale) {
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, locale);
        // DateFormat.format accepts a Number, treating the long as milliseconds since the epoch.
        return dateFormat.format(time);
    }

    public static String dateToString(long time, Locale locale) {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
        return dateFormat.format(time);
    }

    public static String timeToString(long time, Locale locale) {
        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        return dateFormat.format(time);
    }

    public static String sizeToString(long size, Locale locale) {

        String ss = "0 B ";
        if (size <= 0) {
            ss = "0 B ";
        } else {
            // Counts whole 1024 steps: for 1536 the log ratio is about 1.06, so 1, and 1536/1024
            // formats as "1.5 KB".
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

            ss = new StringBuilder(
                    new DecimalFormat("#,##0.##").format(size /
                            Math.pow(1024, digitGroups))
            ).append(" ").append(SIZE_UNITS[digitGroups]).toString();
        }
        return ss;
    }
}
