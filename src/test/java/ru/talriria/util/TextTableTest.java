/*
 * Checks that a one-cell, 16-column TextTable breaks text at spaces and splits a word longer than
 * 16 characters into 16-character pieces.
 */
package ru.talriria.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextTableTest {

    @Test
    public void wrapsAtWordsAndCutsOverlongWord() {
        String line = "Milk pasteurised 3.2% 1 l x 2 Supercalifragilistic";
        String text = new TextTable(16, false, false).tr().td(null, 1, 0, false).cdata(line).format();
        assertEquals("Milk pasteurised\n3.2% 1 l x 2\nSupercalifragili\nstic", text);
    }
}
