/*
 * Shows the full details of one TV programme passed in the fragment arguments and wires every
 * action the detail screen offers. onCreateView reads the parcelled programme and inflates the
 * layout, returning no view when the channel map or the arguments are missing. onActivityCreated
 * then fills every widget from that programme and the channel cache, and calls updateProgress
 * last. Header and poster images are fetched through Volley image requests queued on CacheManager,
 * and the header's collapsing toolbar stays at zero height until a header bitmap arrives. Most
 * action buttons share one touch-listener shape: a color filter while pressed, the action on
 * release.
 */
package app.programma

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.dalleren.guidatv.CanalePalinsestoActivity
import com.dalleren.guidatv.PuntateActivity
import com.dalleren.guidatv.se.R.id as Ids
import com.dalleren.guidatv.entities.ProgrammaTV
import com.dalleren.guidatv.se.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import config.AppConfig
import logging.Logger
import app.guide.ui.CacheManager
import com.android.volley.toolbox.ImageRequest
import app.util.AdController
import app.util.AnalyticsTracker
import app.util.AppUtils
import app.util.CalendarBiz
import app.util.ChannelCache
import app.util.ChannelLabels
import app.util.ChannelLogoCache
import app.util.ImdbOpener
import app.util.NotificationHelper
import app.util.ProgramShare
import app.util.ProgrammeLinkOpener
import app.util.RemoteConfigHelper
import app.util.TimeUtils
import app.util.UrlOpener
import app.util.WebSearchOpener
import app.util.WikipediaLauncher
import java.net.MalformedURLException
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Every handler and helper below reads programma with !!, so they may only run after onCreateView
 * has stored a programme; when it returned null, onActivityCreated stops before wiring any of
 * them.
 */
class ProgrammaDettaglioFragment : Fragment() {

    /**
     * Set once in onCreateView from the "programmaTV" parcelable argument and never reassigned
     * afterwards.
     */
    private var programma: ProgrammaTV? = null
    /**
     * Created only when the layout contains an ad container; otherwise it stays null and no banner
     * is requested.
     */
    private var bannerHelper: AdController? = null

    /**
     * Opens the trailer link through openUrl; the trailer buttons get this listener only when
     * linkTrailer is non-empty.
     */
    private fun onTrailerClick(v: View) {
        openUrl(programma!!.linkTrailer)
    }

    /**
     * Opens the channel's schedule screen, passing the programme's channel id under the "idCanale"
     * extra; attached to the underlined channel name.
     */
    private fun onChannelClick(v: View) {
        val intent = Intent(activity, CanalePalinsestoActivity::class.java)
        intent.putExtra("idCanale", programma!!.channelId)
        startActivity(intent)
    }

    /**
     * Same navigation as onChannelClick, attached to the channel logo, which gets a listener only
     * when the logo is shown.
     */
    private fun onChannelImageClick(v: View) {
        val intent = Intent(activity, CanalePalinsestoActivity::class.java)
        intent.putExtra("idCanale", programma!!.channelId)
        startActivity(intent)
    }

    /**
     * Hands the link to whatever app handles ACTION_VIEW for it. It is used only for the trailer
     * link, which is passed as stored, without the scheme prefix that loadHeaderImage adds.
     */
    private fun openUrl(s: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse(s)
        // No app may handle the link: the tap then does nothing.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.debug("Exception: %s", e.message)
        }
    }

    /**
     * Decides whether the header app bar is shown and, if so, starts the download. The app bar is
     * hidden when there is no image link, when RemoteConfigHelper.isLoggingAllowed() is false,
     * when the download preference rules the current connection out, or when the link is not a
     * valid web URL. Only a link that passes every check reaches fetchHeaderImage. The visibility
     * left here is read later by onActivityCreated to choose which trailer button stays.
     */
    private fun loadHeaderImage(
        p: ProgrammaTV,
        imageView: ImageView,
        appbar: AppBarLayout,
        toolbar: CollapsingToolbarLayout
    ) {
        if (p.linkImmagine.isEmpty() || !RemoteConfigHelper.isLoggingAllowed()) {
            appbar.visibility = View.GONE
            return
        }

        // Falls back to AppConfig.DEFAULT_DOWNLOAD_IMAGES when the preference was never stored.
        val downloadPrefImmagini =
            PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("pref_download_immagini", AppConfig.DEFAULT_DOWNLOAD_IMAGES)

        // the download preference decides whether the header image may be loaded on the current connection
        val skipImage = if (downloadPrefImmagini.equals("wifi", ignoreCase = true)) {
            // A "wifi" setting allows the image only on a Wi-Fi connection.
            !AppUtils.isWifiConnected(activity)
        } else if (downloadPrefImmagini.equals("sempre", ignoreCase = true)
            || downloadPrefImmagini.equals("always", ignoreCase = true)
            || downloadPrefImmagini.equals("immer", ignoreCase = true)
            || downloadPrefImmagini.equals("siempre", ignoreCase = true)
        ) {
            // The four accepted spellings of the "always" choice allow the image on any available
            // network.
            !AppUtils.isNetworkAvailable(activity)
        } else {
            // Any other stored value skips the image, so an unrecognised preference value also
            // hides the header.
            true
        }

        if (skipImage) {
            appbar.visibility = View.GONE
            return
        }

        var url = p.linkImmagine
        if (!url.lowercase(Locale.getDefault()).startsWith("http://")
            && !url.lowercase(Locale.getDefault()).startsWith("https://")
        ) {
            url = "http://$url"
        }

        // The final string must match Android's WEB_URL pattern; a link that doesn't match hides
        // the header instead of issuing a request.
        if (Patterns.WEB_URL.matcher(url).matches()) {
            fetchHeaderImage(url, imageView, appbar)
        } else {
            appbar.visibility = View.GONE
        }
    }

    /**
     * Shows the programme's web link as underlined text, or hides the view when the link is empty
     * or cannot be parsed as a URL. For the label, a path longer than 15 characters gives the
     * generic web_link string; otherwise the host is followed by the path, and a lone "/" path is
     * dropped. For example, path "/" shows only the host, path "/serie" (6 characters) shows the
     * host plus "/serie", and a 20-character path shows the generic label.
     */
    private fun setupWebLink(p: ProgrammaTV, textView: TextView) {
        if (p.webLink.isEmpty()) {
            textView.visibility = View.GONE
            return
        }

        val link = p.webLink
        try {
            val uLink = URL(link)
            val urlText = if (uLink.path.length > 15) {
                getString(R.string.web_link)
            } else {
                uLink.host + if (uLink.path != "/") uLink.path else ""
            }
            textView.text = urlText
            textView.paintFlags = textView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // The parsed URL object is captured for the tap, so openWebLink receives it without
            // parsing it again.
            textView.setOnClickListener { v -> openWebLink(uLink, p, v) }
        } catch (e: MalformedURLException) {
            textView.visibility = View.GONE
            if (AppConfig.DEBUG) e.printStackTrace()
        }
    }

    /**
     * Chooses between the in-app browser and an external app using the
     * "pref_key_use_internal_browser" setting, which defaults to
     * AppConfig.DEFAULT_USE_INTERNAL_BROWSER.
     */
    private fun openWebLink(url: URL, p: ProgrammaTV, v: View) {
        val settings = PreferenceManager.getDefaultSharedPreferences(activity)
        val useInternalBrowser = settings.getBoolean("pref_key_use_internal_browser", AppConfig.DEFAULT_USE_INTERNAL_BROWSER)
        val s = url.toString()
        if (useInternalBrowser) {
            UrlOpener.openUrl(requireActivity(), s)
            return
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse(s)
        try {
            requireActivity().startActivity(intent)
        } catch (e: Exception) {
            Logger.debug("Exception: %s", e.message)
        }
    }

    /**
     * Switches the time block between a live progress bar and a plain time range.
     * TimeUtils.getProgress gets the start, the end and the current time. A null result shows the
     * time range and date, and hides the bar, the separate start and end times and the live
     * button. Otherwise it fills the bar and shows the start and end times beside it.
     */
    private fun updateProgress(p: ProgrammaTV) {
        // The pattern has no seconds, so start and end strings parse exactly. Formatting and
        // reparsing the current time drops its seconds; for example, 20:15:42 becomes 20:15:00.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val cal = Calendar.getInstance()
        try {
            val data = TimeUtils.getProgress(
                sdf.parse("${p.startDate} ${p.startTime}"),
                sdf.parse("${p.endDate} ${p.endTime}"),
                sdf.parse(sdf.format(cal.time))
            )

            if (data == null) {
                requireView().findViewById<ProgressBar>(Ids.progressBar).visibility = View.GONE
                requireView().findViewById<TextView>(Ids.timeRange).visibility = View.VISIBLE
                requireView().findViewById<TextView>(Ids.timeRange).text = AppUtils.formatTime(p.startTime, activity) + " - " +
                        AppUtils.formatTime(p.endTime, activity)
                requireView().findViewById<TextView>(Ids.startTime).visibility = View.GONE
                requireView().findViewById<TextView>(Ids.endTime).visibility = View.GONE
                requireView().findViewById<TextView>(Ids.date).visibility = View.VISIBLE
                // This hides the live button even if onActivityCreated showed it, because
                // updateProgress runs after that.
                requireView().findViewById<Button>(Ids.buttonLive).visibility = View.GONE
                return
            }

            requireView().findViewById<ProgressBar>(Ids.progressBar).max = data.max
            requireView().findViewById<ProgressBar>(Ids.progressBar).progress = data.progress

            try {
                // Rounded percentage for the accessibility description: progress 30 of max 120
                // gives 25.0 and the text "25 %".
                val progressPerc = data.progress.toFloat() / data.max * 100
                requireView().findViewById<ProgressBar>(Ids.progressBar).contentDescription =
                    Math.round(progressPerc).toString() + " %"
            } catch (e: Exception) {
            }

            requireView().findViewById<ProgressBar>(Ids.progressBar).visibility = View.VISIBLE
            requireView().findViewById<TextView>(Ids.timeRange).visibility = View.GONE
            requireView().findViewById<TextView>(Ids.startTime).text = AppUtils.formatTime(p.startTime, activity)
            requireView().findViewById<TextView>(Ids.endTime).text = AppUtils.formatTime(p.endTime, activity)
            requireView().findViewById<TextView>(Ids.startTime).visibility = View.VISIBLE
            requireView().findViewById<TextView>(Ids.endTime).visibility = View.VISIBLE
            requireView().findViewById<TextView>(Ids.date).visibility = View.GONE
        } catch (e: ParseException) {
            if (AppConfig.DEBUG) Logger.debug("ProgrDettPageFragment", e.message)
        }
    }

    /**
     * Loads the header bitmap into the collapsing toolbar. The toolbar starts at zero height so no
     * empty header shows while loading. Success restores WRAP_CONTENT and sets the image. An error
     * response, or an exception in the success code, calls collapseHeader to put it back at zero
     * height.
     */
    private fun fetchHeaderImage(url: String, imageView: ImageView, appbar: AppBarLayout) {
        val toolbar = requireView().findViewById<CollapsingToolbarLayout>(Ids.collapstoolbarlayout)
        toolbar.layoutParams.height = 0

        // A max width and height of 0 let Volley decode the bitmap at its own size. RGB_565 stores
        // two bytes per pixel and has no alpha channel.
        val requestBmp = ImageRequest(url, { bitmap ->
            try {
                requireView().findViewById<CollapsingToolbarLayout>(Ids.collapstoolbarlayout)
                    .layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                appbar.invalidate()

                // In portrait the image is scaled to the view's width, and the view's height is
                // set to keep the aspect ratio. Example: a 400x300 bitmap in a 1080-pixel-wide
                // view gives a ratio of 2.7 and a view height of 810. In landscape the layout's
                // own scale type is kept.
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    val bitmapWidth = bitmap.width.toFloat()
                    val bitmapHeight = bitmap.height.toFloat()
                    val viewWidth = imageView.width.toFloat()
                    val matrix = imageView.imageMatrix
                    val scaleRatio = viewWidth / bitmapWidth
                    val viewHeight = bitmapHeight * scaleRatio
                    // The destination rectangle has the same aspect ratio as the source, so CENTER
                    // maps the bitmap exactly onto it.
                    matrix.setRectToRect(
                        RectF(0f, 0f, bitmapWidth, bitmapHeight),
                        RectF(0f, 0f, viewWidth, viewHeight),
                        Matrix.ScaleToFit.CENTER
                    )
                    imageView.imageMatrix = matrix
                    // The image matrix set above only takes effect with the MATRIX scale type.
                    imageView.scaleType = ImageView.ScaleType.MATRIX
                    imageView.layoutParams.height = viewHeight.toInt()
                }

                imageView.setImageBitmap(bitmap)
            } catch (e: Exception) {
                Logger.debug("image", e.message)
                // A failure after the height was restored collapses the header again rather than
                // leaving an empty area.
                collapseHeader()
            }
        }, 0, 0, null, Bitmap.Config.RGB_565, { _ ->
            collapseHeader()
        })

        // Queued with the same "imgProgDett" tag as the poster request.
        CacheManager.getInstance(context).addToRequestQueue(requestBmp, "imgProgDett")
    }

    /**
     * Applies the same portrait scaling as fetchHeaderImage, but to the poster. Failures,
     * including error responses, leave the poster without a bitmap and never touch the header.
     */
    private fun loadPosterImage(url: String?, imageView: ImageView) {
        val requestBmp = ImageRequest(url, { bitmap ->
            try {
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    val bitmapWidth = bitmap.width.toFloat()
                    val bitmapHeight = bitmap.height.toFloat()
                    val viewWidth = imageView.width.toFloat()
                    val matrix = imageView.imageMatrix
                    val scaleRatio = viewWidth / bitmapWidth
                    val viewHeight = bitmapHeight * scaleRatio
                    matrix.setRectToRect(
                        RectF(0f, 0f, bitmapWidth, bitmapHeight),
                        RectF(0f, 0f, viewWidth, viewHeight),
                        Matrix.ScaleToFit.CENTER
                    )
                    imageView.imageMatrix = matrix
                    imageView.scaleType = ImageView.ScaleType.MATRIX
                    imageView.layoutParams.height = viewHeight.toInt()
                }
                imageView.setImageBitmap(bitmap)
            } catch (e: Exception) {
                Logger.debug("image", e.message)
            }
        }, 0, 0, null, Bitmap.Config.RGB_565, { _ ->
        })

        CacheManager.getInstance(context).addToRequestQueue(requestBmp, "imgProgDett")
    }

    /**
     * Reassigning the layout params, rather than only changing their height, makes the view
     * request a new layout. Any exception, such as requireView finding no view, is logged.
     */
    private fun collapseHeader() {
        try {
            val params = requireView().findViewById<CollapsingToolbarLayout>(Ids.collapstoolbarlayout).layoutParams
            params.height = 0
            requireView().findViewById<CollapsingToolbarLayout>(Ids.collapstoolbarlayout).layoutParams = params
        } catch (e: Exception) {
            Logger.error(e.message)
        }
    }

    private fun onTrailerImageClick(v: View) {
        openUrl(programma!!.linkTrailer)
    }

    /**
     * Returns null, and so no screen content, when ChannelCache has no channel map yet or the
     * fragment has no arguments. onActivityCreated then finds no view and does nothing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (ChannelCache.getInstance(activity).getChannelMap() == null) {
            Logger.error("getMapCanali()=null")
            return null
        }

        val b = arguments
        val rootView: View?
        if (b != null) {
            programma = b.getParcelable("programmaTV")
            rootView = inflater.inflate(R.layout.fragment_programma_dettaglio_page2overlap, container, false)
        } else {
            Logger.error("args=null")
            return null
        }
        return rootView
    }

    /**
     * Fills the inflated layout in this order: toolbar, ad, header, poster, trailer buttons,
     * channel name, logo and number, title and ratings, info block, web link, action buttons, live
     * buttons, then the progress block. Order matters twice. The trailer choice reads the app bar
     * visibility that loadHeaderImage sets. updateProgress may hide the live button shown earlier.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onCreateView made no view: nothing to fill.
        if (view == null) return

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<Toolbar>(Ids.toolbar))
        // The title is cleared so the action bar shows no text over the header.
        requireView().findViewById<Toolbar>(Ids.toolbar).setTitle("")

        val adLayout = requireView().findViewById<LinearLayout>(Ids.adContainer)
        // The ad container exists only in some layouts, so a missing one simply means no banner.
        if (adLayout != null) {
            bannerHelper = AdController()
            bannerHelper!!.showDetailBanner(activity, adLayout)
        }

        var sLink: String?
        val imgHeader = requireView().findViewById<ImageView>(Ids.immagine)
        val appBarLayout = requireView().findViewById<AppBarLayout>(Ids.appbarlayout)
        val collapsingToolbar = requireView().findViewById<CollapsingToolbarLayout>(Ids.collapstoolbarlayout)

        // Must run before the trailer block, which reads the app bar visibility this call sets
        // right away; the bitmap itself arrives later.
        loadHeaderImage(programma!!, imgHeader, appBarLayout, collapsingToolbar)

        // The poster needs a non-null link and the same isLoggingAllowed() switch that also gates
        // the header and the channel logo.
        if (programma!!.linkLocandina != null && RemoteConfigHelper.isLoggingAllowed()) {
            sLink = programma!!.linkLocandina
            val imgLocandina = requireView().findViewById<ImageView>(Ids.locandina)
            loadPosterImage(sLink, imgLocandina)
        } else {
            requireView().findViewById<ImageView>(Ids.locandina).visibility = View.GONE
        }

        // Both trailer buttons are hidden when there is no trailer link.
        if (programma!!.linkTrailer == null || programma!!.linkTrailer.isEmpty()) {
            requireView().findViewById<ImageButton>(Ids.trailerImageButton).visibility = View.GONE
            requireView().findViewById<Button>(Ids.trailerButton).visibility = View.GONE
        } else {
            requireView().findViewById<ImageButton>(Ids.trailerImageButton).setOnClickListener { v ->
                onTrailerImageClick(v)
            }
            requireView().findViewById<Button>(Ids.trailerButton).setOnClickListener { v ->
                onTrailerClick(v)
            }
            // With the header showing, only the image button stays for the trailer; the text
            // button remains only when the header is hidden.
            if (requireView().findViewById<AppBarLayout>(Ids.appbarlayout).visibility != View.GONE) {
                requireView().findViewById<Button>(Ids.trailerButton).visibility = View.GONE
            }
        }

        // The channel name comes from ChannelCache by channelId, not from the programme; sLink is
        // reused here only as a temporary.
        sLink = ChannelCache.getInstance(activity).getChannel(programma!!.channelId).name
        requireView().findViewById<TextView>(Ids.channelName).text = sLink
        requireView().findViewById<TextView>(Ids.channelName).paintFlags = requireView().findViewById<TextView>(Ids.channelName).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        requireView().findViewById<TextView>(Ids.channelName).setOnClickListener { v ->
            onChannelClick(v)
        }

        // The night mode setting is only passed on to ChannelLogoCache.
        val isNightMode = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT)

        if (RemoteConfigHelper.isLoggingAllowed()) {
            val logoCache = ChannelLogoCache(context, isNightMode)
            requireView().findViewById<ImageView>(Ids.channelLogo).visibility = View.VISIBLE
            logoCache.showChannelIcon(requireView().findViewById(Ids.channelLogo), programma!!.channelId)
            requireView().findViewById<ImageView>(Ids.channelLogo).setOnClickListener { v ->
                onChannelImageClick(v)
            }
        } else {
            requireView().findViewById<ImageView>(Ids.channelLogo).visibility = View.GONE
        }

        if (!RemoteConfigHelper.isShowLcn()) {
            requireView().findViewById<TextView>(Ids.lcn).visibility = View.GONE
        } else {
            // The channel number label is shown in parentheses, so "5" becomes "(5)"; an empty
            // label hides the view.
            val label = ChannelLabels.formatChannelNumber(
                ChannelCache.getInstance(activity).getChannel(programma!!.channelId)
            )
            if (label.isNotEmpty()) {
                requireView().findViewById<TextView>(Ids.lcn).text = "($label)"
            } else {
                requireView().findViewById<TextView>(Ids.lcn).visibility = View.GONE
            }
        }

        requireView().findViewById<TextView>(Ids.title).text = programma!!.title
        // The colore character picks the indicator: 'v' green, 'g' yellow and 'r' red, each with a
        // matching content description. A space or any other character hides it.
        if (programma!!.colore == ' ') {
            requireView().findViewById<ImageView>(Ids.colorIndicator).visibility = View.GONE
        } else if (programma!!.colore == 'v') {
            requireView().findViewById<ImageView>(Ids.colorIndicator).setImageResource(R.drawable.ic_verde)
            requireView().findViewById<ImageView>(Ids.colorIndicator).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(Ids.colorIndicator).contentDescription = getString(R.string.green)
        } else if (programma!!.colore == 'g') {
            requireView().findViewById<ImageView>(Ids.colorIndicator).setImageResource(R.drawable.ic_giallo)
            requireView().findViewById<ImageView>(Ids.colorIndicator).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(Ids.colorIndicator).contentDescription = getString(R.string.yellow)
        } else if (programma!!.colore == 'r') {
            requireView().findViewById<ImageView>(Ids.colorIndicator).setImageResource(R.drawable.ic_rosso)
            requireView().findViewById<ImageView>(Ids.colorIndicator).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(Ids.colorIndicator).contentDescription = getString(R.string.red)
        } else {
            requireView().findViewById<ImageView>(Ids.colorIndicator).visibility = View.GONE
        }

        // The secondary title is hidden only when both parts are empty. Otherwise they are joined
        // and trimmed, so an empty genre with "Commedia" shows just "Commedia".
        if (programma!!.genre == "" && programma!!.subGenre == "") {
            requireView().findViewById<TextView>(Ids.secondaryTitle).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(Ids.secondaryTitle).text = (programma!!.genre + " " + programma!!.subGenre).trim()
        }

        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val sdfDay = SimpleDateFormat("EEE dd")
        var dataFmt = ""

        // A start date that does not parse leaves the date text empty.
        try {
            dataFmt = TimeUtils.formatDate(sdf.parse(programma!!.startDate))
        } catch (e: ParseException) {
        }

        requireView().findViewById<TextView>(Ids.date).text = dataFmt

        // A rating of exactly 0 hides the bar. Otherwise the secondary title is fixed at 200 dp so
        // the bar fits beside it. With density 2.75, 200 * 2.75 + 0.5 = 550.5, truncated to 550
        // pixels; the added 0.5 rounds to the nearest pixel.
        if (programma!!.rating == 0f) {
            requireView().findViewById<RatingBar>(Ids.ratingBar).visibility = View.GONE
        } else {
            val scale = requireContext().resources.displayMetrics.density
            requireView().findViewById<TextView>(Ids.secondaryTitle).layoutParams.width = (200 * scale + 0.5f).toInt()
            requireView().findViewById<RatingBar>(Ids.ratingBar).rating = programma!!.rating
            requireView().findViewById<RatingBar>(Ids.ratingBar).visibility = View.VISIBLE
        }

        // Both -1 and 0 mean no IMDb rating and hide the value.
        if (programma!!.imdbRating == -1f || programma!!.imdbRating == 0f) {
            requireView().findViewById<TextView>(Ids.averageRating).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(Ids.averageRating).text = programma!!.imdbRating.toString()
        }

        // escaped "\n" sequences in the description become real line breaks
        requireView().findViewById<TextView>(Ids.description).text = programma!!.description.replace("\\\\n".toRegex(), "\\\n")

        // Builds an HTML block of labelled fields, with labels from string resources. Season and
        // episode share a line, joined by a space. anno, nazione, regista and cast each start a
        // new line with <br> when something comes before them. Example: stagione "2", episodio "5"
        // and anno 1999 give "<b>label:</b> 2 <b>label:</b> 5<br><b>label:</b> 1999".
        var sInfo = ""
        if (programma!!.stagione != "" && programma!!.stagione != null) {
            sInfo += (if (sInfo != "") "<br>" else "") +
                "<b>" + getString(R.string.stagione) + ":</b> " + programma!!.stagione
        }
        if (programma!!.episodio != "" && programma!!.episodio != null) {
            sInfo += (if (sInfo != "") " " else "") +
                "<b>" + getString(R.string.episodio) + ":</b> " + programma!!.episodio
        }
        // An anno of 0 counts as no year.
        if (programma!!.anno != 0) {
            sInfo += (if (sInfo != "") "<br>" else "") +
                "<b>" + getString(R.string.anno) + ":</b> " + programma!!.anno
        }
        if (programma!!.nazione != "" && programma!!.nazione != null) {
            sInfo += (if (sInfo != "") "<br>" else "") +
                "<b>" + getString(R.string.nazione) + ":</b> " + programma!!.nazione
        }
        if (programma!!.regista != "" && programma!!.regista != null) {
            sInfo += (if (sInfo != "") "<br>" else "") +
                "<b>" + getString(R.string.regista) + ":</b> " + programma!!.regista
        }
        if (programma!!.cast != "" && programma!!.cast != null) {
            sInfo += (if (sInfo != "") "<br>" else "") +
                "<b>" + getString(R.string.cast) + ":</b> " + programma!!.cast.replace("|", ", ")
        }
        if (sInfo != "") {
            // Flag 0 is legacy HTML mode, which renders <b> as bold and <br> as a line break; an
            // empty block hides the view.
            requireView().findViewById<TextView>(Ids.info).text = HtmlCompat.fromHtml(sInfo, 0)
        } else {
            requireView().findViewById<TextView>(Ids.info).visibility = View.GONE
        }

        val textWeb = requireView().findViewById<TextView>(Ids.link)
        setupWebLink(programma!!, textWeb)

        // The episodes button appears only when episodeCount is positive. Releasing it opens
        // PuntateActivity with episodesId under the "idPuntate" extra.
        if (programma!!.episodeCount > 0) {
            requireView().findViewById<ImageButton>(Ids.episodesButton).visibility = View.VISIBLE
            // Returning true consumes every event of the gesture, so press feedback and the action
            // both live in this listener. The filter is applied on down and cleared on up or
            // cancel, and the action runs on ACTION_UP.
            requireView().findViewById<ImageButton>(Ids.episodesButton).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                            v.invalidate()
                        }
                        MotionEvent.ACTION_UP -> {
                            val intent = Intent(activity, PuntateActivity::class.java)
                            intent.putExtra("idPuntate", programma!!.episodesId)
                            startActivity(intent)
                            v.background.clearColorFilter()
                            v.invalidate()
                        }
                        MotionEvent.ACTION_CANCEL -> {
                            v.background.clearColorFilter()
                            v.invalidate()
                        }
                    }
                    return true
                }
            })
        } else {
            requireView().findViewById<ImageButton>(Ids.episodesButton).visibility = View.GONE
        }

        // Same press-and-release pattern; release adds the programme to the calendar through
        // CalendarBiz and logs the action.
        requireView().findViewById<ImageButton>(Ids.calendarButton).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                        v.invalidate()
                    }
                    MotionEvent.ACTION_UP -> {
                        CalendarBiz.addToCalendar(activity, programma)
                        AnalyticsTracker.logActionContent("aggiungi_a_calendario", "Aggiungi a Calendario")
                        v.background.clearColorFilter()
                        v.invalidate()
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        v.background.clearColorFilter()
                        v.invalidate()
                    }
                }
                return true
            }
        })

        // Same pattern; release shares the programme through ProgramShare and logs the share.
        requireView().findViewById<ImageButton>(Ids.shareButton).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                        v.invalidate()
                    }
                    MotionEvent.ACTION_UP -> {
                        ProgramShare.share(activity, programma)
                        AnalyticsTracker.logShare("share", "share_programma_dettaglio")
                        v.background.clearColorFilter()
                        v.invalidate()
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        v.background.clearColorFilter()
                        v.invalidate()
                    }
                }
                return true
            }
        })

        // Same pattern; release opens a Wikipedia search for the programme and logs the link.
        requireView().findViewById<ImageButton>(Ids.wikipediaButton).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                        v.invalidate()
                    }
                    MotionEvent.ACTION_UP -> {
                        WikipediaLauncher.openWikipediaSearch(activity, programma)
                        AnalyticsTracker.logLinkContent("link_wikipedia", "Link Wikipedia")
                        v.background.clearColorFilter()
                        v.invalidate()
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        v.background.clearColorFilter()
                        v.invalidate()
                    }
                }
                return true
            }
        })

        // Same pattern; release opens the programme on IMDb through ImdbOpener and logs the link.
        requireView().findViewById<ImageButton>(Ids.imdbButton).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                        v.invalidate()
                    }
                    MotionEvent.ACTION_UP -> {
                        ImdbOpener.openImdb(activity, programma)
                        AnalyticsTracker.logLinkContent("link_imdb", "Link IMDB")
                        v.background.clearColorFilter()
                        v.invalidate()
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        v.background.clearColorFilter()
                        v.invalidate()
                    }
                }
                return true
            }
        })

        // One button serves two roles. With a non-empty linkMymovies it shows that icon and opens
        // the programme link; otherwise it shows a search icon and runs a web search for the
        // programme.
        if (programma!!.linkMymovies != null && programma!!.linkMymovies.isNotEmpty()) {
            requireView().findViewById<ImageButton>(Ids.movieLinkButton).setBackgroundResource(R.drawable.ic_mymovies)
            requireView().findViewById<ImageButton>(Ids.movieLinkButton).contentDescription = "my movies"
            requireView().findViewById<ImageButton>(Ids.movieLinkButton).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                            v.invalidate()
                        }
                        MotionEvent.ACTION_UP -> {
                            ProgrammeLinkOpener.openProgrammeLink(activity, programma)
                            AnalyticsTracker.logLinkContent("link_mymovies", "Link MyMovies")
                            v.background.clearColorFilter()
                            v.invalidate()
                        }
                        MotionEvent.ACTION_CANCEL -> {
                            v.background.clearColorFilter()
                            v.invalidate()
                        }
                    }
                    return true
                }
            })
        } else {
            requireView().findViewById<ImageButton>(Ids.movieLinkButton).setBackgroundResource(R.drawable.ic_search)
            requireView().findViewById<ImageButton>(Ids.movieLinkButton).contentDescription = getString(R.string.title_ricerca)
            requireView().findViewById<ImageButton>(Ids.movieLinkButton).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                            v.invalidate()
                        }
                        MotionEvent.ACTION_UP -> {
                            WebSearchOpener.searchProgram(activity, programma)
                            AnalyticsTracker.logLinkContent("link_google", "Link Google")
                            v.background.clearColorFilter()
                            v.invalidate()
                        }
                        MotionEvent.ACTION_CANCEL -> {
                            v.background.clearColorFilter()
                            v.invalidate()
                        }
                    }
                    return true
                }
            })
        }

        // Release schedules a notification for the programme and then shows a confirmation toast.
        requireView().findViewById<ImageButton>(Ids.notifyButton).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                        v.invalidate()
                    }
                    MotionEvent.ACTION_UP -> {
                        NotificationHelper(activity).scheduleNotification(programma, true)
                        Toast.makeText(activity, getString(R.string.notify_set), Toast.LENGTH_SHORT).show()
                        AnalyticsTracker.logActionContent("impostata_notifica", "Impostata notifica")
                        v.background.clearColorFilter()
                        v.invalidate()
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        v.background.clearColorFilter()
                        v.invalidate()
                    }
                }
                return true
            }
        })

        // The channel's schedule string decides both live buttons: a non-empty value shows them
        // and opens it with UrlOpener, while an empty one hides them along with the spacer.
        val c = ChannelCache.getInstance(activity).getChannel(programma!!.channelId).schedule
        if (c.isNotEmpty()) {
            requireView().findViewById<ImageButton>(Ids.liveButton).visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(Ids.liveButton).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                            v.invalidate()
                        }
                        MotionEvent.ACTION_UP -> {
                            UrlOpener.openUrl(activity, c)
                            AnalyticsTracker.logLinkContent("link_live", "Link Live")
                            v.background.clearColorFilter()
                            v.invalidate()
                        }
                        MotionEvent.ACTION_CANCEL -> {
                            v.background.clearColorFilter()
                            v.invalidate()
                        }
                    }
                    return true
                }
            })
        } else {
            requireView().findViewById<ImageButton>(Ids.liveButton).visibility = View.GONE
            requireView().findViewById<Space>(Ids.liveSpace).visibility = View.GONE
        }

        // The visibility set here can still be overridden by updateProgress, which runs below.
        if (c.isNotEmpty()) {
            requireView().findViewById<Button>(Ids.buttonLive).visibility = View.VISIBLE
            requireView().findViewById<Button>(Ids.buttonLive).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                            v.invalidate()
                        }
                        MotionEvent.ACTION_UP -> {
                            UrlOpener.openUrl(activity, c)
                            AnalyticsTracker.logLinkContent("button_live", "Button Live")
                            v.background.clearColorFilter()
                            v.invalidate()
                        }
                        MotionEvent.ACTION_CANCEL -> {
                            v.background.clearColorFilter()
                            v.invalidate()
                        }
                    }
                    return true
                }
            })
        } else {
            requireView().findViewById<Button>(Ids.buttonLive).visibility = View.GONE
        }

        // Runs last, so its visibility choices for the time block and buttonLive override those
        // made above.
        updateProgress(programma!!)
    }
}
