/*
 * Runs the expanded Cast controller screen. onCreate parses the "meta" string from the remote
 * item's custom data into player options, captions, chapters and playback speeds, then binds views
 * to uiMediaController or hides them according to those options. The volume dialog, the caption
 * search dialog and the chapter and speed option sheets all act on the remote media client: the
 * sheets share sheetListener, and sheetListener reads the speeds and speedLabels built in
 * onCreate. castSessionManager is lateinit and is set only after onResume's CastContext request
 * succeeds, so the volume dialog must not open before that.
 */
package com.ralronia.aegis.cast.internal

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Insets
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.ImageHints
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
import com.ralronia.aegis.R
import com.ralronia.aegis.cast.internal.volume.SeekBarCastAwareVolumizer
import com.ralronia.aegis.core.audio.PlaybackListener
import com.ralronia.aegis.core.binding.ExpandedControllerBinding
import com.ralronia.aegis.core.config.PlayerUtils
import com.ralronia.aegis.core.meta.MetaParser
import com.ralronia.aegis.core.request.CaptionSearcher
import com.ralronia.aegis.media.Caption
import com.ralronia.aegis.media.Chapter
import com.ralronia.aegis.media.PlayerOption
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment
import com.ralronia.aegis.ui.view.internal.OptionsSheetFragment
import com.ralronia.aegis.ui.view.internal.SubtitleResultAdapter
import com.ralronia.aegis.ui.view.internal.SubtitleSearchResultListener
import java.util.ArrayList
import java.util.concurrent.Executor

class CustomExpandedControlsActivity : ExpandedControllerActivity() {

    private var metaParser: MetaParser? = null
    private var playerOption: PlayerOption? = null
    /**
     * Set in onCreate to the list that MetaParser fills; caption search always queries its first
     * entry.
     */
    var captions: ArrayList<Caption>? = null
        private set
    /**
     * Parallel to speedLabels: the same index gives a rate and its display label.
     */
    private var speeds: MutableList<Float>? = null
    private var speedLabels: MutableList<String>? = null
    lateinit var binding : ExpandedControllerBinding
    /**
     * Replaced in onCreate by the index closest to 1x, or null when there are no speeds; updated
     * on each speed pick and handed to the speed sheet.
     */
    private var selectedSpeedIndex : Int? = 1
    private lateinit var castSessionManager: SessionManager

    /**
     * On API 30+ returns the current window bounds; below that it falls back to getScreenSize,
     * which reads the default display metrics.
     */
    private fun getWindowSize(windowManager:WindowManager): Point {
        val screenSize: Point
        screenSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = windowManager.currentWindowMetrics
            val insets = WindowInsetsCompat.toWindowInsetsCompat(windowMetrics.windowInsets, window.decorView.rootView)
            val rootWindowInsets = windowMetrics.windowInsets
            var navBar = rootWindowInsets.getInsets(WindowInsets.Type.navigationBars()) // Bottom bar or right bar
            val cutout = insets.displayCutout
            if (cutout != null) {
                val possibleMax = Insets.of(cutout.safeInsetLeft, cutout.safeInsetTop, cutout.safeInsetRight, cutout.safeInsetBottom)
                navBar = Insets.max(navBar, possibleMax)
            }
            Point(windowManager.currentWindowMetrics.bounds.width(),windowManager.currentWindowMetrics.bounds.height())
        } else {
            val point = getScreenSize()
            point
        }
        return screenSize
    }

    private fun getScreenSize():Point{
        val size = Point()
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds: Rect = wm.getCurrentWindowMetrics().getBounds()
            size.x = bounds.width()
            size.y = bounds.height()
        }else {
            val metrics = DisplayMetrics()
            wm.getDefaultDisplay().getMetrics(metrics)
            size.x = metrics.widthPixels
            size.y = metrics.heightPixels
        }
        return size
    }

    /**
     * Stores the session manager the volume dialog needs, then refreshes the device label for the
     * current session.
     */
    private fun onCastContextReady(castContext: CastContext) {
        castSessionManager = castContext.sessionManager
        updateCastDeviceLabel(castContext.sessionManager?.currentCastSession)
    }

    /**
     * Clears the label when there is no session, no device or an empty friendly name; otherwise it
     * shows the localized prefix followed by the name.
     */
    private fun updateCastDeviceLabel(castSession: CastSession?) {
        val device = castSession?.castDevice
        if (castSession == null || device == null || TextUtils.isEmpty(device.friendlyName)) {
            binding.deviceNameText.text = ""
        }else {
            binding.deviceNameText.text = PlayerUtils.getLocalizedString(
                this,
                "CONNECT_WITH",
                R.string.vdo_connect_with
            ) + castSession.castDevice?.friendlyName
            // Only reached when a named device is connected.
            uiMediaController.onPreloadStatusUpdated()
        }
    }

    private fun onVolumeButtonClicked(view: View) {
        showVolumeDialog()
    }

    /**
     * Called from the dialog's show listener, when the dialog window exists, so the dialog and its
     * search view get the same direction as the results list.
     */
    private fun applyLayoutDirection(
            alertDialog: AlertDialog,
            uiDirection: Int,
            searchView: SearchView, dialogInterface: DialogInterface
    ) {
        alertDialog.window!!.decorView.layoutDirection = uiDirection
        searchView.layoutDirection = uiDirection
    }

    /**
     * Uses castSessionManager, so it depends on onCastContextReady having run.
     */
    private fun showVolumeDialog(){
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.vdo_cast_volume,null)
        val seekBar =  dialogView.findViewById<View>(R.id.seek_bar_volume) as SeekBar?
        builder.setView(dialogView)
        // A !! here fails if the inflated layout lacks seek_bar_volume. The volumizer observes the
        // activity lifecycle until the dialog is dismissed, which also stops its session listener.
        val volumizer = SeekBarCastAwareVolumizer(this, castSessionManager, seekBar!!)
        lifecycle.addObserver(volumizer)
        builder.setOnDismissListener { volumizer.onDestroy(this) }
        builder.create()
        builder.setCancelable(true)
        builder.show()
    }

    /**
     * Builds a dialog that searches the first caption track on each text change and lists the
     * matching cues; tapping a cue seeks the remote player to that cue and closes the dialog.
     */
    private fun showCaptionSearchDialog() {
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.vdo_caption_search_dialog_view, null, false)
        val etSearchView =  dialogView.findViewById<View>(R.id.et_search) as SearchView
        etSearchView.queryHint = PlayerUtils.getLocalizedString(this, "TYPE_HERE", R.string.vdo_type_here)
        val rvSearchViewResult =  dialogView.findViewById<View>(R.id.rv_search_result) as RecyclerView
        val tvErrorMessage = dialogView.findViewById<View>(R.id.tv_error_msg) as AppCompatTextView
        builder.setView(dialogView)
        val alertDialog = builder.create()
        // Keeps the soft keyboard open so the user can type straight away.
        alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        val subtitleSearchRvAdapter = SubtitleResultAdapter(this, false, 0, 0) { cue: SubtitleCue? ->
            // Seek to the chosen cue and close the dialog
            if (cue != null) {
                // The cue start time is passed as the position unchanged, unlike chapter seeks,
                // which multiply by 1000.
                val seekOptions = MediaSeekOptions.Builder()
                    .setPosition(cue.startTime)
                    .build()
                // Throws if the remote client has gone by the time a cue is tapped.
                uiMediaController.remoteMediaClient!!.seek(seekOptions)
                alertDialog.dismiss()
            }
        }
        rvSearchViewResult.adapter = subtitleSearchRvAdapter
        // Derived through PlayerUtils from the activity's own direction and applied to the list
        // here and to the dialog in the show listener below.
        var layoutDirection = PlayerUtils.resolveCustomInt(this, window.decorView.layoutDirection)
        rvSearchViewResult.layoutDirection = layoutDirection
        rvSearchViewResult.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        etSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit to SearchView's default handling, because
                // searching already happens on every change.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // The button that opens this dialog is hidden when captions is empty, so get(0)
                // here has a first entry to read. Each keystroke starts a new search, and its
                // listener writes into the shared adapter and error view.
                if (newText.isNotEmpty()) {
                    CaptionSearcher().search(
                            captions?.get(0), newText, SubtitleSearchResultListener(
                            tvErrorMessage, subtitleSearchRvAdapter, this@CustomExpandedControlsActivity))
                    } else {
                        // Clearing the query empties the list and hides any earlier error.
                        subtitleSearchRvAdapter.clearCues()
                        tvErrorMessage.visibility = View.GONE
                    }
                return true
            }
        })
        alertDialog.setOnShowListener { dialogInterface: DialogInterface ->
            applyLayoutDirection(
                    alertDialog,
                    layoutDirection,
                    etSearchView, dialogInterface
            )
        }
        alertDialog.show()
    }

    private fun onChapterButtonClicked(view: View) {
        // Opens sheet type 2 with an empty default and a copy of the chapters; with no options or
        // no chapters no sheet is shown.
        var optionsSheetFragment:OptionsSheetFragment? = playerOption?.chapters?.let { ArrayList(it) }
                ?.let { OptionsSheetFragment.newInstance(2, "", it) }
        optionsSheetFragment?.setActionCallBack(sheetListener)
        optionsSheetFragment?.show(supportFragmentManager,VdoPlayerUIFragment::class.java.name)
    }

    private fun onCaptionButtonClicked(view:View){
        showCaptionSearchDialog()
    }

    private fun onSpeedButtonClicked(view: View) {
        val speedsCopy = speeds?.toMutableList()?.let { ArrayList(it) }
        // Opens sheet type 1 on a copy of the speeds, with the current index passed as a string;
        // with no speeds nothing is shown.
        var optionsSheetFragment:OptionsSheetFragment? = speedsCopy?.let { OptionsSheetFragment.newInstance(1, selectedSpeedIndex.toString(), it) }
        optionsSheetFragment?.setActionCallBack(sheetListener)
        optionsSheetFragment?.show(supportFragmentManager,VdoPlayerUIFragment::class.java.name)
    }

    /**
     * Shared by both sheets. sheetType selects the action (2 seeks to a chapter, 1 changes speed),
     * and nothing happens while no remote client is attached.
     */
    private val sheetListener: PlaybackListener = object : PlaybackListener {
        override fun onEvent(defValue: Any?, index: Int, sheetType: Int?) {
            if (uiMediaController.remoteMediaClient != null) {
                // Handle chapter selection (seeking)
                if (sheetType != null && 2 == sheetType && defValue is Chapter) {
                    try {
                        // The chapter start time is multiplied by 1000, so 90 becomes a seek
                        // position of 90000 ms.
                        val seekOptions = MediaSeekOptions.Builder()
                            .setPosition(defValue.startTime * 1000L)
                            .build()
                        uiMediaController.remoteMediaClient!!.seek(seekOptions)!!
                    } catch (e: Exception) {
                        // Seek failures are ignored
                    }
                }

                // Handle speed selection
                if (sheetType != null && 1 == sheetType && defValue is Float) {
                    try {
                        // The label follows the speed closest to the picked value, while the rate
                        // sent to the receiver uses the sheet's index. With speeds [0.5, 1.0, 1.5,
                        // 2.0], picking 1.5 at index 2 shows "1.5x" and sets the rate to 1.5.
                        selectedSpeedIndex = speeds?.let { PlayerUtils.findClosestIndex(it.toFloatArray(), defValue) }
                        binding.speedText.text = speedLabels?.get(selectedSpeedIndex!!) + ""
                        speeds?.let {
                            val speed = it[index]
                            uiMediaController.remoteMediaClient!!.setPlaybackRate(speed.toDouble())
                        }
                    } catch (_: Exception) {
                        // Playback rate failures are ignored
                    }
                }
            }
        }
    }

    /**
     * Rebuilds both lists from the configured rates. A null or empty input leaves speeds as it was
     * and returns it. The label keeps its fraction only when the tenths digit is non-zero: 1.5
     * gives 15 % 10 = 5, so "1.5x"; 2.0 gives 20 % 10 = 0, so "2x".
     */
    private fun buildSpeedOptions(playbackSpeedOptions: ArrayList<Double>?): MutableList<Float>? {
        if(!playbackSpeedOptions.isNullOrEmpty()){
            speeds = ArrayList()
            speedLabels = ArrayList()
            for(speed in playbackSpeedOptions){
                speeds?.add(speed.toFloat())
                val remainder = ((speed * 10).toInt() % 10)
                if (remainder != 0) {
                    speedLabels?.add(String.format("%sx", speed.toFloat()))
                } else {
                    speedLabels?.add(String.format("%sx", speed.toInt()))
                }
            }
        }
        return speeds
    }

    /**
     * binding must be inflated and set before any view is bound below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ExpandedControllerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val remoteMediaClient = uiMediaController.remoteMediaClient
        val mediaInfo = if (remoteMediaClient != null) remoteMediaClient.mediaInfo else null
        val customData = if (mediaInfo != null) mediaInfo.customData else null

        try {
            metaParser = MetaParser(customData?.getString("meta"))
        } catch (e: Exception) {
            // finish() does not end onCreate. With metaParser null, playerOption stays null, every
            // "== false" test below is false and those controls get bound.
            finish()
        }
        playerOption = metaParser?.createPlayerOption(null, null)

        val captionList = ArrayList<Caption>()
        // captions is set before filling, so it refers to the same list that fillCaptions
        // populates.
        captions = captionList
        metaParser?.fillCaptions(captionList)

        uiMediaController.bindTextViewToMetadataOfCurrentItem(binding.titleText, MediaMetadata.KEY_TITLE)
        uiMediaController.bindTextViewToMetadataOfCurrentItem(binding.subTitleText, MediaMetadata.KEY_SUBTITLE)

        val screenSize = getWindowSize(getSystemService(WindowManager::class.java))
        // The hints carry the window width and height, so the thumbnail is requested at screen
        // size.
        val hints = ImageHints(4, screenSize.x, screenSize.y);
        uiMediaController.bindImageViewToImageOfCurrentItem(binding.thumbnailImage, hints,
                R.drawable.vdo_logo_thumb)

        binding.muteButton.setOnClickListener { view -> onVolumeButtonClicked(view) }

        // Manage progress bar visibility
        if (playerOption?.playerConfig?.options?.showProgressBar == false) {
            binding.seekBar.visibility = View.INVISIBLE
        } else {
            // Binds the seek bar with a progress update interval of 1000 ms.
            uiMediaController.bindSeekBar(binding.seekBar, 1000L)
        }

        // Manage time text visibility
        if (playerOption?.playerConfig?.options?.showTimeText == false) {
            binding.totalTimeText.visibility = View.INVISIBLE
            binding.seekTimeText.visibility = View.INVISIBLE
        } else {
            uiMediaController.bindTextViewToStreamPosition(binding.seekTimeText, true)
            uiMediaController.bindTextViewToStreamDuration(binding.totalTimeText)
        }

        // Manage forward button visibility
        if (playerOption?.playerConfig?.options?.showForward == false) {
            binding.forwardButton.visibility = View.INVISIBLE
        } else {
            val skipDuration = playerOption?.playerConfig?.options?.skipDuration
            // The forward button is bound only when a skip duration exists; toInt truncates it, so
            // 10.7 becomes 10.
            if (skipDuration != null) {
                uiMediaController.bindViewToForward(binding.forwardButton, skipDuration.toInt().toLong())
            }
        }

        // Manage backward button visibility
        if (playerOption?.playerConfig?.options?.showBackward == false) {
            binding.backwardButton.visibility = View.INVISIBLE
        } else {
            val skipDuration = playerOption?.playerConfig?.options?.skipDuration
            // Same truncated skip duration as the forward button.
            if (skipDuration != null) {
                uiMediaController.bindViewToRewind(binding.backwardButton, skipDuration.toInt().toLong())
            }
        }

        // Manage play/pause button visibility
        if (playerOption?.playerConfig?.options?.showPlayPauseBtn == false) {
            binding.playPauseButton.visibility = View.INVISIBLE
        } else {
            val playDrawable = ResourcesCompat.getDrawable(resources, R.drawable.vdo_ic_play, null)
            val pauseDrawable = ResourcesCompat.getDrawable(resources, R.drawable.vdo_ic_pause, null)
            // Buffering reuses the pause icon, and no progress view is shown.
            val bufferingDrawable = ResourcesCompat.getDrawable(resources, R.drawable.vdo_ic_pause, null)
            val progressView: View? = null

            uiMediaController.bindImageViewToPlayPauseToggle(
                    binding.playPauseButton,
                    playDrawable!!,
                    pauseDrawable!!,
                    bufferingDrawable!!,
                    progressView,
                    false
            )
        }

        // Manage chapter button visibility
        if (playerOption?.playerConfig?.options?.showChapters == false || playerOption?.chapters?.isEmpty() == true
        ) {
            binding.chaptersButton.visibility = View.GONE
        } else {
            binding.chaptersButton.setOnClickListener { view: View -> onChapterButtonClicked(view) }
        }

        // Manage caption search button visibility
        if (playerOption?.playerConfig?.options?.enableCaptionSearch == false || captions?.isEmpty() == true) {
            binding.captionSearchButton.visibility = View.GONE
        } else {
            binding.captionSearchButton.setOnClickListener { view: View -> onCaptionButtonClicked(view) }
        }

        // Manage caption button visibility
        if (playerOption?.playerConfig?.options?.enableCaptionSearch == false || captions?.isEmpty() == true) {
            binding.captionsButton.visibility = View.GONE
        } else {
            uiMediaController.bindViewToClosedCaption(binding.captionsButton)
        }

        // Manage speed control button visibility
        if (playerOption?.playerConfig?.options?.showSpeedControl == false) {
            binding.speedText.visibility = View.GONE
        } else {
            binding.speedText.setOnClickListener { view: View -> onSpeedButtonClicked(view) }
        }

        // Each configured option is cast to Number before it is converted, so a non-numeric entry
        // throws here.
        speeds =
                buildSpeedOptions(playerOption?.playerConfig?.options?.playbackSpeedOptions?.mapTo(ArrayList()) { (it as Number).toDouble() })
        // Sets the starting index to the speed closest to 1x, so the speed sheet opens on normal
        // speed.
        speeds?.toFloatArray()?.let { PlayerUtils.findClosestIndex(it, 1f) }
                .also { selectedSpeedIndex = it }
        // Resets the receiver to 1x so it matches the starting index chosen above.
        uiMediaController.remoteMediaClient?.setPlaybackRate(1.0)
    }

    /**
     * Adds the Cast route button to the menu item R.id.media_route_menu_item.
     */
    override fun onCreateOptionsMenu(menu: Menu):Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.vdo_expanded_controller_menu, menu)
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)
        return true
    }

    /**
     * Runs each task inline on the calling thread; it serves as the executor for CastContext
     * below.
     */
    private fun runOnExecutor(it: Runnable) {
        it.run()
    }

    override fun onResume() {
        super.onResume()
        // Requested on every resume. On success it stores the session manager and refreshes the
        // device label.
        CastContext.getSharedInstance(this, Executor { runOnExecutor(it) })
                .addOnSuccessListener { castContext -> onCastContextReady(castContext) }
    }
}
