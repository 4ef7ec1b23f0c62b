/*
 * Gives the log folder under the app's files folder, creating it when absent.
 */
package ru.talriria.util;

import java.io.File;

/**
 * Paths class: the app's folders.
 */
public class Paths {
    public static File getLogDir() {
        File dir = new File(StaticApplication.getContext().getFilesDir(), "log");
        dir.mkdirs();
        return dir;
    }
}
