/*
 * FolderSettingsBackup reads this to fit folder sizes to getScreenWidth when the screen sizes
 * differ.
 */
package app.backup;

/**
 * This device's screen size, and whether the backup being restored was made on a screen of the
 * same size.
 */
public interface ScreenInfo {
    int getScreenHeight();

    boolean isSameScreenSize();

    int getScreenWidth();
}
