/*
 * Keeps six app-private SQLite databases in static fields and creates, resets and closes their
 * tables for the rest of the app. openAll opens every database and creates all tables, counted by
 * openRefCount so that each call needs a matching releaseAll before anything closes. The lock and
 * password databases can also be held alone through acquire and release pairs with their own
 * counters, and while swipeDb is open those releases leave them open. Reset methods other than
 * resetAll and resetPasswords drop tables and recreate them at once, so callers must already have
 * the matching databases open.
 */
package app.gl.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import g.app.gl.home.ErrorLogger;

public final class DatabaseManager {

    /**
     * Serves as the marker for all databases being open: openAll and resetAll open it together
     * with the rest, and resetAll and the lock and password release methods check it.
     */
    public static SQLiteDatabase swipeDb;
    public static SQLiteDatabase viewDb;
    public static SQLiteDatabase passwordDb;
    public static SQLiteDatabase lockDb;
    public static SQLiteDatabase hideDb;
    public static SQLiteDatabase folderDb;
    public static final DatabaseManager INSTANCE = new DatabaseManager();
    /**
     * Counts acquirePasswordDb calls not yet matched by releasePasswordDb; lockRefCount does the
     * same for the lock database.
     */
    private static int passwordRefCount;
    private static int lockRefCount;
    /**
     * Counts openAll calls not yet matched by releaseAll.
     */
    private static int openRefCount;

    private DatabaseManager() {
    }

    /**
     * drawer_edit_table lives in viewDb but is also reset by resetFolderTables, so it is created
     * from both paths.
     */
    private static void createDrawerEditTable() {
        viewDb.execSQL("CREATE TABLE IF NOT EXISTS drawer_edit_table(pname VARCHAR,cname VARCHAR,icon BLOB,label VARCHAR);");
    }

    private static void createFolderTables() {
        folderDb.execSQL("CREATE TABLE IF NOT EXISTS folder(id INTEGER,name VARCHAR);");
        folderDb.execSQL("CREATE TABLE IF NOT EXISTS folderapps(id INTEGER,pname VARCHAR,cname VARCHAR,position INTEGER DEFAULT 0);");
    }

    private static void createLockTables() {
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS lockedapps(name VARCHAR);");
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS locked(no NUMBER);");
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS owner(no NUMBER);");
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS forgot(id NUMBER,question VARCHAR);");
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS forgotans(answer VARCHAR);");
    }

    private static void createPasswordTables() {
        passwordDb.execSQL("CREATE TABLE IF NOT EXISTS password(type NUMBER,no VARCHAR);");
        passwordDb.execSQL("CREATE TABLE IF NOT EXISTS passwordhide(type NUMBER,no VARCHAR);");
        passwordDb.execSQL("CREATE TABLE IF NOT EXISTS passwordpattern(hidep NUMBER,vibra NUMBER);");
        passwordDb.execSQL("CREATE TABLE IF NOT EXISTS augutils(name VARCHAR,value VARCHAR);");
        passwordDb.execSQL("CREATE TABLE IF NOT EXISTS theme(adaptive NUMBER,thme NUMBER,bottom NUMBER);");
    }

    private static void createSwipeTables() {
        swipeDb.execSQL("CREATE TABLE IF NOT EXISTS swipe(type VARCHAR,pname VARCHAR,cname VARCHAR);");
    }

    private static void createViewTables() {
        viewDb.execSQL("CREATE TABLE IF NOT EXISTS drag_drop_table(id NUMBER,pageid NUMBER,x NUMBER,y NUMBER,spanx NUMBER,spany NUMBER,pname VARCHAR,cname VARCHAR,label VARCHAR,current_icon BLOB,icon BLOB,intent VARCHAR,wiid NUMBER);");
        viewDb.execSQL("CREATE TABLE IF NOT EXISTS drag_drop_folder_table(id NUMBER);");
        viewDb.execSQL("CREATE TABLE IF NOT EXISTS page_table(pageid NUMBER);");
        viewDb.execSQL("CREATE TABLE IF NOT EXISTS app_cache_table(pname VARCHAR,cname VARCHAR,icon BLOB,default_icon BLOB,label VARCHAR,special VARCHAR);");
        createDrawerEditTable();
    }

    /**
     * Needs folderDb and viewDb already open; drawer edits are dropped along with the folder
     * tables, and all three come back empty.
     */
    public static void resetFolderTables() {
        folderDb.execSQL("DROP TABLE IF EXISTS folder");
        folderDb.execSQL("DROP TABLE IF EXISTS folderapps");
        viewDb.execSQL("DROP TABLE IF EXISTS drawer_edit_table");
        createFolderTables();
        createDrawerEditTable();
    }

    /**
     * Drops tables without recreating them; the next openAll recreates them through CREATE TABLE
     * IF NOT EXISTS. app_cache_table is kept, and the password, lockedapps and forgot tables are
     * dropped only when drawerDatabase is true.
     */
    public static void resetAll(Context mContext, boolean drawerDatabase) {
        // databases opened here are closed again at the end
        int openedHere = swipeDb == null || !swipeDb.isOpen() ? 1 : 0;
        // Only swipeDb is checked; the other five are assumed to be open or closed with it, as
        // openAll and releaseAll handle all six together.
        if (openedHere == 1) {
            swipeDb = mContext.openOrCreateDatabase("SwipeDB", Context.MODE_PRIVATE, null);
            viewDb = mContext.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null);
            passwordDb = mContext.openOrCreateDatabase("PasswordDB", Context.MODE_PRIVATE, null);
            hideDb = mContext.openOrCreateDatabase("HideDB", Context.MODE_PRIVATE, null);
            lockDb = mContext.openOrCreateDatabase("LockDB", Context.MODE_PRIVATE, null);
            folderDb = mContext.openOrCreateDatabase("FlDB", Context.MODE_PRIVATE, null);
        }

        swipeDb.execSQL("DROP TABLE IF EXISTS swipe");
        hideDb.execSQL("DROP TABLE IF EXISTS hide");
        folderDb.execSQL("DROP TABLE IF EXISTS folder");
        folderDb.execSQL("DROP TABLE IF EXISTS folderapps");
        viewDb.execSQL("DROP TABLE IF EXISTS drag_drop_table");
        viewDb.execSQL("DROP TABLE IF EXISTS drag_drop_folder_table");
        viewDb.execSQL("DROP TABLE IF EXISTS page_table");
        viewDb.execSQL("DROP TABLE IF EXISTS drawer_edit_table");
        passwordDb.execSQL("DROP TABLE IF EXISTS passwordpattern");
        passwordDb.execSQL("DROP TABLE IF EXISTS augutils");
        passwordDb.execSQL("DROP TABLE IF EXISTS theme");
        passwordDb.execSQL("DROP TABLE IF EXISTS passwordhide");
        lockDb.execSQL("DROP TABLE IF EXISTS locked");
        lockDb.execSQL("DROP TABLE IF EXISTS owner");
        if (drawerDatabase) {
            passwordDb.execSQL("DROP TABLE IF EXISTS password");
            lockDb.execSQL("DROP TABLE IF EXISTS lockedapps");
            lockDb.execSQL("DROP TABLE IF EXISTS forgot");
            lockDb.execSQL("DROP TABLE IF EXISTS forgotans");
        }
        // releaseAll decrements openRefCount; with no openAll outstanding the count is at most
        // zero, so all six close and the count resets to zero.
        if (openedHere == 1) {
            releaseAll();
        }
    }

    /**
     * app_cache_table and drawer_edit_table are not dropped, so createViewTables leaves their rows
     * and only the three layout tables come back empty.
     */
    public static void resetViewTables() {
        viewDb.execSQL("DROP TABLE IF EXISTS drag_drop_table");
        viewDb.execSQL("DROP TABLE IF EXISTS drag_drop_folder_table");
        viewDb.execSQL("DROP TABLE IF EXISTS page_table");
        createViewTables();
    }

    /**
     * Clears stored passwords and locked apps; execSQL throws SQLException if these tables have
     * not been created yet.
     */
    public static void resetPasswords(Context mContext) {
        int openedHere = passwordDb == null || !passwordDb.isOpen() ? 1 : 0;
        if (openedHere == 1) {
            passwordDb = mContext.openOrCreateDatabase("PasswordDB", Context.MODE_PRIVATE, null);
            lockDb = mContext.openOrCreateDatabase("LockDB", Context.MODE_PRIVATE, null);
        }
        passwordDb.execSQL("DELETE FROM password");
        lockDb.execSQL("DELETE FROM lockedapps");
        lockDb.execSQL("DELETE FROM locked");
        // Leaves locked with exactly one row, holding 0.
        lockDb.execSQL("INSERT INTO locked VALUES(0);");
        if (openedHere == 1) {
            closeDb(passwordDb);
            closeDb(lockDb);
        }
    }

    /**
     * Only lockedapps is dropped; createLockTables recreates it empty, while IF NOT EXISTS leaves
     * the other four lock tables and their rows untouched.
     */
    public static void resetLockTables() {
        lockDb.execSQL("DROP TABLE IF EXISTS lockedapps");
        createLockTables();
    }

    public static void resetSwipeTables() {
        swipeDb.execSQL("DROP TABLE IF EXISTS swipe");
        createSwipeTables();
    }

    public static void releaseAll() {
        // Example: two openAll calls give a count of 2; the first releaseAll leaves 1 and returns,
        // and the second reaches 0 and closes all six.
        if (--openRefCount > 0) {
            return;
        }
        // Brings a count driven below zero by extra releases back to zero, so a later openAll
        // starts from one.
        openRefCount = 0;
        closeDb(swipeDb);
        closeDb(viewDb);
        closeDb(passwordDb);
        closeDb(lockDb);
        closeDb(hideDb);
        closeDb(folderDb);
    }

    /**
     * A null db throws NullPointerException inside the try, which is caught and logged like a
     * close failure.
     */
    public static void closeDb(SQLiteDatabase db) {
        try {
            if (db.isOpen())
                db.close();
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logException(e);
        }
    }

    /**
     * Example: two acquireLockDb calls give a count of 2; the first release leaves 1 and returns,
     * and the second reaches 0 and closes unless swipeDb is open.
     */
    public static void releaseLockDb() {
        // stays open while all databases are held open
        if (--lockRefCount > 0 || swipeDb != null && swipeDb.isOpen())
            return;
        // Brings a count driven below zero by extra releases back to zero.
        lockRefCount = 0;
        closeDb(lockDb);
    }

    /**
     * Same counting as releaseLockDb, applied to passwordRefCount and passwordDb.
     */
    public static void releasePasswordDb() {
        // stays open while all databases are held open
        if (--passwordRefCount > 0 || swipeDb != null && swipeDb.isOpen())
            return;
        passwordRefCount = 0;
        closeDb(passwordDb);
    }

    public static SQLiteDatabase getFolderDb() {
        return folderDb;
    }

    public static SQLiteDatabase getHideDb() {
        return hideDb;
    }

    public static SQLiteDatabase getLockDb() {
        return lockDb;
    }

    public static SQLiteDatabase getPasswordDb() {
        return passwordDb;
    }

    public static SQLiteDatabase getSwipeDb() {
        return swipeDb;
    }

    public static SQLiteDatabase getViewDb() {
        return viewDb;
    }

    /**
     * Calls openOrCreateDatabase for all six without checking whether they are already open; IF
     * NOT EXISTS keeps existing tables and rows.
     */
    public static void openAll(Context mContext) {
        openRefCount++;
        swipeDb = mContext.openOrCreateDatabase("SwipeDB", Context.MODE_PRIVATE, null);
        viewDb = mContext.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null);
        passwordDb = mContext.openOrCreateDatabase("PasswordDB", Context.MODE_PRIVATE, null);
        hideDb = mContext.openOrCreateDatabase("HideDB", Context.MODE_PRIVATE, null);
        lockDb = mContext.openOrCreateDatabase("LockDB", Context.MODE_PRIVATE, null);
        folderDb = mContext.openOrCreateDatabase("FlDB", Context.MODE_PRIVATE, null);
        // The hide table is created only here, so after resetAll it exists again only once openAll
        // runs.
        hideDb.execSQL("CREATE TABLE IF NOT EXISTS hide(name VARCHAR,cla VARCHAR);");
        createSwipeTables();
        createFolderTables();
        createLockTables();
        createPasswordTables();
        createViewTables();
    }

    /**
     * The counter rises even when lockDb is already open, so each call needs one releaseLockDb;
     * tables are created only when this call opens the database.
     */
    public static void acquireLockDb(Context mContext) {
        lockRefCount++;
        if (lockDb != null && lockDb.isOpen())
            return;
        lockDb = mContext.openOrCreateDatabase("LockDB", Context.MODE_PRIVATE, null);
        createLockTables();
    }

    /**
     * Counts like acquireLockDb, for passwordDb and the password tables.
     */
    public static void acquirePasswordDb(Context mContext) {
        passwordRefCount++;
        if (passwordDb != null && passwordDb.isOpen())
            return;
        passwordDb = mContext.openOrCreateDatabase("PasswordDB", Context.MODE_PRIVATE, null);
        createPasswordTables();
    }

    /**
     * Not counted: once open, viewDb stays open until releaseAll closes it.
     */
    public static void openViewDb(Context mContext) {
        if (viewDb != null && viewDb.isOpen())
            return;
        viewDb = mContext.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null);
        createViewTables();
    }

}
