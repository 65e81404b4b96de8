/*
 * Holds a shared directory path, built from the platform file separator, readable through getPath.
 */
package app.gl.database;

import java.io.File;

public final class DataDirectory {
    public static final DataDirectory INSTANCE = new DataDirectory();
    public static String path = File.separator + "geshome";

    private DataDirectory() {
    }

    public static String getPath() {
        return path;
    }
}
