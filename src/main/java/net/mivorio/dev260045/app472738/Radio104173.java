/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView and drives an AudioService
 * through play, pause, stop, previous and next intents. onStart binds the audio and cache services
 * and registers local receivers for audio state, playlist-manager results and ringtone results;
 * onStop undoes all of this. The playlist is either built straight from resource arrays or loaded
 * and expanded by Radio104173_PlaylistManager, which hands the finished list back through its
 * static getLoadedPlaylist before broadcasting. Context-menu actions reach the track-info dialogs
 * or the ringtone service through permission steps that park their request in pendingSoundType and
 * pendingTrackIndex.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons, and it passes itself as both
 * PlaylistAdapter listeners when refreshTrackList creates the adapter, so row taps arrive in
 * onItemClick and row context menus in onCreateItemContextMenu.
 */
public class Radio104173 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * The three receivers are created and registered in onStart only when null, and onStop
	 * unregisters them and sets them back to null, so a non-null field means the receiver is
	 * registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Saved and restored under the key "LastBad7Html"; isNewBadHtml returns false for a uri equal
	 * to this value, and the track-info lookup then shows empty stream info instead of starting a
	 * StreamInfoTask.
	 */
	volatile String lastBadHtml;
	/**
	 * Set only when onToolbarSwatchReady gets a colour other than -1, and then used as the
	 * background of the music controls bar.
	 */
	private int toolbarColor;
	protected RecyclerView trackList;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private CacheSyncTask cacheTask;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; a false flag hides the entry and turns its handler into
	 * a no-op that still returns true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * True keeps the refresh item in the options menu; set in onCreate when the playlist is
	 * expandable and carried across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshProgress runs before the menu exists, so that onCreateOptionsMenu can
	 * expand the refresh action view once refreshItem is found.
	 */
	private boolean refreshInProgress;
	private MenuItem refreshItem;
	/**
	 * A one-shot request to play track 0, consumed by whichever of onServiceConnected or
	 * refreshTrackList first runs with both a playlist and a service.
	 */
	private boolean playFirstTrack;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; like
	 * playFirstTrack it is cleared to -1 as soon as one of the two consumers acts on it, and it
	 * takes priority over playFirstTrack.
	 */
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;
	/**
	 * Visibility the next blink tick applies; flipped on each tick.
	 */
	private boolean timeBlinkOn = false;
	// Blinks the current time while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick swaps the current-time view between visible and invisible, so two ticks make
		// one blink; every place that stops the blinker sets the view back to VISIBLE because it
		// may stop during an invisible phase.
		@Override public final void run()
		{
			if (timeCurrentView != null)
			{
				if (timeBlinkOn)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Every audio broadcast is dropped unless isPlaybackActive, that is unless the service holds
	 * this activity's playlist, so playback started from another screen never moves these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaybackActive())
			{
				return;
			}
			if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);
				// The extra must hold the exact name of a PlaybackState constant; Enum.valueOf
				// throws on a null or unknown name.
				AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
				switch (audioState)
				{
					case Playing:
					{
						// Playing refreshes the title and time and restarts the one-second
						// progressUpdater loop through refreshPlaybackUi, then ends any pause
						// blinking with the time left visible.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (progressBlinker != null && timeCurrentView != null)
						{
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// Paused shows the play button and starts blinking the time until Playing,
					// Preparing or Stopped arrives or onStop runs.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
						break;

					// Preparing shows the new track's now-playing text and resets the bar and time
					// to zero so the previous track's position is not left on screen.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (progressBlinker != null && timeCurrentView != null)
						{
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						// onStop sets progressBar to null, so it is looked up again here before
						// being reset.
						if (progressBar == null)progressBar = (SeekBar)findViewById(R.id.seekbar);
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (progressBlinker != null && timeCurrentView != null)
						{
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared only when it holds something other than the "no
						// track" text, so that placeholder stays visible after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// Rows are re-bound after every state change so the list reflects the new playback
				// state; trackList is set in onCreate and assumed present here.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressBar != null)
				{
					// The seek position extra defaults to 0 when absent; the text is formatted by
					// TimeFormatter whether or not the seek bar exists.
					int position = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the "no track" placeholder; while the service
				// is stopped and a real title is shown, the title is cleared instead, so a late
				// text does not bring back the old track name.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action))
			{
				// Error messages replace the track title; a broadcast without a message is
				// ignored.
				String msg = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the outcome of the LOAD and EXPAND requests sent by loadPlaylist and
	 * expandPlaylist; the playlist itself does not travel in the intent but is read from
	 * Radio104173_PlaylistManager.getLoadedPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app472738.Radio104173.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it asks whether the service
				// had no list or was playing the list this screen held until now; only then is the
				// service moved onto the new list.
				boolean changeAudio = audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().isSamePlaylist(playlist)));
				// A loaded list always gets repeat OFF and the shuffle order from getPlaylistMode,
				// whatever the file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackOrder = getPlaylistMode();
				Playlist loadedList = Radio104173_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					updateServicePlaylist(playlist);
					refreshTrackList();
					// After a load the list is saved again through the manager.
					savePlaylist();
					if (changeAudio)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// refreshPlaybackUi does not start the blinker, so a service found paused on
					// this list gets it started here.
					if (audioService != null && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app472738.Radio104173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved list can be used, the list is rebuilt from the resource arrays by
				// an expand request.
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app472738.Radio104173.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as PLAYLIST_LOADED, but without saving, because expandPlaylist
				// already asked the manager to save after expanding.
				boolean changeAudio = audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackOrder = getPlaylistMode();
				Playlist loadedList = Radio104173_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					updateServicePlaylist(playlist);
					refreshTrackList();
					if (changeAudio)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner is hidden even when no list was handed back.
				hideRefreshProgress();
			}
			else if ("net.mivorio.dev260045.app472738.Radio104173.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app472738.Radio104173.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status names a PlaylistStatus constant and valueOf throws on an unknown
				// name; only an expanding error changes the screen, by stopping the refresh
				// spinner, while loading and saving errors leave it as it is.
				String statusStr = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries with the tracks of the playlist on a background
	 * thread; cacheAlbum must be set before execute, and the Boolean result tells onPostExecute
	 * whether any entry changed so that the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Object>
	{
		Radio104173 cacheAlbum;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean saveListRequested, cancelDownloads;
			boolean foundSavedTrack = false;
			if (cacheAlbum.playlist != null && cacheAlbum.cacheService != null)
			{
				// saveListRequested holds CachePreferences.isCacheEnabled and cancelDownloads
				// holds isAutoDownloadEnabled; when the latter is true, queued entries of
				// downloadable non-live tracks are downloaded below.
				saveListRequested = CachePreferences.isCacheEnabled();
				cancelDownloads = CachePreferences.isAutoDownloadEnabled();
				if (cacheAlbum.audioService != null)
				{
					boolean sameList = cacheAlbum.playlist.isSamePlaylist(cacheAlbum.audioService.getPlaylist());
					// When the service plays another list, playingTrack is an empty item, and the
					// current-track branches below act only when sameList is true.
					AudioItem playingTrack = sameList ? cacheAlbum.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = cacheAlbum.playlist.size();
					// isCancelled is checked on each pass so the cancel(true) in onStop ends a
					// long playlist early.
					for (int index = 0; index < trackCount && !isCancelled(); ++index)
					{
						AudioItem track = cacheAlbum.playlist.getItem(index);
						if (track == null)
						{
							continue;
						}
						String uriString = track.uri;
						boolean isCurrentTrack = track.isSameAs(playingTrack);
						if (cacheAlbum.cacheService.contains(uriString))
						{
							CacheItem cacheItem = cacheAlbum.cacheService.getItem(uriString);
							// A saved entry is unmarked when caching is off or its file is no
							// longer in the cache directory.
							if (cacheItem.saved)
							{
								if (!saveListRequested || !cacheAlbum.isInCache(cacheItem.fileName))
								{
									cacheAlbum.cacheService.setSaved(uriString, false);
									foundSavedTrack = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (saveListRequested && cacheAlbum.isInCache(cacheItem.fileName))
								{
									cacheAlbum.cacheService.setSaved(uriString, true);
								}
								else
								{
									cacheAlbum.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
								}
								foundSavedTrack = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							if (cancelDownloads && status == CacheItem.CacheState.QUEUED)
							{
								if (track.isDownloadable() && !track.type.isLiveStream())
								{
									cacheAlbum.cacheService.download(track.uri);
								}
							}
							else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
							{
								if (!sameList || !isCurrentTrack)
								{
									cacheAlbum.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
									foundSavedTrack = true;
								}
							}
						}
						// The current track's entry mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (sameList && isCurrentTrack)
						{
							if (cacheAlbum.audioService.isPlaying())
							{
								cacheAlbum.cacheService.setStatus(uriString, cacheAlbum.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								foundSavedTrack = true;
							}
							else if (cacheAlbum.audioService.isPaused())
							{
								cacheAlbum.cacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
								foundSavedTrack = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the saved and downloaded reconciliation runs;
					// play states are left untouched.
					int trackCount = cacheAlbum.playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); ++index)
					{
						AudioItem track = cacheAlbum.playlist.getItem(index);
						if (track == null)
						{
							continue;
						}
						String uriString = track.uri;
						if (!cacheAlbum.cacheService.contains(uriString))
						{
							continue;
						}
						CacheItem cacheItem = cacheAlbum.cacheService.getItem(uriString);
						if (cacheItem.saved)
						{
							if (!saveListRequested || !cacheAlbum.isInCache(cacheItem.fileName))
							{
								cacheAlbum.cacheService.setSaved(uriString, false);
								foundSavedTrack = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							if (saveListRequested && cacheAlbum.isInCache(cacheItem.fileName))
							{
								cacheAlbum.cacheService.setSaved(uriString, true);
							}
							else
							{
								cacheAlbum.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
							}
							foundSavedTrack = true;
						}
					}
				}
			}
			else if (cacheAlbum.playlist != null)
			{
				AudioCacheService service = cacheAlbum.cacheService;
			}
			return new Boolean(foundSavedTrack);
		}

		@Override protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object param)
		{
			Boolean foundSavedTrack = (Boolean)param;
			// Runs on the main thread; the adapter is refreshed only when the task was not
			// cancelled and at least one entry changed.
			if (!isCancelled() && foundSavedTrack && cacheAlbum.trackList != null)
			{
				RecyclerView.Adapter adapter = cacheAlbum.trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private int displayRotation = -1;
	/**
	 * On connect, takes the AudioService from the binder's serviceRef, syncs playlists between the
	 * service and this screen, and then consumes any pending autoplay request; later null checks
	 * cover a serviceRef that yields null.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName className, IBinder objRef)
		{
			audioService = (AudioService)((ServiceBinder)objRef).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (progressBlinker != null)
				{
					progressBlinker.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty one is given this screen's list with auto
				// start turned off.
				if (servicePlaylist == null || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// When the service already plays the same list, its instance is adopted so
					// that the current index and state are shared with what is playing, and the
					// adapter is pointed at it.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// autoPlayTrack wins over playFirstTrack, and both are cleared so the request runs
				// once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else if (playFirstTrack)
				{
					playTrack(0);
					playFirstTrack = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference.
		@Override public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	/**
	 * bindRequested is set when bindService is called, serviceBound once connected; onStop unbinds
	 * when either is true so a bind still in progress is undone too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	private CacheHelper cacheLoader;

	/**
	 * Connecting selects the shared cache file first and then calls mergeAndDelete with this
	 * activity's older cache file name, so that the merge has its target in place.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName className, IBinder objRef)
		{
			cacheService = (AudioCacheService)((ServiceBinder)objRef).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio104173_cache.dat");
		}

		@Override public final void onServiceDisconnected(ComponentName className)
		{
			// cacheLoader is dropped together with the binding.
			cacheBound = false;
			cacheLoader = null;
		}
	};
	private AudioService audioService;
	private AudioCacheService cacheService;
	private String statusText;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainedForConfig;
	private Playlist playlist;
	/**
	 * The item whose info is being fetched and its running task; pendingItem goes into the saved
	 * state so a recreated activity knows a lookup was under way.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	private TextView timeCurrentView;
	private SeekBar progressBar;
	private TextView trackTitleView;
	/**
	 * The request parked while a permission is asked for, cleared to -1 when it completes or is
	 * refused; the type is the context-menu group 1, 2 or 3, which later maps to sound types 1, 2
	 * or 4.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	private Toast toast = null;
	private int lastColor = -536870913;
	private View trackInfoView;
	/**
	 * The trackInfo fields feed dialog 2 in onPrepareDialog and are saved and restored across
	 * recreation, so an open info dialog comes back with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int themeColor = -1;
	private int toolbarTint = -536870913;
	boolean showingTrackInfo;
	protected LinearLayoutManager trackLayoutManager;
	/**
	 * Created during field initialisation, so it posts to the main thread that builds the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Shows the service position every second; it reposts itself only while the service is
	 * playing, so the loop ends on the first tick after playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public final void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int time = audioService.getPosition();
					// A position of -1 means none is known, and the time reads "0:00".
					if (time != -1)
					{
						progressBar.setProgress(time);
						setTimeText(TimeFormatter.format(time));
					}
					else
					{
						progressBar.setProgress(time);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int time = audioService.getPosition();
					if (time != -1)
					{
						setTimeText(TimeFormatter.format(time));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asks the playlist manager service to load the saved JSON list, refusing files older than
	 * maxAgeMillisecs; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent loadIntent = new Intent("net.mivorio.dev260045.app472738.Radio104173.PlaylistManager.action.LOAD", null, Radio104173.this, Radio104173_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104173_playlist.json");
		loadIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	private static String getEventPrefix()
	{
		// Returns "radio_event".
		return ("Radio").toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio104173_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(Radio104173.this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the system write-settings screen opened by requestWriteSettingsPermission; if
		// the permission is now granted, the parked sound request continues to the
		// storage-permission step, otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingSoundType != -1 && pendingTrackIndex != -1)
				{
					applySoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			}
			else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio104173_activity_title);
		// The controls stub is inflated with the radio layout; NO_ID lets the inflated root keep
		// its own ID, and a failed inflate hides the stub.
		final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			final View inflated = controlsStub.inflate();
			if (inflated == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up once and reused by updatePlayPauseButtons.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// The list must exist in the layout, since later code calls getAdapter on it without a
		// null check.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		if (themeColor == -1) themeColor = AppInfo.getAppNameResId(this);
		boolean gettingInfo = false;
		// gettingInfo becomes true when the info dialog was open or a lookup was pending, which
		// changes the load age chosen below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) gettingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreation after rotation does not
		// replay a track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstTrack = false;

		// When the manager is idle, an expandable list is loaded from its saved file with a
		// one-day limit (86,400,000 ms), or with limit 0 while track info is being restored; a
		// non-expandable list is built directly from the four resource arrays.
		if (!Radio104173_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio104173_track_types, R.array.Radio104173_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !gettingInfo ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.path = "Radio104173/radio_playlist_472738_260045_104173";
				expander = expander.fromResources(Radio104173.this, R.array.Radio104173_track_files, R.array.Radio104173_track_titles, R.array.Radio104173_track_descriptions, R.array.Radio104173_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		}
		else
		{
			// While the manager is still busy, the flags are recomputed only on a fresh start, and
			// its result arrives by broadcast once onStart has registered the receiver.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio104173_track_types, R.array.Radio104173_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio104173_PlaylistManager.isExpanding(Radio104173.this))
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// displayRotation is stored but not used for anything
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// -1 makes applyToolbarTheme take the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder;
		switch (id)
		{
			// Dialog 2 shows track info; its views are filled in onPrepareDialog, and closing it
			// either way clears showingTrackInfo so it is not brought back after recreation.
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(Radio104173.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				return builder.create();
			}
			// Dialog 3 is the wait dialog for a lookup; cancelling it cancels the task and removes
			// the dialog, so the next showDialog(3) builds a new one and onPrepareDialog starts a
			// fresh lookup.
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When shareVisible is true the share item is pinned to the toolbar with its icon;
		// otherwise it is removed.
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept so showRefreshProgress can expand its action view; a spinner
		// requested before the menu existed is shown now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// A running lookup is cancelled so its callback cannot reach a destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not handled here, or whose case leaves consumed false, go on to the superclass.
		boolean consumed = false;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				// The share text is the now-playing text plus the item URL while the service is
				// active, otherwise describeTrack of the playlist's current item, and otherwise
				// the "listening to" text with the app name.
				String title = "";
				if (audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasUrl())
					{
						if (title.length() > 0) title += " ";
						title += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					title = describeTrack(playlist.getCurrentItem());
				}
				if (title.length() == 0)
				{
					title = getString(R.string.listening_to, AppInfo.getAppName(Radio104173.this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				consumed = true;
				break;
			}

			case R.id.goto_current_track:
				// Scrolls to the current track only when the service is active on this list;
				// otherwise a toast says there is none.
				if (isPlaybackActive() && audioService.isActive() && trackLayoutManager != null)
				{
					trackLayoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				consumed = true;
				break;

			case R.id.refresh:
			{
				// The scroll position and player state are saved before the list is rebuilt by an
				// expand request.
				savePlaybackState();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, Radio104173.this, audioService.getClass()));
				consumed = true;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}

			case R.id.shuffle_mode_on:
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
		}
		if (!consumed)
		{
			if (super.onOptionsItemSelected(item))
			{
				consumed = true;
			}
		}
		return consumed;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Each pause saves the first fully visible row, player state and current index, so
		// refreshTrackList can scroll back to that row.
		savePlaybackState();

		retainedForConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Each section (artist, album, year, trackInfoShoutcast, description) is shown with
			// its heading and rule only when its text is non-empty, and hidden otherwise.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						// The scroll offset is applied in a posted runnable so it runs after the
						// dialog has laid out its text.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) scroll.post(new Runnable()
						{
							@Override public void run()
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Starts the lookup by item kind: a live stream uses StreamInfoTask unless its uri
			// equals lastBadHtml, an asset uses AssetInfoTask, and anything else uses FileInfoTask
			// on the uri.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;
						StreamInfoTask.DialogCallback streamCallback = new Radio104173$15(this, item);
						StreamInfoTask task = new StreamInfoTask(streamCallback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					// For a uri equal to lastBadHtml, the dialog opens at once with empty stream
					// info.
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingItem = item;
				TrackInfoCallback containerCallback = new Radio104173$16(this, item);
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(containerCallback);
					pendingTask = task;
					try
					{
						String uriString = item.uri;
						// Assets live under the playlist folder when it is set; for example folder
						// "radio" and uri "a.mp3" open "radio/a.mp3".
						String listName = playlist != null ? playlist.folder : null;
						if (listName != null && !"".equals(listName))
						{
							uriString = listName + "/" + uriString;
						}
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(uriString)});
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the pending task and item are cleared
						// before a runnable is posted to the handler.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) handler.post(new Radio104173$17(this, item));
						return;
					}
				}
				FileInfoTask task = new FileInfoTask(containerCallback);
				pendingTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, a runnable is posted to the handler instead of starting a
			// lookup.
			if (handler != null) handler.post(new Radio104173$18(this));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request codes are the types passed by applySoundWithPermission, so codes 1, 2 and 3
		// become sound types 1, 2 and 4; in every case the parked request is cleared afterwards.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSoundOfType(pendingTrackIndex, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSoundOfType(pendingTrackIndex, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSoundOfType(pendingTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// When returning from the background, an expanded list is expanded again and a saved one
		// is reloaded with a one-day age limit.
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Radio104173_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is saved so that onCreate treats the lookup as still running.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog, since it is only stored in
		// trackInfoScrollY here.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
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

	@Override
	protected void onStart()
	{
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// The bind intent carries the START action and player type 3, the same type this
			// screen writes to the service elsewhere.
			Intent startIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache connection is bound beside the audio one and unbound with it in onStop.
		if (!cacheBound)
		{
			Intent cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
			// this app process reach them.
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.Radio104173.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app472738.Radio104173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app472738.Radio104173.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app472738.Radio104173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app472738.Radio104173.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Has an effect only when audioService is already set, since refreshPlaybackUi checks for
		// it.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The list is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Radio104173_PlaylistManager.isSavingOrExpanding(Radio104173.this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A connected or pending binding is undone here.
		if (serviceBound || bindRequested)
		{
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (progressBlinker != null)
		{
			progressBlinker.stop();
			if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
		}
		// The views are forgotten so that the lazy lookups fetch them again after restart.
		trackTitleView = null;
		progressBar = null;

		hideRefreshProgress();
	}

	private void savePlaybackState()
	{
		if (trackLayoutManager != null)
		{
			// Falls back to row 0 when no row is fully visible, for example while the list is
			// empty.
			int position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor ed = settings.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", position);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes further into the background.
					ed.commit();
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int rgbTitleText)
	{
		// -1 means no swatch colour is available, and only the text colour is applied.
		if (rgb != -1)
		{
			toolbarColor = rgb;
			LinearLayout musicBar = (LinearLayout)findViewById(R.id.music_controls);
			if (musicBar != null) musicBar.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(rgbTitleText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				// Play always hands this screen's list to the service first, then asks it to play
				// the current index, or 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio104173.this, audioService.getClass());
					intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, Radio104173.this, audioService.getClass()));
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, Radio104173.this, audioService.getClass()));
			}
			else if (viewId == R.id.prev)
			{
				// While the service plays this list, previous and next go through it; otherwise
				// only the local current index moves and the rows are redrawn.
				if (isPlaybackActive())
				{
					startService(new Intent(audioService.getPreviousAction(), null, Radio104173.this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Radio104173.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlaybackActive())
				{
					startService(new Intent(audioService.getNextAction(), null, Radio104173.this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Radio104173.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE starting from the stored mode and toasts
				// the new one.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
				// counts as OFF.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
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
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The menu item ID carries the row position and the group carries the action: 6 info, 1
		// ringtone (only on devices with a phone), 2 notification sound, 3 alarm sound and 4
		// share.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int position = item.getItemId();
		// An item ID of -1 carries no row and goes to the superclass.
		if (position == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		if (groupId == 6)
		{
			// The info lookup starts when showDialog(3) reaches onPrepareDialog, which reads
			// pendingItem.
			if (playlist != null)
			{
				AudioItem infoItem = playlist.getItem(position);
				if (infoItem != null)
				{
					infoItem.type.isLiveStream();
					pendingItem = infoItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId)
		{
			// Sound actions first need permission to write system settings;
			// applySoundWithPermission then handles storage permission, and
			// requestWriteSettingsPermission resumes through onActivityResult.
			case 1:
			{
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						applySoundWithPermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			}

			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						applySoundWithPermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;
			}

			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						applySoundWithPermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
			}

			case 4:
			{
				if (shareAllowed)
				{
					// Shares one row with the same text as describeTrack, toasting when there is
					// no playlist or no item at that position.
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null)
						{
							String title = describeTrack(shareItem);
							if (title.length() == 0)
							{
								title = getString(R.string.listening_to, AppInfo.getAppName(Radio104173.this, themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else
						{
							Toast.makeText(Radio104173.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Radio104173.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				return true;
			}

			// Groups 11 to 19 act on caching and playback for the row; group 11 downloads a track
			// and plays it when done, by handing the cache service a PendingIntent for the
			// service's PLAY action with index, type, playlist ID, manager prefix and a nested
			// PendingIntent that reloads the playlist file.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
					{
						// Each PendingIntent takes its own request code from RequestCodes.next().
						int requestCode = RequestCodes.next();
						Playlist support = playlist;
						String trackName = item1.title;
						Intent broadcast = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY", null, this, AudioService.class);
						broadcast.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", position);
						broadcast.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
						if (support != null)
						{
							broadcast.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID", support.id);
						}
						broadcast.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX", Radio104173_PlaylistManager.getPrefix());
						if (trackName != null && !trackName.isEmpty())
						{
							broadcast.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", trackName);
						}
						Intent playlistManager = Radio104173_PlaylistManager.loadIntent(Radio104173.this, "Radio104173_playlist.json");
						PendingIntent loadIntent = PendingIntent.getService(Radio104173.this, RequestCodes.next(), playlistManager, 0);
						broadcast.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT", loadIntent);
						PendingIntent pendingIntent = PendingIntent.getService(Radio104173.this, requestCode, broadcast, 0);
						if (pendingIntent == null)
						{
							Toast.makeText(Radio104173.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the same request
						// goes as a DOWNLOAD intent with AUTOPLAY set.
						if (cacheService != null)
						{
							cacheService.startDownload(item1.uri, false, true, pendingIntent);
						}
						else
						{
							Intent cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", item1.uri);
							cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
							cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			}

			case 12:
			{
				// Group 12 downloads without playing afterwards, again directly or by intent.
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(item2.uri);
						}
						else
						{
							Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", item2.uri);
							intent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}

			case 13:
			{
				// Group 13 cancels a download, and only through a bound cache service.
				if (playlist != null && cacheService != null)
				{
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null)
					{
						cacheService.cancelDownload(item2.uri);
					}
				}
				return true;
			}

			case 14:
			case 15:
			{
				playTrack(position);
				getEventPrefix();
				getActivityTitleForAnalytics();
				return true;
			}

			case 16:
			{
				// Groups 16 and 17 pause or stop only when the row is the service's current track
				// on this same list.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, Radio104173.this, audioService.getClass()));
				}
				return true;
			}

			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, Radio104173.this, audioService.getClass()));
				}
				return true;
			}

			case 18:
			{
				// Group 18 restarts a track: the service's own playback is reset when the row is
				// its current track on this list, and the cached progress goes to 0 either way if
				// the cache service is bound.
				if (audioService != null && playlist != null)
				{
					boolean handled = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPlayback();
						if (cacheService != null) cacheService.setProgress(playlist.getUrl(position), 0);
						handled = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUrl(position), 0);
						handled = true;
					}
					if (handled)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				return true;
			}

			case 19:
			{
				// Group 19 deletes the cached file, directly or by a DELETE intent.
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(item2.uri);
						}
						else
						{
							Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", item2.uri);
							startService(intent);
						}
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Resolves the text colour into lastColor, from the argument or, for -1, from the toolbar
	 * theme; if the theme attribute is missing, lastColor keeps its previous value. It then tints
	 * the buttons, title and time with it.
	 */
	private void applyToolbarTheme(int rgbTitleText)
	{
		if (rgbTitleText == -1)
		{
			int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attrId != 0)
			{
				rgbTitleText = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attrId));
				lastColor = rgbTitleText;
			}
		}
		else
		{
			lastColor = rgbTitleText;
		}
		toolbarTint = lastColor;
		int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attrId != 0)
		{
			toolbarTint = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, attrId), lastColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(lastColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(lastColor);
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean isInCache(String filepath)
	{
		// True only when the cache service is bound, the name is non-empty and a file exists at
		// its cached path.
		return cacheService != null && filepath != null && filepath.length() > 0 && new File(cacheService.getCachedPath(filepath)).exists();
	}

	/**
	 * Hands the service's playlist over to the given one, keeping the current track where both lists match.
	 */
	private void updateServicePlaylist(Playlist support)
	{
		if (audioService != null && support != null)
		{
			Playlist replaceMe = audioService.getPlaylist();
			if (replaceMe != null)
			{
				Playlist.prepare();
				// When the service's list is equal to the current one, no index is copied and only
				// the player state is carried over.
				if (!replaceMe.isEqualTo(playlist))
				{
					// A list that is not the same playlist as the new one is left with the service
					// untouched.
					if (!replaceMe.isSamePlaylist(support))
					{
						return;
					}
					int oldCurrentIndex = replaceMe.getCurrentIndex();
					// The current index is found again when the service list's index no longer
					// points at the playing item: first by item, then by URI; for example an item
					// at index 3 in the old list and 5 in the new one sets index 5.
					if (oldCurrentIndex == -1 || !AudioItem.areSame(replaceMe.getItem(oldCurrentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							oldCurrentIndex = support.indexOf(currentItem);
							if (oldCurrentIndex == -1)
							{
								oldCurrentIndex = support.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							oldCurrentIndex = -1;
						}
					}
					if (support.isValidIndex(oldCurrentIndex))
					{
						support.setCurrentIndex(oldCurrentIndex);
					}
				}
				support.playerState = audioService.getState();
			}
			audioService.setPlaylist(support);
			audioService.playerType = 3;
		}
	}

	void showTrackInfo(final AudioItem item, final StreamInfo results)
	{
		// Pending state is cleared at once, and the dialog work is posted to the main thread
		// because lookup callbacks can run off it.
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override public void run()
				{
					removeDialog(3);
					// Empty results, compared by identity, leave just the item title and a blank
					// trackInfoShoutcast; otherwise the stream's song title is added after two
					// line breaks, for example item title, blank line, song title.
					if (results == null || results == StreamInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");
						String title = results.getSongTitle();
						if (title.length() > 0)
						{
							title = item.title + lineSeparator + lineSeparator + title;
						}
						else
						{
							title = item.title;
						}
						trackInfoTitle = title;
						// A non-zero status reads as online; the listener counts and bitrate
						// follow on separate lines.
						String shoutcast = getString(results.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, results.peakListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, results.maxListeners);
						shoutcast += lineSeparator + getString(R.string.metadata_bitrate, results.bitrate);
						trackInfoShoutcast = shoutcast;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The track-info callback files run these where showTrackInfo drops the finished task, resets
	 * the scroll offset and forgets the pending item.
	 */
	void hideProgress()
	{
		pendingTask = null;
	}

	void prepareTrackInfoText()
	{
		trackInfoScrollY = 0;
	}

	void updateDisplay()
	{
		pendingItem = null;
	}

	private boolean isNewBadHtml(String uri)
	{
		// True for any non-null uri other than lastBadHtml.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons use the same click listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Sets the selected item as a ringtone, notification sound or alarm sound, asking for the storage
	 * permission first if it has not been granted.
	 *
	 * @param type      1 for a ringtone, 2 for a notification sound, 3 for an alarm sound.
	 * @param trackname The position of the item in the playlist.
	 */
	private void applySoundWithPermission(int type, int trackname)
	{
		// The request is parked before any permission check so onRequestPermissionsResult can
		// finish it; the type doubles as the permission request code.
		pendingSoundType = type;
		pendingTrackIndex = trackname;
		boolean canWrite = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (canWrite)
		{
			// Menu types 1, 2 and 3 map to sound types 1, 2 and 4; for example an alarm request
			// calls setAsSoundOfType(position, 4).
			int ringtoneSound = 0;
			switch (type)
			{
				case 1:
					ringtoneSound = 1;
					setAsSoundOfType(trackname, ringtoneSound);
					break;
				case 2:
					ringtoneSound = 2;
					setAsSoundOfType(trackname, ringtoneSound);
					break;
				case 3:
					ringtoneSound = 4;
					setAsSoundOfType(trackname, ringtoneSound);
					break;
			}
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// When a rationale is due it is shown first; OK then requests the permission with
				// the parked type as code, while Cancel or dismissing drops the request.
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg, int i)
					{
						switch (i)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio104173.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
				// Returns without clearing the parked request, which the permission result still
				// needs.
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				return;
			}
		}
		// Reached only after the sound was set directly, so the parked request is done.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returns a "listening to" text for a track: the title followed by album, artist and year in
	 * parentheses where known, and the URI where the item allows sharing it. Without a title the URI is used.
	 *
	 * @param item The item to describe.
	 * @return The listening_to text for the item.
	 */
	private String describeTrack(AudioItem item)
	{
		// Example: title "Song", album "A" and year "1999" give "Song (A, 1999)", followed by a
		// space and the uri when the item has a URL; the text is then wrapped in the "listening
		// to" string.
		String title = "";
		if (item != null)
		{
			title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.hasUrl())
				{
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
			}
			else
			{
				// Without a title only the uri is used, and an item with neither gives the
				// "listening to" text around an empty name.
				String description = item.uri;
				if (description != null && description.length() > 0)
				{
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Asks the user to allow changing system settings.
	 *
	 * @param type The type of sound to select once the permission has been granted.
	 * @param item The item in the playlist that is selected.
	 */
	private void requestWriteSettingsPermission(int type, int item)
	{
		// The request is parked before the dialog so onActivityResult with code 50 can continue
		// it.
		pendingSoundType = type;
		pendingTrackIndex = item;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system screen for this app package; its result returns to
						// onActivityResult with code 50.
						intent.setData(android.net.Uri.parse("package:net.mivorio.dev260045.app472738"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionRationale(message, clickListener, cancelListener);
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before Android M the permission is granted at install, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
			{
				canWrite = false;
			}
		}
		return canWrite;
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// A single Toast is reused, so a new message replaces the one on screen instead of
			// queueing behind it.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Sets the repeat mode of the audio service and the local playlist, stores it and shows the message.
	 *
	 * @param repeatMode The new repeat mode.
	 * @param message    The message to show, or null for none.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The mode goes to the service, the local list and the "REPEAT_MODE" preference.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private SharedPreferences getPrefs()
	{
		// The preference file holding the shuffle and repeat modes.
		return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// A stored mode wins, then the local list's mode, then the service's, then SEQUENTIAL;
		// valueOf throws when the stored name matches no constant.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode order = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (order == null)
		{
			if (playlist != null)
			{
				order = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				order = audioService.getShuffleMode();
			}
			else
			{
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// Both the local list and the service's list object are updated, since the two may be
		// different instances.
		if (playlist != null) playlist.shuffleMode = shuffleMode;
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of play and pause is visible; pause shows only while playing this screen's
		// list.
		boolean active = playing && isPlaybackActive();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (active)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (active)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlaybackActive()
	{
		// True when the service is bound and holds the same playlist as this screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated even without a view, so the title survives in the saved state.
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	private void refreshPlaybackUi()
	{
		// Does nothing unless the service plays this list; the title is set only when the title
		// view is not cached yet, which happens after onStop or playTrack cleared it.
		if (audioService != null && isPlaybackActive())
		{
			if (audioService.isActive())
			{
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int time = audioService.getPosition();
				if (time != -1)
				{
					setTimeText(TimeFormatter.format(time));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// The first update is delayed one second, and progressUpdater keeps itself
					// going from there.
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	private void playTrack(int which)
	{
		// The local index moves even when no service is bound, but playback starts only with both
		// an adapter item and a service.
		if (playlist != null) playlist.setCurrentIndex(which);
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem selectedTrack = adapter != null ? adapter.getItem(which) : null;
		if (selectedTrack != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio104173.this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", which);
			startService(playIntent);
			// Clearing the cached view makes refreshPlaybackUi set the new track's title.
			trackTitleView = null;
			// Without a connection the play intent doubles as the bind intent, and
			// onServiceConnected later refreshes the controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	private void expandPlaylist()
	{
		// Seeds the manager through setLoadedPlaylist with a list carrying only path, modes and
		// ID, then sends the four resource array IDs so the manager builds the tracks and saves
		// them.
		Intent expandIntent = new Intent("net.mivorio.dev260045.app472738.Radio104173.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio104173_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(Radio104173.this);
		expander.path = "Radio104173/radio_playlist_472738_260045_104173";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = Radio104173.this.getClass().getName();
		Radio104173_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", R.array.Radio104173_track_files);
		expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio104173_track_titles);
		expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio104173_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio104173_track_types);
		expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104173_playlist.json");
		expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshProgress();
	}

	private void refreshTrackList()
	{
		if (trackList == null) return;
		// The adapter is created once with this activity as all three listeners; later calls only
		// swap its playlist.
		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio104173));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			// Restores the row saved by savePlaybackState, 0 when none was saved.
			int position = settings.getInt("listIndex", 0);
			if (trackLayoutManager != null)
			{
				trackLayoutManager.scrollToPosition(position);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// A requested track plays only when the service is stopped, or paused on another
				// list, so that playback in progress is not interrupted; the request is cleared
				// either way.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstTrack = false;
			}
			else if (playFirstTrack)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
				playFirstTrack = false;
			}
		}
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("net.mivorio.dev260045.app472738.Radio104173.PlaylistManager.action.SAVE", null, Radio104173.this, Radio104173_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104173_playlist.json");
		// The list travels to the manager through the static field, not in the intent.
		Radio104173_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			// If the menu item exists its action view is expanded now; otherwise refreshInProgress
			// stays set for onCreateOptionsMenu.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			// refreshInProgress is cleared even without a menu item, so a pending spinner request
			// is dropped too.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Returns true if a phone service is available, false otherwise.
	 *
	 * @return True if a phone service is available, false otherwise.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsSoundOfType(int position, int type)
	{
		// Needs mounted external storage; live streams are refused, and a ringtone (type 1) also
		// needs a phone; the item, folder and type then go to SetRingtoneService, which reports
		// back by broadcast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (hasPhoneService() || type != 1)
					{
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String soundTypeName(int soundType)
	{
		String name = null;
		// Accepts only sound types 1, 2 and 4; any other value, such as menu type 3, throws
		// IllegalArgumentException.
		switch (soundType)
		{
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
