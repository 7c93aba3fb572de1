/*
 * Runs an audio playlist screen. It builds or loads a playlist, lists it in a RecyclerView, and
 * turns taps into action intents that it starts on a bound AudioService. Loading, expanding and
 * saving go through Radio225601_PlaylistManager, which reports back with local broadcasts that
 * PlaylistManagerReceiver handles. Playback state and position come back through
 * AudioServiceReceiver, which acts only while the service holds a playlist that isSamePlaylist
 * accepts as this one. onStart binds the audio and cache services and registers the receivers, and
 * onStop undoes both, so service fields can be null at any time. Long-press menus set ringtones
 * through a settings-then-storage permission chain, drive the audio cache, and open a track-info
 * dialog that background tasks fill.
 */
package net.mivorio.dev260045.app472738;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and context-menu listener. Context-menu items carry the
 * row position as their item id and the action code as their group id, and onContextItemSelected
 * depends on that split.
 */
public class Radio225601 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance. isParentReachable asks it with the key "material".
	 */
	private static ParentChecker parentHelper = new ParentChecker();

	private int toolbarSwatch;
	/**
	 * -1 means the resource id has not been looked up yet. onCreate fills it from AppInfo, and the
	 * share actions use it as the fallback text when nothing else is available.
	 */
	int appNameResId = -1;
	/**
	 * Holds the last text passed to setTrackTitle. It survives recreation through instance state,
	 * and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to
	 * decide whether to blank the title.
	 */
	private String statusText;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * These hold one ringtone request while the asynchronous permission dialogs run. The type
	 * codes are 1 ringtone, 2 notification and 3 alarm, matching the context-menu groups, and -1
	 * means nothing is pending. Every path that ends the request, whether granted, denied or
	 * cancelled, sets both back to -1.
	 */
	private int pendingTrackType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;

	private MenuItem refreshMenuItem;
	/**
	 * True when refresh progress should be shown but refreshMenuItem does not exist yet.
	 * onCreateOptionsMenu replays it once the menu is built, and it is saved under
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from whether the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * onServiceConnected and refreshList read this flag. When it is true and no specific track is
	 * pending, they start track 0, then clear it.
	 */
	private boolean playFirstOnLoad;
	private boolean playlistExpandable;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	private CacheHelper cacheRequest;
	private CacheSyncTask cacheTask;

	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop.
	 * bindRequested is set as soon as bindService is called, so onStart does not bind a second
	 * time before the callback arrives. onStop unbinds if either flag is set, which also tears
	 * down a bind that is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These follow the same bound and requested protocol as the audio pair, for the cache
	 * connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * Each capability flag gates two things: whether onCreateItemContextMenu adds the entry, and
	 * whether onContextItemSelected acts on it.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean blinkVisible = false;

	/**
	 * The item whose details are being fetched. While it is non-null, progress dialog 3 is showing
	 * or about to be prepared. It is saved as "GettingTrackInfo", so onCreate treats a recreated
	 * activity as still fetching.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch. Cancelling progress dialog 3 cancels it, and so does onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * The URL that isNewUrl compares against. It is restored from and saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastCheckedUrl;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * runnables posted here run on the UI thread, where dialogs and views may be touched.
	 */
	private final Handler mainHandler = new Handler();

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Comes from the launch intent's "AutoPlayTrack" extra, and -1 means none. It is played by
	 * onServiceConnected or refreshList, whichever first sees both a playlist and a service, and
	 * is then reset.
	 */
	private int pendingAutoPlayTrack = -1;

	private int displayRotation = -1;

	/**
	 * Both colours keep this initial value until applyThemeColors resolves one from the toolbar
	 * theme or from a swatch callback.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The request code for the system write-settings screen, matched in onActivityResult. It stays
	 * apart from the permission request codes 1 to 3 that setRingtoneWithPermission uses.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service, and its get() may yield null. That is
			// why every step below re-checks audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// The UI refresh runs before playlist reconciliation, so the controls first show
			// whatever the service was already playing.
			refreshPlaybackUi();

			// The elapsed time blinks to show that this playlist is paused.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
				startTimeBlink();

			// With no playlist yet, nothing is reconciled here. Any pending autoplay then waits
			// for refreshList, which runs once the playlist arrives.
			if (playlist == null || audioService == null)
				return;

			Playlist ssp = audioService.getPlaylist();

			// If the service already holds a non-empty playlist that isSamePlaylist accepts, the
			// activity adopts the service's object, so both share one current index and player
			// state. If the service holds a different playlist, it is left alone. If it holds none
			// or an empty one, it is given the activity's.
			if (ssp != null && ssp.size() != 0) {
				if (playlist.isSamePlaylist(ssp)) {
					playlist = ssp;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(ssp);
				}
			}
			else {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
			}

			// A specific pending track wins over playFirstOnLoad, and both are cleared. playTrack
			// replaces whatever playlist the service held with this one.
			if (pendingAutoPlayTrack >= 0) {
				playTrack(pendingAutoPlayTrack);
				pendingAutoPlayTrack = -1;
				playFirstOnLoad = false;
				return;
			}
			if (playFirstOnLoad) {
				playTrack(0);
				playFirstOnLoad = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio225601_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropping the connection also discards cacheRequest.
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time view between visible and invisible. startTimeBlink runs it
	 * while paused, and stopTimeBlink stops it and forces the view visible so the time is not left
	 * hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. It re-posts itself only while isPlaying() is true,
	 * so the loop ends by itself on pause or stop, and refreshPlaybackUi starts it again. A
	 * position of -1 means there is none, and "0:00" is shown instead.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						progressBar.setProgress(currentPos);
						setTimeText(TimeFormatter.format(currentPos));
					}
					else {
						progressBar.setProgress(currentPos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000);
					return;
				}

				// With no seek bar, only the time text is updated, and the next tick is posted on
				// currentTimeView instead of the bar.
				int currentPos = audioService.getPosition();
				if (currentPos != -1)
					setTimeText(TimeFormatter.format(currentPos));
				else
					setTimeText("0:00");
				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * The title is followed by a bracket of whichever of artist, album and year are non-empty,
	 * joined by ", ". For example, title "Intro" with artist "Band", album "Live" and no year
	 * gives "Intro (Band, Live)". Title "Intro" with only album "Live" gives "Intro (Live)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String artist, album, year;
		String npt = "";

		if (item != null) {
			String title0 = item.title;
			if (title0 != null && title0.length() > 0) {
				artist = item.artist;
				album = item.album;
				year = item.year;

				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showYear = (year != null && year.length() > 0);

				if (showArtist || showAlbum || showYear) {
					title0 += " (";
					if (showArtist) {
						title0 += artist;
						if (showAlbum)
							title0 += ", " + album;
						if (showYear)
							title0 += ", " + year;
					}
					else if (showAlbum) {
						title0 += album;
						if (showYear)
							title0 += ", " + year;
					}
					else if (showYear)
						title0 += year;

					title0 += ")";
				}

				// When the item has a URL, it is appended after a space. An item with no title
				// yields just its uri, or an empty string, before everything is wrapped in the
				// listening_to template.
				if (item.hasUrl())
					npt = ((title0.length() > 0) ? title0 + " " : title0) + item.uri;
				else
					npt = title0;
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					npt = item.uri;
			}
		}

		return getString(R.string.listening_to, npt);
	}

	/**
	 * There are three outcomes. If storage permission is already held, the type is mapped to a
	 * RingtoneManager constant and applied at once. If a rationale is due, a confirm dialog asks
	 * first. Otherwise the permission is requested directly. Requests use the type as their
	 * request code, so onRequestPermissionsResult can map the answer back.
	 */
	private void setRingtoneWithPermission(int type, int index) {
		pendingTrackType = type;
		pendingTrackIndex = index;

		int rc = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (rc != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingTrackType still equals the type passed in here. It
								// becomes the request code, which onRequestPermissionsResult
								// switches on.
								ActivityCompat.requestPermissions(Radio225601.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingTrackType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// A negative answer or a dismissal clears the pending request, so
								// a late result cannot act on a stale index.
								pendingTrackType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingTrackType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, listener, cancel);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
			// code does nothing but still clears the pending fields.
			switch (type) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingTrackType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file, passing the age limit in
	 * MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * second one falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.action.LOAD", null,
				this, Radio225601_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio225601_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * One listener serves both OK and Cancel, so each listener switches on the button it receives.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancel)
				.create()
				.show();
	}

	/**
	 * Task callbacks call this to hand over fetched details. The task fields are cleared at once.
	 * The dialog swap, from progress dialog 3 to info dialog 2, is posted so it runs on the UI
	 * thread. The scroll offset is reset so new details open at the top, and showingTrackInfo is
	 * set before showDialog so onPrepareDialog fills the view.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		infoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setStreamTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * The activity's playlist and the service's playlist may be the same object, and both are
	 * updated. The enum name is committed synchronously to the shared audio preferences. Menu
	 * callers pass null text, so no toast is shown for them. For example, tapping the shuffle
	 * indicator while the mode is SEQUENTIAL stores "SHUFFLE" and shows audio_shuffle_is_on.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist sp = null;
		if (audioService != null)
			sp = audioService.getPlaylist();

		if (sp != null)
			sp.shuffleMode = shuffleMode;

		SharedPreferences sharedPrefs = getAudioPreferences();
		if (sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if (ed != null) {
				ed.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The service is updated through its setter, and the activity's playlist through the field.
	 * onClick cycles the modes OFF → ONE_TRACK → ALL_TRACKS → OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(PREF_REPEAT_MODE, repeatMode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Only the exact StreamInfo.empty() instance counts as "no data", since the check compares
	 * references. With a song title, the item title and song title are joined by a blank line, so
	 * "Station" and "Tune" give "Station", an empty line, then "Tune". Artist, album and year are
	 * blanked so onPrepareDialog hides those sections for streams.
	 */
	private void setStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcastInfo;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String nl = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0)
				trackInfoTitle = item.title + nl + nl + streamInfo.getSongTitle();
			else
				trackInfoTitle = item.title;

			shoutcastInfo = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
			shoutcastInfo += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl;
			shoutcastInfo += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl;
			shoutcastInfo += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl;
			shoutcastInfo += getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The pause button shows only when playback is running and the service holds this playlist.
	 * Otherwise the play button shows. The buttons are looked up lazily because onCreate may have
	 * run before the controls stub was inflated.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean visible = isPlaying && isPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (visible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (visible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The track-info callback files run these where showTrackInfo drops the finished task, resets
	 * the scroll offset and forgets the pending item.
	 */
	void resetShowTrackInfoFlags() {
		infoTask = null;
	}

	void setShowTrackInfoDialogText() {
		trackInfoScrollY = 0;
	}

	void updatePlayPauseButton() {
		trackInfoItem = null;
	}

	/**
	 * A null URL counts as not new. Any other URL is new unless it equals lastCheckedUrl.
	 */
	private boolean isNewUrl(String url) {
		if (url == null)
			return false;
		else
			return (!url.equals(lastCheckedUrl));
	}

	/**
	 * This needs a bound cache service and a non-empty name. The service turns the name into a
	 * path, which is then checked on disk.
	 */
	private boolean cachedFileExists(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getCachedPath(filename)).exists();
	}

	/**
	 * Saves the request, then offers the system write-settings screen for this package. The result
	 * returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which continues with the
	 * storage-permission step.
	 */
	private void promptWriteSettingsPermission(int type, int index) {
		pendingTrackType = type;
		pendingTrackIndex = index;
		final String msg = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingTrackType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingTrackType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(msg, listener, cancel);
	}

	/**
	 * A single Toast is reused, so each new text replaces the one on screen instead of queueing
	 * behind it. Null or empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Moves the service onto a freshly loaded playlist without losing the track it is on. If the
	 * service is playing an unrelated playlist, it returns early and leaves the service alone.
	 */
	private void mergeServiceState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist sp = audioService.getPlaylist();
			if (sp != null) {
				Playlist.prepare();
				// When the service's playlist equals the activity's current one, index recovery is
				// skipped, and only the player state is copied.
				if (!sp.isEqualTo((Object) playlist)) {
					if (!sp.isSamePlaylist(newPlaylist))
						return;

					// The service's own index is trusted only if the item at that index is the
					// service's current item. Otherwise the current item is searched for in the
					// new list, first by item and then by uri. For example, if the service is on
					// index 4 but its current item sits at 6 in the new list, the new playlist's
					// index becomes 6. An index of -1, or any invalid one, leaves the index
					// unchanged.
					int listIndex = sp.getCurrentIndex();
					if (listIndex == -1 || !AudioItem.areSame(sp.getItem(listIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							listIndex = newPlaylist.indexOf(item);
							if (listIndex == -1)
								listIndex = newPlaylist.indexOfUri(item.uri);
						}
						else {
							listIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(listIndex))
						newPlaylist.setCurrentIndex(listIndex);
				}
				// The new playlist takes over the service's player state. Then the service gets
				// the new playlist even if it held none before.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A colour of -1 means "resolve from the toolbar theme's text colour". If that theme attribute
	 * is missing, primaryColor keeps its earlier value. Color.WHITE is also -1, so a white text
	 * colour from onToolbarSwatchReady takes the theme path as well.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
				primaryColor = color;
			}
		}
		else {
			primaryColor = color;
		}

		// The secondary colour defaults to the primary one and is replaced by the theme's tint
		// when the theme resolves.
		secondaryColor = primaryColor;

		// Secondary color is derived from the toolbar theme
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			secondaryColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeRes), primaryColor);
		}

		// SRC_IN keeps each icon's shape and replaces its pixels with primaryColor.
		ImageView buttonView = (ImageView)findViewById(R.id.play);
		if (buttonView != null)
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		buttonView = (ImageView)findViewById(R.id.pause);
		if (buttonView != null)
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		ImageView iv = (ImageView)findViewById(R.id.stop);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The checks run in this order: external storage must be mounted, then a playlist must exist,
	 * then the index must give an item, and that item must not be a live stream. The ringtone type
	 * also needs a phone radio. Each failure shows a long toast and stops. getRingtoneTypeName is
	 * called only with RingtoneManager type constants.
	 */
	private void setRingtone(int index, int type) {
		final String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String toastText = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(index))
				item = playlist.getItem(index);

			if (item == null) {
				String toastText = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
				return;
			}

			if (item.type.isLiveStream()) {
				String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
				Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
				String toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
				Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
				return;
			}

			// SetRingtoneService does the actual work with the item, the playlist folder and the
			// type. Its outcome is broadcast back as RINGTONE_SET or ERROR.
			Intent svcIntent = new Intent(this, SetRingtoneService.class);
			svcIntent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", item);
			svcIntent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			svcIntent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", type);
			startService(svcIntent);
		}
		else {
			String toastText = getString(R.string.error_no_playlist);
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * The cursor moves on the activity's playlist even when no adapter item or service is
	 * available. In that case nothing plays.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Clearing titleView makes refreshPlaybackUi look the view up again and pull fresh
			// now-playing text, since it sets the title only when titleView is null.
			titleView = null;

			// If the service is not bound, the same play intent is used to bind, and the UI
			// refresh happens in onServiceConnected instead of here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Also records the text in statusText, so it survives recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * The cases are RingtoneManager constants (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM
	 * 4), not the menu codes 1 to 3. Any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_" + "event";
	}

	/**
	 * Primes the manager with an empty playlist that carries this screen's path, id, stored
	 * shuffle mode and repeat OFF. It then passes the resource-array ids for files, titles,
	 * descriptions and types so the manager can expand them into tracks, and asks for the result
	 * to be saved. The refresh indicator stays on until PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio225601_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio225601/radio_playlist_472738_260045_225601";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio225601_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio225601_track_files);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio225601_track_titles);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio225601_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio225601_track_types);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio225601_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshProgress();
	}

	/**
	 * The adapter is created once and later only has its playlist swapped, which keeps the
	 * RecyclerView's scroll state.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio225601));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restores the scroll position that savePlaybackState stored. The default is row 0.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		// Autoplay never interrupts playback already in progress. It starts only if the service is
		// stopped, or paused on a different playlist. For example, if the service is paused on
		// this same playlist, a pending track is dropped and the user resumes with play. Without a
		// playlist or service, the flags are kept for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(pendingAutoPlayTrack);
				pendingAutoPlayTrack = -1;
			}
			else if (playFirstOnLoad) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			else
				return;

			playFirstOnLoad = false;
		}
	}

	/**
	 * A named preferences file, so the shuffle and repeat choices persist beyond this activity's
	 * private preferences.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored enum name wins. Without one, the mode falls back to the current playlist's, then
	 * the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getAudioPreferences();
		String modeName = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
		// Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant.
		Playlist.ShuffleMode shuffleMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;

		if (shuffleMode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * The first fully visible row is stored, or 0 when none is. It goes in the activity's private
	 * preferences, alongside the playlist's player state and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor ed = sp.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that isSamePlaylist accepts as this one, whether
	 * it is playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= 23)
			result = Settings.System.canWrite(this);

		return result;
	}

	/**
	 * Only an explicit PHONE_TYPE_NONE counts as having no phone. A missing TelephonyManager
	 * counts as having one.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyService != null && telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			return false;

		return true;
	}

	/**
	 * Before the menu exists, this only records the request in refreshInProgress. Once
	 * refreshMenuItem exists, it expands the action view and clears the flag.
	 */
	private void startRefreshProgress() {
		refreshInProgress = refreshMenuItem == null ? true : false;
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}

	private void resetProgress() {
		if (progressBar == null)
			progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressBar != null)
			progressBar.setProgress(0);
		setTimeText("0:00");
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. When the service is inactive, only the
	 * time is reset, while the buttons are always synced to isPlaying().
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.isActive()) {
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int currentPos = audioService.getPosition();
				String timeStr = currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00";
				setTimeText(timeStr);

				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent starts.
	 * The service reads it from there.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.action.SAVE", null,
				this, Radio225601_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio225601_playlist.json");
		Radio225601_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startTimeBlink() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Negative positions come from rows that are no longer bound and are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id is the action code and its item id is the row, which is what
	 * onContextItemSelected reads back. Track info is offered only when the row has an item, and
	 * the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem ai = playlist.getItem(position);
			if (ai != null) {
				menu.setHeaderTitle(ai.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (canSetNotification)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (canSetAlarm)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (canShare)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio225601_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Runs when the user returns from the write-settings screen. If the grant now holds, the
	 * pending request moves on to the storage-permission step. Otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingTrackType != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingTrackType, pendingTrackIndex);
			}
			else {
				pendingTrackType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();

		// The service gets this playlist and the current index. Without a playlist, index 0 is
		// sent.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service holds this playlist, the service skips. Otherwise only the list
			// cursor moves and the rows are redrawn, with nothing played.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// A null playlist or null repeat mode counts as OFF, so the first tap selects
			// ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The item id is the row position. Every group handled below returns true, including groups 1
	 * to 4 after a break when their flag is off or no share intent was built. Unknown groups go to
	 * super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		case 1:
			// The write-settings grant is checked before the storage permission. Without it, the
			// request waits on the settings screen and resumes in onActivityResult.
			if (canSetRingtone) {
				if (canWriteSettings())
					setRingtoneWithPermission(1, position);
				else
					promptWriteSettingsPermission(1, position);
				return true;
			}
			break;
		case 2:
			if (canSetNotification) {
				if (canWriteSettings())
					setRingtoneWithPermission(2, position);
				else
					promptWriteSettingsPermission(2, position);
				return true;
			}
			break;
		case 3:
			if (canSetAlarm) {
				if (canWriteSettings())
					setRingtoneWithPermission(3, position);
				else
					promptWriteSettingsPermission(3, position);
				return true;
			}
			break;
		case 4:
			if (canShare) {
				Intent i = null;
				String msg;
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						msg = buildNowPlayingText(ai);
						if (msg.length() == 0)
							msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
						i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, msg);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (i != null) {
					startActivity(i);
					return true;
				}
			}
			break;
		// Only records the item and shows progress dialog 3. onPrepareDialog then starts the
		// fetch.
		case 6:	// Track Info
			if (playlist != null) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null) {
					ai.type.isLiveStream();
					trackInfoItem = ai;
					showDialog(3);
				}
			}
			break;
		// Works only for downloadable, non-live items. The play intent becomes a PendingIntent
		// that the cache fires when the download finishes, so playback starts then.
		case 11:	// Cache and play
			if (playlist != null) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes. Extras do
					// not make PendingIntents distinct, so this stops a later request from reusing
					// an earlier one's intent.
					int requestCode = RequestCodes.next();
					final Playlist pl = playlist;
					final String autoTitle = ai.title;

					// Intent that plays the track once it is cached
					Intent autoplayIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY", null,
							this, AudioService.class);
					autoplayIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", position);
					autoplayIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
					if (pl != null)
						autoplayIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID", pl.id);
					autoplayIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX",
							Radio225601_PlaylistManager.getActionPrefix());

					if (autoTitle != null && !autoTitle.isEmpty())
						autoplayIntent.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", autoTitle);

					// The playlist is loaded before the cached file is played
					Intent loadIntent = Radio225601_PlaylistManager.createLoadIntent(this, "Radio225601_playlist.json");
					// The load request travels inside the play intent as a PendingIntent, so the
					// playlist can be loaded before the cached track plays.
					autoplayIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent autoplayPendingIntent = PendingIntent.getService(this,
							requestCode, autoplayIntent, 0);
					if (autoplayPendingIntent != null) {
						// A bound cache service is called directly. Otherwise the download is
						// started as a service intent that carries the same autoplay
						// PendingIntent.
						if (cacheService != null) {
							cacheService.startDownload(ai.uri, false, true, autoplayPendingIntent);
						}
						else {
							Intent cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", ai.uri);
							cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
							cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", autoplayPendingIntent);

							startService(cacheIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		// Downloads without autoplay, under the same downloadable and non-live rule.
		case 12:
			if (playlist != null) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(ai.uri);
					}
					else {
						Intent cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", ai.uri);
						cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			return true;
		// Cancelling needs a bound cache service. Without one, nothing happens.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null) {
					cacheService.cancelDownload(ai.uri);
				}
			}
			return true;
		case 14:
		case 15:
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only on the row that is the service's current track on this playlist.
		case 16:
			if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			return true;
		case 17:
			if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			return true;
		// Resets the row's cached progress to 0. If it is the current track, playback is reset as
		// well, and the rows are redrawn only when something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPlayback();
					if (cacheService != null)
						cacheService.setProgress(playlist.getUrl(position), 0);
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getUrl(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			return true;
		// Deletes the cached file, directly or through a DELETE service intent when the cache is
		// not bound.
		case 19:
			if (playlist != null) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(ai.uri);
					}
					else {
						Intent cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", ai.uri);
						startService(cacheIntent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the views, restores dialog and refresh state, then obtains the playlist in one of
	 * three ways. An expandable one is loaded asynchronously, a fixed one is built synchronously
	 * from resources, and if the manager is already busy the activity waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio225601_activity_title);

		// The controls layout is swapped into the stub. NO_ID keeps the inflated root from taking
		// a new id, and the stub is hidden if nothing inflates.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Setup the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		boolean gettingInfo;
		// Restores the fields that onSaveInstanceState wrote. A pending trackInfoItem marks an
		// info fetch as in progress.
		if (savedInstanceState != null) {
			gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingInfo;
			lastCheckedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingInfo = false;
		}

		Intent argIntent = getIntent();
		// Launch extras are read only on a fresh start, so recreation does not replay autoplay.
		if (argIntent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = argIntent.getIntExtra("AutoPlayTrack", -1);
			argIntent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnLoad = false;
		if (!Radio225601_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio225601_track_types,
					R.array.Radio225601_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved playlist is accepted if younger than 86400000 ms (24 hours). While
				// track info is showing or being fetched, the age limit passed is 0.
				long maxAge = (!showingTrackInfo && !gettingInfo) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else {
				// A non-expandable playlist is built straight from the resource arrays and listed
				// at once, with no broadcast round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio225601/radio_playlist_472738_260045_225601";
				Playlist.PlaylistBuilder resBuilder = builder.fromResources(this,
						R.array.Radio225601_track_files,
						R.array.Radio225601_track_titles,
						R.array.Radio225601_track_descriptions,
						R.array.Radio225601_track_types);
				resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resBuilder.shuffleMode = getPlaylistMode();
				resBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resBuilder.id = getClass().getName();
				playlist = resBuilder.build();
				refreshList();
			}
		}
		else {
			// While the manager is loading or expanding, nothing new is started. On a fresh start
			// only the refresh flags are set, and the indicator turns on if an expansion is
			// running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio225601_track_types,
						R.array.Radio225601_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio225601_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Play/pause/stop and text colors from the toolbar theme
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the track details, and dialog 3 is the indeterminate wait shown while they
	 * are fetched. Dismissing dialog 2 clears showingTrackInfo, so it is not reshown after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		case 3:
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the wait also cancels the running task and drops the dialog, so
					// it is rebuilt fresh next time.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return dlg;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced onto the toolbar with its icon.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept and captured only for expandable playlists. A refresh that was
		// requested before the menu existed is started here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				startRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer);
	}

	/**
	 * Cancels any info fetch and drops the service reference. The blinker is stopped so it no
	 * longer posts against this activity.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = true;
		switch (item.getItemId()) {
		// The share text prefers the service's now-playing text (unless it is the no_track text),
		// plus the current item's URL. Next comes the current playlist item, then the app name.
		// For example, an active service showing "Intro" gives the listening_to text for "Intro",
		// followed by a space and the item uri when it has one.
		case R.id.share:
			String msg = "";
			if (audioService != null && audioService.isActive()) {
				String actualTitle = audioService.getNowPlayingText();
				if (actualTitle != null && actualTitle.length() > 0 &&
						!actualTitle.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, actualTitle);
				}

				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasUrl()) {
					if (msg.length() > 0)
						msg += " ";
					msg += item2.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				msg = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (msg.length() == 0)
				msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(i);
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		// These return false even after acting, so the superclass also sees the item.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			done = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			done = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				done = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				done = false;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				done = false;
			break;

		// Scrolls only when the service is active on this playlist. Otherwise it shows a
		// no-current-track toast.
		case R.id.goto_current_track:
			if (isPlaylistPlaying() && audioService.isActive() && layoutManager != null)
				layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		default:
			done = false;
		}

		if (done)
			return true;

		if (super.onOptionsItemSelected(item))
			return true;
		else
			return false;
	}

	/**
	 * Saves the list scroll position and current index each time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is refilled from the trackInfo fields on every showing. Dialog 3 is where the fetch
	 * actually starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);

				// Each section's heading, divider and text are hidden together when its field is
				// null or empty, and shown with the text otherwise. Artist, album, year, shoutcast
				// and description all follow this pattern.
				int visibility;
				View v1 = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					visibility = View.GONE;
				}
				else {
					visibility = View.VISIBLE;
				}
				if (v1 != null)
					v1.setVisibility(visibility);
				if (v2 != null)
					v2.setVisibility(visibility);
				if (textView != null) {
					if (visibility == View.VISIBLE) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
					else {
						textView.setVisibility(visibility);
					}
				}

				v1 = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					visibility = View.GONE;
				}
				else {
					visibility = View.VISIBLE;
				}
				if (v1 != null)
					v1.setVisibility(visibility);
				if (v2 != null)
					v2.setVisibility(visibility);
				if (textView != null) {
					if (visibility == View.VISIBLE) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
					else {
						textView.setVisibility(visibility);
					}
				}

				v1 = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					visibility = View.GONE;
				}
				else {
					visibility = View.VISIBLE;
				}
				if (v1 != null)
					v1.setVisibility(visibility);
				if (v2 != null)
					v2.setVisibility(visibility);
				if (textView != null) {
					if (visibility == View.VISIBLE) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
					else {
						textView.setVisibility(visibility);
					}
				}

				v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					visibility = View.GONE;
				}
				else {
					visibility = View.VISIBLE;
				}
				if (v1 != null)
					v1.setVisibility(visibility);
				if (v2 != null)
					v2.setVisibility(visibility);
				if (textView != null) {
					if (visibility == View.VISIBLE) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
					else {
						textView.setVisibility(visibility);
					}
				}

				v1 = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					visibility = View.GONE;
				}
				else {
					visibility = View.VISIBLE;
				}
				if (v1 != null)
					v1.setVisibility(visibility);
				if (v2 != null)
					v2.setVisibility(visibility);
				if (textView != null) {
					if (visibility == View.VISIBLE) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text is laid out. Scrolling
						// earlier would be clamped to the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
					else {
						textView.setVisibility(visibility);
					}
				}
			}
		}
		else if (id == 3) {
			// Live streams query stream info only when isNewUrl reports the URL as new. Otherwise
			// the dialog opens at once with empty stream info.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.DialogCallback streamListener = new Radio225601$15(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				trackInfoItem = item;
				TrackInfoCallback listener = new Radio225601$16(this, item);

				// Assets are opened from the playlist folder joined with the uri. For example,
				// folder "music" and uri "a.mp3" open "music/a.mp3", while an empty folder opens
				// "a.mp3".
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException ex) {
						ex.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Radio225601$17(this, item));
						}
						return;
					}
				}

				// Any other item is read by FileInfoTask from its uri.
				FileInfoTask fileTask = new FileInfoTask(listener);
				infoTask = fileTask;
				fileTask.execute(new String[] { item.uri });
				return;
			}

			if (mainHandler != null) {
				mainHandler.post(new Radio225601$18(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the menu type codes 1 to 3, mapped to RingtoneManager types. A denial does
	 * nothing, and the pending request is cleared either way.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingTrackType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable playlist, an EXPANDED status re-runs expansion and a SAVED status
	 * reloads with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Radio225601_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The flag stays set until onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastCheckedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live scroll offset is read only while the info dialog is showing. Otherwise the last
		// stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The re-entry point for background to foreground. It binds both services, registers the three
	 * local receivers and syncs the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Binding goes through a START action with player type 3. bindRequested blocks repeat
		// binds until onStop.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache connection is bound beside the audio one and unbound with it in onStop.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if it is null. onStop unregisters it and sets it back
		// to null, so pairs stay balanced.
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
			serviceFilter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// Syncs from the service if it is already connected. Otherwise onServiceConnected does
		// this.
		refreshPlaybackUi();
	}

	/**
	 * Mirrors onStart. The playlist is saved unless the manager is busy, background work is
	 * cancelled, services are unbound, and receivers are removed.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio225601_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after restart.
		titleView = null;
		progressBar = null;

		stopRefreshProgress();
	}

	/**
	 * A white swatch keeps the default controls background. The text colour always goes to
	 * applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != Color.WHITE) {
			toolbarSwatch = swatchColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarSwatch);
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist-manager results. Each load or expansion swaps in the manager's static
	 * playlist, resets repeat to OFF, re-applies the stored shuffle mode, and re-syncs the
	 * service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist is replaced, so it compares the service
				// with the playlist that was showing until now.
				boolean needPlayerRefresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio225601_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServiceState(playlist);
					refreshList();
					// Saved after loading as well, so the stored copy carries the shuffle and
					// repeat values just reapplied.
					savePlaylist();
					if (needPlayerRefresh) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if ("net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale saved playlist falls back to expanding from resources.
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The expand request asked the manager to save, so no save happens here. Progress
				// stops even when no playlist came back.
				boolean needPlayerRefresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio225601_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServiceState(playlist);
					refreshList();
					if (needPlayerRefresh) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			}
			else if ("net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Enum.valueOf throws on a status name that is not a PlaylistStatus constant. Only
				// an expansion error needs the refresh indicator stopped.
				String statusStr = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts into the controls. Everything is ignored unless the service holds
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying())
				return;

			if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since valueOf throws on a
				// missing or unknown name. Preparing and Playing show pause and stop the blink,
				// Paused shows play and starts it, and Stopped resets the progress.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (progressBar != null)
						progressBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so each one shows its current playback
				// marker.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int currentPos = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
					progressBar.setProgress(currentPos);
					setTimeText(TimeFormatter.format(currentPos));
				}
				else {
					int currentPos = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(currentPos));
				}
			}
			else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track string. While the service is stopped, any other
				// text is blanked if the title is not already no_track.
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						(statusText != null && !statusText.equals(getString(R.string.no_track))))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if ("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action)) {
				// Error messages take over the title line.
				final String msg = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}

	/**
	 * Reconciles cache records with playlist items and files in the background. Saved records
	 * whose file is missing lose their saved flag, and DOWNLOADED records become saved or go back
	 * to NONE. When a service is present, it also corrects the PLAYING, STREAMING and PAUSED
	 * markers.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio225601 activity;

		@Override
		protected final Object doInBackground(Object[] param) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// fileExists below can be true only when this preference is on. When it is off,
				// every saved record is unmarked and every DOWNLOADED one is reset.
				final boolean wifiOnly = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current track.
					AudioItem currentTrack = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null)
							continue;
						String url = ai.uri;
						boolean isCurrentTrack = ai.isSameAs(currentTrack);
						if (activity.cacheService.contains(url)) {
							CacheItem ci = activity.cacheService.getItem(url);
							if (ci.saved) {
								boolean fileExists = wifiOnly && activity.cachedFileExists(ci.fileName);
								if (!fileExists) {
									activity.cacheService.setSaved(url, false);
									changed = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = wifiOnly && activity.cachedFileExists(ci.fileName);
								if (fileExists)
									activity.cacheService.setSaved(url, true);
								else
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState state = ci.state;
							// Queued items download when auto-download is on. A PLAYING or
							// STREAMING record that is not the service's current track on this
							// playlist drops to STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (ai.isDownloadable() && !ai.type.isLiveStream())
									activity.cacheService.download(ai.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) && (!active || !isCurrentTrack)) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track is marked STREAMING, PLAYING or PAUSED to match the
						// service. A stopped service leaves it untouched and does not count as a
						// change.
						if (active && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
							}
							else if (activity.audioService.isPaused())
								activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							else
								continue;
							changed = true;
						}
					}
				}
				else {
					// Without an audio service, only the saved and downloaded checks run.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null)
							continue;
						String url = ai.uri;
						if (activity.cacheService.contains(url)) {
							CacheItem ci = activity.cacheService.getItem(url);

							if (ci.saved) {
								boolean fileExists = wifiOnly && activity.cachedFileExists(ci.fileName);
								if (!fileExists) {
									activity.cacheService.setSaved(url, false);
									changed = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = wifiOnly && activity.cachedFileExists(ci.fileName);
								if (fileExists)
									activity.cacheService.setSaved(url, true);
								else
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			// Reports whether any record changed, so onPostExecute knows whether the rows need
			// redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object object) {
			Boolean changed = (Boolean)object;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
