package app.backup;

/**
 * Reports whether a backup is running and its progress against a total.
 */
public interface BackupStatus {
    int getProgress();

    boolean isRunning();

    int getTotal();
}
