package ru.talriria.util;

public enum Alignment
{
    LEFT,
    CENTER,
    RIGHT;

    /**
     * Выровнять s пробелами.
     *
     * @param s строка, которую необходимо выровнять
     * @param maxLength длина до которой необходимо выровнять
     * @return выровненная и сжатая строка
     */
    public String align(String s, int maxLength)
    {
        return align(s, maxLength, " ");
    }

    /**
     * Выравнивание строки заполнителем.
     *
     * @param s строка, которую необходимо выровнять
     * @param maxLength длина до которой необходимо выровнять
     * @param quants строка-заполнитель, обычно из одного пробела
     * @return выровненная и сжатая строка
     */
    public String align(String s, int maxLength, String quants)
    {
        // Zero width returns s untrimmed.
        if (s == null || maxLength == 0)
        {
            return s;
        }

        String result = s.trim();

        if (result.length() > maxLength)
        {
            result = result.substring(0, maxLength).trim();
        }

        int total = maxLength - result.length();
        int left = 0;

        if (this == CENTER)
        {
            // An odd remainder puts the extra fill on the right: "ab" at width 7 gives total 5,
            // left 2, right 3.
            left = total / 2;
        }
        else if (this == RIGHT)
        {
            left = total;
        }

        StringBuffer buffer = new StringBuffer();

        // Left padding counts quants appends rather than characters.
        for (int x = 0; x < left; x++)
        {
            buffer.append(quants);
        }

        buffer.append(result);

        // Padding stops only once the buffer reaches maxLength, so an empty quants never ends this
        // loop, and a multi-character quants can overshoot maxLength.
        while (buffer.length() < maxLength)
        {
            buffer.append(quants);
        }

        return buffer.toString();
    }
}
