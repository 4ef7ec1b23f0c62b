package ru.talriria.util;

import java.util.ArrayList;
import java.util.List;

/**
 * TextTable class: a text table for a paper of a given width in characters. It lays out one row
 * of one cell: format() wraps the cell's text at word boundaries to the width.
 */
public class TextTable {
    private final int mWidth;
    private final StringBuilder mText = new StringBuilder();

    /** The two flags are taken for the call's shape; a one-cell table uses neither. */
    public TextTable(int width, boolean flag1, boolean flag2) {
        mWidth = Math.max(1, width);
    }

    public TextTable tr() {
        return this;
    }

    /** Starts the cell; a one-cell table takes its text alone, not these arguments. */
    public TextTable td(String style, int span, int indent, boolean flag) {
        return this;
    }

    public TextTable cdata(String text) {
        mText.append(text);
        return this;
    }

    /** The cell's text in lines no wider than the width, joined by "\n". */
    public String format() {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : mText.toString().trim().split("\\s+")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (joined.length() <= mWidth) {
                line = joined;
                continue;
            }
            if (!line.isEmpty()) {
                lines.add(line);
            }
            // A word wider than the paper is cut.
            while (word.length() > mWidth) {
                lines.add(word.substring(0, mWidth));
                word = word.substring(mWidth);
            }
            line = word;
        }
        if (!line.isEmpty() || lines.isEmpty()) {
            lines.add(line);
        }
        return String.join("\n", lines);
    }
}
