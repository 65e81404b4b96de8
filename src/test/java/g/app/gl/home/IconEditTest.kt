/*
 * Robolectric tests of changing an item's label and icon, from a home page and from the drawer.
 * They also cover the WallpaperSet flow that the gallery entry, the wallpaper menu and the user
 * image share. An item is dragged onto the drop bar's Edit target, and IconEdit is built from the
 * recorded intent. Changes go through IconEdit's name dialog and icon list, and then it is
 * finished and stopped so home shows the result. Image pickers are answered with pickedImage;
 * isPickedImage and centreColour tell icons apart by width and by a sampled pixel.
 */
package g.app.gl.home

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import app.gl.database.DatabaseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu

/** An icon theme app: an activity in a launcher theme category. */
fun installThemeApp(packageName: String, label: String) {
    // The filter carries only the theme category and no LAUNCHER category.
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.installPackage(PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
    })
    val component = ComponentName(packageName, "$packageName.Main")
    pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory("org.adw.launcher.THEMES") })
}

/** A picked image; Robolectric's MediaStore reads any image as a blank 100 x 100 bitmap. */
fun pickedImage(): Intent = Intent().setData(Uri.parse("content://media/external/images/media/1"))

/**
 * Width 100 marks the picked image, following the bitmap described for pickedImage.
 */
fun isPickedImage(drawable: Drawable) = drawable is BitmapDrawable && drawable.bitmap.width == 100

fun centreColour(drawable: Drawable): Int {
    // Every drawable is drawn at 40 x 40 and sampled at (20, 20), so icons of any size compare by
    // one centre colour.
    val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
    drawable.setBounds(0, 0, 40, 40)
    drawable.draw(Canvas(bitmap))
    return bitmap.getPixel(20, 20)
}

@RunWith(RobolectricTestRunner::class)
class IconEditTest {
    @Before
    fun setUp() {
        // The mail app is the item edited; the theme app is a second icon source.
        HomeTestSupport.reset()
        HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox", "Mail")
        installThemeApp("com.example.theme", "Icons")
    }

    /** The dragged item dropped on the drop bar's Edit: IconEdit opens for it. */
    private fun editDragged(home: HomeActivity, from: String): ActivityController<IconEdit> {
        // Releasing a drag over Edit starts IconEdit. Its "from" extra must be the home or drawer
        // label that the caller expects.
        releaseOver(home, home.findViewById(R.id.drop_edit))
        val intent = nextStarted()
        assertEquals(from, intent.getStringExtra("from"))
        return Robolectric.buildActivity(IconEdit::class.java, intent).setup()
    }

    private fun rename(edit: IconEdit, text: String) {
        // Clicking the label opens the name dialog. OK is clicked whether or not the text is
        // accepted, so a refused name leaves the dialog showing with an error.
        edit.findViewById<View>(R.id.icon_edit_label).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.name_input_text).setText(text)
        dialog.findViewById<View>(R.id.name_input_ok).performClick()
    }

    private fun close(edit: ActivityController<IconEdit>) {
        // Home is checked only after IconEdit has finished and stopped and the looper has drained.
        edit.get().finish()
        edit.pause().stop()
        HomeTestSupport.idle()
    }

    private fun label(view: View) = view.findViewById<TextView>(R.id.item_app_label).text.toString()

    private fun icon(view: View) = view.findViewById<ImageView>(R.id.item_app_icon).drawable

    @Test
    fun homeItemRenamedAndGivenAnIconThenReset() {
        val home = HomeTestSupport.startHome().get()
        // The unedited icon's centre colour is kept so the reset can be checked against it.
        val original = centreColour(icon(placeMail(home)))
        // The long click starts a drag of the page item, which editDragged drops on Edit.
        pageItem(home).performLongClick()
        var controller = editDragged(home, AppSettings.homeLabel)
        var edit = controller.get()
        // A label with [, ] or ! is refused and the dialog stays open.
        rename(edit, "Mail!")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.name_input_text).error != null)
        rename(edit, "Work")
        // The icon theme app picks the image.
        edit.findViewById<ListView>(R.id.icon_edit_list).performItemClick(null, 1, 0)
        shadowOf(edit).receiveResult(nextStarted(), Activity.RESULT_OK, pickedImage())
        close(controller)
        assertEquals("Work", label(pageItem(home)))
        assertTrue(isPickedImage(icon(pageItem(home))))
        // The new label must also be saved in drag_drop_table, not only shown.
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT label FROM drag_drop_table", null)
        cursor.moveToFirst()
        assertEquals("Work", cursor.getString(0))
        cursor.close()

        pageItem(home).performLongClick()
        controller = editDragged(home, AppSettings.homeLabel)
        // Both resets must bring back the app's own label and its original icon colour.
        controller.get().findViewById<View>(R.id.icon_edit_reset_icon).performClick()
        controller.get().findViewById<View>(R.id.icon_edit_reset_label).performClick()
        close(controller)
        assertEquals("Mail", label(pageItem(home)))
        assertTrue(!isPickedImage(icon(pageItem(home))))
        assertEquals(original, centreColour(icon(pageItem(home))))
    }

    @Test
    fun drawerAppRenamedAndGivenAGalleryIconThenReset() {
        val home = HomeTestSupport.startHome().get()
        // Mail is looked up by id each time, because its label changes during the test.
        fun mail(): FolderItem {
            val grid = home.findViewById<GridView>(R.id.mainGridView)
            return (0 until grid.count).map { grid.getItemAtPosition(it) as FolderItem }.first { it.id == "com.example.mail" }
        }
        dragFromDrawer(home, "Mail")
        var edit = editDragged(home, AppSettings.drawerLabel)
        rename(edit.get(), "Post")
        // The gallery entry hands the item to WallpaperSet, which crops and stores the icon.
        edit.get().findViewById<ListView>(R.id.icon_edit_list).performItemClick(null, 0, 0)
        // IconEdit is closed before WallpaperSet runs, and the new label already shows in the
        // drawer.
        close(edit)
        assertEquals("Post", mail().label)
        // The gallery's recorded start is run now, without rotation.
        setPicture(nextStarted(), rotate = false)
        // isEnabled is true after the gallery icon is stored, and false again after the reset
        // below.
        assertTrue(mail().isEnabled)
        assertEquals("Post", mail().label)

        dragFromDrawer(home, "Post")
        edit = editDragged(home, AppSettings.drawerLabel)
        edit.get().findViewById<View>(R.id.icon_edit_reset_icon).performClick()
        edit.get().findViewById<View>(R.id.icon_edit_reset_label).performClick()
        close(edit)
        assertEquals("Mail", mail().label)
        assertTrue(!mail().isEnabled)
    }

    /** Opened without its extras, IconEdit just closes. */
    @Test
    fun missingExtrasCloseIconEdit() {
        HomeTestSupport.startHome()
        // An empty Intent carries none of the extras, so IconEdit must be finishing straight after
        // setup.
        val edit = Robolectric.buildActivity(IconEdit::class.java, Intent()).setup().get()
        assertTrue(edit.isFinishing)
    }

    @Test
    fun wallpaperSetReachesWallpaperManager() {
        val home = HomeTestSupport.startHome().get()
        home.showHomeMenu()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The wallpaper item of the home menu starts WallpaperSet.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.home_menu_wallpaper))
        val wallpaper = setPicture(nextStarted(), rotate = true)
        // What the crop view shows is set, at its size.
        val bitmap = shadowOf(WallpaperManager.getInstance(wallpaper)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!
        // The bitmap given to the system has the crop view's width.
        assertEquals(wallpaper.findViewById<View>(R.id.cp_img).width, bitmap.width)
    }

    @Test
    fun ownerPhotoAppearsOnTheUserImage() {
        val home = HomeTestSupport.startHome().get()
        // With the hidden apps not on its long press, the user image opens the photo of the user in use.
        AppSettings.prefs.edit().putBoolean("HIDEDOPENGEST", false).commit()
        HomeTestSupport.longPress(home.findViewById(R.id.user_image))
        setPicture(nextStarted(), rotate = false)
        // GUESTIMG becomes true, and the image then shows a rounded bitmap.
        assertTrue(AppSettings.prefs.getBoolean("GUESTIMG", false))
        assertTrue(home.findViewById<ImageView>(R.id.user_image).drawable is RoundedBitmapDrawable)
    }

    /** WallpaperSet: the picker's image, optionally turned, set with the Set button. */
    private fun setPicture(intent: Intent, rotate: Boolean): WallpaperSet {
        val app = RuntimeEnvironment.getApplication()
        // Write permission and mounted external storage are in place before WallpaperSet is
        // created.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val activity = Robolectric.buildActivity(WallpaperSet::class.java, intent).setup().get()
        HomeTestSupport.idle()
        // WallpaperSet starts a picker during setup; that recorded request is answered with the
        // image.
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, pickedImage())
        val controls = activity.findViewById<ViewGroup>(R.id.controls_host)
        // Children 1 and 2 of the controls host, by position, are clicked as the rotate and Set
        // buttons.
        if (rotate) controls.getChildAt(1).performClick()
        controls.getChildAt(2).performClick()
        // Polls up to 200 times, 10 ms apart (about 2 s). The real sleep gives other threads time,
        // and idle runs whatever they post to the main looper.
        for (i in 0 until 200) {
            if (activity.isFinishing) break
            Thread.sleep(10)
            HomeTestSupport.idle()
        }
        // Fails if all 200 rounds pass without WallpaperSet finishing.
        assertTrue(activity.isFinishing)
        return activity
    }
}
