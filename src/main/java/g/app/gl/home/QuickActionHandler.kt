/*
 * Carries out a quick action named by an event string ("torch", "wifi", "bluetooth", "hotspot",
 * "data", "call") and an action word: "on", "off", "toggle", or a contact name for calls. handle
 * stores the action in a field, and each handler then checks the runtime permission it needs. If
 * the permission is missing, the handler asks the ActionCallback either to show a rationale or to
 * request it with one of the companion request codes; otherwise it runs an apply method that reads
 * the stored action. The public apply methods read only that field, so they can also run later,
 * for example after a permission result. Torch state and the legacy Camera live in the companion
 * object and are shared by all instances, and on newer Android versions the Wi-Fi, hotspot and
 * data actions only open a settings screen.
 */
package g.app.gl.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.ContactsContract
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Quick actions: switches the torch, Wi-Fi, Bluetooth, hotspot and mobile data, and calls a contact.
 */
class QuickActionHandler(
    private val activity: Activity,
    private val listener: ActionCallback
) {
    
    /**
     * Lets the hosting screen show text, request a permission by one of the companion request
     * codes and explain a permission. showPermissionRationale receives a Manifest permission name
     * on every path except the hotspot one, where it receives a localized message text instead.
     */
    interface ActionCallback {
        fun showMessage(message: String)
        fun requestPermission(permissionCode: Int)
        fun showPermissionRationale(permission: String)
    }
    
    /**
     * Request codes passed to ActionCallback.requestPermission, one for each permission that the
     * handlers check. They are distinct, so a result can be matched back to the action that needed
     * it.
     */
    companion object {
        const val CONTACTS_PERMISSION_REQUEST = 100
        const val CALL_PERMISSION_REQUEST = 200
        const val CAMERA_PERMISSION_REQUEST = 300
        const val BLUETOOTH_PERMISSION_REQUEST = 400
        const val WIFI_PERMISSION_REQUEST = 500
        
        // Static, so the torch state outlives this handler.
        private var torchOn = false
        /**
         * Legacy Camera and its parameters, used only by the pre-M torch path. releaseCamera sets
         * camera back to null.
         */
        private var camera: Camera? = null
        private var cameraParameters: Camera.Parameters? = null
    }
    
    /**
     * Last action word or contact name. handle overwrites it, callNumber replaces it with the
     * encoded number, and the apply methods read it. It is empty until set, which matches no
     * branch, so an apply call made before handle does nothing.
     */
    private var action = ""
    /**
     * Matches from the last contact search, rebuilt by each loadContacts call. It stays null until
     * the first search.
     */
    private var contacts: MutableList<FolderItem>? = null
    
    /**
     * Lets the host replace the stored action without running a handler, for example before
     * calling an apply method directly.
     */
    fun setAction(action: String) {
        this.action = action
    }
    
    /**
     * The action is stored first because every handler and apply method reads the field rather
     * than a parameter. An unknown event only shows the sorry message.
     */
    fun handle(event: String, action: String) {
        this.action = action
        
        when (event) {
            "torch" -> handleTorchAction()
            "wifi" -> handleWifiAction()
            "bluetooth" -> handleBluetoothAction()
            "hotspot" -> handleHotspotAction()
            "data" -> handleDataAction()
            "call" -> handleCallAction()
            else -> listener.showMessage(activity.getString(R.string.sorry))
        }
    }
    
    /**
     * Checks CAMERA before touching the torch. With the permission granted it applies at once;
     * otherwise it shows a rationale when the system advises one, and requests the permission with
     * CAMERA_PERMISSION_REQUEST when it does not.
     */
    private fun handleTorchAction() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                listener.showPermissionRationale(Manifest.permission.CAMERA)
            } else {
                requestCameraPermission()
            }
        } else {
            applyTorch()
        }
    }
    
    /**
     * Maps the action to a torch state. toggle flips the shared torchOn flag, so with torchOn
     * false a toggle lights the torch and sets the flag to true. Any other word is ignored.
     */
    fun applyTorch() {
        when (action) {
            "on" -> {
                torchOn = true
                setTorch(true)
            }
            "off" -> {
                torchOn = false
                setTorch(false)
            }
            "toggle" -> {
                torchOn = !torchOn
                setTorch(torchOn)
            }
        }
    }
    
    /**
     * On M and later the torch goes through CameraManager. Before M it uses the legacy Camera:
     * setting the torch flash mode and starting a preview turns it on, and releasing the camera
     * turns it off. isTorchOn guards both branches, so a repeated on or off returns early without
     * a message.
     */
    @Suppress("DEPRECATION")
    private fun setTorch(torch: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTorchModern(torch)
        } else {
            // Legacy camera API before M
            try {
                if (torch) {
                    if (isTorchOn()) return
                    try {
                        camera = Camera.open()
                        cameraParameters = camera!!.parameters
                    } catch (e: Exception) {
                        // Camera open failed
                    }
                    // The changed flash mode is written back through the camera's parameters
                    // setter before startPreview, and the safe calls skip this step when no camera
                    // was opened.
                    cameraParameters?.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                    camera?.parameters = cameraParameters
                    camera?.startPreview()
                    listener.showMessage(activity.getString(R.string.torch_is_on))
                    torchOn = true
                } else {
                    if (!isTorchOn()) return
                    cameraParameters?.flashMode = Camera.Parameters.FLASH_MODE_OFF
                    camera!!.parameters = cameraParameters
                    camera!!.stopPreview()
                    camera!!.release()
                    listener.showMessage(activity.getString(R.string.torch_is_off))
                    torchOn = false
                }
            } catch (e: Exception) {
                // Error handling torch
            }
        }
    }
    
    /**
     * Always targets the first id in cameraIdList. torchOn and the message are updated only after
     * setTorchMode returns, so an empty id list or a failing call leaves both unchanged.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun setTorchModern(torch: Boolean) {
        val camManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraId = camManager.cameraIdList[0]
            camManager.setTorchMode(cameraId, torch)
            if (torch) {
                torchOn = true
                listener.showMessage(activity.getString(R.string.torch_is_on))
            } else {
                torchOn = false
                listener.showMessage(activity.getString(R.string.torch_is_off))
            }
        } catch (e: Exception) {
            // Camera access error, no camera, or a camera without a flash unit
        }
    }
    
    /**
     * From Android Q apps can no longer switch Wi-Fi, so only the Wi-Fi settings screen opens and
     * the stored action is not read. Older versions need CHANGE_WIFI_STATE first and follow the
     * same rationale-or-request pattern.
     */
    private fun handleWifiAction() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            openWifiSettings()
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CHANGE_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, Manifest.permission.CHANGE_WIFI_STATE)) {
                    listener.showPermissionRationale(Manifest.permission.CHANGE_WIFI_STATE)
                } else {
                    requestWifiPermission()
                }
            } else {
                applyWifi()
            }
        }
    }
    
    /**
     * toggle reads the current radio state, so with Wi-Fi on it calls setWifi(false).
     */
    fun applyWifi() {
        when (action) {
            "on" -> setWifi(true)
            "off" -> setWifi(false)
            "toggle" -> setWifi(!isWifiOn())
        }
    }
    
    /**
     * Turning Wi-Fi on first shuts an active hotspot, because setHotspotEnabled switches the
     * access point to the opposite of what isHotspotOn reports. The status message comes before
     * the isWifiOn check, so it shows even when nothing changes.
     */
    private fun setWifi(enabled: Boolean) {
        val wifiManager: WifiManager
        if (enabled) {
            listener.showMessage(activity.getString(R.string.wifi_is_on))
            if (isWifiOn()) return
            if (isHotspotOn()) setHotspotEnabled()
            wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        } else {
            listener.showMessage(activity.getString(R.string.wifi_is_off))
            wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        }
        wifiManager.isWifiEnabled = enabled
    }
    
    /**
     * Checks BLUETOOTH_ADMIN and follows the same rationale-or-request pattern as the torch, using
     * BLUETOOTH_PERMISSION_REQUEST.
     */
    private fun handleBluetoothAction() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.BLUETOOTH_ADMIN)) {
                listener.showPermissionRationale(Manifest.permission.BLUETOOTH_ADMIN)
            } else {
                requestBluetoothPermission()
            }
        } else {
            applyBluetooth()
        }
    }
    
    /**
     * toggle chooses by adapter state. With no adapter, isBluetoothOn is false, so toggle goes to
     * enableBluetooth, which then reports that Bluetooth is not supported.
     */
    fun applyBluetooth() {
        when (action) {
            "on" -> enableBluetooth()
            "off" -> disableBluetooth()
            "toggle" -> {
                if (isBluetoothOn()) disableBluetooth()
                else enableBluetooth()
            }
        }
    }
    
    /**
     * A null default adapter means the device has no Bluetooth. enable is called only when the
     * adapter is off.
     */
    private fun enableBluetooth() {
        listener.showMessage(activity.getString(R.string.bt_is_on))
        val btAdapter = BluetoothAdapter.getDefaultAdapter()
        if (btAdapter == null) {
            listener.showMessage(activity.getString(R.string.bt_is_not_supported))
            return
        }
        if (!btAdapter.isEnabled) {
            btAdapter.enable()
        }
    }
    
    private fun disableBluetooth() {
        listener.showMessage(activity.getString(R.string.bt_is_off))
        val btAdapter = BluetoothAdapter.getDefaultAdapter()
        // BluetoothAdapter.getDefaultAdapter() returns null on devices without Bluetooth.
        if (btAdapter != null && btAdapter.isEnabled) {
            btAdapter.disable()
        }
    }
    
    /**
     * From Oreo this only opens the tethering settings. From M through N the hotspot needs the
     * write-settings grant, checked with Settings.System.canWrite; without it, the rationale
     * callback gets a message text rather than a permission name. Earlier versions apply the
     * action directly.
     */
    private fun handleHotspotAction() {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> openTetherSettings()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                try {
                    if (Settings.System.canWrite(activity)) {
                        applyHotspot()
                    } else {
                        listener.showPermissionRationale(activity.getString(R.string.modify_system_sett_toast))
                    }
                } catch (e: Exception) {
                    listener.showMessage(activity.getString(R.string.cant_modify_ht_try_manual))
                }
            }
            else -> applyHotspot()
        }
    }
    
    /**
     * toggle asks isHotspotOn, which returns false when its reflective check fails, so in that
     * case toggle tries to turn the hotspot on.
     */
    fun applyHotspot() {
        when (action) {
            "on" -> setHotspot(true)
            "off" -> setHotspot(false)
            "toggle" -> setHotspot(!isHotspotOn())
        }
    }
    
    /**
     * Turning the hotspot on first disables Wi-Fi, so the two are not run together. Both branches
     * show their message and then return early when the state already matches.
     */
    private fun setHotspot(enabled: Boolean) {
        if (enabled) {
            listener.showMessage(activity.getString(R.string.ht_is_on))
            if (isHotspotOn()) return
            if (isWifiOn()) {
                val wifiManager = 
                    activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wifiManager.isWifiEnabled = false
            }
        } else {
            listener.showMessage(activity.getString(R.string.ht_is_off))
            if (!isHotspotOn()) return
        }
        setHotspotEnabled()
    }
    
    /**
     * Calls the hidden WifiManager.setWifiApEnabled by reflection, with a null configuration and
     * the opposite of the current hotspot state. It therefore flips the state rather than setting
     * a target, which is why callers check the state first. Returns false when the method is
     * missing or throws.
     */
    @SuppressLint("PrivateApi")
    private fun setHotspotEnabled(): Boolean {
        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return try {
            if (isWifiOn()) wifiManager.isWifiEnabled = false
            val method = wifiManager.javaClass.getMethod(
                "setWifiApEnabled", WifiConfiguration::class.java, Boolean::class.javaPrimitiveType)
            method.invoke(wifiManager, null, !isHotspotOn())
            true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Mobile data has no permission check. toggle reads the current state through isMobileDataOn,
     * which returns false when its reflection fails.
     */
    private fun handleDataAction() {
        when (action) {
            "on" -> setDataState(true)
            "off" -> setDataState(false)
            "toggle" -> setDataState(!isMobileDataOn())
        }
    }
    
    /**
     * From Lollipop on, enabled is not used: only the data usage screen of the system Settings app
     * opens, by explicit component, and a failure to start it is swallowed. Before Lollipop the
     * hidden setter runs and a status message follows.
     */
    private fun setDataState(enabled: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.component = ComponentName(
                    "com.android.settings", "com.android.settings.Settings\$DataUsageSummaryActivity")
                activity.startActivity(intent)
            } catch (e: Exception) {
                // Error handling
            }
            return
        }
        if (enabled) {
            if (isMobileDataOn()) return
            setMobileData(true)
            listener.showMessage(activity.getString(R.string.data_is_on))
        } else {
            setMobileData(false)
            listener.showMessage(activity.getString(R.string.data_is_off))
        }
    }
    
    /**
     * Reads the private mService field of ConnectivityManager by reflection and invokes
     * setMobileDataEnabled on that service object with the requested state. Any missing member or
     * failure is caught, so the caller's message shows either way.
     */
    private fun setMobileData(state: Boolean) {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            val managerClassName = connectivityManager.javaClass.name
            val serviceField = Class.forName(managerClassName).getDeclaredField("mService")
            serviceField.isAccessible = true
            val connectivityService = serviceField.get(connectivityManager)!!
            val serviceClassName = connectivityService::class.java.name
            val setEnabledMethod = Class.forName(serviceClassName)
                .getDeclaredMethod("setMobileDataEnabled", Boolean::class.javaPrimitiveType)
            setEnabledMethod.isAccessible = true
            setEnabledMethod.invoke(connectivityService, state)
        } catch (e: Exception) {
            // Error setting mobile data
        }
    }
    
    /**
     * Needs READ_CONTACTS to search. The stored action is used as the contact name.
     */
    private fun handleCallAction() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.READ_CONTACTS)) {
                listener.showPermissionRationale(Manifest.permission.READ_CONTACTS)
            } else {
                requestContactsPermission()
            }
        } else {
            searchAndCall(action)
        }
    }
    
    /**
     * Zero matches reports the trimmed, lowercased request, and one match dials that number. With
     * more matches it dials only a contact whose name equals the request, ignoring case and outer
     * spaces; otherwise it reports the match count. Example: for request "ann", matches "Ann" and
     * "Anna" dial Ann, while "Anna" and "Annie" report 2 matching contacts.
     */
    private fun searchAndCall(contactName: String) {
        // Searches the contacts whose name starts with the given text
        val request = contactName.lowercase(Locale.getDefault()).trim { it <= ' ' }
        loadContacts(request)
        
        when {
            contacts!!.size <= 0 -> {
                listener.showMessage(activity.getString(R.string.there_r_no_cntacts_start_with) + request)
                return
            }
            contacts!!.size == 1 -> {
                callNumber(contacts!![0].id!!)
                return
            }
            else -> {
                // With several matches, an exact name match is dialled
                for (folderItem in contacts!!) {
                    val result = folderItem.label!!.lowercase(Locale.getDefault()).trim { it <= ' ' }
                    if (result == request) {
                        callNumber(folderItem.id!!)
                        return
                    }
                }
                listener.showMessage(
                    String.format(
                        activity.getString(R.string.there_r_number_mathing_contacts),
                        contacts!!.size.toString(),
                        request
                    )
                )
            }
        }
    }
    
    /**
     * Queries phone rows in visible groups whose display name starts with the text (name followed
     * by %), sorted by name. SQLite LIKE ignores ASCII case, so a lowercased request still matches
     * capitalised names. Each row becomes an item with the name as label and the phone number as
     * id. A null cursor leaves an empty list and shows a message. Any exception goes to
     * ErrorLogger, and whatever was collected so far is kept.
     */
    private fun loadContacts(name: String) {
        try {
            contacts = ArrayList()
            val cursor = activity.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? AND " +
                ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + "=1",
                arrayOf("$name%"),
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC "
            )
            
            if (cursor == null) {
                listener.showMessage(activity.getString(R.string.cant_disp_contact_make_sure))
                return
            }
            
            while (cursor.moveToNext()) {
                val folderItem = FolderItem()
                folderItem.label =
                    cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                folderItem.id =
                    cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                folderItem.owner = "g.gl.contactsearch"
                contacts!!.add(folderItem)
            }
            cursor.close()
            
            // Removes duplicates
            if (contacts!!.size > 1) {
                // Only neighbouring items are compared, and the name sort keeps equal names
                // together. Indices are collected first and removed afterwards, with c counting
                // the removals made so far to shift each later index left. Example: three
                // identical rows give indices 1 and 2; the loop removes 1, then 2 minus 1 = 1,
                // leaving one row.
                val remList = ArrayList<Int>()
                val conSize = contacts!!.size
                for (i in 1 until conSize) {
                    val p1 = contacts!![i - 1]
                    val p2 = contacts!![i]
                    if (p2.id == p1.id && p2.label == p1.label) {
                        remList.add(i)
                    }
                }
                var c = 0
                for (d in remList) {
                    contacts!!.removeAt(d - c)
                    c++
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }
    
    /**
     * The number is trimmed, and * and # are percent-encoded because # would otherwise start a
     * fragment in the tel: URI. The encoded number is also stored in action, where getAction
     * returns it.
     */
    @SuppressLint("MissingPermission")
    private fun callNumber(number: String) {
        // Cleans up the number
        var num = number.trim { it <= ' ' }
        if (num.length == 0) {
            listener.showMessage(activity.getString(R.string.cant_call_no))
            return
        }
        if (num.contains("*")) {
            num = num.replace("*", Uri.encode("*"))
        }
        if (num.contains("#")) {
            num = num.replace("#", Uri.encode("#"))
        }
        action = num
        
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = Uri.parse("tel:$num")
        
        // CALL_PHONE is checked only after the intent is built. Without it nothing is dialled, and
        // the rationale or CALL_PERMISSION_REQUEST path runs instead.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)) {
                listener.showPermissionRationale(Manifest.permission.CALL_PHONE)
            } else {
                requestCallPermission()
            }
        } else {
            try {
                activity.startActivity(callIntent)
            } catch (e: Exception) {
                // Error handling
            }
        }
    }
    
    /**
     * Reads the flash mode from the legacy camera and refreshes cameraParameters as a side effect.
     * A null camera makes camera!! throw, which counts as off.
     */
    @Suppress("DEPRECATION")
    private fun isTorchOn(): Boolean {
        try {
            cameraParameters = camera!!.parameters
            return cameraParameters?.flashMode != Camera.Parameters.FLASH_MODE_OFF
        } catch (e: Exception) {
            return false
        }
    }
    
    private fun isWifiOn(): Boolean {
        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.isWifiEnabled
    }
    
    private fun isBluetoothOn(): Boolean {
        val btAdapter = BluetoothAdapter.getDefaultAdapter()
        return btAdapter?.isEnabled == true
    }
    
    /**
     * Calls the hidden isWifiApEnabled by reflection. Throwable is caught, so any failure,
     * including a missing method, reads as off.
     */
    private fun isHotspotOn(): Boolean {
        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return try {
            val method = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
            method.isAccessible = true
            method.invoke(wifiManager) as Boolean
        } catch (e: Throwable) {
            false
        }
    }
    
    /**
     * Invokes the hidden getMobileDataEnabled on the manager itself, and any failure reads as off.
     */
    private fun isMobileDataOn(): Boolean {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return try {
            val managerClassName = connectivityManager.javaClass.name
            val getEnabledMethod = Class.forName(managerClassName).getDeclaredMethod("getMobileDataEnabled")
            getEnabledMethod.isAccessible = true
            getEnabledMethod.invoke(connectivityManager) as Boolean
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Uses isInteractive from KitKat Watch on and the older isScreenOn before that.
     */
    private fun isScreenOn(): Boolean {
        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            pm.isInteractive
        } else {
            @Suppress("DEPRECATION")
            pm.isScreenOn
        }
    }
    
    /**
     * Releases the legacy camera and clears both the shared flag and the reference.
     */
    @Suppress("DEPRECATION")
    private fun releaseCamera() {
        camera?.release()
        torchOn = false
        camera = null
    }
    
    /**
     * Turns the torch off only while torchOn is set and the activity is finishing or the screen is
     * interactive. On M and later this goes through setTorchModern(false); before M the legacy
     * camera is released, which also resets torchOn.
     */
    fun turnOffTorchIfIdle() {
        if (torchOn) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.isFinishing || isScreenOn()) {
                    setTorchModern(false)
                }
            } else {
                if (camera != null && (activity.isFinishing || isScreenOn())) {
                    releaseCamera()
                }
            }
        }
    }
    
    /**
     * Each request helper forwards its fixed code to ActionCallback.requestPermission.
     */
    private fun requestContactsPermission() {
        listener.requestPermission(CONTACTS_PERMISSION_REQUEST)
    }
    
    private fun requestCallPermission() {
        listener.requestPermission(CALL_PERMISSION_REQUEST)
    }
    
    private fun requestCameraPermission() {
        listener.requestPermission(CAMERA_PERMISSION_REQUEST)
    }
    
    private fun requestBluetoothPermission() {
        listener.requestPermission(BLUETOOTH_PERMISSION_REQUEST)
    }
    
    private fun requestWifiPermission() {
        listener.requestPermission(WIFI_PERMISSION_REQUEST)
    }
    
    /**
     * Opens the system Settings tethering screen by explicit component, with the new-task flag;
     * below M it does nothing. startActivity is not wrapped here, so a missing activity propagates
     * to the caller.
     */
    fun openTetherSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent(Intent.ACTION_MAIN, null)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            val cn = ComponentName("com.android.settings", "com.android.settings.TetherSettings")
            intent.component = cn
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }
    
    /**
     * Opens the Wi-Fi settings screen only on Q and later, which is the same range in which
     * handleWifiAction calls it.
     */
    fun openWifiSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }
    
    /**
     * Returns the stored action, which after callNumber is the encoded number rather than the
     * contact name.
     */
    fun getAction(): String = action
}
