/*
 * Runs a first-launch walkthrough: a welcome screen whose buttons blink in after an icon
 * animation, four tutorial stages that each loop a bundled video above a list of help texts, and a
 * final basics screen of rows with icons. Every layout here sets its own padding and bar heights
 * in pixels, using values measured once in setupWelcomeScreen. The integer stage drives the flow:
 * gotoTutorial sets it to 1, each showNext call adds one, stages 1 to 4 play a video and rebuild
 * the text list, and stage 5 shows the basics screen. Leaving the activity finishes it, and the
 * back button does nothing.
 */
package g.app.gl.home

import android.graphics.Point
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import app.gl.database.IconLoader
import java.util.Objects
import kotlin.math.ceil

class StartHelper : AppCompatActivity() {
	
	/**
	 * Backing list for the current adapter; the build methods assign a new list rather than
	 * clearing it, so each new adapter gets the list built just before it.
	 */
	private var items: MutableList<HelpItem> = mutableListOf()
	/**
	 * Filled by selectHelpTexts or loadBasicsHelp, and always set before the item builders read
	 * it.
	 */
	private lateinit var helpTexts: Array<String>
	private lateinit var listView: ListView
	
	private var navBarHeight: Int = 0
	private var statusBarHeight: Int = 0
	/**
	 * Navigation bar height plus 50dp, used as bottom padding so list rows clear the on-screen
	 * button area and the navigation bar.
	 */
	private var bottomBarHeight: Int = 0
	/**
	 * Six tenths of the screen height above the navigation bar, computed at the end of
	 * setupWelcomeScreen.
	 */
	private var videoHeight: Int = 0
	
	private lateinit var buttonsLayout: LinearLayout
	private lateinit var tutorialButton: TextView
	
	private lateinit var videoView: VideoView
	/**
	 * 0 while the welcome screen shows, 1 to 4 for the video stages, and 5 once the basics screen
	 * is up.
	 */
	private var stage = 0
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		hideActionBar()
		window.addFlags(
			WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN or
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
		)
	}
	
	override fun onStart() {
		super.onStart()
		try {
			// commit writes synchronously, so the completed flag is stored before any layout is
			// built, even if the user skips or any step below throws and finishes the activity.
			AppSettings.prefs.edit().putBoolean("STARTHELPERCOMPLETED", true).commit()
			setContentView(R.layout.welcome_screen)
			setupWelcomeScreen()
		} catch (e: Exception) {
			finish()
		}
	}
	
	private fun hideActionBar() = supportActionBar?.hide()
	
	fun startHome(v: View) {
		finish()
	}
	
	/**
	 * Finishing here means leaving the walkthrough ends it, so onStart's setup runs only once per
	 * instance.
	 */
	override fun onStop() {
		super.onStop()
		finish()
	}
	
	private fun setupVideoLayout() {
		setContentView(R.layout.basic_help_summary)
		videoView = findViewById(R.id.video)
		listView = findViewById(R.id.help_list_view)
		var params: ViewGroup.LayoutParams
		// Top padding pushes the first row below the video, for example 1326 + 63 = 1389 px; the
		// bottom padding keeps rows above the bottom bar.
		listView.setPadding(0, videoHeight + statusBarHeight, 0, bottomBarHeight)
		
		//Set navigation bar height
		val view = findViewById<View>(R.id.navigation_bar)
		params = view.layoutParams
		params.height = bottomBarHeight
		view.layoutParams = params
		// Shifts the video below the status bar by the same amount the list adds to its top
		// padding.
		findViewById<View>(R.id.video_host)!!.setPadding(0, statusBarHeight, 0, 0)
		
		//Set video height
		params = videoView.layoutParams
		params.height = videoHeight
		videoView.layoutParams = params
	}
	
	private fun showBasicsLayout() {
		setContentView(R.layout.basics_help)
		//Set navigation bar height
		val view = findViewById<View>(R.id.navigation_bar)
		val params = view.layoutParams
		params.height = bottomBarHeight
		view.layoutParams = params
		
		loadBasicsHelp()
	}
	
	private fun selectHelpTexts() {
		// Stages outside 1 to 4 return without changing items or the adapter.
		when (stage) {
			1 -> helpTexts = resources.getStringArray(R.array.open_app_drawer_help)
			2 -> helpTexts = resources.getStringArray(R.array.how_to_use_gestue_help)
			3 -> helpTexts = resources.getStringArray(R.array.contact_search_help)
			4 -> helpTexts = resources.getStringArray(R.array.home_menu_help)
			else -> return
		}
		buildItemsFromTexts()
		setupTextAdapter()
	}
	
	private fun setupTextAdapter() {
		// getView reuses a recycled row when one is given and shows the error string if setting
		// the text throws.
		val listAdapter: ListAdapter = object : ArrayAdapter<HelpItem?>(
			this,
			R.layout.help_list_item,
			items
		) {
			private lateinit var textView: TextView
			override fun getView(
				position: Int,
				convertView: View?,
				parent: ViewGroup
			): View {
				val listItemView = convertView
					?: LayoutInflater.from(this@StartHelper).inflate(R.layout.help_list_item, null, false)
				try {
					textView = listItemView.findViewById(R.id.textView)
					textView.text = items[position].text
				} catch (e: Exception) {
					textView.setText(R.string.error)
				}
				return listItemView!!
			}

			override fun getCount() = super.getCount()
		}
		listView.adapter = listAdapter
	}
	
	private fun setupBasicsList() {
		listView = findViewById(R.id.help_list_view)
		listView.setPadding(0, statusBarHeight, 0, bottomBarHeight)
		val listAdapter: ListAdapter =
			object :
				ArrayAdapter<HelpItem?>(this, R.layout.basics_list_item, items) {
				private lateinit var imageView: ImageView
				private lateinit var textView: TextView
				
				// Giving each position its own view type means a recycled row only comes back to
				// the position that built it. That matters because row 1 makes extra views visible
				// and the rows in spaceViews skip the image, so a row from another position would
				// keep stale content.
				override fun getItemViewType(position: Int): Int {
					return position
				}
				
				override fun getViewTypeCount(): Int {
					// One type for each item, so it matches the number of rows.
					return count
				}
				
				override fun getView(
					position: Int,
					convertView: View?,
					parent: ViewGroup
				): View {
					val listItemView = convertView
						?: LayoutInflater.from(this@StartHelper)
							.inflate(R.layout.basics_list_item, null, false)
					// Rows without an image
					val spaceViews = intArrayOf(0, 2, 3, 4, 10)
					// Items at these positions still carry an icon from buildItemsWithIcons, but
					// it is never shown.
					if (!spaceViews.contains(position)) {
						try {
							imageView = listItemView!!.findViewById(R.id.imageView)
							imageView.setImageDrawable(items[position].icon)
						} catch (e: Exception) {
							imageView.setImageResource(R.drawable.aug_launcher)
						}
					}
					try {
						textView = listItemView!!.findViewById(R.id.textView)
						textView.text = items[position].text
					} catch (e: Exception) {
						textView.setText(R.string.cant_load_text)
					}
					// Row 1 also reveals a second image and text that stay hidden in the item
					// layout.
					if (position == 1) {
						try {
							imageView = listItemView!!.findViewById(R.id.imageView1)
							imageView.visibility = View.VISIBLE
							imageView.setImageResource(R.mipmap.basic_ges_add)
						} catch (e: Exception) {
							imageView.setImageResource(R.drawable.aug_launcher)
						}
						try {
							textView = listItemView!!.findViewById(R.id.textView1)
							textView.visibility = View.VISIBLE
							textView.setText(R.string.save_gesture_basic)
						} catch (e: Exception) {
							textView.setText(R.string.cant_load_text)
						}
					}
					return listItemView!!
				}
			}
		listView.adapter = listAdapter
	}
	
	private fun loadBasicsHelp() {
		val textsFromXml = resources.getStringArray(R.array.basics_help)
		// One slot larger so the trial notice sits at index 0 and the XML texts move up by one.
		// Eleven XML entries give twelve texts, one for each entry of the icons array.
		helpTexts = Array(textsFromXml.size + 1) { "" }
		helpTexts[0] = getString(R.string.notify_trial)
		System.arraycopy(textsFromXml, 0, helpTexts, 1, textsFromXml.size)
		buildItemsWithIcons()
		setupBasicsList()
	}
	
	private fun buildItemsFromTexts() {
		items = mutableListOf()
		for (text in helpTexts) {
			val item = HelpItem()
			item.text = text
			items.add(item)
		}
	}
	
	private fun buildItemsWithIcons() {
		items = mutableListOf()
		val icons = intArrayOf(
			R.mipmap.basic_ges_new,
			R.mipmap.basic_ges_new,
			R.mipmap.basic_ges_add,
			R.mipmap.basic_ges_add,
			R.mipmap.basic_ges_add,
			R.mipmap.p_main_img,
			R.mipmap.hided_help_img,
			R.mipmap.owner_help_img,
			R.mipmap.owtogu_img,
			R.mipmap.long_icons,
			R.mipmap.chnge_apps_clr,
			R.mipmap.chnge_apps_clr
		)
		val count = helpTexts.size
		val iconLoader = IconLoader(this)
		// Texts and icons are paired by index, so helpTexts may hold no more than the twelve
		// icons, or icons[i] throws.
		for (i in 0 until count) {
			val item = HelpItem()
			item.text = helpTexts[i]
			item.icon = iconLoader.getDrawable(icons[i])
			items.add(item)
		}
	}
	
	fun showNext(v: View) {
		advanceStage()
	}
	
	/**
	 * The empty body means the back button has no effect anywhere in the walkthrough.
	 */
	@Deprecated("Deprecated in Java")
	override fun onBackPressed() {}
	
	fun gotoTutorial(v: View) {
		// The video layout must exist before showStage, because playVideo uses videoView and
		// selectHelpTexts sets the adapter on listView.
		setupVideoLayout()
		stage = 1
		showStage()
	}
	
	fun skipTutorial(v: View) = finish()
	
	private fun advanceStage() {
		// Stops counting at 5. From stage 4, a call moves to 5 and shows the basics layout, and
		// any later call does nothing.
		if (stage <= 4) {
			stage++
			showStage()
		}
	}
	
	private fun showStage() {
		// Stage 0 is the welcome screen, so there is nothing to replace.
		if (stage == 0) return
		if (stage <= 4) playStageVideo() else showBasicsLayout()
	}
	
	private class HelpItem {
		var text: String? = null
		var icon: Drawable? = null
	}
	
	private fun playStageVideo() {
		when (stage) {
			1 -> playVideo("android.resource://$packageName/${R.raw.appdrawer}")
			2 -> playVideo("android.resource://$packageName/${R.raw.gesture}")
			3 -> playVideo("android.resource://$packageName/${R.raw.contact}")
			4 -> playVideo("android.resource://$packageName/${R.raw.homedrawer}")
			else -> return
		}
		selectHelpTexts()
	}
	
	private fun playVideo(path: String?) {
		videoView.setVideoURI(Uri.parse(path))
		videoView.requestFocus()
		videoView.start()
		// The shared listener restarts playback whenever the clip ends, so each stage's video
		// loops until the stage changes.
		videoView.setOnCompletionListener(LoopOnCompletion)
		videoView.setOnErrorListener(object : OnErrorListener {
			override fun onError(
				mp: MediaPlayer,
				what: Int,
				extra: Int
			): Boolean {
				Toast.makeText(this@StartHelper, R.string.cant_play_video, Toast.LENGTH_SHORT)
					.show()
				try {
					mp.stop()
				} catch (ignore: Exception) {
				}
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener and restart the failed clip.
				return true
			}
		})
	}
	
	private fun setupWelcomeScreen() {
		navBarHeight = navigationBarHeight
		statusBarHeight = systemStatusBarHeight
		// For example, a 126 px navigation bar at density 3 gives 126 + 150 = 276 px.
		bottomBarHeight = navBarHeight + (50).dpToPx
		findViewById<View>(R.id.content_host)
			.setPadding(0, statusBarHeight, 0, navBarHeight)
		buttonsLayout = findViewById(R.id.buttonHost)
		tutorialButton = findViewById(R.id.goTutorial)
		buttonsLayout.visibility = View.INVISIBLE
		tutorialButton.visibility = View.INVISIBLE
		val welcomeIcon: ImageView = findViewById(R.id.welcomeIcon)
		val fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.welcome_anim)
		fadeInAnimation.setAnimationListener(object : Animation.AnimationListener {
			override fun onAnimationEnd(animation: Animation) {
				buttonsLayout.visibility = View.VISIBLE
				buttonsLayout.startAnimation(
					AnimationUtils.loadAnimation(this@StartHelper, R.anim.blink)
				)
				tutorialButton.visibility = View.VISIBLE
				tutorialButton.startAnimation(
					AnimationUtils.loadAnimation(this@StartHelper, R.anim.blink)
				)
			}
			
			override fun onAnimationRepeat(animation: Animation) {}
			override fun onAnimationStart(animation: Animation) {}
		})
		welcomeIcon.startAnimation(fadeInAnimation)
		
		// Video takes six tenths of the usable screen height
		videoHeight = (realScreenSize.y - navBarHeight) / 10 * 6
	}
	
	private val windowSize: Point
		/**
		 * Returns the size left for the app, which leaves out system decorations such as the
		 * navigation bar.
		 */
		private get() {
			val display = (Objects.requireNonNull(
				getSystemService(WINDOW_SERVICE)
			) as WindowManager).defaultDisplay
			val size = Point()
			display.getSize(size)
			return size
		}
	
	private val realScreenSize: Point
		/**
		 * Returns the full physical display size, including areas used by system bars.
		 */
		private get() {
			val display = (Objects.requireNonNull(
				getSystemService(WINDOW_SERVICE)
			) as WindowManager).defaultDisplay
			val size = Point()
			display.getRealSize(size)
			return size
		}
	
	private fun hasNavigationBar(): Boolean {
		val size = windowSize
		val realSize = realScreenSize
		// getRealSize minus getSize gives navigation bar size
		val isHeightdiff = realSize.y - size.y > 0 //If has navigation bar.
		val isWidthdiff = realSize.x - size.x > 0 //If navigation bar is on right side.
		// A positive gap in either dimension counts as having a bar: a height gap for a bottom
		// bar, a width gap for a side bar.
		return isHeightdiff || isWidthdiff
	}
	
	private val navigationBarHeight: Int
		private get() {
			// A stored ISNAVINDISP value wins; detection is only the default when that key is
			// absent.
			val hasNavBar = AppSettings.prefs.getBoolean("ISNAVINDISP", hasNavigationBar())
			
			if (!hasNavBar) return 0
			val resources = resources
			val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
			// The system dimen is looked up by name, and the result is 0 when the platform does
			// not define it.
			return if (id > 0) {
				resources.getDimensionPixelSize(id)
			} else 0
		}
	
	private val systemStatusBarHeight: Int
		private get() {
			var result = 0
			val resources = resources
			val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
			if (resourceId > 0) {
				result = resources.getDimensionPixelSize(resourceId)
			} else result =
				ceil(((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 24 else 25) * resources.displayMetrics.density).toDouble()).toInt()
			return result
		}
	
	private val Int.dpToPx: Int
		get() = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP,
			toFloat(),
			resources.displayMetrics
		).toInt()
	
	companion object {
		// Keeps no state, so one instance serves every stage's VideoView.
		private object LoopOnCompletion : OnCompletionListener {
			override fun onCompletion(mp: MediaPlayer) {
				mp.start()
			}
		}
	}
}
