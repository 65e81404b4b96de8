/*
 * Checks DatabaseManager's open, release and reset calls against the six databases it exposes, and
 * the label comparator used for sorting. openAll runs before any database field is read. The reset
 * test relies on the handles closing only once every hold is released.
 */
package app.gl.database

import g.app.gl.home.FolderItem
import g.app.gl.home.LabelComparator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseManagerTest {
    @Test
    fun openAllCreatesEveryTable() {
        DatabaseManager.openAll(RuntimeEnvironment.getApplication())
        val tables = HashSet<String>()
        for (db in listOf(DatabaseManager.swipeDb, DatabaseManager.viewDb, DatabaseManager.passwordDb,
                DatabaseManager.lockDb, DatabaseManager.hideDb, DatabaseManager.folderDb)) {
            // sqlite_master lists each database's tables. Names from all six go into one set, so
            // the check does not depend on which database holds which table.
            val cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)
            while (cursor.moveToNext()) tables.add(cursor.getString(0))
            cursor.close()
        }
        assertTrue(tables.containsAll(listOf("swipe", "drag_drop_table", "page_table", "drag_drop_folder_table",
            "drawer_edit_table", "app_cache_table", "password", "passwordhide", "passwordpattern", "augutils", "theme",
            "lockedapps", "locked", "owner", "forgot", "forgotans", "hide", "folder", "folderapps")))
    }

    /** With every hold released, the resets open the databases again and clear them. */
    @Test
    fun resetsReopenReleasedDatabases() {
        val app = RuntimeEnvironment.getApplication()
        DatabaseManager.openAll(app)
        DatabaseManager.lockDb.execSQL("INSERT INTO lockedapps VALUES('com.example.mail')")
        DatabaseManager.swipeDb.execSQL("INSERT INTO swipe VALUES('swipedown','com.example.mail','com.example.mail.Inbox')")
        // Home starts of earlier tests hold them too.
        while (DatabaseManager.swipeDb.isOpen) DatabaseManager.releaseAll()
        DatabaseManager.resetPasswords(app)
        DatabaseManager.resetAll(app, false)
        DatabaseManager.openAll(app)
        for ((db, table) in listOf(DatabaseManager.lockDb to "lockedapps", DatabaseManager.swipeDb to "swipe"))
            // Once reopened, both tables written above hold no rows; use closes each cursor after
            // counting.
            assertEquals(0, db.rawQuery("SELECT * FROM $table", null).use { it.count })
    }

    @Test
    fun labelsSortIgnoringCase() {
        val apps = listOf("beta", "Alpha", "gamma", "Delta").map { FolderItem().apply { label = it } }
        // Case is ignored, so "beta" sorts between "Alpha" and "Delta".
        assertEquals(listOf("Alpha", "beta", "Delta", "gamma"), apps.sortedWith(LabelComparator).map { it.label })
    }
}
