/*
 * Maps apps to icons taken from another installed package chosen in preferences. That package's
 * appfilter XML becomes a map from component strings to drawable names, plus lists of back, upon
 * and mask bitmaps and a scale factor. applyToApp looks an app up in that map and sets the pack
 * drawable, a per-day calendar drawable, or a composed icon made of the pack's layers drawn around
 * the app's own scaled badge. All state is filled by reloadIconPack during construction. When it
 * returns early, componentIcons stays null and the apply methods return without touching any app.
 */
package g.app.gl.home

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import java.io.InputStream
import java.util.Calendar
import kotlin.math.abs
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class IconPackManager(mContext: Context) {

    /**
     * packageManager and resources point at the icon pack package. They are only dereferenced
     * after componentIcons is non-empty, which implies loadAppFilter ran with both set.
     */
    private var packageManager: PackageManager? = null
    /**
     * The three layer lists are created fresh in reloadIconPack before loadAppFilter, which
     * appends to them with !!, so they must exist before parsing starts.
     */
    private var backIcons: MutableList<Bitmap>? = null
    private var uponIcons: MutableList<Bitmap>? = null
    private var maskIcons: MutableList<Bitmap>? = null

    /**
     * Values are either a drawable name or "/" followed by a calendar prefix. Null until
     * loadAppFilter runs; entries whose drawable turns out missing are removed by applyToApp.
     */
    private var componentIcons: HashMap<String, String>? = null
    private var resources: Resources? = null
    private var iconPackPackage: String? = null

    /**
     * Derived by updateLayoutMetrics. While iconSize is 0, composeIcon skips drawing the app image
     * and only draws the layers.
     */
    private var iconSize = 0
    private var offsetX = 0
    private var offsetY = 0
    /**
     * Set only when a scale tag's factor parses as a float; updateLayoutMetrics treats an explicit
     * factor differently from the default.
     */
    private var hasScale = false

    private var scaleFactor = 0.75f

    private val tagIconBack = "iconback"
    private val tagIconUpon = "iconupon"
    private val tagIconMask = "iconmask"
    private val tagScale = "scale"
    private val attrFactor = "factor"
    private val tagCalendar = "calendar"
    private val tagPrefix = "prefix"
    private val tagItem = "item"
    private val attrComponent = "component"
    private val attrDrawable = "drawable"

    /**
     * Construction reads preferences and parses the whole appfilter, so the object is usable as
     * soon as it exists.
     */
    init {
        reloadIconPack(mContext)
    }

    /**
     * Layers are drawn in order: a back variant, then the app drawable scaled to iconSize and
     * shifted by the offsets (optionally cut by a mask), then an upon variant. Later layers cover
     * earlier ones. A null drawable is returned as is only by the early exits; past them it is
     * dereferenced.
     */
    private fun composeIcon(key: String, drawable: Drawable?): Drawable? {

        val mSize = AppSettings.iconPackIconSize
        if (mSize <= 0) {
            return drawable
        }

        // With no layers and scale 1, composing would only copy the drawable, so the original is
        // returned unchanged.
        if (backIcons!!.isEmpty() && uponIcons!!.isEmpty() && maskIcons!!.isEmpty() && scaleFactor == 1.0f) {
            return drawable
        }

        // The sum of the key's characters selects which back/mask/upon variant is used
        val keySum = key.toCharArray().sumBy { it.toInt() }

        val mBitmap = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.ARGB_4444)
        val mCanvas = Canvas(mBitmap)

        if (!backIcons!!.isEmpty()) {
            val mBack = backIcons!![pickIndex(keySum, backIcons!!.size)]
            if (mBack != null) {
                mCanvas.drawBitmap(mBack, 0f, 0f, null)
            }
        }

        // The app image is rendered at iconSize into its own bitmap first. That is how scaling
        // happens: setBounds shrinks the drawable, e.g. to 72 pixels inside a 96 canvas.
        if (iconSize > 0) {
            val cBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_4444)
            val cCanvas = Canvas(cBitmap)
            drawable!!.setBounds(0, 0, iconSize, iconSize)
            drawable.draw(cCanvas)
            cCanvas.save()

            // The scaled image goes onto a separate transparent bitmap, and the mask is drawn
            // there with DST_OUT, which clears pixels wherever the mask is opaque. Doing this on
            // mCanvas would also erase the back layer already drawn there.
            if (!maskIcons!!.isEmpty()) {
                val tempBitmap = maskIcons!![pickIndex(keySum, maskIcons!!.size)]
                if (tempBitmap != null) {
                    val fBitmap = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.ARGB_4444)
                    val fCanvas = Canvas(fBitmap)
                    val p = Paint(Paint.ANTI_ALIAS_FLAG)
                    fCanvas.drawBitmap(cBitmap, offsetX.toFloat(), offsetY.toFloat(), null)
                    fCanvas.save()
                    fCanvas.restore()
                    p.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                    fCanvas.drawBitmap(tempBitmap, 0f, 0f, p)
                    p.xfermode = null
                    fCanvas.save()
                    mCanvas.drawBitmap(fBitmap, 0f, 0f, null)
                }
            } else {
                mCanvas.drawBitmap(cBitmap, offsetX.toFloat(), offsetY.toFloat(), null)
            }
        }

        if (!uponIcons!!.isEmpty()) {
            val mUpon = uponIcons!![pickIndex(keySum, uponIcons!!.size)]
            if (mUpon != null) {
                mCanvas.drawBitmap(mUpon, 0f, 0f, null)
            }
        }

        mCanvas.save()
        // The pack's Resources supply the display density for the returned BitmapDrawable.
        return BitmapDrawable(resources, mBitmap)
    }

    private fun loadBitmap(name: String): Bitmap? {
        // Returns null when the pack has no drawable of that name. Otherwise the drawable is
        // rasterized to an iconPackIconSize square.
        val id = resources!!.getIdentifier(name, "drawable", iconPackPackage)
        // getIdentifier returns 0 when the pack has no drawable of that name, so no load is
        // attempted.
        if (id != 0) {
            val icon = packageManager!!.getDrawable(iconPackPackage!!, id, null)
            if (icon != null) {
                val mBitmap = Bitmap.createBitmap(AppSettings.iconPackIconSize, AppSettings.iconPackIconSize, Bitmap.Config.ARGB_4444)
                val canvas = Canvas(mBitmap)
                icon.setBounds(0, 0, AppSettings.iconPackIconSize, AppSettings.iconPackIconSize)
                icon.draw(canvas)
                return mBitmap
            }
        }
        return null
    }

    // mValue is "/<prefix>"; the icon pack provides one drawable per day of month
    private fun applyCalendarIcon(app: FolderItem, mValue: String) {
        val calendar = Calendar.getInstance()
        val mDate = calendar[Calendar.DAY_OF_MONTH]

        // substring(1) drops the leading slash and the unpadded day is appended. With "/cal_" on
        // day 7 the name is "cal_7"; on day 23 it is "cal_23".
        val drawableName = mValue.substring(1) + mDate.toString()
        val bitmap = loadDrawable(drawableName)
        if (bitmap != null) {
            // With a day drawable, the app is also marked selected and put into recentApps. If it
            // is already there, it is removed and reinserted at the same index, keeping its
            // position; otherwise it is appended at the end.
            val mList = AppSettings.recentApps!!
            val mIndex = mList.indexOf(app)
            app.setIcon(bitmap)
            if (mIndex >= 0) {
                mList.removeAt(mIndex)
                app.isSelected = true
                mList.add(mIndex, app)
            } else {
                app.isSelected = true
                mList.add(app)
            }
        } else {
            // A pack with no drawable for today falls back to the composed icon, keyed by owner
            // like other unmapped apps.
            val icon = composeIcon(app.owner!!, app.getBadge())
            if (icon != null) {
                app.setIcon(icon)
            }
        }
    }

    private fun loadDrawable(name: String): Drawable? {
        val bitmap = loadBitmap(name)
        return if (bitmap != null) BitmapDrawable(resources, bitmap)
        else null
    }

    private fun loadAppFilter() {

        // A new map on every load, so entries from a previous load never survive.
        componentIcons = HashMap()

        var parser: XmlPullParser? = null
        var stream: InputStream? = null

        try {
            // A compiled res/xml/appfilter in the pack is preferred; only when it is absent is
            // assets/appfilter.xml parsed with a namespace-aware parser.
            val resId = resources!!.getIdentifier("appfilter", "xml", iconPackPackage)
            if (resId != 0) {
                parser = resources!!.getXml(resId)
            } else {
                stream = resources!!.assets.open("appfilter.xml")
                val factory = XmlPullParserFactory.newInstance()
                factory.isNamespaceAware = true
                parser = factory.newPullParser()
                try {
                    parser!!.setInput(stream, "UTF-8")
                } catch (ignored: Exception) {
                }
            }
        } catch (ignored: Exception) {
        }

        // Without a parser, the preferences are switched back to the default pack. The map stays
        // empty, so both apply methods do nothing.
        if (parser == null) {
            AppSettings.prefs.edit().putBoolean("ICONPACK", false).putString("ICONPACKPACKAGE", "g.app.gl.al")
                .putString("ICONPACKPACKAGELABEL", "Default").apply()
            return
        }

        try {
            // parser.next() at the end of each pass advances exactly one event; only START_TAG
            // events are examined, by tag name.
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    if (parser.name == tagCalendar) {

                        val component = parser.getAttributeValue(null, attrComponent)
                        val prefix = parser.getAttributeValue(null, tagPrefix)

                        if (component != null && prefix != null) {
                            // A calendar entry is kept only if the pack has the day-11 drawable,
                            // used as a sample day. Prefix "cal_" requires "cal_11"; the stored
                            // value is "/cal_".
                            val id = resources!!.getIdentifier(prefix + "11", "drawable", iconPackPackage)
                            if (id != 0) {
                                // Leading '/' marks a calendar entry
                                componentIcons!![component] = "/$prefix"
                            }
                        }

                    } else if (parser.name == tagItem) {

                        val component = parser.getAttributeValue(null, attrComponent)
                        val drawable = parser.getAttributeValue(null, attrDrawable)

                        // The first entry for a component is stored unconditionally. A later
                        // duplicate replaces it only if its drawable exists. With items "a" then
                        // "b", the map holds "b" if "b" exists, otherwise "a". A valid item can
                        // also replace an earlier calendar entry.
                        if (component != null && drawable != null) {
                            if (componentIcons!!.containsKey(component)) {
                                val id = resources!!.getIdentifier(drawable, "drawable", iconPackPackage)
                                if (id != 0) {
                                    componentIcons!![component] = drawable
                                }
                            } else {
                                componentIcons!![component] = drawable
                            }
                        }
                    } else if (parser.name == tagIconBack) {

                        // Every attribute value, whatever the attribute's name, is taken as a
                        // drawable name. Loaded bitmaps keep attribute order, which is the order
                        // pickIndex indexes into; missing drawables are skipped.
                        val iconCount = parser.attributeCount
                        if (iconCount > 0) {
                            var i = 0
                            while (i < iconCount) {
                                val iconName = parser.getAttributeValue(i)
                                val iconBitmap = loadIcon(iconName)
                                if (iconBitmap != null) {
                                    backIcons!!.add(iconBitmap)
                                }
                                i++
                            }
                        }

                    } else if (parser.name == tagIconUpon) {

                        val iconCount = parser.attributeCount
                        if (iconCount > 0) {
                            var i = 0
                            while (i < iconCount) {
                                val iconName = parser.getAttributeValue(i)
                                val iconBitmap = loadIcon(iconName)
                                if (iconBitmap != null) {
                                    uponIcons!!.add(iconBitmap)
                                }
                                i++
                            }
                        }

                    } else if (parser.name == tagIconMask) {
                        val iconCount = parser.attributeCount
                        if (iconCount > 0) {
                            var i = 0
                            while (i < iconCount) {
                                val iconName = parser.getAttributeValue(i)
                                val iconBitmap = loadIcon(iconName)
                                if (iconBitmap != null) {
                                    maskIcons!!.add(iconBitmap)
                                }
                                i++

                            }
                        }
                    } else if (parser.name == tagScale) {

                        // A missing or empty factor leaves everything as it was. An unparsable one
                        // resets scaleFactor to 0.75 and leaves hasScale unchanged.
                        val factor = parser.getAttributeValue(null, attrFactor)
                        if (!TextUtils.isEmpty(factor)) {
                            try {
                                scaleFactor = factor.toFloat()
                                hasScale = true
                            } catch (e: Exception) {
                                scaleFactor = 0.75f
                            }
                        }
                    }
                }
                parser.next()
            }

            // Runs only after the whole document is read, because the result depends on whether
            // any layer lists were filled. After an exception it is skipped and iconSize stays 0.
            updateLayoutMetrics()

        } catch (e: Exception) {
            ErrorLogger.logException(e)
            AppSettings.prefs.edit().putBoolean("ICONPACK", false).putString("ICONPACKPACKAGE", "g.app.gl.al")
                .putString("ICONPACKPACKAGELABEL", "Default").apply()
        } finally {
            // stream is non-null only in the assets branch; the resource parser path opens no
            // stream here.
            stream?.close()
        }
    }

    /**
     * Callers only pass a non-empty list size, so count is never zero; with key sum 195 and 2
     * variants this picks index 1.
     */
    private fun pickIndex(keySum: Int, count: Int): Int {
        return keySum % count
    }

    /**
     * With iconPackIconSize 96 and factor 0.75, iconSize is 72 and both offsets are 12, which
     * centers the icon.
     */
    private fun updateLayoutMetrics() {

        // A negative factor is mirrored, so -0.5 becomes 0.5.
        scaleFactor = abs(scaleFactor)
        val tempFactor = scaleFactor

        // With no scale tag and no layers, the factor becomes 1 and composed icons keep full size.
        // With any layer, the 0.75 default stays.
        if (!hasScale) {
            if (backIcons!!.size < 1 && uponIcons!!.size < 1 && maskIcons!!.size < 1) {
                scaleFactor = 1f
            }
        } else if (tempFactor == 0f) {
            if (backIcons!!.size < 1 && uponIcons!!.size < 1 && maskIcons!!.size < 1) {
                scaleFactor = 1f
            }
        }

        iconSize = (AppSettings.iconPackIconSize * scaleFactor).toInt()
        // Integer division truncates. With size 100 and factor 0.75, iconSize is 75 and both
        // offsets are 12.
        offsetY = (AppSettings.iconPackIconSize - iconSize) / 2
        offsetX = offsetY
    }

    private fun reloadIconPack(context: Context) {

        packageManager = null
        resources = null

        // With the feature off, the method returns before the lists or map are created, leaving
        // the apply methods inert.
        if (!AppSettings.prefs.getBoolean("ICONPACK", false)) {
            return
        }

        packageManager = context.packageManager

        iconPackPackage = AppSettings.prefs.getString("ICONPACKPACKAGE", context.packageName)
        try {
            // If the chosen package is not installed, the feature is switched off in preferences
            // and loading stops.
            resources = packageManager!!.getResourcesForApplication(iconPackPackage!!)
        } catch (ignored: PackageManager.NameNotFoundException) {
            AppSettings.prefs.edit().putBoolean("ICONPACK", false).apply()
            return
        }

        backIcons = null
        uponIcons = null
        maskIcons = null

        backIcons = ArrayList()
        maskIcons = ArrayList()
        uponIcons = ArrayList()

        hasScale = false
        scaleFactor = 0.75f

        // Selecting this app itself as the pack skips parsing, so componentIcons stays null and
        // nothing is applied.
        if (iconPackPackage == context.packageName) return

        loadAppFilter()
    }

    private fun loadIcon(name: String): Bitmap? {
        return loadBitmap(name)
    }

    fun applyToAll() {
        if (componentIcons == null || componentIcons!!.isEmpty()) return
        // Items owned by folderPackage are skipped. Hidden apps are processed only while the
        // drawer is closed.
        AppSettings.allApps?.forEach { if (it.owner != AppSettings.folderPackage) applyToApp(it) }
        if (!AppSettings.isDrawerOpen) {
            AppSettings.hiddenApps?.forEach { if (it.owner != AppSettings.folderPackage) applyToApp(it) }
        }
    }

    fun applyToApp(app: FolderItem) {

        if (componentIcons == null || componentIcons!!.isEmpty()) return
        // The lookup key is built in the same "ComponentInfo{...}" form as appfilter component
        // attributes, from the app's id and owner.
        val key = "ComponentInfo{${app.id}/${app.owner}}"

        if (componentIcons!!.containsKey(key)) {

            val chunk = componentIcons!![key]
            if (chunk!!.startsWith("/")) {
                applyCalendarIcon(app, chunk)
            } else {
                // Locked apps with SHOULDSHOWDYNAMICICON enabled get the composed icon even though
                // the pack maps them to a drawable.
                if (app.isLocked && AppSettings.prefs.getBoolean("SHOULDSHOWDYNAMICICON", false)) {
                    val lIcon = composeIcon(app.owner!!, app.getBadge())
                    if (lIcon != null) {
                        app.setIcon(lIcon)
                    }
                } else {
                    val lIcon = loadDrawable(chunk)
                    if (lIcon != null) {
                        app.setIcon(lIcon)
                    } else {
                        // A mapping whose drawable cannot be loaded is dropped, so later calls for
                        // this app go straight to composition.
                        componentIcons!!.remove(key)
                        val icon = composeIcon(app.owner!!, app.getBadge())
                        if (icon != null) {
                            app.setIcon(icon)
                        }
                    }
                }
            }
        } else {
            val icon = composeIcon(app.owner!!, app.getBadge())
            if (icon != null) {
                app.setIcon(icon)
            }
        }

        // This runs after any setIcon above, so setOverlay receives the icon chosen in this call.
        if (!app.isEnabled) {
            app.setOverlay(app.icon)
        }
    }
}
