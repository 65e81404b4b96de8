/*
 * Confirmation screen for Android O pin-shortcut requests. onCreate reads the request, builds a
 * one-cell ItemInfo from its ShortcutInfo and shows the icon and label. The item is only stored
 * when the user picks automatic placement. That handler places the item, then accepts the request,
 * and deletes the stored item again if acceptance fails. Cancelling just closes the screen without
 * accepting, so the request is dropped. onCreate must have set pinRequest and itemInfo before
 * either handler runs.
 */
package g.app.gl.al.shortcut

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.gl.drag.DragDropStore
import app.gl.drag.ItemInfo
import g.app.gl.home.AppSettings
import g.app.gl.home.R
import g.app.gl.home.ThemeHelper

class PinShortcutRequestReceiver : AppCompatActivity() {
    private var pinRequest: LauncherApps.PinItemRequest? = null
    /**
     * Built eagerly so that onCreate can fill it; after placement it holds whatever placeItem
     * returned.
     */
    private var itemInfo: ItemInfo? = ItemInfo()

    @TargetApi(Build.VERSION_CODES.O)
    private fun getPinItemRequest(intent: Intent): LauncherApps.PinItemRequest? {
        val extra = intent.getParcelableExtra<Parcelable>(LauncherApps.EXTRA_PIN_ITEM_REQUEST)
        return extra as? LauncherApps.PinItemRequest
    }

    fun onCancelClick(v: View) {
        finish()
    }

    @TargetApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The pin-request API exists only from O, so older devices close the screen at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            finish()
            return
        }

        pinRequest = getPinItemRequest(intent)
        if (pinRequest == null) { //request not found
            finish()
            return
        }
        setContentView(R.layout.add_new_pinned_item)
        val iconView = findViewById<ImageView>(R.id.wimview)
        val labelView = findViewById<TextView>(R.id.wtxtview)

        val launcherApps = applicationContext.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        val shortcutInfo = pinRequest!!.shortcutInfo
        itemInfo!!.iconDrawable = launcherApps.getShortcutIconDrawable(shortcutInfo!!, 0)
        itemInfo!!.iconBytes = ThemeHelper.drawableToPng(itemInfo!!.iconDrawable)
        itemInfo!!.intentUri = shortcutInfo.id
        itemInfo!!.label = shortcutInfo.shortLabel!!.toString()
        itemInfo!!.packageName = shortcutInfo.`package`
        itemInfo!!.spanX = 1
        itemInfo!!.spanY = 1
        // Unlike the broadcast path, which uses plusMarker alone, pinned items carry doublePlus
        // followed by the shortcut id.
        itemInfo!!.className = AppSettings.doublePlus + shortcutInfo.id

        iconView.setImageDrawable(itemInfo!!.iconDrawable)
        labelView.text = itemInfo!!.label

        itemInfo!!.label = labelView.text.toString()
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun onPlaceAutomaticallyClick(v: View) {
        // Both stores are set up here because this activity may be the first component started in
        // the process.
        DragDropStore.initDatabase(applicationContext)
        AppSettings.initPrefs(application)
        // The item is placed before accepting, so a rejected request can be undone with deleteItem
        // and does not leave an orphan entry.
        itemInfo = DragDropStore.placeItem(itemInfo!!)
        if (itemInfo == null) { // item could not be placed
            Toast.makeText(applicationContext, R.string.cant_add_shortcut, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        if (pinRequest!!.accept()) {
            AppSettings.homeScreen?.onItemPlaced(itemInfo!!)
        } else {
            // Acceptance failed, for example because the request is no longer valid, so the placed
            // item is removed again.
            DragDropStore.deleteItem(itemInfo!!)
        }
        finish()
    }
}
