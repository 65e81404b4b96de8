/*
 * Lets the user pick a gallery image, fit it to cover an image view, then pan, zoom and rotate it
 * by touch. The visible result is saved as the system wallpaper, as an owner or guest photo file,
 * or as a custom app icon in the database, depending on the "which" extra. onCreate checks the
 * storage permission and calls setupContent, which picks a layout and mode, measures the view
 * after its first layout and then opens the picker. onActivityResult decodes the pick into the
 * shared companion bitmap, and updateMatrix fits it. onTouch rebuilds the matrix from scale, pan
 * and rotation. onCropImageButton saves on a worker thread and reports back through
 * ResultCallback.
 */
package g.app.gl.home

import android.Manifest
import android.app.ProgressDialog
import android.app.WallpaperManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.gl.database.DatabaseManager
import app.gl.drag.DragDropStore
import app.gl.drag.ItemInfo
import app.gl.al.touch.MoveGestureDetector
import java.io.ByteArrayOutputStream

/**
 * rotateImage, onChangeImageButton and onCropImageButton are public and take a View, the shape of
 * a click handler. Touches on the image view come to onTouch.
 */
class WallpaperSet : AppCompatActivity(), View.OnTouchListener {

    private var imageView : ImageView? = null
    /**
     * Only one dialog is kept at a time; showConfirm and showMessage dismiss the previous one
     * before creating another.
     */
    private var confirmDialog: ConfirmDialog?=null

    private var resultCallback: ResultCallback? = null

    /**
     * setupContent sets this to "owner", "guest", "DIY" or "wallpaper". It is empty until then,
     * and an empty mode makes saveWallpaper fall into setCustomIcons, which matches no branch.
     */
    private var mode = ""

    private val pickRequest = 1

    /**
     * Compared with AppSettings.homeLabel to choose between the home table and the drawer table
     * when saving a DIY icon.
     */
    private var fromSource: String? = ""
    private val item = ItemInfo()
    /**
     * Written as the "label" column of drawer_edit_table in saveDiyIcon; in DIY mode setupContent
     * replaces it with the "label" extra.
     */
    private var label: String? = AppSettings.bracketBang

    /**
     * Degrees, always 0, 90, 180 or 270 because rotateImage wraps it at 360.
     */
    private var rotation: Float = 0f
    /**
     * User pan in pixels. onTouch clamps it to the range from the negative overflow up to 0.
     */
    private var panX = 0f
    private var panY = 0f
    /**
     * Kept between minScale and 10 by onTouch; the gesture listeners change it without bounds.
     */
    private var scale: Float = 1f
    /**
     * Set to null in onDestroy, so updateMatrix and onTouch must not run after destroy.
     */
    private var matrix : Matrix?= Matrix()
    private var rotationOffsetX = 0f
    private var rotationOffsetY = 0f
    private var translateX = 0f
    private var translateY = 0f
    private var imageWidth = 0
    private var imageHeight = 0
    /**
     * Image extents after rotation: at 90 or 270 degrees width and height swap.
     */
    private var displayedHeight = 0
    private var displayedWidth = 0
    /**
     * Taken from the view's visible rectangle in setViewSize, not from its layout size.
     */
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * The cover-fit scale from updateMatrix; zooming out never goes below it.
     */
    private var minScale = 0f

    private var scaleDetector: ScaleGestureDetector? = null
    private var moveDetector: MoveGestureDetector? = null
    private var progressDialog :  ProgressDialog? = null

    /**
     * Set by updateMatrix and read by onTouch to decide whether the rotation offset applies.
     */
    private var rotated90: Boolean = false
    private var prefs: SharedPreferences?=null
    private val storageRequestCode = 500
    companion object{
        /**
         * Static, so it is shared by every instance of this activity and is not tied to one
         * instance's lifetime. It holds the picked image, and during saving the captured view
         * image, until it is cleared after a save or in onDestroy.
         */
        private var wallpaperBitmap: Bitmap? = null
    }

    /**
     * A null bitmap means decoding failed. That message gets the "wallpaper_not_exit" tag, so
     * confirming it leaves the activity open.
     */
    private fun showBitmap() {
        if (wallpaperBitmap == null) {
            showMessage(R.string.cant_decode_img_select_less_size)
            return
        }
        imageView!!.setImageBitmap(wallpaperBitmap);
        updateMatrix()
    }

    /**
     * Global coordinates; only the width and height are used, as the view size.
     */
    private fun getVisibleRect(view: View): Rect {
         val rect = Rect()
        view.getGlobalVisibleRect(rect)
        return rect
    }

    /**
     * Encodes as PNG, where the quality value has no effect. Returns null when there is no bitmap,
     * and saveDiyIcon then stops without writing.
     */
    private fun bitmapBytes(): ByteArray? {
        if (wallpaperBitmap == null) {
            return null
        }
        val os = ByteArrayOutputStream()
        wallpaperBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, os)
        return os.toByteArray()
    }

    /**
     * Null bytes throw inside the try and give null, as do bytes BitmapFactory cannot decode.
     */
    private fun decodeDrawable(bytes: ByteArray?): Drawable? {
        try {
            val image = BitmapFactory.decodeByteArray(bytes!!, 0, bytes.size)
            if (image != null) {
                return BitmapDrawable(resources, image)
            }
        } catch (e: Exception) {
        }

        return null
    }

    /**
     * Looks up the platform's status bar dimension and returns 0 when the resource is not found.
     */
    private fun statusBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    private fun hideActionBar() {
        val actionBar = supportActionBar
        actionBar?.hide()
    }

    /**
     * Must run after the storage permission is granted. It sets the real layout, the mode and, for
     * DIY, the item data read when saving.
     */
    private fun setupContent() {
        // On this early return the crop layout, listeners and detectors are never set up.
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) { // check sdCard is mounted
            showMessage(R.string.mount_media_if_not_mounted)
            return
        }

        val extras = intent.extras
        if (extras != null) {
            if (extras.getString("which") == "OWNER") {
                setContentView(R.layout.activity_crop_face)
                mode = "owner"
            } else if (extras.getString("which") == "GUEST") {
                setContentView(R.layout.activity_crop_face)
                mode = "guest"
            } else if (extras.getString("which") == "DIYicon") {
                setContentView(R.layout.activity_crop_face)
                // DIY mode uses the face layout with its text hidden and copies the identity of
                // the icon being edited into item.
                findViewById<View>(R.id.crop_face_text).visibility = View.GONE
                mode = "DIY"
                item.packageName = extras.getString("packageName")
                item.className = extras.getString("className")
                item.label = extras.getString("currentLabel")
                fromSource = extras.getString("from")
                label = extras.getString("label")
                item.id = extras.getInt("id", 0)
            } else {
                setContentView(R.layout.activity_crop)
                mode = "wallpaper"
            }
        } else {
            setContentView(R.layout.activity_crop)
            mode = "wallpaper"
        }

        // onCreate makes the status bar translucent on the same API levels, so the controls are
        // pushed below it. A 72 px status bar gives a 77 px top margin.
        if (Build.VERSION.SDK_INT >= 19) {
            val buttons = findViewById<View>(R.id.controls_host) as RelativeLayout
            val params = buttons.layoutParams as RelativeLayout.LayoutParams
            params.setMargins(0, statusBarHeight() + 5, 0, 0)
            buttons.layoutParams = params
        }

        imageView = findViewById<View>(R.id.cp_img) as ImageView

        // The view has no size until it has been laid out, so the picker starts only after its
        // size is stored. That way updateMatrix fits the image to real extents.
        imageView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val visibleView = getVisibleRect(imageView!!)
                setViewSize(visibleView.height(), visibleView.width())
                // Asks for 5 MB (5,242,880 bytes) of free space. The result is a string: "true"
                // opens the picker, "false" asks the user to free space, and anything else asks
                // them to mount storage.
                val freeSpace = AppSettings.checkFreeSpace(this@WallpaperSet, 1024 * 1024 * 5)
                when (freeSpace) {
                    "true" -> onChangeImageButton(null)
                    "false" -> showMessage(R.string.free_memory_and_try_again)
                    else -> showMessage(R.string.mount_internal_if_not_mounted)
                }
                // Removed after the first pass so later layouts do not reopen the picker.
                imageView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // events
        imageView!!.setOnTouchListener(this)
        // The listeners change scale and pan without limits; onTouch clamps both after feeding
        // each event.
        val scaleListener = ScaleListener()
        scaleDetector = ScaleGestureDetector(applicationContext, scaleListener)

        val moveListener = MoveListener()
        moveDetector = MoveGestureDetector(applicationContext, moveListener)
    }

    private fun requestStoragePermission(){
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                storageRequestCode)
    }

    /**
     * Called for every new bitmap and every rotation. It resets pan and sets scale to the cover
     * fit, which discards the user's zoom and pan.
     */
    private fun updateMatrix() {
        imageHeight = wallpaperBitmap!!.height
        imageWidth = wallpaperBitmap!!.width
        rotated90 = (rotation == 90f || rotation == 270f)
        displayedHeight = if (rotated90) imageWidth else imageHeight
        displayedWidth = if (rotated90) imageHeight else imageWidth
        // Each ratio works out to view extent / image extent minus 1, so scale = max(viewWidth /
        // displayedWidth, viewHeight / displayedHeight), the smallest scale that covers the view.
        // Unrotated, displayedWidth is imageWidth and displayedHeight is imageHeight. Example: a
        // 1080x1920 view with a 2000x1000 image gives max(0.54, 1.92) = 1.92, so the image becomes
        // 3840x1920.
        val widthGrowth = ((viewWidth.toDouble()-(displayedWidth.toDouble()))/(displayedWidth.toDouble()/100))/100
        val heightGrowth = ((viewHeight.toDouble()-(displayedHeight.toDouble()))/(displayedHeight.toDouble()/100))/100
        scale = (1.0+(Math.max(widthGrowth,heightGrowth))).toFloat()
        minScale = scale
        // Order matters: scale first, then rotate about the centre of the scaled image, then
        // translate in screen pixels.
        matrix!!.reset()
        matrix!!.postScale(scale, scale)
        matrix!!.postRotate(rotation, imageWidth * scale / 2, imageHeight * scale / 2)
        panY = 0f
        panX = 0f
        if (rotated90) {
            // Translating by the negated offsets moves the rotated corner back to the view origin.
            // Example: W=2000 and H=1000 give rotationOffsetY=-500, so the shift is (-500, 500).
            rotationOffsetY = (imageHeight * scale - imageWidth * scale) / 2
            rotationOffsetX = -rotationOffsetY
            matrix!!.postTranslate(-rotationOffsetX, -rotationOffsetY)
        } else {
            // At 0 or 180 degrees, rotating about the centre leaves the bounds at the origin, so
            // no shift is needed.
            matrix!!.postTranslate(0f, 0f)
        }
        imageView!!.imageMatrix = matrix
    }

    /**
     * Does nothing until an image is loaded; each call advances 90 degrees, cycling 0, 90, 180,
     * 270, 0.
     */
    fun rotateImage(view: View) {
        if (wallpaperBitmap == null)
        {
            return
        }
        rotation += 90f
        if (rotation >= 360f) {
            rotation = 0f
        }
        updateMatrix()
    }

    private fun setViewSize(viewHeight: Int, viewWidth: Int) {
        this.viewHeight = viewHeight
        this.viewWidth = viewWidth
    }

    /**
     * Runs on the worker thread started by onCropImageButton. The visible view size is the
     * suggested wallpaper size.
     */
    private fun saveWallpaper() {
        if (mode == "wallpaper") {
            val wallpaperManager = WallpaperManager.getInstance(applicationContext)
            wallpaperManager.suggestDesiredDimensions(viewWidth, viewHeight)
            wallpaperManager.setBitmap(wallpaperBitmap);
        } else setCustomIcons()
    }

    /**
     * Each photo file is rewritten on every save. The preference flag is written only while it is
     * still false, and it stays true afterwards.
     */
    private fun setCustomIcons() {
        when (mode) {
            "guest" // when changing guest photo
            -> {
                writeBitmapFile("guestimg")
                if (!prefs!!.getBoolean("GUESTIMG", false)) // run once
                    prefs!!.edit().putBoolean("GUESTIMG", true).apply()
            }
            "owner" // when changing owner photo
            -> {
                writeBitmapFile("ownerimg")
                if (!prefs!!.getBoolean("OWNERIMG", false)) // run once
                    prefs!!.edit().putBoolean("OWNERIMG", true).apply()
            }
            "DIY" // when changing application icon
            -> {
                saveDiyIcon()
            }
        }
    }

    private fun isFolder(): Boolean {
        return item.className == AppSettings.folderPackage
    }

    private fun isFromHome(): Boolean {
        return fromSource == AppSettings.homeLabel
    }

    /**
     * item.currentIcon keeps the PNG bytes so onSuccess can pass them to the home screen.
     */
    private fun saveDiyIcon() {
        item.currentIcon = bitmapBytes()
        if (item.currentIcon == null) {
            return
        }
        // Home items are updated by their row id in drag_drop_table.
        if (isFromHome()) { // update current_icon in drag_drop_table
            val values = ContentValues()
            values.put("current_icon",item.currentIcon)
            DatabaseManager.viewDb.update("drag_drop_table", values, "id=?", arrayOf(item.id.toString()))
        } else { // update drawer_edit_table
            DragDropStore.setDiyEnabled(item.packageName!!, true)
            val values = ContentValues()
            values.put("pname",item.packageName)
            values.put("cname",item.className)
            values.put("icon",item.currentIcon)
            values.put("label",label)
            // Update first, insert when no row matched pname and cname, so each package and class
            // pair keeps one row.
            val updatedRows = DatabaseManager.viewDb.update("drawer_edit_table", values, "pname=? AND cname=?", arrayOf(item.packageName,item.className))
            if (updatedRows < 1) {
                DatabaseManager.viewDb.insert("drawer_edit_table", null, values)
            }
        }
    }

    /**
     * The whichone tag chooses the action on confirm: "wallpaper_permission" asks again, any other
     * tag opens this app's system settings page. Declining leaves through onBackPressed. The
     * dialog is not cancelable, so one choice must be made.
     */
    private fun showConfirm(msg : String,title:String,whichone : String) {
        confirmDialog?.dismiss()
        confirmDialog = ConfirmDialog(this, object : ConfirmDialog.ConfirmListener{
            override fun onChoice(dialog: ConfirmDialog, confirmed : Boolean, whichone: String) {
                if (confirmed){
                    if (whichone == "wallpaper_permission") {
                        requestStoragePermission()
                    }else{
                        val uri = Uri.parse("package:" + packageName)
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
                    }
                }else{
                    onBackPressed()
                }
            }
        },msg,title,whichone)
        confirmDialog!!.setCancelable(false)
        confirmDialog!!.show()
    }

    /**
     * Writes into the app's private internal storage under the given name. The stream is closed in
     * finally, and a compress failure propagates to onCropImageButton's catch, which reports
     * failure.
     */
    private fun writeBitmapFile(fileName: String) {
        val fos = openFileOutput(fileName, Context.MODE_PRIVATE)
        try {
            wallpaperBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
        } finally {
            fos.close()
        }
    }

    /**
     * Confirming finishes the activity for every message except the decode-failure one; declining
     * does nothing.
     */
    private fun showMessage(msg: Int) {
        val text = getString(msg)
        val whichone = if (msg == R.string.cant_decode_img_select_less_size) "wallpaper_not_exit" else "wallpaper_exit"
        confirmDialog?.dismiss()
        confirmDialog = ConfirmDialog(this, object : ConfirmDialog.ConfirmListener{
            override fun onChoice(dialog: ConfirmDialog, confirmed : Boolean, whichone: String) {
                if (confirmed){
                    if (whichone == "wallpaper_exit") {
                        finish()
                    }
                }
            }

        },text,getString(R.string.info),whichone)
        confirmDialog!!.show()
    }

    /**
     * Any result other than RESULT_OK, such as a cancelled picker, finishes the activity. A decode
     * exception is logged and shown with a message that finishes on confirm.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                pickRequest -> try {
                    wallpaperBitmap= MediaStore.Images.Media.getBitmap(contentResolver, imageReturnedIntent!!.data)
                    showBitmap()
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                    showMessage(R.string.cant_operate_inform_us)
                }
            }
        } else {
            finish()
        }
    }

    /**
     * Called with null from the layout listener; if no app handles ACTION_PICK, a toast is shown
     * and the activity stays open.
     */
    fun onChangeImageButton(v: View?) {
        try {
            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), pickRequest)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.no_activity_to_select_wallpaper, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A plain layout is shown first, because setupContent runs only once the storage permission is
     * held. Otherwise the rationale dialog or the permission request leads to
     * onRequestPermissionsResult.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideActionBar()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
        setContentView(R.layout.plain)  // content view will be set accordingly to type of use of activity
        prefs = PreferenceManager.getDefaultSharedPreferences(baseContext)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirm(String.format(getString(R.string.request_permission_with_detail),getString(R.string.reason_permission_storage)),getString(R.string.permission_needed),"wallpaper_permission")
            }else {
                requestStoragePermission()
            }
        }else{
            setupContent()
        }
    }

    /**
     * Saves the view's drawing cache, so the result is exactly the view-sized area of the
     * transformed image, not the original bitmap.
     */
    fun onCropImageButton(v: View) {
        resultCallback = object :ResultCallback{
            override fun onFailure() {
                // The callback is invoked from the worker thread, so the UI work is posted to the
                // main thread.
                runOnUiThread { progressDialog!!.dismiss(); showMessage(R.string.try_again_please)}
            }

            override fun onSuccess() {
                runOnUiThread {
                    progressDialog!!.dismiss()
                    if (mode == "DIY") {
                        // Cached folder icons are removed before the home screen is notified, so
                        // the new icon is used.
                        if (isFolder()){
                            if (isFromHome()){
                                PageIconCache().removeFromCache(item.packageName!!)
                            }else{
                                FolderIconBuilder().removeFolderIcon(item.packageName!!)
                            }
                        }
                        if (isFromHome()){
                            AppSettings.homeScreen!!.onHomeItemEdited(item.id, item.currentIcon, item.label!!, true)
                        }else {
                            AppSettings.homeScreen!!.onDrawerAppEdited(item.packageName!!, item.className!!, decodeDrawable(item.currentIcon), item.label!!, true)
                        }
                    }else if (mode == "owner" || mode == "guest"){
                        AppSettings.homeScreen!!.onUserImageChanged()
                    }
                    finish()
                }
            }
        }

        progressDialog = ProgressDialog(v.context)
        progressDialog!!.setCancelable(false)
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.setMessage(getString(R.string.just_a_moment))
        progressDialog!!.show()

        // The cache is built on the UI thread before the worker starts; the worker only reads it.
        imageView!!.buildDrawingCache(true)
        imageView!!.isDrawingCacheEnabled = true
        Thread(object : Runnable {
            override fun run() {
                try {
                    wallpaperBitmap = imageView!!.getDrawingCache(true)
                    saveWallpaper()
                    imageView!!.isDrawingCacheEnabled = false
                    // Releases the static reference after saving so the captured image is not
                    // held.
                    wallpaperBitmap = null
                    resultCallback!!.onSuccess()
                } catch (error: Exception) {
                    ErrorLogger.logException(error)
                    resultCallback!!.onFailure()
                }
            }
        }).start()
    }

    /**
     * Clears the static bitmap so it does not outlive the activity.
     */
    override fun onDestroy() {
        wallpaperBitmap = null
        scaleDetector = null
        moveDetector = null
        matrix = null
        super.onDestroy()
    }

    /**
     * Stores the new intent so later calls to setupContent read its extras.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == storageRequestCode) {
            // An empty grantResults array, as from an interrupted request, is treated as a denial.
            if ((!grantResults.isEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setupContent()
            } else {
                showConfirm(getString(R.string.storage_deny_toast),getString(R.string.no_permission),"wallpaper_permission_allow")
            }
        }
    }

    /**
     * Each event goes through both detectors. Then scale and pan are clamped and the matrix is
     * rebuilt in the same order as updateMatrix. Returning true consumes the event so the view
     * keeps receiving the gesture.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (event != null) {
            scaleDetector!!.onTouchEvent(event)
            moveDetector!!.onTouchEvent(event)
            // Caps zoom at 10x; the next line stops zooming out below the cover fit.
            if (scale > 10) {
                scale = 10f
            }
            scale = Math.max(minScale, scale)
            // The minPan values are the negative overflow of the scaled image past the view. Pan is
            // clamped to [overflow, 0] so no image edge is pulled inside the view. Example: 1920 -
            // 1000*1.92 = 0 locks vertical pan.
            var minPanY = viewHeight - (displayedHeight * scale).toInt()
            var minPanX = viewWidth - (displayedWidth * scale).toInt()
            if (minPanX > 0) {
                minPanX = 0
            }
            if (minPanY > 0) {
                minPanY = 0
            }
            if (panX < minPanX) {
                panX = minPanX.toFloat()
            } else if (panX > 0) {
                panX = 0f
            }
            if (panY < minPanY) {
                panY = minPanY.toFloat()
            } else if (panY > 0) {
                panY = 0f
            }
            if (rotated90) {
                // Recomputed because the offset depends on the current scale. With W=2000, H=1000
                // and scale 2 it is (2000-4000)/2 = -1000, so the translation is (panX-1000,
                // panY+1000).
                rotationOffsetY = (((imageHeight.toDouble() * scale.toString().toDouble()) - (imageWidth.toDouble() * scale.toString().toDouble())) / 2.0).toFloat()
                rotationOffsetX = -rotationOffsetY
                translateX = panX - rotationOffsetX
                translateY = panY - rotationOffsetY
            } else {
                translateX = panX
                translateY = panY
            }
            matrix!!.reset()
            matrix!!.postScale(scale, scale)
            matrix!!.postRotate(rotation, imageWidth * scale / 2, imageHeight * scale / 2)
            matrix!!.postTranslate(translateX, translateY)
            imageView!!.imageMatrix = matrix
            return true
        }
        return false
    }

    /**
     * Multiplies, so a scale of 1.92 and a factor of 1.1 give 2.112. Clamping happens afterwards
     * in onTouch.
     */
    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scale *= detector.scaleFactor
            return true
        }
    }

    /**
     * Adds the focus movement in pixels to the pan; onTouch clamps it after the event.
     */
    private inner class MoveListener : MoveGestureDetector.SimpleOnMoveGestureListener() {
        override fun onMove(detector: MoveGestureDetector): Boolean {
            val detectorFocusDelta = detector.focusDelta
            panX += detectorFocusDelta.x
            panY += detectorFocusDelta.y
            return true
        }
    }

    /**
     * Both methods are called from the worker thread in onCropImageButton, exactly one per save
     * attempt.
     */
    interface ResultCallback {
        fun onFailure()
        fun onSuccess()
    }
}
