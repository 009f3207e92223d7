/*
 * Shows the full detail page for one TV programme, passed in the fragment arguments under
 * "programmaTV". onCreateView fills the inflated layout from that programme and from the channel
 * cache. It starts an optional Volley image download, wires the web link and a row of action
 * buttons, and calls updateTimeProgress last, which chooses between an on-air progress bar and a
 * plain time range. The field programma is set once in onCreateView and read later by every click
 * and touch handler. The ad controller made there is paused, resumed and destroyed with the
 * fragment's lifecycle.
 */
package app.guide.ui;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.CanalePalinsestoActivity;
import com.dalleren.guidatv.PuntateActivity;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.se.R;

import app.util.AdController;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.CalendarBiz;
import app.util.ChannelCache;
import app.util.ChannelLabels;
import app.util.ImdbOpener;
import app.util.NotificationHelper;
import app.util.ProgrammeLinkOpener;
import app.util.ProgramShare;
import app.util.RemoteConfigHelper;
import app.util.TimeUtils;
import app.util.UrlOpener;
import app.util.WebSearchOpener;
import app.util.WikipediaLauncher;

import com.android.volley.toolbox.ImageRequest;
import config.AppConfig;
import model.ProgressInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class ProgrammaDettaglioFragment extends Fragment{
	/**
	 * Assigned in onCreateView from the arguments; every listener below reads it when the user
	 * acts, not when the listener is built.
	 */
	private ProgrammaTV programma;
	/**
	 * Created only when the layout has the ad container, so each lifecycle callback checks it for
	 * null first.
	 */
	private AdController adMobHelper;

	/**
	 * Every branch that queues no request hides the image view instead. The download preference
	 * "wifi" needs a Wi-Fi connection. The localized "always" values need any network. Any other
	 * value hides the image.
	 */
	private void loadImage(final ProgrammaTV pm, final ImageView imageView) {
		if (!pm.getLinkImmagine().isEmpty() && RemoteConfigHelper.isLoggingAllowed()) {
			String download = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_download_immagini", AppConfig.DEFAULT_DOWNLOAD_IMAGES);
			Boolean allowed=false;
			if (download.equalsIgnoreCase("wifi")) {
				if(AppUtils.isWifiConnected(getActivity())) {
					allowed=true;
				}
			}
			else if (download.equalsIgnoreCase("sempre") || download.equalsIgnoreCase("always") || download.equalsIgnoreCase("immer") || download.equalsIgnoreCase("siempre")) {
				if(AppUtils.isNetworkAvailable(getActivity())) {
					allowed=true;
				}
			}
			if (allowed) {
				String urlImmagine = pm.getLinkImmagine();
				if (!(urlImmagine.toLowerCase().startsWith("http://")
						|| urlImmagine.toLowerCase().startsWith("https://"))) {
					urlImmagine = "http://" + urlImmagine;
				}
				urlImmagine = AppUtils.toHttps(urlImmagine);
				Pattern urlPattern = Patterns.WEB_URL;
				// A link that still does not match Patterns.WEB_URL is not requested and the view
				// is hidden.
				if (urlPattern.matcher(urlImmagine).matches()) {
					// Passing 0 for both maximum sizes asks Volley not to scale the decoded
					// bitmap; RGB_565 uses two bytes per pixel.
					ImageRequest myReq = new ImageRequest(urlImmagine,
							new Response.Listener<Bitmap>() {
								@Override
								public void onResponse(Bitmap bmp) {
									try {
										// In portrait, scale the image to the view's width keeping its aspect ratio
										if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
											int bmpWidth = bmp.getWidth();
											int bmpHeight = bmp.getHeight();

											float imgViewWidth = imageView.getWidth();
											// Example: a 400x300 bitmap in an 800-wide view gives
											// 300 * (800 / 400) = 600. The division is in float
											// because imgViewWidth is a float.
											float imgViewHeight = bmpHeight * (imgViewWidth / bmpWidth);

											Matrix scaleMatrix = imageView.getImageMatrix();
											RectF drawableRect = new RectF(0, 0, bmpWidth, bmpHeight);
											RectF viewRect = new RectF(0, 0, imgViewWidth, imgViewHeight);
											scaleMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);

											imageView.setImageMatrix(scaleMatrix);
											imageView.setScaleType(ImageView.ScaleType.MATRIX);
											ViewGroup.LayoutParams params = imageView.getLayoutParams();
											// The layout height is set to the computed height so
											// the view wraps the scaled image instead of keeping
											// its inflated height.
											params.height = (int) imgViewHeight;
										}
										imageView.setImageBitmap(bmp);
									} catch (Exception e) {
									}
								}
							}, 0, 0, null, Bitmap.Config.RGB_565,
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									try {
										// A failed download hides the view so no empty frame
										// remains. The try keeps any exception from the logging
										// call inside the callback.
										imageView.setVisibility(View.GONE);
										Log.d("image", error.getMessage());
									} catch (Exception e) {
									}
								}
							});
					// The tag groups these requests in the shared queue, so they can be addressed
					// together by tag.
					CacheManager.getInstance(AppController.getInstance()).addToRequestQueue(myReq, "imgProgDett");
				} else {
					imageView.setVisibility(View.GONE);
				}
			}
			else {
				imageView.setVisibility(View.GONE);
			}
		}
		else {
			imageView.setVisibility(View.GONE);
		}
	}

	/**
	 * The label is a generic string when the URL path is longer than 15 characters. Otherwise it
	 * is the host plus the path. A path of "/" or "" adds nothing, so both show just the host.
	 */
	private void setupWebLink(final ProgrammaTV pm, final TextView tLink) {
		if (!pm.getWebLink().isEmpty()) {
			String urlString = pm.getWebLink();
			final URL url;
			try {
				// A link without a protocol makes the URL constructor throw MalformedURLException,
				// which hides the link.
				url = new URL(urlString);
				String txtLink = "";
				if (url.getPath().length() > 15)
					txtLink = getString(R.string.web_link);
				else {
					txtLink = url.getHost();
					if (!url.getPath().equals("/"))
						txtLink += url.getPath();
				}
				tLink.setText(txtLink);
				tLink.setPaintFlags(tLink.getPaintFlags()	| Paint.UNDERLINE_TEXT_FLAG);
				tLink.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The browser preference is read on each click, so a changed setting
						// applies without rebuilding the page.
						boolean internal = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
								"pref_key_use_internal_browser",	AppConfig.DEFAULT_USE_INTERNAL_BROWSER);
						String urlStr = url.toString();
						if (internal) {
							UrlOpener.openUrl(getActivity(), urlStr);
							return;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Otherwise the URL goes to whichever app handles ACTION_VIEW. The try
						// keeps a missing handler from escaping the click.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse(urlStr));
						try {
							getActivity().startActivity(intent);
						} catch (Exception e) {
						}
					}
				});
			} catch (MalformedURLException e) {
				tLink.setVisibility(View.GONE);
				if (AppConfig.DEBUG)
					e.printStackTrace();
			}
		} else
			tLink.setVisibility(View.GONE);
	}

	/**
	 * Parses start and end as "yyyy-MM-dd HH:mm". The current time is formatted and parsed again
	 * so its seconds and milliseconds are dropped and all three dates share minute precision.
	 */
	private void updateTimeProgress(final View view, final ProgrammaTV pm) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Calendar c = Calendar.getInstance();
		try {
			ProgressInfo pi = TimeUtils
					.getProgress(
							sdf.parse(pm.getStartDate() + " " + pm.getStartTime()),
							sdf.parse(pm.getEndDate() + " " + pm.getEndTime()),
							sdf.parse(sdf.format(c.getTime())));
			ProgressBar pb = view.findViewById(R.id.progressBar);
			TextView tOra = view.findViewById(R.id.ora);
			TextView tOraInizio = view.findViewById(R.id.oraInizio);
			TextView tOraFine = view.findViewById(R.id.oraFine);
			TextView tData = view.findViewById(R.id.data);
			// When TimeUtils.getProgress returns null, the page shows a "start - end" range and
			// the date instead of the bar. It also hides the play button that onCreateView may
			// have shown.
			if (pi == null) {
				pb.setVisibility(View.GONE);
				tOra.setVisibility(View.VISIBLE);
				tOra.setText(AppUtils.formatTime(pm.getStartTime(), getActivity()) + " - " + AppUtils.formatTime(pm.getEndTime(), getActivity()));
				tOraInizio.setVisibility(View.GONE);
				tOraFine.setVisibility(View.GONE);
				tData.setVisibility(View.VISIBLE);
				Button play = view.findViewById(R.id.play);
				play.setVisibility(View.GONE);
			} else {
				pb.setMax(pi.getMax());
				pb.setProgress(pi.getProgress());
				try {
					// Example: progress 30 of max 120 gives round(0.25 * 100) = 25, read out as
					// "25 %".
					pb.setContentDescription(Math.round((float)pi.getProgress()/(float)pi.getMax()*100.0f) + " %");
				}
				catch (Exception e) {

				}
				pb.setVisibility(View.VISIBLE);
				tOra.setVisibility(View.GONE);
				tOraInizio.setText(AppUtils.formatTime(pm.getStartTime(), getActivity()));
				tOraFine.setText(AppUtils.formatTime(pm.getEndTime(), getActivity()));
				tOraInizio.setVisibility(View.VISIBLE);
				tOraFine.setVisibility(View.VISIBLE);
				tData.setVisibility(View.GONE);
			}
		} catch (ParseException e) {
			// On a parse error none of the views below are changed, so they keep whatever
			// onCreateView set.
			if (AppConfig.DEBUG)
				Log.d("ProgrDettPageFragment", e.getMessage());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without the channel map nothing can be shown, so no view is returned. The later channel
		// lookups assume the programme's channel id is in that map.
		if (ChannelCache.getInstance(getActivity()).getChannelMap() == null) {
			Log.e("ProgrammaDettaglioPF", "getMapCanali()=null");
			return null;
		}
		View view = inflater.inflate(R.layout.fragment_programma_dettaglio_page, container, false);
		// Without arguments the inflated layout is returned with none of its fields filled.
		Bundle args = getArguments();
		if (args != null) {
			programma = args.getParcelable("programmaTV");

			View adMobView = view.findViewById(R.id.adMobViewRett);
			if (adMobView != null) {
				adMobHelper = new AdController();
				adMobHelper.showDetailBanner(getActivity(), (LinearLayout) adMobView);
			}

			String ch = ChannelCache.getInstance(getActivity()).getChannel(programma.getChannelId()).getName();
			ImageView iv = view.findViewById(R.id.immagine);
			loadImage(programma, iv);

			final TextView tCanale = view.findViewById(R.id.canale);
			boolean hideSky = false;
			boolean hideMediaset = false;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			hideSky = sp.getBoolean("pref_key_hide_sky", false);
			hideMediaset = sp.getBoolean("pref_key_hide_mediasetpremium", false);
			tCanale.setText(ch);
			tCanale.setPaintFlags(tCanale.getPaintFlags()	| Paint.UNDERLINE_TEXT_FLAG);
			// Tapping the channel name opens that channel's schedule, passing the channel id as
			// "idCanale".
			tCanale.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), CanalePalinsestoActivity.class);
					intent.putExtra("idCanale", programma.getChannelId());
					startActivity(intent);
				}
			});

			final TextView tLcn = view.findViewById(R.id.lcn);
			// The channel number appears only when remote config allows it and the formatted text
			// is not empty. It is then wrapped in brackets, so "5" shows as "(5)".
			if (!RemoteConfigHelper.isShowLcn()) {
				tLcn.setVisibility(View.GONE);
			}
			else {
				String lcnText = ChannelLabels.formatChannelNumber(ChannelCache.getInstance(getActivity()).getChannel(programma.getChannelId()));
				if (!lcnText.isEmpty())
					tLcn.setText("(" + lcnText + ")");
				else
					tLcn.setVisibility(View.GONE);
			}

			TextView tTitolo = view.findViewById(R.id.titolo);
			tTitolo.setText(programma.getTitle());

			final ImageView iBollino = view.findViewById(R.id.bollinoMinori);
			// The rating badge has one icon and spoken label per code: 'v' green, 'g' yellow, 'r'
			// red. A blank or any other code hides it.
			if (programma.getColore() == ' ')
				iBollino.setVisibility(View.GONE);
			else {
				switch (programma.getColore()) {
					case 'v':
						iBollino.setImageResource(R.drawable.ic_verde);
						iBollino.setVisibility(View.VISIBLE);
						iBollino.setContentDescription(getString(R.string.green));
						break;
					case 'g':
						iBollino.setImageResource(R.drawable.ic_giallo);
						iBollino.setVisibility(View.VISIBLE);
						iBollino.setContentDescription(getString(R.string.yellow));
						break;
					case 'r':
						iBollino.setImageResource(R.drawable.ic_rosso);
						iBollino.setVisibility(View.VISIBLE);
						iBollino.setContentDescription(getString(R.string.red));
						break;
					default:
						iBollino.setVisibility(View.GONE);
				}
			}

			final TextView tGenere = view.findViewById(R.id.genere);
			// The two parts are always joined by a space, so genre "Film" with an empty sub-genre
			// shows "Film ".
			if (!programma.getGenre().isEmpty() || !programma.getSubGenre().isEmpty()) {
				tGenere.setText(programma.getGenre() + " " + programma.getSubGenre());
				tGenere.setVisibility(View.VISIBLE);
			} else
				tGenere.setVisibility(View.GONE);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat sdfdate = new SimpleDateFormat("EEE dd");
			String sDate = "";
			// If the start date fails to parse, the date text stays empty.
			try {
				Date date = sdf.parse(programma.getStartDate());
				sDate = TimeUtils.formatDate(date);
			} catch (ParseException e) {
			}
			TextView tData = view.findViewById(R.id.data);
			tData.setText(sDate);

			RatingBar rb = view.findViewById(R.id.ratingBar);
			// A rating of exactly 0 is treated as no rating, and the bar is hidden.
			if (programma.getRating() == 0.0f)
				rb.setVisibility(View.GONE);
			else {
				rb.setRating(programma.getRating());
				rb.setVisibility(View.VISIBLE);
			}

			TextView tDescrizione = view.findViewById(R.id.descrizione);
			// The regex matches a literal backslash followed by "n". The replacement turns it into
			// a real line break, so escaped newlines in the description display as new lines.
			tDescrizione.setText(programma.getDescription().replaceAll("\\\\n","\\\n"));

			final TextView tLink = view.findViewById(R.id.link);
			setupWebLink(programma, tLink);

			// Each action button is tinted while pressed and runs its action on release
			ImageButton puntate = view.findViewById(R.id.puntate);
			// The episodes button appears only when the programme has at least one episode. It
			// passes the episodes id as "idPuntate".
			if (programma.getEpisodeCount()>0)
			{
				puntate.setVisibility(View.VISIBLE);
				puntate.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						// Returning true on ACTION_DOWN is what delivers the later UP or CANCEL to
						// this listener. ACTION_CANCEL only clears the tint, so a gesture taken
						// over by a scrolling parent runs no action.
						switch (motionEvent.getAction()) {
							case MotionEvent.ACTION_DOWN: {
								// 0x77000000 is black at alpha 0x77, drawn over the background
								// with SRC_ATOP so only its opaque pixels darken.
								view.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
								view.invalidate();
								break;
							}
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_UP: {
								if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
									Intent intent = new Intent(getActivity(), PuntateActivity.class);
									intent.putExtra("idPuntate", programma.getEpisodesId());
									startActivity(intent);
								}
								view.getBackground().clearColorFilter();
								view.invalidate();
								break;
							}
						}
						return true;
					}
				});
			}
			else
				puntate.setVisibility(View.GONE);

			View calendar = view.findViewById(R.id.calendar);
			calendar.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							view.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
							view.invalidate();
							break;
						}
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP: {
							if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
								// Adds the programme to the calendar, then records the action for
								// analytics.
								CalendarBiz.addToCalendar(getActivity(), programma);
								AnalyticsTracker.logActionContent("aggiungi_a_calendario","Aggiungi a Calendario");
							}
							view.getBackground().clearColorFilter();
							view.invalidate();
							break;
						}
					}
					return true;
				}
			});

			View share = view.findViewById(R.id.share);
			share.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							view.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
							view.invalidate();
							break;
						}
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP: {
							if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
								// Shares the programme, then logs the share.
								ProgramShare.share(getActivity(),programma);
								AnalyticsTracker.logShare("share","share_programma_dettaglio");
							}
							view.getBackground().clearColorFilter();
							view.invalidate();
							break;
						}
					}
					return true;
				}
			});

			View wiki = view.findViewById(R.id.wikipedia);
			wiki.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							view.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
							view.invalidate();
							break;
						}
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP: {
							if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
								// Opens an encyclopedia search for the programme.
								WikipediaLauncher.openWikipediaSearch(getActivity(), programma);
								AnalyticsTracker.logLinkContent("link_wikipedia","Link Wikipedia");
							}
							view.getBackground().clearColorFilter();
							view.invalidate();
							break;
						}
					}
					return true;
				}
			});

			View imdb = view.findViewById(R.id.imdb);
			imdb.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							view.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
							view.invalidate();
							break;
						}
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP: {
							if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
								// Opens a film database page for the programme.
								ImdbOpener.openImdb(getActivity(), programma);
								AnalyticsTracker.logLinkContent("link_imdb","Link IMDB");
							}
							view.getBackground().clearColorFilter();
							view.invalidate();
							break;
						}
					}
					return true;
				}
			});

			final ImageButton mymovies = view.findViewById(R.id.mymovies);
			// A null or empty review link turns this button into a generic web search with a
			// search icon and label. Otherwise it opens the programme's own link.
			if (programma.getLinkMymovies()==null || programma.getLinkMymovies().isEmpty()) {
				mymovies.setBackgroundResource(R.drawable.ic_search);
				mymovies.setContentDescription(getString(R.string.title_ricerca));
				mymovies.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						switch (motionEvent.getAction()) {
							case MotionEvent.ACTION_DOWN: {
								view.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
								view.invalidate();
								break;
							}
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_UP: {
								if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
									WebSearchOpener.searchProgram(getActivity(), programma);
								    AnalyticsTracker.logLinkContent("link_google","Link Google");
								}
								view.getBackground().clearColorFilter();
								view.invalidate();
								break;
							}
						}
						return true;
					}
				});
				}
			else {
				mymovies.setBackgroundResource(R.drawable.ic_mymovies);
				mymovies.setContentDescription("my movies");
				mymovies.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						switch (motionEvent.getAction()) {
							case MotionEvent.ACTION_DOWN: {
								view.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
								view.invalidate();
								break;
							}
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_UP: {
								if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
									ProgrammeLinkOpener.openProgrammeLink(getActivity(), programma);
									AnalyticsTracker.logLinkContent("link_mymovies","Link MyMovies");
								}
								view.getBackground().clearColorFilter();
								view.invalidate();
								break;
							}
						}
						return true;
					}
				});
			}

			View notify = view.findViewById(R.id.notify);
			notify.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							view.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
							view.invalidate();
							break;
						}
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP: {
							if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
								NotificationHelper nh = new NotificationHelper(getActivity());
								// The notification is scheduled with the flag true. The toast
								// confirms right after the call, whatever it did.
								nh.scheduleNotification(programma,true);
								Toast.makeText(getActivity(),getString(R.string.notify_set),Toast.LENGTH_SHORT).show();
								AnalyticsTracker.logActionContent("impostata_notifica","Impostata notifica");
							}
							view.getBackground().clearColorFilter();
							view.invalidate();
							break;
						}
					}
					return true;
				}
			});

			ImageButton diretta = view.findViewById(R.id.diretta);
			// The channel's live URL drives both the live button and the play button. When it is
			// empty, both are hidden and so is the spacer next to the live button.
			final String liveUrl = ChannelCache.getInstance(getActivity()).getChannel(programma.getChannelId()).getSchedule();
			if (!liveUrl.isEmpty()) {
				diretta.setVisibility(View.VISIBLE);
				diretta.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						switch (motionEvent.getAction()) {
							case MotionEvent.ACTION_DOWN: {
								view.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
								view.invalidate();
								break;
							}
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_UP: {
								if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
									UrlOpener.openUrl(getActivity(),liveUrl);
									AnalyticsTracker.logLinkContent("link_live","Link Live");
								}
								view.getBackground().clearColorFilter();
								view.invalidate();
								break;
							}
						}
						return true;
					}
				});
			}
			else {
				diretta.setVisibility(View.GONE);
				Space s = view.findViewById(R.id.diretta_space);
				s.setVisibility(View.GONE);
			}

			Button play = view.findViewById(R.id.play);
			// Even when shown here, the play button can be hidden again by updateTimeProgress if
			// the programme has no progress to show.
			if (!liveUrl.isEmpty()) {
				play.setVisibility(View.VISIBLE);
				play.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						switch (motionEvent.getAction()) {
							case MotionEvent.ACTION_DOWN: {
								view.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
								view.invalidate();
								break;
							}
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_UP: {
								if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
									UrlOpener.openUrl(getActivity(),liveUrl);
									AnalyticsTracker.logLinkContent("button_live","Button Live");
								}
								view.getBackground().clearColorFilter();
								view.invalidate();
								break;
							}
						}
						return true;
					}
				});
			}
			else
				play.setVisibility(View.GONE);

			// Runs after all the views are set up, so its visibility choices for the time views
			// and the play button are final.
			updateTimeProgress(view, programma);
			return view;
		}
		else {
			Log.e("ProgrammaDettaglioPF","args=null");
			return view;
		}
	}

	@Override
	public void onDestroy()
	{
		// Ads are released before the fragment itself is destroyed.
		if (adMobHelper != null) adMobHelper.destroyAds();
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// Ads are paused before the superclass pause, and resumed only after the superclass
		// resume.
		if (adMobHelper != null) adMobHelper.pauseAds();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (adMobHelper != null) adMobHelper.resumeAds();
	}

}
