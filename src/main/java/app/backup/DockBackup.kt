/*
 * Moves the dock's appearance settings between SharedPreferences and one backup section of
 * comma-separated key=value pairs. serialize calls loadPrefs to copy the stored values into the
 * private fields, then writes them after the "[DOCK-BK]->" tag, ending with the shared end marker.
 * restore goes the other way: it parses a section into the same fields and calls savePrefs to
 * write all twelve back. The fields only stage values between those two paths.
 */
package app.backup

import g.app.gl.home.AppSettings

class DockBackup(private val screenInfo: ScreenInfo) {
    /**
     * The fields start at zero or false. restore overwrites only the keys it finds, so a missing
     * key is saved with these values rather than with the loadPrefs defaults.
     */
    private var bkColor: Int = 0
    private var strokeColor: Int = 0
    private var strokeSize: Int = 0
    private var drawBehindNav: Boolean = false
    private var leftTop: Int = 0
    private var leftBottom: Int = 0
    private var rightTop: Int = 0
    private var rightBottom: Int = 0
    private var mTop: Boolean = false
    private var mRight: Boolean = false
    private var mBottom: Boolean = false
    private var mLeft: Boolean = false

    private val separator = ","
    private val keyValueSeparator = "="
    /**
     * No key is a prefix of another, which restore relies on because it matches tokens with
     * startsWith.
     */
    private val keyBkClr = "bkClr"
    private val keyStrokeClr = "strokeClr"
    private val keyStrokeSize = "strokeSize"
    private val keyDrawBehindNav = "drawBehindNav"
    private val keyLeftTop = "leftTop"
    private val keyLeftBottom = "leftBottom"
    private val keyRightTop = "rightTop"
    private val keyRightBottom = "rightBottom"
    private val keyMTop = "mTop"
    private val keyMRight = "mRight"
    private val keyMBottom = "mBottom"
    private val keyMLeft = "mLeft"

    /**
     * Output looks like "[DOCK-BK]->leftTop=0,leftBottom=0,...,mTop=false,...,strokeSize=0
     * <-[END]->". Ints are written in signed decimal, so a value with the top bit set appears as a
     * negative number, which toInt reads back. Key order does not matter to restore.
     */
    fun serialize(): String {
        loadPrefs()
        val sb = StringBuilder().append(getSectionTag())
        return sb
            .append(keyLeftTop)
            .append(keyValueSeparator)
            .append(leftTop)
            .append(separator)
            .append(keyLeftBottom)
            .append(keyValueSeparator)
            .append(leftBottom)
            .append(separator)
            .append(keyRightTop)
            .append(keyValueSeparator)
            .append(rightTop)
            .append(separator)
            .append(keyRightBottom)
            .append(keyValueSeparator)
            .append(rightBottom)
            .append(separator)
            .append(keyMTop)
            .append(keyValueSeparator)
            .append(mTop)
            .append(separator)
            .append(keyMLeft)
            .append(keyValueSeparator)
            .append(mLeft)
            .append(separator)
            .append(keyMRight)
            .append(keyValueSeparator)
            .append(mRight)
            .append(separator)
            .append(keyMBottom)
            .append(keyValueSeparator)
            .append(mBottom)
            .append(separator)
            .append(keyDrawBehindNav)
            .append(keyValueSeparator)
            .append(drawBehindNav)
            .append(separator)
            .append(keyBkClr)
            .append(keyValueSeparator)
            .append(bkColor)
            .append(separator)
            .append(keyStrokeClr)
            .append(keyValueSeparator)
            .append(strokeColor)
            .append(separator)
            .append(keyStrokeSize)
            .append(keyValueSeparator)
            .append(strokeSize)
            .append(" <-[END]->")
            .toString()
    }

    fun getSeparator() = separator

    fun getKeyValueSeparator() = keyValueSeparator

    fun getSectionTag() = "[DOCK-BK]->"

    /**
     * These defaults apply only when a key was never saved. drawBehindNav defaults to true here,
     * while the field itself starts as false.
     */
    fun loadPrefs() {
        leftTop = AppSettings.prefs.getInt("DOCKBKlefttop", 0)
        leftBottom = AppSettings.prefs.getInt("DOCKBKleftbottom", 0)
        rightTop = AppSettings.prefs.getInt("DOCKBKrighttop", 0)
        rightBottom = AppSettings.prefs.getInt("DOCKBKrightbottom", 0)
        mTop = AppSettings.prefs.getBoolean("DOCKBKmtop", false)
        mLeft = AppSettings.prefs.getBoolean("DOCKBKmleft", false)
        mRight = AppSettings.prefs.getBoolean("DOCKBKmright", false)
        mBottom = AppSettings.prefs.getBoolean("DOCKBKmbottom", false)
        drawBehindNav = AppSettings.prefs.getBoolean("DOCKBKdrawnavbar", true)
        bkColor = AppSettings.prefs.getInt("DOCKBKbkclr", 0x10FFFFFF)
        strokeColor = AppSettings.prefs.getInt("DOCKBKstrokeclr", 0xFFFFFF)
        strokeSize = AppSettings.prefs.getInt("DOCKBKstrokesize", 0)
    }

    /**
     * Expects the tag at the start and no end marker, which BackupManager's split provides; a
     * trailing marker would make the last value fail toInt. An empty string, which applyBackup
     * passes for a missing section, throws from substring, and applyBackup then returns false.
     */
    fun restore(restoreString: String) {
        var propArr = restoreString.substring(getSectionTag().length).split(separator)
        propArr.forEach {
            when {
                it.startsWith(keyBkClr) -> {
                    // Skips the key and the "=": "bkClr=5" gives substring(6), which is "5". A
                    // non-numeric value throws from toInt.
                    val tmp = it.substring(keyBkClr.length + keyValueSeparator.length)
                    bkColor = tmp.toInt()
                }
                it.startsWith(keyStrokeClr) -> {
                    val tmp = it.substring(keyStrokeClr.length + keyValueSeparator.length)
                    strokeColor = tmp.toInt()
                }
                it.startsWith(keyStrokeSize) -> {
                    val tmp = it.substring(keyStrokeSize.length + keyValueSeparator.length)
                    strokeSize = tmp.toInt()
                }
                it.startsWith(keyDrawBehindNav) -> {
                    val tmp = it.substring(keyDrawBehindNav.length + keyValueSeparator.length)
                    // toBoolean is true only for "true", ignoring case; any other text, even a
                    // malformed one, becomes false instead of throwing.
                    drawBehindNav = tmp.toBoolean()
                }
                it.startsWith(keyLeftTop) -> {
                    val tmp = it.substring(keyLeftTop.length + keyValueSeparator.length)
                    leftTop = tmp.toInt()
                }
                it.startsWith(keyLeftBottom) -> {
                    val tmp = it.substring(keyLeftBottom.length + keyValueSeparator.length)
                    leftBottom = tmp.toInt()
                }
                it.startsWith(keyRightTop) -> {
                    val tmp = it.substring(keyRightTop.length + keyValueSeparator.length)
                    rightTop = tmp.toInt()
                }
                it.startsWith(keyRightBottom) -> {
                    val tmp = it.substring(keyRightBottom.length + keyValueSeparator.length)
                    rightBottom = tmp.toInt()
                }
                it.startsWith(keyMTop) -> {
                    val tmp = it.substring(keyMTop.length + keyValueSeparator.length)
                    mTop = tmp.toBoolean()
                }
                it.startsWith(keyMRight) -> {
                    val tmp = it.substring(keyMRight.length + keyValueSeparator.length)
                    mRight = tmp.toBoolean()
                }
                it.startsWith(keyMBottom) -> {
                    val tmp = it.substring(keyMBottom.length + keyValueSeparator.length)
                    mBottom = tmp.toBoolean()
                }
                it.startsWith(keyMLeft) -> {
                    val tmp = it.substring(keyMLeft.length + keyValueSeparator.length)
                    mLeft = tmp.toBoolean()
                }
            }
        }
        // All twelve fields are written, including those the section did not contain.
        savePrefs()
    }

    fun savePrefs() {
        val editor = AppSettings.prefs.edit()
        editor.putInt("DOCKBKlefttop", leftTop)
        editor.putInt("DOCKBKleftbottom", leftBottom)
        editor.putInt("DOCKBKrighttop", rightTop)
        editor.putInt("DOCKBKrightbottom", rightBottom)
        editor.putBoolean("DOCKBKmtop", mTop)
        editor.putBoolean("DOCKBKmleft", mLeft)
        editor.putBoolean("DOCKBKmright", mRight)
        editor.putBoolean("DOCKBKmbottom", mBottom)
        editor.putBoolean("DOCKBKdrawnavbar", drawBehindNav)
        editor.putInt("DOCKBKbkclr", bkColor)
        editor.putInt("DOCKBKstrokeclr", strokeColor)
        editor.putInt("DOCKBKstrokesize", strokeSize)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a failure to persist is not reported here.
        editor.apply()
    }
}
