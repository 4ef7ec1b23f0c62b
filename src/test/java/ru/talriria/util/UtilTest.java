/*
 * Fixes the expected behaviour of the Util helpers by example: hex and BCD conversion, number,
 * boolean and date parsing, list lookups, asMap's argument checks, XML escaping, file I/O, running
 * a process and printing a map. Each test feeds in edge cases such as empty, null, malformed or
 * over-long input. It then states the result or exception that must come out.
 */
package ru.talriria.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void hexAndBcd() {
        byte[] bytes = {0x0a, (byte) 0xff};
        assertEquals("0aff", Util.hexString(bytes));
        assertEquals("0x0a, 0xff, ", Util.hexBytes(bytes));
        // toBCD packs two digits per byte from the right and keeps only the low digits that fit.
        // Asked for 3 digits, 123 is padded to 0123. Asked for 4 digits, 12345678 keeps only 5678.
        assertArrayEquals(new byte[] {0x01, 0x23}, Util.toBCD(123, 3));
        assertArrayEquals(new byte[] {0x56, 0x78}, Util.toBCD(12345678, 4));
        assertEquals(12345, Util.BCDtoDecimal(new byte[] {0x01, 0x23, 0x45}));
        assertThrows(NumberFormatException.class, () -> Util.BCDtoDecimal(new byte[0]));
    }

    @Test
    public void bytesToIntAndHexStringToBytes() {
        assertEquals(513, Util.bytesToInt(new byte[] {1, 2}));
        // Bytes are read little-endian, so {1, 2} gives 1 + 2*256 = 513. Here 0x80 in the eighth
        // byte lands in the sign bit, and the ninth byte leaves no trace in the long.
        assertEquals(-128L << 56, Util.bytesToInt(new byte[] {0, 0, 0, 0, 0, 0, 0, (byte) 0x80, 9}));
        // Colons and spaces separate tokens, and 1ff yields the single byte 0xff. A leading space
        // yields an extra zero byte, and an empty string gives null.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff, 0x10}, Util.hexStringToBytes("0a:1ff 10"));
        assertArrayEquals(new byte[] {0, 0x0a}, Util.hexStringToBytes(" 0a"));
        assertNull(Util.hexStringToBytes(""));
        assertThrows(NumberFormatException.class, () -> Util.hexStringToBytes("0g"));
    }

    @Test
    public void parsesStrings() throws Exception {
        assertEquals(Arrays.asList("a", "b"), Util.commaSeparated("a, ,b,"));
        // The parser trims spaces and accepts 0x for hex, and a leading zero makes the number
        // octal, so 010 is 8. Trailing junk or null gives the default.
        assertEquals(31, Util.stringToInt(" 0x1f ", -1));
        assertEquals(8, Util.stringToInt("010", -1));
        assertEquals(-1, Util.stringToInt("12a", -1));
        assertEquals(-1, Util.stringToInt(null, -1));
        // "no" counts as true here. FALSE in any case with spaces around it, "0", blank and null
        // all count as false.
        assertTrue(Util.stringToBoolean("no"));
        assertFalse(Util.stringToBoolean(" FALSE "));
        assertFalse(Util.stringToBoolean("0"));
        assertFalse(Util.stringToBoolean(" "));
        assertFalse(Util.stringToBoolean(null));
        // Surrounding spaces are trimmed, and the parsed instant is expected to be shifted by
        // GMT_OFFSET_MS.
        assertEquals(Util.DATE_FORMAT_ISO.parse("2020-01-01T12:00:00.000Z").getTime() + Util.GMT_OFFSET_MS,
                Util.dateStringToTStamp(" 2020-01-01T12:00:00.000Z ", Util.DATE_FORMAT_ISO));
    }

    @Test
    public void findValue() {
        List<String> names = Arrays.asList("a", "b");
        // The candidates are checked in argument order, and the first one present in the list is
        // returned. If none is present, or the list is null, the result is null.
        assertEquals("b", Util.findValue(names, "x", "b", "a"));
        assertNull(Util.findValue(names, "x"));
        assertNull(Util.findValue(null, "a"));
        List<Integer> c = Arrays.asList(1, 5, 9);
        // For numbers, true picks the nearest element at or above the target and false the nearest
        // at or below. An exact match wins, and a target past either end clamps to the end
        // element. A null list returns the target itself.
        assertEquals(9, Util.findValue(c, 6, true));
        assertEquals(5, Util.findValue(c, 6, false));
        assertEquals(5, Util.findValue(c, 5, true));
        assertEquals(9, Util.findValue(c, 10, true));
        assertEquals(1, Util.findValue(c, 0, false));
        assertEquals(6, Util.findValue(null, 6, true));
    }

    @Test
    public void asMapAndItsErrors() {
        Map<String, Integer> expected = new HashMap<>();
        expected.put("a", 1);
        expected.put("b", 2);
        assertEquals(expected, Util.asMap("a", 1, "b", 2));
        // Each kind of bad argument list has its own message. The cases are a null first value, an
        // odd count, a null or non-string later key, and a value whose type differs from the first
        // value's.
        assertEquals("Null 1st pair", asMapError("a", null));
        assertEquals("Odd number of arguments", asMapError("a", 1, "b"));
        assertEquals("Null key value", asMapError("a", 1, null, 2));
        assertEquals("Not string key", asMapError("a", 1, 3, 2));
        assertEquals("Wrong value type", asMapError("a", 1, "b", "2"));
    }

    private static String asMapError(String key, Object value, Object... args) {
        return assertThrows(IllegalArgumentException.class, () -> Util.asMap(key, value, args)).getMessage();
    }

    @Test
    public void escapesXml() {
        String text = "<a href=\"x\">'&'</a>";
        String escaped = "&lt;a href=&quot;x&quot;&gt;&apos;&amp;&apos;&lt;/a&gt;";
        assertEquals(escaped, Util.escapeXml(text));
        assertEquals(text, Util.unescapeXML(escaped));
        // An unknown entity such as &nbsp; comes back with only its ampersand dropped.
        assertEquals("anbsp;b", Util.unescapeXML("a&nbsp;b"));
    }

    @Test
    public void writesAndReadsFiles() throws Exception {
        File f = mTmp.newFile();
        // Cyrillic text must round-trip unchanged. readFileLines drops line ends, and a limit of 0
        // reads every line while 2 stops after two.
        assertTrue(Util.writeFile(f, "один\ntwo\nthree\n"));
        assertEquals("один\ntwo\nthree\n", Util.readFile(f));
        assertEquals(Arrays.asList("один", "two", "three"), Util.readFileLines(f, 0));
        assertEquals(Arrays.asList("один", "two"), Util.readFileLines(f, 2));
    }

    @Test
    public void execMergesStderrAndReportsFailure() {
        // stderr is merged into the output after stdout. A command that cannot start returns the
        // exception text instead of throwing.
        assertEquals("out\nerr\n", Util.exec("sh", "-c", "echo out; echo err >&2"));
        assertTrue(Util.exec("/nonexistent/cmd").startsWith("java.io.IOException"));
    }

    @Test
    public void mapToStringSortsKeys() {
        Map<String, Object> map = new HashMap<>();
        map.put("b", 2);
        map.put("a", null);
        // Keys come out sorted, one "key = value" per line, and a null value is printed as null.
        assertEquals("a = null\nb = 2\n", Util.mapToString(map));
    }
}
