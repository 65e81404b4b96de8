/*
 * Moves the folder appearance prefs in and out of one backup line. The private fields are a
 * working copy that every step shares. loadPrefs fills them from AppSettings.prefs, and serialize
 * writes them out in a fixed key order. deserialize overwrites the fields from the entries it
 * recognises, fits the sizes to this screen in clampValues and writes everything back in
 * savePrefs. Both public methods reload the prefs first, so nothing carries over from one call to
 * the next.
 */
package app.backup

import android.graphics.Color
import g.app.gl.home.AppSettings
import g.app.gl.home.GridSizer
import g.app.gl.home.HomeActivity
import g.app.gl.home.UnreadBadgeStyle

/**
 * Backs up and restores the folder look (the FOLDER* preferences) as the "[FOLDER]->" tag, then
 * key=value pairs joined by commas, ending in " <-[END]->". Values are ints and booleans only.
 */
class FolderSettingsBackup(private val screenInfo: ScreenInfo) {

    /**
     * Restores split entries on this; no key or value written here holds a comma, so nothing needs
     * escaping.
     */
    private val separator = ","
    private val keyValueSeparator = "="

    /**
     * These initial values only mirror the loadPrefs defaults; serialize and deserialize both call
     * loadPrefs before any field is read.
     */
    private var backColour = Color.WHITE
    private var titleColour = Color.BLACK
    private var menuColour = Color.BLACK
    /**
     * The hex literal is too large for Int, so Kotlin types it as Long; toInt keeps its low 32
     * bits, which gives a negative ARGB int.
     */
    private var iconBackColour = 0x96FFFFFF.toInt()
    private var position = 1
    private var closeOnItemClick = false
    private var columnCount = 3
    private var imageHeight = 50
    private var imageVisible = true
    private var imageHeightCurrent = 50
    private var textHeight = 20
    private var textVisible = true
    private var textSize = 10
    private var textSizeCurrent = 10
    private var textColour = Color.BLACK
    private var textWidth = 70

    // Keys
    private val backColourKey = "bkClr"
    /**
     * These keys, from bkClr down, are compared whole in deserialize, so renaming one makes
     * restores ignore that entry and keep the current pref.
     */
    private val titleColourKey = "titleClr"
    private val menuColourKey = "menuClr"
    private val iconBackColourKey = "iconBkClr"
    private val positionKey = "position"
    private val closeOnItemClickKey = "closeOnItemClick"
    private val columnCountKey = "clmnNo"
    private val imageHeightKey = "imgHeight"
    private val imageVisibleKey = "imgVisibility"
    private val imageHeightCurrentKey = "imgHeightCurrent"
    private val textHeightKey = "txtHeight"
    private val textVisibleKey = "txtVisibility"
    private val textSizeKey = "textSize"
    private val textSizeCurrentKey = "textSizeCurrent"
    private val textColourKey = "textClr"
    private val textWidthKey = "txtWidth"

    /**
     * serialize writes this first, and deserialize needs it as a prefix and ignores any string
     * that does not start with it.
     */
    fun getHeader() = "[FOLDER]->"

    fun serialize(): String {
        // Reading the prefs first makes the output the stored settings, not whatever a previous
        // deserialize left. With the defaults the text starts
        // "[FOLDER]->bkClr=-1,titleClr=-16777216,", which are Color.WHITE and Color.BLACK as
        // signed ints; booleans print as true or false.
        loadPrefs()
        return getHeader() +
                backColourKey + keyValueSeparator + backColour + separator +
                titleColourKey + keyValueSeparator + titleColour + separator +
                menuColourKey + keyValueSeparator + menuColour + separator +
                iconBackColourKey + keyValueSeparator + iconBackColour + separator +
                positionKey + keyValueSeparator + position + separator +
                closeOnItemClickKey + keyValueSeparator + closeOnItemClick + separator +
                columnCountKey + keyValueSeparator + columnCount + separator +
                imageHeightKey + keyValueSeparator + imageHeight + separator +
                imageVisibleKey + keyValueSeparator + imageVisible + separator +
                imageHeightCurrentKey + keyValueSeparator + imageHeightCurrent + separator +
                textHeightKey + keyValueSeparator + textHeight + separator +
                textVisibleKey + keyValueSeparator + textVisible + separator +
                textSizeKey + keyValueSeparator + textSize + separator +
                textSizeCurrentKey + keyValueSeparator + textSizeCurrent + separator +
                textColourKey + keyValueSeparator + textColour + separator +
                textWidthKey + keyValueSeparator + textWidth + " <-[END]->"
    }

    /**
     * Fields start from the stored prefs, so a key missing from the backup keeps its current
     * value. Keys are matched whole (the text before the first "="), never by prefix.
     */
    fun deserialize(data: String) {
        // Any other prefix returns here with nothing loaded, changed or saved.
        if (!data.startsWith(getHeader())) return
        loadPrefs()
        for (entry in data.substring(getHeader().length).split(separator)) {
            // An entry without "=" gives itself as both key and value, and an empty entry matches
            // no key, so both are skipped. Only the first "=" splits, so any later one stays in
            // the value.
            val value = entry.substringAfter(keyValueSeparator)
            // Unknown keys fall through because the when has no else branch, and a key given twice
            // keeps its last value. A non-numeric int value throws NumberFormatException out of
            // deserialize before savePrefs, so nothing is stored.
            when (entry.substringBefore(keyValueSeparator)) {
                backColourKey -> backColour = value.toInt()
                titleColourKey -> titleColour = value.toInt()
                menuColourKey -> menuColour = value.toInt()
                iconBackColourKey -> iconBackColour = value.toInt()
                positionKey -> position = value.toInt()
                // String.toBoolean is true only for "true" in any letter case, so any other text
                // turns the flag off instead of throwing.
                closeOnItemClickKey -> closeOnItemClick = value.toBoolean()
                columnCountKey -> columnCount = value.toInt()
                imageHeightKey -> imageHeight = value.toInt()
                imageVisibleKey -> imageVisible = value.toBoolean()
                imageHeightCurrentKey -> imageHeightCurrent = value.toInt()
                textHeightKey -> textHeight = value.toInt()
                textVisibleKey -> textVisible = value.toBoolean()
                textSizeKey -> textSize = value.toInt()
                textSizeCurrentKey -> textSizeCurrent = value.toInt()
                textColourKey -> textColour = value.toInt()
                textWidthKey -> textWidth = value.toInt()
            }
        }
        // The sizes are fitted before savePrefs, so only fitted values reach the prefs.
        clampValues()
        // Every field is written, including those the backup lacked; those just rewrite the value
        // loadPrefs read.
        savePrefs()
    }

    /**
     * Fits the sizes to this screen as HomeSetup and SizeSettings size folders: the screen width
     * less 16 dp, split into the folder's columns. Sizes are kept when the backup was made on a
     * screen of the same size; the current icon height and text size are only ever lowered.
     */
    private fun clampValues() {
        // On a screen of the same size the backed-up sizes are saved unchanged.
        if (screenInfo.isSameScreenSize) return
        // This call uses the restored columnCount and imageHeight, so imageHeight must not be
        // overwritten before it. Index 1 of the result caps the current icon height, and index 2
        // less 2 caps both text sizes. Indexes 3 to 5 replace the image height, text height and
        // text width.
        val sizes = GridSizer.computeDockSizes(screenInfo.screenWidth - HomeActivity.dpToPx(16), columnCount, imageHeight)
        // Example: sizes[2] of 14 gives 12, so a text size of 10 stays and 15 becomes 12; a size
        // equal to the cap stays equal.
        val maxTextSize = sizes[2] - 1 - 1
        imageHeight = sizes[3]
        textHeight = sizes[4]
        textWidth = sizes[5]
        textSize = if (maxTextSize > textSize) textSize else maxTextSize
        // The same minimum rule applies: a current icon height above sizes[1] drops to it, and a
        // lower one stays.
        imageHeightCurrent = if (sizes[1] > imageHeightCurrent) imageHeightCurrent else sizes[1]
        textSizeCurrent = if (maxTextSize > textSizeCurrent) textSizeCurrent else maxTextSize
    }

    // Defaults are those of the readers (FolderView, SizeSettings, FolderIconBitmap)
    private fun loadPrefs() {
        // Keys never stored fall back to these defaults, so a fresh install serializes the same
        // values the fields start with.
        val prefs = AppSettings.prefs
        backColour = prefs.getInt("FOLDERBACKCLR", Color.WHITE)
        titleColour = prefs.getInt("FOLDERTITLECLR", Color.BLACK)
        menuColour = prefs.getInt("FOLDERICONCOLR", Color.BLACK)
        iconBackColour = prefs.getInt("FOLDERICCLR", 0x96FFFFFF.toInt())
        position = prefs.getInt("FOLDERPOS", 1)
        closeOnItemClick = prefs.getBoolean("FOLDERCLOSEONLAUNCH", false)
        columnCount = prefs.getInt("FOLDERCLNNO", 3)
        imageHeight = prefs.getInt("FOLDERIMGHEIGHT", 50)
        imageVisible = prefs.getBoolean("FOLDERIMGVISIBLE", true)
        // The current icon height defaults to the image height just read, and the current text
        // size below defaults to textSize, so each must be read after its base value.
        imageHeightCurrent = prefs.getInt("FOLDERIMGHEIGHTCURRENT", imageHeight)
        textHeight = prefs.getInt("FOLDERTXTHEIGHT", 20)
        textVisible = prefs.getBoolean("FOLDERTXTVISIBLE", true)
        textSize = prefs.getInt("FOLDERTXTSIZE", 10)
        textSizeCurrent = prefs.getInt("FOLDERTXTSIZECURRENT", textSize)
        textColour = prefs.getInt("FOLDERTXTCLR", Color.BLACK)
        textWidth = prefs.getInt("FOLDERTXTWIDTH", 70)
    }

    private fun savePrefs() {
        // One editor carries all the keys, so they are applied together; apply updates the
        // in-memory prefs at once and writes the file in the background.
        AppSettings.prefs.edit()
            .putInt("FOLDERBACKCLR", backColour)
            .putInt("FOLDERTITLECLR", titleColour)
            .putInt("FOLDERICONCOLR", menuColour)
            .putInt("FOLDERICCLR", iconBackColour)
            .putInt("FOLDERPOS", position)
            .putBoolean("FOLDERCLOSEONLAUNCH", closeOnItemClick)
            .putInt("FOLDERCLNNO", columnCount)
            .putInt("FOLDERIMGHEIGHT", imageHeight)
            .putBoolean("FOLDERIMGVISIBLE", imageVisible)
            .putInt("FOLDERIMGHEIGHTCURRENT", imageHeightCurrent)
            .putInt("FOLDERTXTHEIGHT", textHeight)
            .putBoolean("FOLDERTXTVISIBLE", textVisible)
            .putInt("FOLDERTXTSIZE", textSize)
            .putInt("FOLDERTXTSIZECURRENT", textSizeCurrent)
            .putInt("FOLDERTXTCLR", textColour)
            .putInt("FOLDERTXTWIDTH", textWidth)
            // From the restored icon height, as HomeSetup derives it from FOLDERIMGHEIGHT
            .putInt("UNREADBADGEFOLDERRADIUS", UnreadBadgeStyle.scaleBadgeRadius(imageHeight))
            .apply()
    }
}
