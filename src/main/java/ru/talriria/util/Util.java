/*
 * Static helpers for map defaults, hex, byte and BCD conversion, UTF-8 stream and file I/O,
 * process execution, string parsing, XML escaping and date parsing on Android. The methods share
 * no mutable state of their own; the shared pieces are the public date formats and GMT_OFFSET_MS.
 * Several helpers build on each other: readFile and exec go through readStream, writeFile through
 * writeStream, BCDtoDecimal through BCDtoString, hexStringsToBytes through hexStringToBytes, and
 * mapToString sorts with EntryKeyComparator.
 */
package ru.talriria.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

public class Util {
    /**
     * Raw offset of the default zone, without daylight saving, read once when the class loads;
     * dateStringToTStamp adds it to every parsed time.
     */
    public  final static long GMT_OFFSET_MS = TimeZone.getDefault().getRawOffset();

    /**
     * Shared formatter instances; callers pass them to dateStringToTStamp, and they parse in the
     * default zone unless a caller changes it.
     */
    public final static DateFormat DATE_FORMAT_DMY_HMS = new SimpleDateFormat("dd.MM.yyyy HH.mm.ss");
    public final static DateFormat DATE_FORMAT_DMY = new SimpleDateFormat("dd.MM.yyyy");
    public final static DateFormat DATE_FORMAT_YMD = new SimpleDateFormat("yyyy.MM.dd");
    public final static DateFormat DATE_FORMAT_ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Uses containsKey rather than a null check on get, so a key mapped to null returns null, not
     * def.
     */
    public static <K,V> V getDefault(Map<K,V> map, K key, V def) {
        return (map.containsKey(key)) ?  map.get(key) : def;
    }
    /**
     * Returns the value now stored under key: def if it was just inserted, otherwise the existing
     * value, which may be null.
     */
    public static <K,V> V setDefault(Map<K,V> map, K key, V def) {
        if (!map.containsKey(key)) {
            map.put(key, def);
        } else {
            def = map.get(key);
        }
        return def;
    }
    public static String repr(Object val) {
        return (val == null) ? "null" : val.getClass().getSimpleName() + "(" + val.toString() + ")";
    }

    /**
     * Each byte becomes "0x%02x, ", trailing separator included, and negative bytes print
     * unsigned, so {1, -1} gives "0x01, 0xff, ".
     */
    public static String hexBytes(byte [] bytes, int len) {
        StringBuilder sb = new StringBuilder();
        int i;
        for (i=0; i<len; i++)
            sb.append(String.format("0x%02x, ",  bytes[i]));

        return sb.toString();
    }

    public static String hexBytes(byte [] bytes) {
        return hexBytes(bytes, bytes.length);
    }

    /**
     * Same unsigned two-digit form without prefix or separator: {1, -1} gives "01ff"; len must not
     * exceed bytes.length.
     */
    public static String hexString(byte [] bytes, int len) {
        StringBuilder sb = new StringBuilder();
        int i;
        for (i=0; i<len; i++)
            sb.append(String.format("%02x", bytes[i]));

        return sb.toString();
    }

    public static String hexString(byte [] bytes) {
        return hexString(bytes, bytes.length);
    }
    public static String hexString(byte aByte) {
        return String.format("%02x", aByte);
    }

    /**
     * The cast sign-extends, so a 0xFF byte becomes -1 in the list.
     */
    public static List<Integer> bytesToList(byte [] bytes, int len) {
        List<Integer> list = new ArrayList<Integer>();
        int i;
        for (i=0; i<len; i++)
            list.add((int)bytes[i]);
        return list;
    }

    public static List<Integer> bytesToList(byte [] bytes) {
        return bytesToList(bytes, bytes.length);
    }

    /**
     * Returns s repeated n times; n of zero or less gives an empty string.
     */
    public static String fillStr(String s, int n) {
        StringBuilder sb = new StringBuilder();
        int i;
        for (i=0; i<n; i++)
            sb.append(s);
        return sb.toString();
    }
    /**
     * The directory check hits the real file system; only the last extension is cut, so
     * "x/a.tar.gz" gives "a.tar", and a leading dot as in ".profile" is kept because pos is 0.
     */
    public static String fileBaseName(String s) {
        File f = new File(s);
        String name = f.getName();
        if (!f.isDirectory()) {
            if (name.contains(".")) {
                int pos = name.lastIndexOf('.');
                if (pos != 0)
                    name = name.substring(0, pos);
            }
        }
        return name;
    }
    /**
     * Exceptions from close are swallowed, so this fits finally blocks where a close failure must
     * not mask the earlier result.
     */
    public static void close(Closeable c) {
        if(c != null) {
            try { c.close(); } catch (IOException e) {}
        }
    }
    public static void closeSocket(Socket s) {
        if(s != null) {
            try { s.close(); } catch (IOException e) {}
        }
    }

    /**
     * Stderr is merged into stdout and read until the stream ends; the exit code is not read, and
     * any failure is returned as the exception text instead of being thrown.
     */
    public static String exec(String... args) {
        Process p;
        String res = "";
        try {
            p = new ProcessBuilder(args)
              .redirectErrorStream(true)
              .start();
            InputStream s = p.getInputStream();
            res = readStream(s);
            Util.close(s);
        } catch (Exception e) {
            res = e.toString();
        }
        return res;
    }

    public static String execShell(String cmd) {
        // Runs cmd through the Android system shell, so pipes and redirections in cmd are
        // interpreted.
        return exec("/system/bin/sh", "-c", cmd);
    }

    /**
     * Items are trimmed and blanks dropped, so " a, ,b " gives [a, b] and an empty string gives an
     * empty list.
     */
    public static List<String> commaSeparated(String s) {
        List<String> list = new ArrayList<String>();
        String [] items = s.split(",");
        int i;
        for (i=0; i<items.length; i++) {
            String item = items[i].trim();
            if (!item.isEmpty())
                list.add(item);
        }
        return list;
    }

    /**
     * With no dot lastIndexOf gives -1, so substring(0) returns the whole string unchanged.
     */
    public static String shortClassName(String s) {
        try {
            s = s.substring(s.lastIndexOf(".") + 1);
        } catch (IndexOutOfBoundsException ex) {}
        return s;
    }

    /**
     * With no dot, substring(0, -1) throws and the catch leaves the result as an empty string.
     */
    public static String packageName(String s) {
        String p = "";
        try {
            p = s.substring(0, s.lastIndexOf("."));
        } catch (IndexOutOfBoundsException ex) {}
        return p;
    }

    /**
     * Reads to end of stream in 64 KiB chunks, then decodes the whole buffer as UTF-8 at once so
     * multi-byte characters split across chunks are not broken; the stream is left open for the
     * caller.
     */
    public static String readStream(InputStream s) throws IOException {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] data = new byte[65536];
            int l;

            while ((l = s.read(data)) != -1)
                os.write(data, 0, l);
            return os.toString("UTF-8");
    }

    /**
     * A maxFileRows of zero or less reads every line; the reader is closed in finally whether
     * reading ends normally, at the limit or by exception.
     */
    public static List<String> readFileLines(File file, int maxFileRows) throws IOException {
        List<String> list = new ArrayList<String>();

        BufferedReader reader = new BufferedReader(
            new InputStreamReader(
                new FileInputStream(file),
                "UTF-8"
            )
        );
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                list.add(line);

                // Если больше 0, то читаем не более maxFileRows строк.
                if ((maxFileRows > 0) && (list.size() >= maxFileRows)) {
                    break;
                }
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            Util.close(reader);
        }
        return list;
    }

    /**
     * The stream is closed here, readStream leaves it open.
     */
    public static String readFile(File f) throws IOException {
        InputStream s = new FileInputStream(f);
        try {
            return readStream(s);
        } finally {
            close(s);
        }
    }
    /**
     * Closing the writer flushes it and also closes s, so the caller cannot write to s afterwards;
     * the method returns true or throws.
     */
    public static boolean writeStream(OutputStream s, String data) throws IOException {
        Writer w = new OutputStreamWriter(s, "UTF-8");

        try {
            w.write(data, 0, data.length());
        } catch (IOException e) {
            throw e;
        } finally {
            Util.close(w);
        }
        return true;
    }

    /**
     * FileOutputStream truncates an existing file, so data replaces the old contents.
     */
    public static boolean writeFile(File f, String data) throws IOException, FileNotFoundException {
        return writeStream(new FileOutputStream(f), data);
    }


    /**
     * Any failure, such as a missing parent directory, is ignored, so callers must not assume the
     * file exists afterwards.
     */
    public static void createFile(File f) {
        try {
            if (!f.exists())
                f.createNewFile();
        } catch (Exception e) {
        }
    }

    /**
     * Field 1 of /proc/<pid>/statm is the resident page count; e.g. "5000 1200 ..." gives 1200 *
     * 4096 = 4915200 bytes, and any read or parse failure gives Integer.MAX_VALUE.
     */
    public static long getMemoryRss() {
        final int pid = android.os.Process.myPid();
        File file = new File("/proc/" + pid + "/statm");
        String data;
        String [] parts;
        int vmRSSIndex = 1;
        try {
            data = readFile(file);

            parts = data.split("\\s+");
            if (parts.length >= vmRSSIndex + 1) {
                // resident pages * page size
                return (long) Integer.parseInt(parts[vmRSSIndex]) * 4096;
            }
        } catch (Exception e) {}
        return Integer.MAX_VALUE;
    }

    /**
     * Entries are copied and sorted by key so the output order is stable regardless of map type,
     * one "key = value" per line.
     */
    public static String mapToString(Map<String, ?> map) {
        List<Map.Entry<String,?>> entrySet = new ArrayList<Map.Entry<String, ?>>(map.entrySet());
        Collections.sort(entrySet, new EntryKeyComparator());
        StringBuilder sb = new StringBuilder();


        for (Map.Entry<String, ?> entry : entrySet) {
            sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Only a dot after the last slash counts: "a/b.tar.gz" gives "gz", "a.b/c" gives "", and a dot
     * at index 0 gives "".
     */
    public static String getExtension(String fullPath) {
        String extension = "";
        int dot = fullPath.lastIndexOf('.');
        int sep = fullPath.lastIndexOf('/');

        if (dot > 0) {
            if((sep < dot) && (dot < fullPath.length()))
                extension = fullPath.substring(dot + 1);
        }
        return extension;
    }

    /**
     * The first pair fixes V at runtime: later values must be instances of the first value's
     * class, so asMap("a", 1, "b", 2) works while a String or null value throws "Wrong value
     * type".
     */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> asMap(String key, V value, Object... args) {
        Map<String, V> map = new HashMap<String, V>();
        if (key != null && value != null) {
            map.put(key, value);
        } else {
            throw new IllegalArgumentException("Null 1st pair");
        }
        if (args.length%2 != 0)
            throw new IllegalArgumentException("Odd number of arguments");

        String pairKey = null;

        int argIdx = -1;
        for (Object arg: args)
            switch (++argIdx%2) {
            case 0:
                if (arg == null)
                    throw new IllegalArgumentException("Null key value");

                if (arg instanceof String) {
                    pairKey = (String)arg;
                } else {
                    throw new IllegalArgumentException("Not string key");
                }
                break;
            case 1:
                if (value.getClass().isInstance(arg))
                    map.put(pairKey, (V)arg);
                else
                    throw new IllegalArgumentException("Wrong value type");
                break;
            }
        return map;
    }

    /**
     * Returns the first of values, in argument order, that c contains, or null when none match or
     * c is null.
     */
    public final static String findValue(Collection<String> c, String... values) {
        if (c != null) {
            for (String value : values) {
                if (c.contains(value))
                    return value;
            }
        }
        return null;
    }

    /**
     * If value is absent, returns the closest neighbour above it when higher is true and below it
     * otherwise: for {1, 5, 9} and 4 that is 5 or 1. With only one side present that side wins (10
     * gives 9), and an empty collection gives Integer.MIN_VALUE.
     */
    public final static int findValue(Collection<Integer> c, int value, boolean higher) {
        if (c != null) {
            if (!c.contains(value)) {
                int lowest = Integer.MIN_VALUE;
                int nearest = Integer.MAX_VALUE;

                for (int i: c) {
                    if ((i > value) && (i < nearest)) {
                        nearest = i;
                    } else if ((i < value) && (i > lowest)) {
                        lowest = i;
                    }
                }
                if (nearest == Integer.MAX_VALUE) {
                    return lowest;
                } else if (lowest == Integer.MIN_VALUE) {
                    return nearest;
                }
                return higher ? nearest : lowest;
            }
        }
        return value;
    }

    /**
     * Looks for "lib" + path + ".so" in the app's native library directory and falls back to the
     * bare path when that file is absent.
     */
    public static String libExecFullPath(String path) {
        File file = new File(StaticApplication.getContext().getApplicationInfo().nativeLibraryDir,
                               "lib" + path + ".so");
        return file.exists() ? file.toString() : path;
    }

    /**
     * Splits on runs of non-word characters or underscores and capitalises each part:
     * "hello_world-FOO" gives "HelloWorldFoo", and null gives "null".
     */
    public static String toLiteral(String s) {
        StringBuilder result = new StringBuilder();
        if (s != null) {
            String[] parts = s.split("(\\W|_)+");
            for (int i = 0; i < parts.length; i++) {
                final String part = parts[i];
                if (!part.isEmpty()) {
                    result.append(part.substring(0, 1).toUpperCase());
                    result.append(part.substring(1).toLowerCase());
                }
            }
        } else {
            result.append("null");
        }
        return result.toString();
    }

    /**
     * Little-endian over at most the first 8 bytes, each masked unsigned: {0x01, 0x02} gives
     * 0x0201 = 513.
     */
    public static long bytesToInt(byte [] bytes) {
        long num = 0;
        int i, len = Math.min(8, bytes.length);
        for (i=0; i<len; i++)
            num += ((long) (bytes[i] & 0xFF)) << (i*8);
        return num;
    }

    /**
     * Interruption is swallowed, so the thread may wake early and its interrupt flag stays
     * cleared.
     */
    public static void sleep(long msec) {
        try {
            Thread.sleep (msec);
        } catch (Exception e) {}
    }

    /**
     * Tokens are separated by non-word characters and parsed base 16: "0a ff 1" gives {0x0a, 0xff,
     * 0x01}. An empty token, as after a leading separator, leaves 0 in its slot, and null or empty
     * input returns null.
     */
    public static byte[] hexStringToBytes(String hexString) {
        byte[] result = null;
        if ((hexString != null) && (!hexString.isEmpty())) {
            final String[] items = hexString.split("\\W+");
            result = new byte[items.length];
            for (int i = 0; i < items.length; i++) {
                final String item = items[i];
                if (!item.isEmpty()) {
                    result[i] = (byte)(Integer.parseInt(item, 16) & 0xFF);
                }
            }
        }
        return result;
    }

    public static byte[][] hexStringsToBytes(List<String> hexStrings) {
        byte[][] result = new byte [hexStrings.size()][];
        int i;
        for (i = 0; i < hexStrings.size(); i++) {
            result[i] = hexStringToBytes(hexStrings.get(i));
        }
        return result;
    }

    /**
     * Packs the lowest n decimal digits of num, two per byte with the high digit in the high
     * nibble, most significant byte first; higher digits are dropped.
     */
    public static byte [] toBCD(long num, int n) { 

        int byteArrSize, extraDigit;

        if (n < 1)
            n = 1;

        byteArrSize = (n % 2 == 0) ? n / 2 : (n + 1) / 2;
        extraDigit = (n % 2 == 0) ? 0 : 1;
        byte [] bytes = new byte [byteArrSize];

        // Digits are stored least significant first: for 1234 with n=4, bytes becomes {0x34, 0x12}
        // before reversal. With odd n the last digit gets a byte alone, so 123 with n=3 gives
        // {0x23, 0x01}.
        for (int i=0; i<n; i++) { 
            byte digit = (byte)(num % 10);
            num /= 10;

            if ((extraDigit == 1) && (i == (n-1)))
                bytes[i/2] = digit;
            else if (i % 2 == 0)
                bytes[i/2] = digit;
            else
                bytes[i/2] |= (byte)(digit << 4);
        }
        // Reverses to big-endian: {0x34, 0x12} becomes {0x12, 0x34} and {0x23, 0x01} becomes
        // {0x01, 0x23}.
        for (int i = 0; i < byteArrSize / 2; ++i) {
            byte tmp = bytes[i];
            bytes[i] = bytes[byteArrSize - i - 1];
            bytes[byteArrSize - i - 1] = tmp; 
        }
        return bytes;
    }
    /**
     * An empty array gives an empty string, which Long.valueOf rejects with NumberFormatException.
     */
    public static long BCDtoDecimal(byte [] bytes) {
        String bcdStr = BCDtoString(bytes);
        return Long.valueOf(bcdStr);
    }
    /**
     * Each nibble prints as its decimal value, so 0x12 gives "12", but a nibble above 9 prints two
     * characters: 0xAB gives "1011".
     */
    public static String BCDtoString(byte b) {
        return (((b & 0xF0) >>> 4) & 0x0F) + "" + (b & 0x0F);
    }

    public static String BCDtoString(byte [] bytes) {
        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 0; i < bytes.length; i++)
            sb.append(BCDtoString(bytes[i]));
        return sb.toString();
    }

    /**
     * The same reference, including both null, counts as equal; only the first len bytes are
     * compared, and an array shorter than len fails.
     */
    public static boolean compareByteArrays(byte[] arr1, byte[] arr2, int len) {
        if (arr1 == arr2)
            return true;
        if ((arr1 == null) || (arr2 == null))
             return false;
        if ((arr1.length < len) || (arr2.length < len))
             return false;
        for (int i = 0; i < len; i++)
            if (arr1[i] != arr2[i])
                return false;
        return true;
    }

    public static String escapeQuotes(String s) {
        // quoteReplacement keeps the backslash literal, since replaceAll would otherwise read it
        // as an escape in the replacement.
        return s.replaceAll("\"", Matcher.quoteReplacement("\\\""));
    }

    /**
     * Integer.decode accepts "0x1F" and "#1F" as hex and a leading 0 as octal, so "010" gives 8;
     * unparsable or null input returns def.
     */
    public static int stringToInt(String s, int def) {
        int result = def;

        if (s != null) {
            try {
                result = Integer.decode(s.trim());
            } catch (NumberFormatException ex) {}
        }
        return result;
    }
    /**
     * Only null, blank, "0" and "false" in any case give false; any other text, such as "no",
     * gives true.
     */
    public static boolean stringToBoolean(String s) {
        boolean bool = false;

        if (s != null) {
            s = s.trim().toLowerCase();
            if (!s.isEmpty() && !"0".equals(s) && !"false".equals(s)) {
                bool = true;
            }
        }
        return bool;
    }
    /**
     * Null input gives 0, but a parse failure still returns GMT_OFFSET_MS, because the offset is
     * added to the default time of 0.
     */
    public static long dateStringToTStamp(String s, DateFormat df) {
        if (s == null)
            return 0;
        s = s.trim();
        long time = 0;
        try {
            time = df.parse(s).getTime();
        } catch (ParseException e) {}
        return time + GMT_OFFSET_MS;
    }

    private static final long[] POWERS_OF_10 = {
      1, 10, 100, 1000, 10000, 100000,
      1000000, 10000000, 100000000, 1000000000,
      10000000000L, 100000000000L, 1000000000000L,
      10000000000000L, 100000000000000L, 1000000000000000L,
      10000000000000000L, 100000000000000000L, 1000000000000000000L};
    /**
     * Exponents above 18 are clamped to 10^18, the largest power that fits in a long; a negative
     * exp throws ArrayIndexOutOfBoundsException.
     */
    public static long pow10(int exp) {
        exp = Math.min(exp, POWERS_OF_10.length - 1);
        return POWERS_OF_10[exp];
    }

    /**
     * Replaces the five predefined XML entities; '&' becomes "&amp;" one character at a time, so
     * existing entities are escaped again.
     */
    public static String escapeXml(String str) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            final char ch = str.charAt(i);
            switch (ch) {
            case '<':
                builder.append("&lt;");
                break;
            case '>':
                builder.append("&gt;");
                break;
            case '\"':
                builder.append("&quot;");
                break;
            case '\'':
                builder.append("&apos;");
                break;
            case '&':
                builder.append("&amp;");
                break;
            default:
                builder.append(ch);
                break;
            }
        }
        return builder.toString();
    }
    /**
     * A single pass with no re-scan, so "&amp;lt;" becomes "&lt;" rather than "<".
     */
    public static String unescapeXML(String str) {
        StringBuilder builder = new StringBuilder(str.length());
        for (int i = 0, length = str.length(); i < length;) {
            char ch = str.charAt(i);
            if (ch == '&') {
                if (str.startsWith("&amp;", i)) {
                    ch = '&';
                    i += 5;
                } else if (str.startsWith("&apos;", i)) {
                    ch = '\'';
                    i += 6;
                } else if (str.startsWith("&quot;", i)) {
                   ch = '\"';
                   i += 6;
               } else if (str.startsWith("&lt;", i)) {
                    ch = '<';
                    i += 4;
                } else if (str.startsWith("&gt;", i)) {
                    ch = '>';
                    i += 4;
                } else {
                    // unknown entity: the '&' is dropped
                    i++;
                    continue;
                }
                builder.append(ch);
            } else {
                builder.append(ch);
                i++;
            }
        }
        return builder.toString();
    }

    /**
     * Orders by natural String order of the keys, which is case-sensitive, so "B" sorts before
     * "a"; a null key would make compareTo throw.
     */
    static class EntryKeyComparator implements Comparator<Map.Entry<String,?>> {
        public int compare(Map.Entry<String, ?> obj1, Map.Entry<String, ?> obj2) {
            return obj1.getKey().compareTo(obj2.getKey());
        }
    }
}
