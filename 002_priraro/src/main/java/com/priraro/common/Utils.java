package com.priraro.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static helpers. {@link PicoUtils} and {@link NanoUtils} are older names of this class.
 */
public class Utils {

    protected Utils() {
    }

    /** Null-safe equality; two nulls are equal. */
    public static boolean eq(Object a, Object b) {
        return (a == b) || (null != a && a.equals(b));
    }

    public static boolean isStringNotEmpty(String s) {
        return null != s && s.length() > 0;
    }

    /**
     * Splits on the literal separator (no regular expression); empty parts are kept.
     */
    public static String[] simpleSplit(String s, String separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int idx;
        while ((idx = s.indexOf(separator, start)) >= 0) {
            parts.add(s.substring(start, idx));
            start = idx + separator.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /** Reads the stream to its end as UTF-8; the stream is not closed. */
    public static String readCompletely(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) >= 0) {
            bos.write(buf, 0, n);
        }
        return bos.toString("UTF-8");
    }

    /**
     * Builds "protocol://host[:port][/context][/path]"; a null or empty part is left out.
     */
    public static String toUrl(String protocol, String host, String port, String context, String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(protocol).append("://").append(host);
        if (isStringNotEmpty(port)) {
            sb.append(':').append(port);
        }
        appendPath(sb, context);
        appendPath(sb, path);
        return sb.toString();
    }

    private static void appendPath(StringBuilder sb, String part) {
        if (isStringNotEmpty(part)) {
            if (!part.startsWith("/")) {
                sb.append('/');
            }
            sb.append(part);
        }
    }

    /** Joins the parts with the file separator. */
    public static String combinePaths(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != File.separatorChar) {
                sb.append(File.separatorChar);
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
