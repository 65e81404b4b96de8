/*
 * Backs up and restores the home-screen gesture panel settings as one text record. encode first
 * runs loadPrefs to copy the stored preferences into the fields. It then writes them as key=value
 * entries joined by commas, after the "[HOME-GES-UI]->" prefix and before a trailing " <-[END]->".
 * parse does the reverse: it assigns each recognised entry to its field, runs clampValues to fit
 * sizes to the current screen, and then runs savePrefs to write every field back. The fields are
 * the shared state between these steps, so a key missing from a parsed record leaves that field at
 * whatever value it already held.
 */
package app.backup

import android.graphics.Color
import g.app.gl.home.AppSettings
import g.app.gl.home.GridSizer
import g.app.gl.home.HomeActivity
import g.app.gl.home.UnreadBadgeStyle

/**
 * screenInfo is read only in clampValues, for isSameScreenSize and screenWidth.
 */
class HomeGestureSettings(private val screenInfo: ScreenInfo) {

    /**
     * parse splits the whole record on this string, so a value containing a comma would be cut
     * into two entries, and the second piece would be ignored.
     */
    private val listSeparator = ","
    /**
     * parse never searches for this separator; it skips the key length plus this length, so the
     * separator must come directly after the key.
     */
    private val keyValueSeparator = "="

    /**
     * clampValues falls back to index 2 of this list and index 1 of the two size lists, and
     * loadPrefs uses the same entries as defaults, so reordering a list changes both.
     */
    private val positionOptions = listOf("top", "bottom", "fill")
    private val verticalSizeOptions = listOf("noneVertical", "smallVertical", "mediumVertical", "largeVertical")
    private val horizontalSizeOptions = listOf("noneHorizontal", "smallHorizontal", "mediumHorizontal")

    // Variables
    private var backColour = Color.TRANSPARENT
    /**
     * These starting values reach savePrefs only for keys that a parsed record leaves out, and
     * only when loadPrefs has not filled the fields first.
     */
    private var gestureColour = 0
    private var gestureWidth = 0
    private var columnCount = 0
    private var imageHeight = 0
    private var imageVisible = true
    private var imageHeightCurrent = 0
    private var textHeight = 0
    private var textVisible = true
    private var textSize = 0
    private var textSizeCurrent = 0
    private var textSizeSpecial = 0
    private var textColour = 0
    private var homeFullGesture = false
    private var horizontalGestureSearch = false
    private var gestureEnabled = true
    private var gestureOnMainHomeOnly = false
    private var closeOnItemClick = false
    private var position = "fill"
    private var verticalSize = "smallVertical"
    private var horizontalSize = "smallHorizontal"

    // Keys
    private val backColourKey = "bkClr"
    /**
     * These strings are written into every backup and matched with startsWith in parse. Changing
     * one makes older backups' entries for it go unrecognised, and those entries are then silently
     * skipped.
     */
    private val gestureColourKey = "gesColour"
    private val gestureWidthKey = "gesWidth"
    private val columnCountKey = "clmnNo"
    private val imageHeightKey = "imgHeight"
    private val imageVisibleKey = "imgVisibility"
    private val imageHeightCurrentKey = "imgHeightCurrent"
    private val textHeightKey = "txtHeight"
    private val textVisibleKey = "txtVisibility"
    private val textSizeKey = "textSize"
    private val textSizeCurrentKey = "textSizeCurrent"
    private val textSizeSpecialKey = "textSizeSpecial"
    private val textColourKey = "textClr"
    private val homeFullGestureKey = "homeFullGesture"
    private val horizontalGestureSearchKey = "specialCase"
    private val gestureEnabledKey = "gestureEnabled"
    private val gestureOnMainHomeOnlyKey = "gestureOnMainHomeOnly"
    private val positionKey = "position"
    private val verticalSizeKey = "verticalSize"
    private val horizontalSizeKey = "horizontalSize"
    private val closeOnItemClickKey = "closeOnItemClick"

    // Functions

    // This also considers the current device screen size
    fun clampValues() {
        // first, resolve the length of gesture columns
        if(screenInfo.isSameScreenSize) return

        // Reached only when the screen size differs from the backup's; otherwise every field keeps
        // the value it was loaded or parsed with.
        val screenWidth = screenInfo.screenWidth
        // The call uses imageHeight before it is overwritten. Index 1 of the result bounds the
        // text sizes, index 2 caps imageHeightCurrent, and indexes 3 and 4 replace imageHeight and
        // textHeight outright.
        val arr = GridSizer.computeFolderSizes(screenWidth, imageHeight)
        val maxItemSize = arr[1]
        // Example: if arr[1] is 30, maxSize is 28, so a textSize of 40 becomes 28 while a textSize
        // of 12 stays 12.
        val maxSize = maxItemSize - 1 - 1

        // setting image height
        imageHeight = arr[3]

        // setting text height
        textHeight = arr[4]

        // setting text size
        textSize = if (maxSize > textSize) textSize else maxSize
        // Each of these conditionals acts as a minimum; a value equal to maxSize also ends up as
        // maxSize, which is the same number.
        textSizeSpecial = if (maxSize > textSizeSpecial) textSizeSpecial else maxSize

        // Ensuring no invalid option exist
        if(!positionOptions.contains(position)) position = positionOptions[2]
        // The fallbacks are "fill", "smallVertical" and "smallHorizontal", the same values
        // loadPrefs uses when nothing is stored.
        if(!verticalSizeOptions.contains(verticalSize)) verticalSize = verticalSizeOptions[1]
        if(!horizontalSizeOptions.contains(horizontalSize)) horizontalSize = horizontalSizeOptions[1]

        // current values
        imageHeightCurrent = if (arr[2] > imageHeightCurrent) imageHeightCurrent else arr[2]
        textSizeCurrent = if (maxSize > textSizeCurrent) textSizeCurrent else maxSize
    }

    // Encode and return a string which describes present object
    fun encode(): String {
        // Every field is overwritten here, so the record reflects what is stored in preferences
        // rather than anything left over from an earlier parse.
        loadPrefs()
        // parse matches entries by key, so the order of segments here does not matter to it.
        // Booleans are written as "true" or "false", and toBoolean on the way back treats any
        // other text as false.
        return getPrefix() +
                /* General settings start */
                backColourKey + keyValueSeparator + backColour + listSeparator +
                homeFullGestureKey + keyValueSeparator + homeFullGesture + listSeparator +
                positionKey + keyValueSeparator + position + listSeparator +
                verticalSizeKey + keyValueSeparator + verticalSize + listSeparator +
                horizontalSizeKey + keyValueSeparator + horizontalSize + listSeparator +
                /* General settings end */
                /* Gesture settings start */
                gestureEnabledKey + keyValueSeparator + gestureEnabled + listSeparator +
                closeOnItemClickKey + keyValueSeparator + closeOnItemClick + listSeparator +
                gestureOnMainHomeOnlyKey + keyValueSeparator + gestureOnMainHomeOnly + listSeparator +
                gestureColourKey + keyValueSeparator + gestureColour + listSeparator +
                gestureWidthKey + keyValueSeparator + gestureWidth + listSeparator +
                horizontalGestureSearchKey + keyValueSeparator + horizontalGestureSearch + listSeparator +
                /* Gesture settings end */
                /* Column values start */
                columnCountKey + keyValueSeparator + columnCount + listSeparator +
                imageHeightKey + keyValueSeparator + imageHeight + listSeparator +
                imageVisibleKey + keyValueSeparator + imageVisible + listSeparator +
                imageHeightCurrentKey + keyValueSeparator + imageHeightCurrent + listSeparator +
                textHeightKey + keyValueSeparator + textHeight + listSeparator +
                textVisibleKey + keyValueSeparator + textVisible + listSeparator +
                textSizeKey + keyValueSeparator + textSize + listSeparator +
                textSizeCurrentKey + keyValueSeparator + textSizeCurrent + listSeparator +
                textSizeSpecialKey + keyValueSeparator + textSizeSpecial + listSeparator +
                textColourKey + keyValueSeparator + textColour + " <-[END]->"
                /* Column values end */
    }

    // Separates the parameters of the encoded string from each other
    fun getListSeparator(): String {
        // Exposes the same separator that encode joins with and parse splits on.
        return listSeparator
    }

    // KeyValueSeparator is used to separate each parameter's key from its value
    fun getKeyValueSeparator(): String {
        return keyValueSeparator
    }

    // There is initial label to identify objects of current class
    // we call the label as prefix
    // And this is the only func. which identifies the prefix
    fun getPrefix(): String {
        // parse drops exactly this many leading characters without checking them, so its input
        // must begin with this prefix.
        return "[HOME-GES-UI]->"
    }

    // This func. loads encoded values (saved in preferences) to variables
    fun loadPrefs() {
        // The preference names differ from the backup keys; the mapping between the two exists
        // only here and in savePrefs, so both must be changed together.
        backColour = AppSettings.prefs.getInt("HOMEGESBACK", 0x30000000)
        homeFullGesture = AppSettings.prefs.getBoolean("HOMEFULLGESTURE", true)
        position = AppSettings.prefs.getString("HOMEGESPOSITION", positionOptions[2])!!
        verticalSize = AppSettings.prefs.getString("HOMEGESVERTICALSIZE", verticalSizeOptions[1])!!
        horizontalSize = AppSettings.prefs.getString("HOMEGESHORIZONTALSIZE", horizontalSizeOptions[1])!!
        gestureEnabled = AppSettings.prefs.getBoolean("HOMEGESTURE", true)
        gestureOnMainHomeOnly = AppSettings.prefs.getBoolean("HOMEGESONMAINHONLY", false)
        gestureColour = AppSettings.prefs.getInt("HOMEGESCOLOUR", Color.WHITE)
        // The default width is computed at load time through HomeActivity.dpToPx.
        gestureWidth = AppSettings.prefs.getInt("HOMEGESWIDTH", HomeActivity.dpToPx(5))
        horizontalGestureSearch = AppSettings.prefs.getBoolean("HORIZONTALGESSEARCH", false)
        columnCount = AppSettings.prefs.getInt("GESCOLUMNNO", 2)
        imageHeight = AppSettings.prefs.getInt("GESIMGHEIGHT", 50)
        imageVisible = AppSettings.prefs.getBoolean("GESIMGVISIBLE", true)
        // The default here is the imageHeight loaded two lines above, so this line must run after
        // it; the same holds for textSizeCurrent and textSize.
        imageHeightCurrent = AppSettings.prefs.getInt("GESIMGHEIGHTCURRENT", imageHeight)
        textHeight = AppSettings.prefs.getInt("GESTXTHEIGHT", 20)
        textVisible = AppSettings.prefs.getBoolean("GESTXTVISIBLE", true)
        closeOnItemClick = AppSettings.prefs.getBoolean("GESCLOSEONLAUNCH", false)
        textSize = AppSettings.prefs.getInt("GESTXTSIZE", 10)
        textSizeCurrent = AppSettings.prefs.getInt("GESTXTSIZECURRENT", textSize)
        textSizeSpecial = AppSettings.prefs.getInt("GESTXTSIZESPECIAL", HomeActivity.dpToPx(10))
        textColour = AppSettings.prefs.getInt("GESTXTCLR", Color.WHITE)
    }

    // This function parses settings from the string frame we create for saving purpose
    fun parse(value: String) {
        // An input shorter than the prefix makes substring throw StringIndexOutOfBoundsException.
        val substring = value.substring(getPrefix().length)
        // remember, list separator is used to distinguish each parameter from other
        val split = substring.split(listSeparator)
        // Each entry is tested against the keys in order, and the first key it starts with wins;
        // empty or unknown entries match nothing and are ignored.
        for (i in split) {
            // Keys that begin with another key are tested first. "imgHeightCurrent" comes before
            // "imgHeight"; the other way round, "imgHeightCurrent=60" would keep "urrent=60" after
            // skipping 10 characters, and toInt would throw. For the same reason textSizeSpecial
            // and textSizeCurrent are tested before textSize.
            if (i.startsWith(backColourKey)) {
                val len = backColourKey.length + keyValueSeparator.length
                backColour = i.substring(len).toInt()
            } else if (i.startsWith(gestureColourKey)) {
                val len = gestureColourKey.length + keyValueSeparator.length
                gestureColour = i.substring(len).toInt()
            } else if (i.startsWith(gestureWidthKey)) {
                val len = gestureWidthKey.length + keyValueSeparator.length
                // Example: "gesWidth=14" skips 8 + 1 = 9 characters, leaving "14", which becomes
                // 14. Any non-integer remainder makes toInt throw NumberFormatException, which
                // ends the parse before anything is saved.
                gestureWidth = i.substring(len).toInt()
            } else if (i.startsWith(columnCountKey)) {
                val len = columnCountKey.length + keyValueSeparator.length
                columnCount = i.substring(len).toInt()
            } else if (i.startsWith(imageHeightCurrentKey)) {
                val len = imageHeightCurrentKey.length + keyValueSeparator.length
                imageHeightCurrent = i.substring(len).toInt()
            } else if (i.startsWith(imageHeightKey)) {
                val len = imageHeightKey.length + keyValueSeparator.length
                imageHeight = i.substring(len).toInt()
            } else if (i.startsWith(imageVisibleKey)) {
                val len = imageVisibleKey.length + keyValueSeparator.length
                imageVisible = i.substring(len).toBoolean()
            } else if (i.startsWith(textVisibleKey)) {
                val len = textVisibleKey.length + keyValueSeparator.length
                textVisible = i.substring(len).toBoolean()
            } else if (i.startsWith(textHeightKey)) {
                val len = textHeightKey.length + keyValueSeparator.length
                textHeight = i.substring(len).toInt()
            } else if (i.startsWith(textSizeSpecialKey)) {
                val len = textSizeSpecialKey.length + keyValueSeparator.length
                textSizeSpecial = i.substring(len).toInt()
            } else if (i.startsWith(textSizeCurrentKey)) {
                val len = textSizeCurrentKey.length + keyValueSeparator.length
                textSizeCurrent = i.substring(len).toInt()
            } else if (i.startsWith(textSizeKey)) {
                val len = textSizeKey.length + keyValueSeparator.length
                textSize = i.substring(len).toInt()
            } else if (i.startsWith(textColourKey)) {
                val len = textColourKey.length + keyValueSeparator.length
                textColour = i.substring(len).toInt()
            } else if (i.startsWith(homeFullGestureKey)) {
                val len = homeFullGestureKey.length + keyValueSeparator.length
                homeFullGesture = i.substring(len).toBoolean()
            } else if (i.startsWith(horizontalGestureSearchKey)) {
                val len = horizontalGestureSearchKey.length + keyValueSeparator.length
                horizontalGestureSearch = i.substring(len).toBoolean()
            } else if (i.startsWith(gestureEnabledKey)) {
                val len = gestureEnabledKey.length + keyValueSeparator.length
                gestureEnabled = i.substring(len).toBoolean()
            } else if (i.startsWith(gestureOnMainHomeOnlyKey)) {
                val len = gestureOnMainHomeOnlyKey.length + keyValueSeparator.length
                gestureOnMainHomeOnly = i.substring(len).toBoolean()
            } else if (i.startsWith(closeOnItemClickKey)) {
                val len = closeOnItemClickKey.length + keyValueSeparator.length
                closeOnItemClick = i.substring(len).toBoolean()
            } else if (i.startsWith(positionKey)) {
                val len = positionKey.length + keyValueSeparator.length
                // These three values are stored exactly as found; only clampValues checks them
                // against the option lists.
                position = i.substring(len)
            } else if (i.startsWith(verticalSizeKey)) {
                val len = verticalSizeKey.length + keyValueSeparator.length
                verticalSize = i.substring(len)
            } else if (i.startsWith(horizontalSizeKey)) {
                val len = horizontalSizeKey.length + keyValueSeparator.length
                horizontalSize = i.substring(len)
            }
        }

        // So as to adjust to current screen
        clampValues()

        // Finally, we save changes
        savePrefs()
    }

    // This func. saves decoded value to settings
    fun savePrefs() {
        // All writes go to this one editor and reach the preferences together when apply runs at
        // the end.
        val editor = AppSettings.prefs.edit()

        editor.putInt("HOMEGESBACK", backColour)
        editor.putBoolean("HOMEFULLGESTURE", homeFullGesture)
        editor.putString("HOMEGESPOSITION", position)
        editor.putString("HOMEGESVERTICALSIZE", verticalSize)
        editor.putString("HOMEGESHORIZONTALSIZE", horizontalSize)

        editor.putBoolean("HOMEGESTURE", gestureEnabled)
        editor.putBoolean("HOMEGESONMAINHONLY", gestureOnMainHomeOnly)
        editor.putInt("HOMEGESCOLOUR", gestureColour)
        editor.putInt("HOMEGESWIDTH", gestureWidth)
        editor.putBoolean("HORIZONTALGESSEARCH", horizontalGestureSearch)
        editor.putInt("GESCOLUMNNO", columnCount)
        // This reads imageHeight after clampValues has run, so the saved height, and the badge
        // radius computed from it below, can differ from the height in the backup.
        editor.putInt("GESIMGHEIGHT", imageHeight)
        editor.putInt("GESIMGHEIGHTCURRENT", imageHeightCurrent)
        editor.putInt("GESTXTHEIGHT", textHeight)
        editor.putInt("GESTXTSIZE", textSize)
        editor.putInt("GESTXTSIZECURRENT", textSizeCurrent)
        editor.putInt("GESTXTSIZESPECIAL", textSizeSpecial)
        editor.putInt("GESTXTCLR", textColour)
        editor.putBoolean("GESIMGVISIBLE", imageVisible)
        editor.putBoolean("GESTXTVISIBLE", textVisible)
        editor.putBoolean("GESCLOSEONLAUNCH", closeOnItemClick)

        // From the image height being saved, as HomeSetup derives it from GESIMGHEIGHT
        val unreadBadgeRadius = UnreadBadgeStyle.scaleBadgeRadius(imageHeight)
        editor.putInt("UNREADBADGEGESITEMRADIUS", unreadBadgeRadius)

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so a crash before then loses none of the values that readers see.
        editor.apply()
    }
}
