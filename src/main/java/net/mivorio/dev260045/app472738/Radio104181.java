/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls,
 * backed by a bound AudioService for playback and a bound AudioCacheService for downloaded copies.
 * The playlist is either built at once from resource arrays or loaded and expanded by the
 * Radio104181_PlaylistManager service, which reports back through local broadcasts that swap a new
 * Playlist into the list and the playback service. onStart binds both services and registers three
 * receivers, and onStop undoes all of it. Because binding is asynchronous, most methods null-check
 * audioService and the other shared fields. A long-press menu lets a track be set as a ringtone,
 * notification or alarm sound through SetRingtoneService once settings and storage permissions are
 * granted, or be shared, or have its details shown in dialogs that background tasks fill.
 */
package net.mivorio.dev260045.app472738;

import android.Manifest;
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

public class Radio104181 extends MivorioActivity implements
		android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean initialFlag = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about this
	 * activity with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set only when the playback connection delivers the binder and cleared in onDestroy, so any
	 * caller may find it null while binding is still pending.
	 */
	private AudioService audioService;
	/**
	 * Filled when the cache connection reports in; menu actions that need it fall back to starting
	 * AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled with interrupt and cleared in onStop, so a background reconcile never outlives the
	 * bindings it reads.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 displays; onPrepareDialog reads them and they are
	 * written to and restored from the instance state bundle, so an open info dialog survives
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched while progress dialog 3 is up; it is saved as the
	 * "GettingTrackInfo" parcelable, and a non-null value on restore makes onCreate load the
	 * playlist with a zero max age.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running info task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared by isNewHtml: a live stream whose URI equals it skips the StreamInfoTask and
	 * shows empty info. Volatile makes a write on another thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	private int defaultColor = 0xdfffffff;
	private int currentColor = defaultColor;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
	 * called and is reset only in onStop, so onStart never binds twice while a callback is still
	 * outstanding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean blinkVisible = false;
	private boolean playlistExpandable;
	int appIcon = -1;
	/**
	 * pendingRingtoneType and pendingTrackIndex carry one set-as-sound request across the
	 * write-settings screen and the permission dialogs; -1 in either means no request, and every
	 * outcome resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private final Handler handler = new Handler();
	/**
	 * autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra; whichever of
	 * onServiceConnected or refreshList first sees both a playlist and a service consumes it and
	 * resets it to -1.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress was asked for before the menu item existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean progressActive;
	/**
	 * Decides whether the refresh action stays in the options menu; it is set only when the
	 * playlist can be expanded.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheHelper cacheLoader;
	private int toolbarColor;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, stored even when the view is missing, and saved so the
	 * title can be put back after recreation.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * While paused the timer's ticks alternate the time view between visible and invisible, since
	 * each run flips blinkVisible; every non-paused state stops it and forces the view visible
	 * again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reconciles AudioCacheService entries with the playlist and the live playback state on a
	 * worker thread. The activity field must be assigned before execute, because doInBackground
	 * dereferences it without a check. The result is a boxed Boolean telling onPostExecute whether
	 * any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio104181 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// When caching is off, inKeepCache is false for every entry, so each saved entry
				// is unsaved and each downloaded entry is reset to NONE.
				boolean warnOutdated = CachePreferences.isCacheEnabled();
				final boolean dropQueue = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Playback states are only touched for this playlist; if the service is
					// playing some other playlist, currentItem is AudioItem.empty() instead of the
					// service's item.
					final boolean isPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem = isPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					final int count = activity.playlist.size();

					// isCancelled is checked on each pass, so the cancel issued in onStop stops
					// the scan between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						
						if (item != null) {
							final String cacheKey = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);

							if (activity.audioCacheService.contains(cacheKey)) {
								final CacheItem cache = activity.audioCacheService.getItem(cacheKey);

								// A saved entry stays saved only if caching is on and its
								// non-empty file name resolves to a file that exists on disk;
								// otherwise the saved flag is cleared.
								if (cache.saved) {
									final boolean inKeepCache = warnOutdated && activity.audioCacheService != null &&
											cache.fileName != null && cache.fileName.length() > 0 &&
											new File(activity.audioCacheService.getCachedPath(cache.fileName)).exists();
									
									if (!inKeepCache) {
										activity.audioCacheService.setSaved(cacheKey, false);

										changed = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean inKeepCache = warnOutdated && activity.audioCacheService != null &&
											cache.fileName != null && cache.fileName.length() > 0 &&
											new File(activity.audioCacheService.getCachedPath(cache.fileName)).exists();
									
									if (inKeepCache) {
										activity.audioCacheService.setSaved(cacheKey, true);
									} else {
										activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								final CacheItem.CacheState state = cache.state;

								// Queued entries are sent for download again only when
								// auto-download is on and the item is a downloadable, non-live
								// track. An entry still marked PLAYING or STREAMING that is not
								// the service's current item is marked STOPPED.
								if (dropQueue && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isPlaylist || !isCurrent) {
										activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);

										changed = true;
									}
								}
							}

							// For the service's current item, the live state wins: STREAMING or
							// PLAYING while it plays, PAUSED while paused. A stopped current item
							// keeps whatever status it has.
							if (isPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);

									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service, only the saved and downloaded
					// reconciliation runs, and no playback status is written.
					final int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						
						if (item != null) {
							final String cacheKey = item.uri;
							
							if (activity.audioCacheService.contains(cacheKey)) {
								final CacheItem cache = activity.audioCacheService.getItem(cacheKey);
								
								if (cache.saved) {
									final boolean inKeepCache = warnOutdated && activity.audioCacheService != null &&
											cache.fileName != null && cache.fileName.length() > 0 &&
											new File(activity.audioCacheService.getCachedPath(cache.fileName)).exists();
									
									if (!inKeepCache) {
										activity.audioCacheService.setSaved(cacheKey, false);

										changed = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean inKeepCache = warnOutdated && activity.audioCacheService != null &&
											cache.fileName != null && cache.fileName.length() > 0 &&
											new File(activity.audioCacheService.getCachedPath(cache.fileName)).exists();
									
									if (inKeepCache) {
										activity.audioCacheService.setSaved(cacheKey, true);
									} else {
										activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.audioCacheService;
			}

			// Boxed because the task's result type is Object; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object arg0) {
			final Boolean changed = (Boolean)arg0; 
			
			// A cancelled task or an unchanged cache leaves the adapter alone, which avoids a full
			// redraw.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * On connect, adopts the service's playlist when it is the same one, installs ours when the
	 * service has none or an empty one, and leaves any other playlist in place. Then it runs a
	 * pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// We've bound to the service and now we can interact with it
			// Cast to ServiceBinder and get its reference
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;    // Service is now bound
			
			// Drawn before the playlist is reconciled, so the time and buttons reflect the
			// service's state as soon as the binder arrives.
			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist plist = audioService.getPlaylist();

				if (plist != null && plist.size() != 0) {
					if (playlist.isSamePlaylist(plist)) {
						// The service's own instance replaces the local one, so the current index
						// and player state are shared with the service, and the adapter is pointed
						// at that instance.
						playlist = plist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(plist);
						}
					} // else someone else's playlist
				} else {
					// The service has no playlist or an empty one, so it is handed this screen's
					// list without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit track takes priority over a pending start from track 0. Both are
				// cleared here so refreshList does not play again, and playTrack pushes this
				// playlist to the service even if the service held another one.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// BindService() asynchronously bound service has unexpectedly been disconnected.
			serviceBound = false;
		}
	};
	/**
	 * On connect, selects the shared "audio_cache.dat" file and then calls mergeAndDelete with
	 * this activity's own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// We've bound to the service and now we can interact with it
			// Cast to ServiceBinder and get its reference
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;    // Service is now bound
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio104181_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// BindService() asynchronously bound service has unexpectedly been disconnected.
			cacheBound = false;
			// Clearing cacheBound lets the next onStart bind again.
			cacheLoader = null;
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio104181_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 matches the write-settings screen launched from showWriteSettingsDialog. The
		// result code is ignored because permission is checked directly; when it was granted, the
		// stored request resumes, and otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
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
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			// Play pushes the local playlist to the service and sends the play action through
			// startService with the current index, or 0 without a playlist. Nothing happens while
			// the service is unbound.
			if (viewId == R.id.play) {
				if (audioService != null) {
					AudioService service = audioService;

					service.setPlaylist(playlist);
					service.playerType = 3;

					Intent intent = new Intent(service.getPlayAction(), null,
							this, service.getClass());

					intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					AudioService service = audioService;
					Intent intent = new Intent(service.getPauseAction(), null,
						this, service.getClass());

					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					AudioService service = audioService;
					Intent intent = new Intent(service.getStopAction(), null,
						this, service.getClass());

					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Previous and Next go to the service only when it is playing this playlist;
				// otherwise they just move the local cursor and redraw the list, and with no
				// playlist they show an error toast.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so the toggle switches to
				// SEQUENTIAL from it.
				Playlist.ShuffleMode currentChoice = getPlaylistMode();

				if (currentChoice == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a
				// null mode counts as OFF.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

					break;
				}
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
	 * three are empty, then appends the URI after a space when the item has one. An untitled item
	 * uses its URI alone. For example, title "Song", no artist, album "A", year "1999" gives "Song
	 * (A, 1999)". The result is wrapped in the listening_to string.
	 */
	private String nowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";

		if (audioItem != null) {
			String trackTitle = audioItem.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean noArtist = artist == null || artist.length() <= 0;
				boolean noAlbum = album == null || album.length() <= 0;
				boolean noYear = year == null || year.length() <= 0;

				if (!noArtist || !noAlbum || !noYear) {
					trackTitle += " (";

					if (!noArtist) {
						trackTitle += artist;

						if (!noAlbum) {
							trackTitle += ", " + album;
						}

						if (!noYear) {
							trackTitle += ", " + year;
						}
					} else if (!noAlbum) {
						trackTitle += album;

						if (!noYear) {
							trackTitle += ", " + year;
						}
					} else if (!noYear) {
						trackTitle += year;
					}

					trackTitle += ")";
				}

				nowPlayingText = trackTitle;

				if (audioItem.hasUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;

				if (url != null && url.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the list position and the group id the action, matching the
		// menu.add calls in onCreateItemContextMenu.
		int listPosition = item.getItemId();

		if (listPosition != -1) {
			switch (item.getGroupId()) {
			// Groups 1 to 3 need WRITE_SETTINGS first: with it, the request goes on to the
			// storage-permission step; without it, a dialog stores the request and sends the user
			// to system settings.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, listPosition);
					} else {
						showWriteSettingsDialog(1, listPosition);
					}
				}
				break;

			case 2:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, listPosition);
					} else {
						showWriteSettingsDialog(2, listPosition);
					}
				}
				break;

			case 3:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, listPosition);
					} else {
						showWriteSettingsDialog(3, listPosition);
					}
				}

				break;

			// Shares a text/plain ACTION_SEND with the row's now-playing text, falling back to the
			// app name when that text is empty.
			case 4:
				if (shareAllowed) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listPosition);

						if (audioItem != null) {
							String nowPlayingText = nowPlayingText(audioItem);

							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appIcon));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				break;

			// Downloads the track and plays it afterwards. A play PendingIntent carries the index,
			// playlist id, manager prefix, title and a nested PendingIntent that reloads the
			// playlist JSON. The cache service fires it when the download finishes. Each
			// PendingIntent gets its own code from RequestCodes.next().
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listPosition);
					boolean liveStream = audioItem != null ?
							audioItem.type.isLiveStream() : false;

					if (audioItem != null && audioItem.isDownloadable() && !liveStream) {
						int requestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY",
								null, this, AudioService.class);

						playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", listPosition);
						playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);

						if (playlist != null) {
							playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID", playlist.id);
						}

						playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX",
								Radio104181_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", trackTitle);
						}

						Intent loadIntent = Radio104181_PlaylistManager.createLoadIntent(
								this, "Radio104181_playlist.json");

						playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(),
										loadIntent, 0));

						PendingIntent intent = PendingIntent.getService(this,
								requestCode, playIntent, 0);

						if (intent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, intent);
							} else {
								// With the cache service unbound, the same download is started by
								// intent, with AUTOPLAY true and the play PendingIntent attached.
								Intent downloaderIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								downloaderIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
								downloaderIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
								downloaderIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", intent);

								startService(downloaderIntent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			// Download only: AUTOPLAY false and no play intent, with the same intent fallback when
			// the cache service is unbound.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listPosition);
					boolean liveStream = audioItem != null ?
							audioItem.type.isLiveStream() : false;

					if (audioItem != null && audioItem.isDownloadable() && !liveStream) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent downloaderIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							downloaderIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
							downloaderIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);

							startService(downloaderIntent);
						}
					}
				}

				break;

			// Cancelling needs the bound cache service; there is no intent fallback here.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(listPosition);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;

			case 14:
			case 15:
				playTrack(listPosition);

				analyticsEventName();
				getActivityTitleForAnalytics();

				break;

			// Pause and stop act only when the long-pressed row is the service's current track in
			// this playlist, so other rows do nothing.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
						AudioService service = audioService;

						service.playerType = 3;
						service.setAutoStart(false);

						Intent pauseIntent = new Intent(service.getPauseAction(), null,
										this, service.getClass());

						startService(pauseIntent);
					}
				}

				return true;

			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
						AudioService service = audioService;

						service.playerType = 3;
						service.setAutoStart(false);

						Intent stopIntent = new Intent(service.getStopAction(), null,
										this, service.getClass());

						startService(stopIntent);
					}
				}

				return true;

			// For the current track, playback is reset. For any row, the cached progress for its
			// URL is set to 0 when the cache service is bound, and the list is redrawn.
			case 18:
				if (audioService != null && playlist != null) {
					boolean refreshNeeded = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
						AudioService service = audioService;

						service.playerType = 3;
						service.setAutoStart(false);
						service.resetPlayback();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(listPosition), 0);
						}

						refreshNeeded = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(listPosition), 0);

						refreshNeeded = true;
					}

					if (refreshNeeded) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
		
						if (adapter != null) {
							adapter.notifyDataSetChanged();

							return true;
						}
					}
				}

				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listPosition);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

							deleteIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);

							startService(deleteIntent);
						}
					}
				}

				return true;

			// Records the item and opens progress dialog 3; the fetch itself starts in
			// onPrepareDialog.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listPosition);

					if (audioItem != null) {
						audioItem.type.isLiveStream();

						gettingTrackItem = audioItem;
						showDialog(3);
					}
				}

				return true;

			default:
				return super.onContextItemSelected(item);
			}

			// Every listed group ends up returning true, including group 18 when nothing was
			// refreshed; only unknown groups reach super.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio104181_activity_title);

		// Inflates radio_controls in place of the stub. An inflated id of -1 (View.NO_ID) keeps
		// the id the layout gives its root.
		final ViewStub musicView = (ViewStub) findViewById(R.id.music_controls);

		if (musicView != null) {
			musicView.setLayoutResource(R.layout.radio_controls);
			musicView.setInflatedId(-1);

			View view = musicView.inflate();

			if (view == null) {
				musicView.setVisibility(View.GONE);
			}
		}

		// Each control is looked up only if not already cached, then wired to this activity's
		// onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIcon == -1) {
			appIcon = AppInfo.getAppNameResId(this);
		}

		// True when a track-info fetch was in progress before recreation; it and showingTrackInfo
		// make the playlist load pass a zero max age.
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = gettingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Auto-play is read only on a fresh launch, so a rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager service is idle, an expandable playlist is loaded from its JSON file,
		// with 86400000 ms (24 hours) as max age unless track info is involved. Otherwise the
		// playlist is built directly from the four resource arrays and shown.
		if (!Radio104181_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio104181_track_types,
					R.array.Radio104181_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.PlaylistBuilder plistBuilder = new Playlist.PlaylistBuilder(this);

				plistBuilder.path = "Radio104181/radio_playlist_472738_260045_104181";

				Playlist.PlaylistBuilder resourceBuilder = plistBuilder.fromResources(
						this,
						R.array.Radio104181_track_files,
						R.array.Radio104181_track_titles,
						R.array.Radio104181_track_descriptions,
						R.array.Radio104181_track_types);

				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();

				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, its broadcast will deliver the playlist later; only a
			// fresh launch recomputes expandability, and an expand in progress shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio104181_track_types,
						R.array.Radio104181_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio104181_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			// Rotation is recorded once at creation.
			displayRotation = display.getRotation();
		}

		// -1 means no custom color, so the toolbar theme's text color is used.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can fill
		// it each time, and both OK and cancel clear showingTrackInfo so it is not reopened after
		// recreation.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

			return dialog;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString((R.string.getting_track_info)));
			progressDialog.setIndeterminate(true);

			// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
			// showDialog(3) builds a new one; with no task running, the cancel only closes it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(3);
					}
				}
			});

			return progressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();

		mi.inflate(R.menu.radio_list_options_menu, menu);

		// When shared, the share item is forced into the toolbar with its icon; otherwise it is
		// removed.
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressActive) {
				startRefreshProgress();				
			}
		} else {
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The info task is cancelled with interrupt and the service reference dropped, so late
		// callbacks see null.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackItem = null;
		audioService = null;

		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// Scrolls to the current track only when the service is active on this playlist; otherwise
		// a toast explains there is none.
		case R.id.goto_current_track:
			handled = true;

			if (isPlayingThisPlaylist() && audioService.isActive() && layoutManager != null) {
				layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}

			break;

		// The scroll position is saved before expanding, so refreshList can restore it when the
		// expanded list arrives.
		case R.id.refresh:
			handled = true;

			savePrefs();
			expandPlaylist();

			analyticsEventName();
			getActivityTitleForAnalytics();

			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}

			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}

			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}

			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

			break;

		// Prefers the service's now-playing text, unless it equals the no_track placeholder, then
		// appends the current URI. Without an active service it uses the local current item, and
		// if the text is still empty, the app name.
		case R.id.share:
			handled = true;

			String nowPlayingText = "";

			if (audioService != null && audioService.isActive()) {
				String trackTitle = audioService.getNowPlayingText();

				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.hasUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = nowPlayingText(playlist.getCurrentItem());
			}

			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						AppInfo.getAppName(this, appIcon));
			}

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);

			break;

		case R.id.stop:
			handled = true;

			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}

			break;

		default:
			break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item) ? true : false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Persists the scroll position, player state and current track each time the screen leaves
		// the foreground.
		savePrefs();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Each of artist, album, year, stream metadata and description shows its heading,
			// divider and text when non-empty and hides all three otherwise; an empty title is
			// replaced with the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title);

					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the new text has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}

			break;

		case 3:
			final AudioItem item = gettingTrackItem;

			if (item != null) {
				final String uri = item.uri;

				// A live stream whose URI is not lastBadHtml is queried by a StreamInfoTask; a
				// known one goes straight to the dialog with empty stream info.
				if (item.type.isLiveStream()) {
					boolean newHtml = isNewHtml(uri);

					if (newHtml) {
						gettingTrackItem = item;

						StreamInfoTask.DialogCallback infoReceiver = new Radio104181$15(this, item);

						StreamInfoTask shoutcastTask = new StreamInfoTask(infoReceiver);

						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(uri);
					} else {
						fetchTrackInfo(item, StreamInfo.empty());
					}
				} else {
					gettingTrackItem = item;

					TrackInfoCallback infoReceiver = new Radio104181$16(this, item);

					// Asset tracks are read through a file descriptor under the playlist folder;
					// for example, folder "radio" and URI "a.mp3" open "radio/a.mp3". Other tracks
					// go to a FileInfoTask by URI.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoReceiver);

						trackInfoTask = assetInfoTask;

						try {
							AudioItem audioItem = item;
							String encodedPath = audioItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;

							if (audioFolder != null && !"".equals(audioFolder)) {
								encodedPath = audioFolder + "/" + encodedPath;
							}

							AssetFileDescriptor afd = getAssets().openFd(encodedPath);

							assetInfoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										String error = "Could not open asset " + item.uri;

										trackInfoTitle = item.title;
										trackInfoShoutcast =  error ;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(infoReceiver);

						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Radio104181$18(this));
				}
			}

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// The request code is the ringtone menu group passed to requestPermissions; group 3
			// maps to sound type 4. The pending request is cleared afterwards whatever the code.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 1);
			}

			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 2);
			}

			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 4);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When coming back, the stored manager status decides: an expanded list is expanded again,
		// a saved one is reloaded with the 24-hour max age.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio104181_PlaylistManager.getStoredStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the last stored value is saved.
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
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The preferred player type is read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// Bind to Service
			serviceBinding = true;

			Intent intent = new Intent("net.mivorio.dev260045.app472738.audio.action.START",
						null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);

			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache connection is bound beside the audio one and unbound with it in onStop.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START",
						null, this, AudioCacheService.class);

			// The bindService result goes into cacheBound, so a failed bind leaves it false and is
			// retried on the next start.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop clears
		// the fields, so none is registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter mediaStatusFilter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");

			mediaStatusFilter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
			mediaStatusFilter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
			mediaStatusFilter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
			mediaStatusFilter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
			mediaStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

	        if (audioServiceReceiver != null) {
	        	broadcastManager.registerReceiver(audioServiceReceiver, mediaStatusFilter);
	        }
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

	        if (setRingtoneReceiver != null) {
	        	broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
	        }
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistManagerFilter.addAction("net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

	        if (playlistManagerReceiver != null) {
	        	broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
	        }
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Radio104181_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound || serviceBinding) {
			this.unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			this.unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes them be looked up again; a null trackTitleView also
		// makes refreshPlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int customColor) {
		// -1 means no swatch color, so the controls keep their background, and only the text and
		// icon colors are reapplied.
		if (toolbarSwatchColor != -1) {
			toolbarColor = toolbarSwatchColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(customColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Null gives false; for example, with lastBadHtml "u1", "u2" is new and "u1" is not.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * The request is stored before the dialog opens. OK opens the system write-settings screen for
	 * this package with code 50, and the answer arrives in onActivityResult. Cancel or back clears
	 * the request.
	 */
	private void showWriteSettingsDialog(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					
					writeSettingsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));
					startActivityForResult(writeSettingsIntent, 50);

					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;

					break;
				}
			}};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;

			}};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				onClickListener, onCancelListener);
	}

	private void showConfirmDialog(String message,
			final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument.
		Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();

		dialog.show();
	}

	/**
	 * A single Toast is created lazily and reused, its text replaced on each call; null or empty
	 * text shows nothing.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no runtime write-settings permission, so this returns true.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void setRingtoneWithPermission(int ringtoneType, int listPosition) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = listPosition;

		// Without storage permission, a rationale dialog or a direct request runs with the
		// ringtone type as request code, and onRequestPermissionsResult finishes the job. With
		// permission, the sound is set at once and the request cleared.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads pendingRingtoneType when OK is tapped, so it still uses the
							// value stored by this call.
							ActivityCompat.requestPermissions(Radio104181.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
							
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;

							break;
						}
					}};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;

					}};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			// menu group 3 (alarm) maps to sound type 4
			switch (ringtoneType) {
			case 1:
				setAsSound(listPosition, 1);

				break;

			case 2:
				setAsSound(listPosition, 2);

				break;

			case 3:
				setAsSound(listPosition, 4);

				break;

			default:
				break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text survives until the
	 * view exists.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void applyToolbarColors(int customColor) {
		// -1 takes the text color of the toolbar theme if the theme attribute resolves; any other
		// value is used as given. The play, pause and stop icons and both text views are painted
		// with defaultColor.
		if (customColor == -1) {
			int controlsTheme = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);

			if (controlsTheme != 0) {
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, controlsTheme));
			}
		} else {
			defaultColor = customColor;
		}

		currentColor = defaultColor;

		int buttonTheme = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);

		if (buttonTheme != 0) {
			currentColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, buttonTheme),
					defaultColor);
		}

		ImageView playControl = (ImageView)findViewById(R.id.play);

		if (playControl != null) {
			playControl.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseControl = (ImageView)findViewById(R.id.pause);

		if (pauseControl != null) {
			pauseControl.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(defaultColor);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);

		if (timeCurrent != null) {
			timeCurrent.setTextColor(defaultColor);
		}

		ImageView stopControl = (ImageView)findViewById(R.id.stop);

		if (stopControl != null) {
			stopControl.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setAsSound(int listPosition, int soundType) {
		String extStorageState = Environment.getExternalStorageState();

		// Needs mounted external storage, a playlist, a valid index and a non-live track; each
		// failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(listPosition)
						? playlist.getItem(listPosition) : null;

				if (audioItem != null) {
					boolean liveStream = audioItem.type.isLiveStream();

					if (liveStream) {
						String errorMessage = getString(R.string.unable_to_set_live_stream, soundTypeName(soundType));

						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					} else {
						boolean isMobile = hasPhoneService();
						// Only a ringtone on a device without telephony is refused, with a
						// warning; notification and alarm sounds go through.
						boolean isPhone = soundType == 1 && !isMobile;

						if (isPhone) {
							int messageRes = R.string.unable_to_set_ringtone_on_wifi;
							int duration = Toast.LENGTH_LONG;
							Toast wifiWarning = Toast.makeText(this, messageRes, duration);

							wifiWarning.show();
						} else {
							// The item, the playlist folder and the sound type are handed to
							// SetRingtoneService, which answers through the broadcasts
							// SetRingtoneReceiver listens for.
							Intent intent = new Intent(this, SetRingtoneService.class);
					         intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", audioItem);
					         intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					         intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", soundType);
					         startService(intent);
						}
					}
		        } else {
		        	int messageRes = R.string.error_could_not_get_selected_item;
		        	int duration = Toast.LENGTH_LONG;
		        	Toast noItemText = Toast.makeText(this, messageRes, duration);

		        	noItemText.show();
		        }
			} else {
				int messageRes = R.string.error_no_playlist;
				int duration = Toast.LENGTH_LONG;
				Toast noPlaylistText = Toast.makeText(this, messageRes, duration);

				noPlaylistText.show();
			}					
		} else {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType));

			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only types 1, 2 and 4 are named; any other value throws IllegalArgumentException. Callers
	 * here pass only those three.
	 */
	private String soundTypeName(int soundType) {
		int nameResId;
		
		switch (soundType) {
		case 1:
			nameResId = R.string.ringtone;

			break;

		case 2:
			nameResId = R.string.notification_sound;

			break;

		case 4:
			nameResId = R.string.alarm_sound;

			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(nameResId);
	}

	private static String analyticsEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every broadcast is ignored unless the service is playing this screen's playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");

				intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the STATE extra is missing or names no state.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// Stopped resets the seek bar and time, shows Play, stops blinking and blanks the
				// title unless it already shows the no_track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					updatePlayPauseButtons(false);

					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");

					break;

				case Playing:
					refreshPlaybackUi();

					updatePlayPauseButtons(true);

					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					break;

				// Paused shows Play and starts the blinking time; Playing stops it and shows
				// Pause.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinker != null) {
						blinker.start();
					}

					break;

				default:
					break;
				}

				// Redrawn after any state change so row status icons follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position extra defaults to 0. Until the Stopped branch looks the seek
				// bar up, only the time text moves.
				if (seekBar != null) {
					// Display last played position
						int position = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
					
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track placeholder. While stopped, any other text is
				// blanked unless the title already shows no_track, which matches what the Stopped
				// branch does.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The new playlist comes from the manager's static holder with repeat off and the
			// saved shuffle mode, is merged into the service, shown and saved. isEmpty is taken
			// before the swap: true when the service has no playlist or the same one.
			if ("net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isEmpty = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio104181_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					replaceServicePlaylist(playlist);

					refreshList();
					savePlaylist();

					if (isEmpty) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt by expanding.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, but the list is not saved again here, since the expand
				// intent already asks the manager to save afterwards; the spinner is stopped even
				// when no playlist came back.
				boolean isEmpty = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio104181_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					replaceServicePlaylist(playlist);

					refreshList();

					if (isEmpty) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			} else if ("net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// Enum.valueOf throws for a status name it does not know. Only ERROR_EXPANDING
					// stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();

						break;

					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Both callers assign the new list to playlist first, so the equality test compares the
	 * service's list with the new one. A service playing an unrelated playlist is left untouched.
	 * For the same playlist, the current track is carried over: the service index if it still
	 * points at the service's current item, else that item's position found in the new list, by
	 * item and then by URI.
	 */
	private void replaceServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.isEqualTo(playlist)) {
					// a different playlist
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// keep current track
					int index = servicePlaylist.getCurrentIndex();
					// For example, a service index 3 pointing at item X while X is current keeps
					// 3; if Y is current instead and sits at 5 in the new list, the new index
					// becomes 5.
					boolean same = index != -1 ?
							AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem()) : false;

					if (!same) {
						AudioItem currentItem = audioService.getCurrentItem();

						index = currentItem != null ?
								newPlaylist.indexOf(currentItem) : -1;

						if (index == -1) {
							// try a different match on the file name
							index = currentItem != null ? newPlaylist.indexOfUri(currentItem.uri) : -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The player state is copied, then the new list is installed even when the service
				// had none.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.action.EXPAND", null,
		         getApplicationContext(), Radio104181_PlaylistManager.class);

		// A playlist with the same path, id and modes is put into the manager's static holder
		// first; the intent carries only the resource array ids, the JSON file name and the
		// save-after flag.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

		playlistBuilder.path = "Radio104181/radio_playlist_472738_260045_104181";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();

		Radio104181_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", R.array.Radio104181_track_files);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio104181_track_titles);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio104181_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio104181_track_types);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104181_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
	}

	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.action.LOAD", null,
				this, Radio104181_PlaylistManager.class);

		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104181_playlist.json");
		// maxAgeMillis is passed to the manager as given.
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.action.SAVE", null,
				this, Radio104181_PlaylistManager.class);

		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104181_playlist.json");
		// The intent carries only the file name, so the list to save is handed over through the
		// manager's static holder before the service starts.
		Radio104181_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	private void playTrack(int listPosition) {
		if (playlist != null) {
			// The local cursor moves even with no service, so the list highlights the choice.
			playlist.setCurrentIndex(listPosition);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter, so listPosition must be an adapter position.
		AudioItem item = adapter != null ? 
				adapter.getItem(listPosition) : null;
			
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", listPosition);
			startService(intent);

			// Forces refreshPlaybackUi to rewrite the title. When not yet bound, the same play
			// intent is used to bind, and onServiceConnected then refreshes the UI.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public void onItemClick(final int listPosition) {
		// Negative positions, such as a click without a bound row, are ignored.
		if (listPosition >= 0) {
			playTrack(listPosition);

			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int listPosition) {
		// Group ids match the cases in onContextItemSelected and the item id is the row position.
		// The ringtone entry needs telephony, and each entry needs its allow flag.
		if (playlist != null && playlist.isValidIndex(listPosition)) {
			AudioItem item = playlist.getItem(listPosition);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundAllowed) {
				menu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundAllowed) {
				menu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean hasPhoneService() {
		// Without a TelephonyManager the device is treated as a phone.
		boolean isMobile = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		if (manager != null) {
			isMobile = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return isMobile;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The saved preference wins, then the local playlist's mode, then the service's, then
		// SEQUENTIAL. A saved name that is not a ShuffleMode makes valueOf throw.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	private void startRefreshProgress() {
		// Expanding the refresh item's action view shows the progress; with no item yet,
		// progressActive stays set for onCreateOptionsMenu to replay.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressActive = false;
	}

	private void refreshPlaybackUi() {
		// Only acts while the service is playing this playlist. The title is written only when the
		// view is not cached yet, a position of -1 shows 0:00, and progress ticks are scheduled
		// while playing.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only for this playlist, and exactly one of Play and Pause is visible.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Updates every 1000 ms and reposts itself only while the service plays, on the seek bar when
	 * known and otherwise on the time view, so the ticks stop by themselves once playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}

					return;
				} else {
					int position = audioService.getPosition();

					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Modes live in this named private file, while savePrefs and refreshList use the activity's
	 * own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private void savePrefs() {
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is fully visible; commit writes
			// synchronously before the screen goes.
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (listPosition == -1) {
				listPosition = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();

				if (e != null) {
					e.putInt("listIndex", listPosition);

					if (playlist != null) {
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}

					e.commit();
				}
			}
		}
	}

	/**
	 * Updates the service, the local list and the saved REPEAT_MODE; menu calls pass null, so only
	 * the indicator button shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode playlistMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(playlistMode);
		}

		if (playlist != null) {
			playlist.repeatMode = playlistMode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();

			if (e != null) {
				e.putString("REPEAT_MODE", playlistMode.name());
				e.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both the local and the service playlist objects are updated, which may be one object after
	 * onServiceConnected adopted the service's list.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}

		Playlist service = audioService != null ? audioService.getPlaylist() : null;

		if (service != null) {
			service.shuffleMode = playlistMode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();

			if (e != null) {
				e.putString("PLAYLIST_MODE", playlistMode.name());
				e.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created on first use and reused after that, and the saved scroll position
		// is restored each time.
		if (recyclerView.getAdapter() == null) {
			// create the adapter from the loaded playlist
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio104181);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				// update the adapter's list
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// isEmpty is true when the service already holds this playlist. Auto-play starts
				// when the service is stopped, or paused on a different playlist; for example,
				// paused on this same list it does not restart.
				boolean isEmpty = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isEmpty)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isEmpty = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isEmpty)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, it returns before clearing autoPlayPending.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * The track-info callback files run these where fetchTrackInfo drops the finished task, resets
	 * the scroll offset and forgets the pending item.
	 */
	void stopTrackInfoTask() {
		trackInfoTask = null;
	}

	/**
	 * Only the scroll offset is reset; the task and pending item are left as they are.
	 */
	void stopStreamInfoTask() {
		trackInfoScrollY = 0;
	}

	void addToHistory() {
		gettingTrackItem = null;
	}

	/**
	 * The task and pending item are cleared at once; the dialog work is posted to the UI thread.
	 * Stream info other than StreamInfo.empty() adds the song title after two line breaks, for
	 * example "Station" and "Tune" give "Station", a blank line, then "Tune", plus status,
	 * listener counts and bitrate as metadata. Artist, album and year are blanked, and dialog 2
	 * opens.
	 */
	void fetchTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String metadata, trackTitle;

					if (info != null && info != StreamInfo.empty()) {
						metadata = "";

						String lineBreak = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						
						metadata += getString(info.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineBreak + 
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
						metadata = "";
					}
					
					trackInfoTitle = trackTitle;
					trackInfoShoutcast =  metadata ;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
}
