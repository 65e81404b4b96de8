/*
 * Shows the help screens. An intent extra picks the starting page: pages 1 to 4 loop a bundled
 * video above a list of tips, and page 5 shows a list of basics with icons. onCreate maps the
 * extra to a page and a row to highlight, sizes the video area, then advances one page; showNext
 * keeps advancing until page 5. Each page loads a string array, wraps it in HelpItem objects and
 * gives the list a new adapter.
 */
package g.app.gl.home

import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import app.gl.database.IconLoader
import app.gl.database.InstallerInfo

class Help : AppCompatActivity() {
    /**
     * Current page: 0 only before the first advance, 1 to 4 for video pages, and 5 for the basics
     * list.
     */
    private var page = 0
    /**
     * Row of the basics list to animate and scroll to; -1 means no row.
     */
    private var selectedIndex = -1
    /**
     * Becomes true once the highlight animation has run, so later getView calls for the same row
     * don't start it again.
     */
    private var highlighted = false
    
    private var helpTexts: Array<String> = arrayOf()
    private lateinit var videoView : VideoView
    /**
     * Height in pixels, shared by the video view and the list's top padding.
     */
    private var videoHeight : Int = 0

    private lateinit var helpListView: ListView
    private lateinit var helpItems: MutableList<HelpItem>

    private fun showCurrentPage() {
        if (page == 0) return
        if (page <= 4) {
            playVideoForPage()
        } else {
            showBasicsHelp()
        }
    }

    private fun showNextPage() {
        // Stops at page 5, so further showNext calls leave the basics list unchanged.
        if (page <= 4) {
            page++
            showCurrentPage()
        }
    }

    private fun playVideo(path: String) {
        videoView.setVideoURI(Uri.parse(path))
        videoView.requestFocus()
        videoView.start()

        // The completion listener restarts the clip, so each video loops until the page changes.
        videoView.setOnCompletionListener(VideoRestartListener)
        videoView.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                Toast.makeText(this@Help, R.string.cant_play_video, Toast.LENGTH_SHORT).show()
                try { mp.stop() } catch (e: Exception) {}
                // Returning true marks the error as handled once the toast has been shown.
                return true
            }
        })
    }

    private fun setupVideoLayout() {
        setContentView(R.layout.basic_help_summary)
        videoView = findViewById<View>(R.id.video) as VideoView
        helpListView = findViewById<View>(R.id.help_list_view) as ListView
        // The list is padded by the video height so its first row starts below the video, which is
        // given the same height.
        helpListView.setPadding(0, videoHeight, 0, 0)
        val params = videoView.layoutParams
        params.height = videoHeight
        videoView.layoutParams = params
        findViewById<View>(R.id.navigation_bar).visibility = View.GONE
    }

    private fun showBasicsHelp() {
        setContentView(R.layout.basics_help)
        findViewById<View>(R.id.navigation_bar).visibility = View.GONE
        loadBasicsHelp()
    }

    private fun loadBasicsHelp() {
        helpTexts = resources.getStringArray(R.array.basics_help)
        buildItemsWithIcons()
        setupBasicsListAdapter()
    }

    private fun playVideoForPage() {
        // Builds an android.resource URI from the package name and the raw resource id.
        val base = "android.resource://" + packageName + "/"
        val resId = when (page) {
            1 -> R.raw.appdrawer
            2 -> R.raw.gesture
            3 -> R.raw.contact
            4 -> R.raw.homedrawer
            else -> return
        }
        playVideo(base + resId)
        // Loads the tips for the same page into the list under the video.
        loadHelpTexts()
    }

    private fun getScreenSize(): Point {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size
    }

    private fun hideActionBar() {
        val bar = supportActionBar
        if (bar != null) bar.hide()
    }

    private fun loadHelpTexts() {
        helpTexts = when (page) {
            1 -> resources.getStringArray(R.array.open_app_drawer_help)
            2 -> resources.getStringArray(R.array.how_to_use_gestue_help)
            3 -> resources.getStringArray(R.array.contact_search_help)
            4 -> resources.getStringArray(R.array.home_menu_help)
            else -> return
        }
        buildItemsFromTexts()
        setupVideoListAdapter()
    }

    private fun setupVideoListAdapter() {
        helpListView.adapter = object : ArrayAdapter<HelpItem>(this, R.layout.help_list_item, helpItems) {
            private lateinit var textView: TextView
            // Each position gets its own view type, so a recycled view only ever returns to the
            // row that created it.
            override fun getItemViewType(pos: Int): Int = pos
            override fun getViewTypeCount(): Int = count
            override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
                var v = convertView
                if (v == null) {
                    val inflater = LayoutInflater.from(this@Help)
                    v = inflater.inflate(R.layout.help_list_item, null, false)
                }
                try {
                    textView = v!!.findViewById<View>(R.id.textView) as TextView
                    textView.text = helpItems[pos].text
                } catch (e: Exception) {
                    textView.setText(R.string.error)
                }
                return v!!
            }
        }
    }

    private fun buildItemsFromTexts() {
        helpItems = ArrayList()
        helpTexts.forEach { text ->
            val item = HelpItem()
            item.text = text
            helpItems.add(item)
        }
    }

    private fun buildItemsWithIcons() {
        helpItems = ArrayList()
        // Holds one icon per basics_help entry, in order. The loop below indexes this array by
        // position, so the string array must have no more than 11 entries.
        val iconIds = intArrayOf(
            R.mipmap.basic_ges_new, R.mipmap.basic_ges_add, R.mipmap.basic_ges_add,
            R.mipmap.basic_ges_add, R.mipmap.p_main_img, R.mipmap.hided_help_img,
            R.mipmap.owner_help_img, R.mipmap.owtogu_img, R.mipmap.long_icons,
            R.mipmap.chnge_apps_clr, R.mipmap.chnge_apps_clr
        )
        val count = helpTexts.size
        val loader = IconLoader(this)
        for (i in 0 until count) {
            val item = HelpItem()
            item.text = helpTexts[i]
            item.icon = loader.getDrawable(iconIds[i])
            helpItems.add(item)
        }
    }

    private fun setupBasicsListAdapter() {
        helpListView = findViewById<View>(R.id.help_list_view) as ListView
        helpListView.adapter = object : ArrayAdapter<HelpItem>(this, R.layout.basics_list_item, helpItems) {
            private lateinit var iconView: ImageView
            private lateinit var textView: TextView
            // As in the video list, one view type per position keeps the extra views that row 0
            // makes visible from showing up on other rows.
            override fun getItemViewType(pos: Int): Int = pos
            override fun getViewTypeCount(): Int = count
            override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
                var v = convertView
                if (v == null) {
                    val inflater = LayoutInflater.from(this@Help)
                    v = inflater.inflate(R.layout.basics_list_item, null, false)
                }
                // Rows 1, 2, 3 and 9 get no icon from helpItems.
                if (pos != 1 && pos != 2 && pos != 3 && pos != 9) {
                    try {
                        iconView = v!!.findViewById<View>(R.id.imageView) as ImageView
                        iconView.setImageDrawable(helpItems[pos].icon)
                    } catch (e: Exception) {
                        iconView.setImageResource(R.drawable.aug_launcher)
                    }
                }
                try {
                    textView = v!!.findViewById<View>(R.id.textView) as TextView
                    textView.text = helpItems[pos].text
                } catch (e: Exception) {
                    textView.setText(R.string.cant_load_text)
                }
                // Row 0 also makes a second icon and caption visible and fills them.
                if (pos == 0) {
                    try {
                        iconView = v!!.findViewById<View>(R.id.imageView1) as ImageView
                        iconView.visibility = View.VISIBLE
                        iconView.setImageResource(R.mipmap.basic_ges_add)
                    } catch (e: Exception) {
                        iconView.setImageResource(R.drawable.aug_launcher)
                    }
                    try {
                        textView = v!!.findViewById<View>(R.id.textView1) as TextView
                        textView.visibility = View.VISIBLE
                        textView.setText(R.string.save_gesture_basic)
                    } catch (e: Exception) {
                        textView.setText(R.string.cant_load_text)
                    }
                }
                // The row matching selectedIndex animates 200 ms after it is bound. highlighted
                // becomes true only when the posted runnable runs, or at once if the setup throws.
                if (pos == selectedIndex) {
                    try {
                        if (!highlighted) {
                            val hostView = v!!.findViewById<View>(R.id.basic_list_item_host)
                            val handler = InstallerInfo.createMainHandler()
                            handler.postDelayed(object : Runnable {
                                override fun run() {
                                    hostView.startAnimation(
                                        AnimationUtils.loadAnimation(this@Help, R.anim.highlight_help)
                                    )
                                    highlighted = true
                                }
                            }, 200L)
                        }
                    } catch (e: Exception) { highlighted = true }
                }
                return v!!
            }
        }
        // Scrolls the list so the highlighted row comes into view.
        helpListView.setSelection(selectedIndex)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideActionBar()
        page = intent.getIntExtra("which", 0)
        // Extras of 4 and up shift down by one before the row lookup. For example, which = 6 gives
        // page 5 and selectedIndex 4, while which = 4 gives page 3 and no highlight.
        if (page >= 4) page = page - 1
        // row of the basics list to highlight for the requested page
        selectedIndex = when (page) {
            4 -> 0; 5 -> 4; 6 -> 5; 7 -> 6; 8 -> 8; 9 -> 9; 10 -> 10; else -> -1
        }
        highlighted = false
        // Clamping to 4 means the advance below lands on page 5, the basics list, for any extra of
        // 5 or more.
        if (page > 4) page = 4
        val size = getScreenSize()
        val width = size.x
        // The display's x size is divided before it is multiplied, e.g. 1085 / 10 * 6 = 648.
        videoHeight = width / 10 * 6
        // Only video pages need this layout, since the basics page sets its own content view. For
        // example, which = 0 keeps page 0, sets up the video layout, and the advance plays the
        // first video.
        if (page < 4) setupVideoLayout()
        showNextPage()
    }

    override fun onStart() { super.onStart() }

    /**
     * Its View parameter matches the signature of a layout onClick handler.
     */
    fun showNext(v: View) { showNextPage() }

    /**
     * Ends the activity.
     */
    fun startHome(v: View) { finish() }

    /**
     * Row data: text from the string array, plus an icon, which is set only on the basics page.
     */
    private class HelpItem {
        var text: String? = null
        var icon: Drawable? = null
    }
}
