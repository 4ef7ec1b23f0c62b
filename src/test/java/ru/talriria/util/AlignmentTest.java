/*
 * Alignment trims the text, then pads it left, centre or right to the width, with spaces or a
 * given fill. Width 0 leaves the text as it is, and longer text is cut to the width.
 */
package ru.talriria.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AlignmentTest {

    @Test
    public void padsToWidth() {
        assertEquals("ab   ", Alignment.LEFT.align(" ab", 5));
        // ab in 7 leaves 5 spaces: 2 before and 3 after.
        assertEquals("  ab   ", Alignment.CENTER.align("ab", 7));
        assertEquals("   ab", Alignment.RIGHT.align("ab ", 5));
        assertEquals("**ab**", Alignment.CENTER.align("ab", 6, "*"));
        assertEquals(" x ", Alignment.RIGHT.align(" x ", 0));
    }

    @Test
    public void longerStringIsCutThenPadded() {
        assertEquals("abcd", Alignment.LEFT.align("abcdef", 4));
        // abc def is cut to abc and a space, trimmed to abc, then padded on the left to 4.
        assertEquals(" abc", Alignment.RIGHT.align("abc def", 4));
    }
}
