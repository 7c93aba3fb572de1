/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService and
 * per-track download state through a bound AudioCacheService. onCreate either builds the playlist
 * from resource arrays or asks Radio104144_PlaylistManager to load or expand it. onStart binds
 * both services and registers three local broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters. Connection callbacks and receivers reconcile the activity's playlist
 * with the service's one and update the title, time, seek bar and play/pause buttons. Ringtone
 * requests pass through a write-settings step and a storage-permission step, carried in
 * pendingType and pendingTrackIndex, and track info moves from progress dialog 3 to info dialog 2.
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

/**
 * Acts as the click listener for the control buttons and as both row listeners that updateRecycler
 * passes to PlaylistAdapter, so row taps and row context menus land in onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio104144 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list's playlist, null until it is built from resources or delivered by the playlist
	 * manager. onServiceConnected replaces it with the service's instance when both are the same
	 * playlist, and the manager receiver swaps in each loaded or expanded playlist, so handlers
	 * null-check it.
	 */
	private Playlist playlist;

	/**
	 * Set in onCreate and used by onStart and onStop to register and unregister the receivers
	 * below.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Each receiver is non-null only while registered: onStart creates and registers one only when
	 * the field is null, and onStop unregisters it and nulls it, so repeated start/stop cycles
	 * never register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Looked up only in the Stopped state branch and nulled in onStop, so every update of it is
	 * guarded by a null check.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private CacheHelper playbackController;

	/**
	 * serviceBinding is set when bindService is requested and serviceBound once onServiceConnected
	 * runs. onStart binds only when neither is set, and onStop unbinds when either is set, so a
	 * bind still pending at stop is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy. onServiceDisconnected
	 * leaves it set, so the null checks across the class only cover the time before the first
	 * connection and after destroy.
	 */
	private AudioService audioService;

	private int accentColor = 0xDFFFFFFF;

	/**
	 * Holds the return value of bindService, so a failed bind leaves it false and the next onStart
	 * tries again. Cleared on unbind and on disconnect.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private View trackInfoView;
	/**
	 * Text for the track info dialog (id 2). setTrackInfo fills it, and onSaveInstanceState and
	 * onCreate carry it across recreation so onPrepareDialog can rebuild the dialog. setTrackInfo
	 * sets artist, album and year to empty strings, so only restored values can make those rows
	 * visible.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's ScrollView. It is reset to 0 for each new dialog, read from
	 * the live view when state is saved, and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel. If it is restored as true,
	 * onCreate loads the playlist with a zero age limit.
	 */
	boolean showingTrackInfo;

	/**
	 * Item whose details are being fetched for dialog 3. It is saved as the "GettingTrackInfo"
	 * parcelable, and a restored non-null value also forces the zero age limit in onCreate.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Request code (1, 2 or 3, matching context menu groups ringtone, notification and alarm) and
	 * track row carried across the write-settings and permission round trips. -1 in either means
	 * nothing is pending, and each exit of those flows resets both.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Resolved once in onCreate and used to name the app in the fallback share text.
	 */
	int iconResId = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by all instances of this activity; isParentReachable
	 * consults it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// set while the activity instance is being handed over to a new one
	private boolean retaining;

	/**
	 * Reset to false in onCreate. While it is true, updateRecycler or onServiceConnected plays
	 * track 0 and then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept. It is set when the playlist
	 * is manager-backed and survives recreation through the bundle.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resource
	 * arrays. It gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Records a request to show refresh progress made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean progressShown;
	private MenuItem refreshItem;

	/**
	 * One Toast is created lazily and reused, with only its text changed for each message.
	 */
	private Toast toast = null;
	/**
	 * Last text sent to the title view, kept even when the view is missing. It is saved in the
	 * bundle and compared against the no_track string by the audio receiver.
	 */
	private String statusText;

	/**
	 * Color applied to the control icons and texts by applyToolbarTheme. It is either read from
	 * the toolbar theme or taken from a swatch.
	 */
	private int toolbarTint = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Feature switches. onCreateItemContextMenu adds an entry only when its switch is on, and
	 * onContextItemSelected checks the same switch again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Cancelled and dropped in onStop. Its loop checks isCancelled, so cancelling stops it between
	 * tracks.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Phase of the blink cycle that the blinker runnable flips on each tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it.
	 * showTrackInfo and onPrepareDialog post their dialog changes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Background pass that reconciles each playlist URL's cache record with the files on disk and,
	 * when the service is bound, with the service's current track. It returns true if any record
	 * changed, and onPostExecute then redraws the rows. The activity field must be set before
	 * execute, and doInBackground reads the activity's fields off the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio104144 activity;

		@Override
		protected final Boolean doInBackground(final Void... voidParams) {
			boolean result = false;
			// Both the playlist and the cache service are needed. Without them the result stays
			// false and nothing is redrawn.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both preferences are read once per pass, so a change made during the pass
				// applies to the next one.
				boolean keepFiles = CachePreferences.isCacheEnabled();
				boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
				// With a bound service the pass also mirrors the play state. The else branch below
				// does only the file checks.
				if (activity.audioService != null) {
					// When the service is on another playlist, currentTrack is AudioItem.empty(),
					// and the validPlaylist guards below also keep any track from being treated as
					// current.
					boolean validPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = validPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// Stops early between tracks once the task is cancelled, for example by
					// onStop.
					for (int index = 0; index < trackCount && !isCancelled(); ++index) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String url = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentTrack);
							if (activity.audioCacheService.contains(url)) {
								CacheItem itemToCheck = activity.audioCacheService.getItem(url);
								// A saved record is unsaved when caching is off or its file is
								// gone. For example, with the cache enabled but the file deleted,
								// keepThisItem is false, setSaved(url, false) runs and the list is
								// marked for redraw.
								if (itemToCheck.saved) {
									boolean keepThisItem = keepFiles && activity.cachedFileExists(itemToCheck.fileName);
									if (!keepThisItem) {
										activity.audioCacheService.setSaved(url, false);
										result = true;
									}
								} else if (itemToCheck.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keepThisItem = keepFiles && activity.cachedFileExists(itemToCheck.fileName);
									if (keepThisItem) {
										activity.audioCacheService.setSaved(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cacheState = itemToCheck.state;
								// QUEUED records start downloading only when auto-download is on
								// and the track is downloadable and not a live stream.
								if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!validPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, depending on isStreaming, and PAUSED while paused.
							// Any other service state leaves the record as it is.
							if (validPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									AudioCacheService service = activity.audioCacheService;
									CacheItem.CacheState playState = activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									service.setStatus(url, playState);
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the saved and downloaded checks apply, with the same
					// keep rule as above.
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); ++index) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String url = track.uri;
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.saved) {
									boolean keepThisItem = keepFiles && activity.cachedFileExists(cacheItem.fileName);
									if (!keepThisItem) {
										activity.audioCacheService.setSaved(url, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keepThisItem = keepFiles && activity.cachedFileExists(cacheItem.fileName);
									if (keepThisItem) {
										activity.audioCacheService.setSaved(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean result) {
			// Redraws only when the pass was not cancelled and reported a change. A missing
			// adapter is skipped.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Storage step of the ringtone flow. It records the request, then either asks for
	 * WRITE_EXTERNAL_STORAGE or, when that is already granted, calls setRingtone at once. Request
	 * codes 1, 2 and 3 become ringtone types 1, 2 and 4, which getRingtoneTypeLabel names
	 * ringtone, notification sound and alarm sound. The permission request reuses the request code
	 * so onRequestPermissionsResult can apply the same mapping.
	 */
	private void ensureStorageThenSet(int requestCode, int trackIndex) {
		pendingType = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform wants a rationale, a confirm dialog comes first. OK requests the
			// permission with the stored pendingType, while Cancel or dismissal clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio104144.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// Without a rationale the request goes straight out, and the answer arrives in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			// Returns with the pending fields still set so the permission callback can find the
			// track row.
			return;
		}
		switch (requestCode) {
			case 1:
				setRingtone(trackIndex, 1);
				break;
			case 2:
				setRingtone(trackIndex, 2);
				break;
			case 3:
				setRingtone(trackIndex, 4);
				break;
			default:
				break;
		}
		// The request was handled synchronously above, so nothing remains pending.
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file, passing maxAge as the
	 * MAX_AGE_MILLISECS extra. onCreate passes 0 when the track info dialog is involved and
	 * 86400000 (24 hours) otherwise. The result comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the second one triggers refreshPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.action.LOAD", null,
				this, Radio104144_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104144_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. Back or an
	 * outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * May be called from task callbacks. It clears the task and pending item immediately, then
	 * posts the dialog swap to the handler: the progress dialog 3 is removed, the text is filled,
	 * the scroll offset is reset and info dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Steps the track-info callback files take, as showTrackInfo does: the task, the scroll
	// position and the pending item are cleared.
	void dismissTrackInfoDialog() {
		infoTask = null;
	}

	/**
	 * Resets only the stored scroll offset, so the next showing of dialog 2 starts at the top. The
	 * task and the dialogs are left as they are.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears only the pending item, so a later save writes no "GettingTrackInfo" entry and a
	 * recreation starts no new fetch.
	 */
	void saveTrackInfoState() {
		pendingItem = null;
	}

	/**
	 * With stream metadata, the station title gets the current song after a blank line ("Station"
	 * plus song "Tune" gives "Station", an empty line, then "Tune"), and the stream text lists
	 * status, current/unique listeners, peak, maximum and bitrate, one per line. A null StreamInfo
	 * or the StreamInfo.empty() instance, compared by reference, keeps only the title and
	 * description.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcastText;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			StringBuilder builder = new StringBuilder()
					.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(newLine)
					.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
							streamInfo.uniqueListeners)).append(newLine)
					.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(newLine)
					.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(newLine)
					.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
			shoutcastText = builder.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object, then stores the enum name under PLAYLIST_MODE, where getPlaylistMode reads it back
	 * with valueOf. A toast appears only for a non-empty message; the options-menu paths pass
	 * null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pushes the mode to the service through setRepeatMode and to the local playlist, then stores
	 * its enum name under REPEAT_MODE in the shared player preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The pause button shows only when playback is active and the service is on this playlist; in
	 * every other case the play button shows. The 1/0 flag only selects between those two layouts,
	 * and the buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean isPlaybackActive) {
		int visibility;
		if (isPlaybackActive && isPlayingCurrent()) {
			visibility = 1;
		} else {
			visibility = 0;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visibility != 0) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visibility != 0) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Declared volatile, so a write from any thread is seen by later reads on the UI thread. It is
	 * saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True for any non-null string that differs from lastBadHtml, so with lastBadHtml null every
	 * non-null URI counts as new. onPrepareDialog fetches stream info for a live stream only when
	 * this is true.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Builds the path through the cache service. A missing service or a null or empty name gives
	 * false without touching the file system.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * First step of the ringtone flow on systems that gate system settings. It records the
	 * request, then offers to open the system write-settings screen for this package with request
	 * code 50; onActivityResult resumes from there. Cancel or dismissal clears the pending
	 * request.
	 */
	private void requestWriteSettings(int requestType, int trackIndex) {
		pendingType = requestType;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Null or empty text is ignored. A repeated call updates the one shared Toast instead of
	 * making a new one.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		switch (requestCode) {
			default:
				break;
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingTrackIndex != -1) {
						ensureStorageThenSet(pendingType, pendingTrackIndex);
					}
				} else {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, result, data);
	}

	/**
	 * A fallbackColor of -1 means the text color is read from the toolbar_theme attribute; any
	 * other value is used as is. If that attribute is missing, toolbarTint keeps its previous
	 * value. accentColor is then derived from the tint through the same theme. The tint is applied
	 * with SRC_IN to the play, pause and stop icons and as the text color of the title and time
	 * views.
	 */
	private void applyToolbarTheme(int fallbackColor) {
		if (fallbackColor == -1) {
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				toolbarTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
			}
		} else {
			toolbarTint = fallbackColor;
		}
		accentColor = toolbarTint;
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeRes), toolbarTint);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(toolbarTint);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(toolbarTint);
		}

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if ((audioService != null)) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if ((audioService != null)) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			// isPlayingCurrent returns true only with a non-null audioService, so the service
			// calls in this branch have a service to work on.
			boolean playingCurrent = isPlayingCurrent();
			if (playingCurrent) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
			boolean playingCurrent = isPlayingCurrent();
			if (playingCurrent) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
			// between exactly two modes.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a missing playlist
			// treated as OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent shareIntent = null;
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int menuGroup = item.getGroupId();
		// Stores the item and shows progress dialog 3. The actual fetch starts in onPrepareDialog,
		// which reads pendingItem.
		if (menuGroup == 6) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (menuGroup) {
			// Groups 1 to 3 share one flow: ask for the write-settings grant first if it is
			// missing, otherwise go straight to the storage step. A disabled feature breaks out
			// and still returns true.
			case 1:
				if (ringtoneEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettings(1, itemId);
						return true;
					}
					ensureStorageThenSet(1, itemId);
					return true;
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettings(2, itemId);
						return true;
					}
					ensureStorageThenSet(2, itemId);
					return true;
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettings(3, itemId);
						return true;
					}
					ensureStorageThenSet(3, itemId);
					return true;
				}
				break;
			case 4:
				// Shares a plain-text SEND intent built from the row's item. No intent is sent
				// when the playlist or the item is missing; a toast explains instead.
				if (shareEnabled) {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, iconResId));
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			default:
				switch (menuGroup) {
					// Group 11 downloads a downloadable, non-live track and plays it afterwards.
					// It wraps a PLAY intent for this row and playlist, plus a nested pending
					// playlist-load intent, in a PendingIntent and hands it to the cache service,
					// or to a DOWNLOAD intent when that service is not bound. Distinct
					// RequestCodes.next() values keep these PendingIntents from matching each
					// other or earlier ones with equal intents.
					case 11:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								int requestId = RequestCodes.next();
								Playlist currentPlaylist = this.playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY", null,
										this, AudioService.class);
								playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX",
										Radio104144_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", title);
								}
								Intent loadIntent = Radio104144_PlaylistManager.createLoadIntent(this, "Radio104144_playlist.json");
								playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent orig = PendingIntent.getService(this, requestId, playIntent, 0);
								if (orig == null) {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
								if (this.audioCacheService != null) {
									this.audioCacheService.startDownload(audioItem.uri, false, true, orig);
								} else {
									Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
									intent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", orig);
									startService(intent);
								}
								// Only this success path breaks out to the analytics calls below;
								// a track that cannot be downloaded returns true directly.
								break;
							}
						}
						return true;
					// Group 12 downloads without autoplay, through the bound cache service or a
					// DOWNLOAD intent with AUTOPLAY false.
					case 12:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (this.audioCacheService != null) {
									this.audioCacheService.download(audioItem.uri);
									return true;
								}
								Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						return true;
					// Group 13 cancels a download, and only through a bound cache service.
					case 13:
						if (this.playlist != null && this.audioCacheService != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								this.audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						return true;
					// Groups 14 and 15 both play the row and fall through to the analytics calls.
					case 14:
					case 15:
						playTrack(itemId);
						break;
					// Groups 16 and 17 pause or stop, but only when the service's playlist is this
					// one and the row is its current index; other rows are ignored.
					case 16:
						if (this.audioService != null && this.playlist != null &&
								this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
								this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						return true;
					case 17:
						if (this.audioService != null && this.playlist != null &&
								this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
								this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						return true;
					// Group 18 resets progress. For the service's current row it also resets
					// playback, and for any other row it only zeroes the cached progress. The rows
					// are redrawn when anything changed.
					case 18:
						if (this.audioService != null && this.playlist != null) {
							boolean refreshList = false;
							if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
								this.audioService.playerType = 3;
								this.audioService.setAutoStart(false);
								this.audioService.resetPlayback();
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUrl(itemId), 0);
								}
								refreshList = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUrl(itemId), 0);
								refreshList = true;
							}
							if (refreshList) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						return true;
					// Group 19 deletes the cached file, through the bound service or a DELETE
					// intent.
					case 19:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								if (this.audioCacheService != null) {
									this.audioCacheService.deleteCachedFile(audioItem.uri);
									return true;
								}
								Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
								startService(intent);
								return true;
							}
						}
						return true;
					default:
						return super.onContextItemSelected(item);
				}
				getEventName();
				getActivityTitleForAnalytics();
				return true;
		}
		return true;
	}

	/**
	 * Returns the listening_to string around a description of the item. With a title, any
	 * non-empty artist, album and composer follow in parentheses, then the URL if hasUrl is true:
	 * title "Song", artist "A", composer "C" and URL "u" give "Song (A, C) u". Without a title the
	 * URI alone is used, and a null item gives an empty description.
	 */
	private String buildNowPlayingText(AudioItem item) {
		boolean hasAuthor;
		boolean hasAlbum;
		boolean hasComposer;
		String artist;
		String nowPlaying = "";
		if (item != null) {
			String trackName = item.title;
			if (trackName == null || trackName.length() <= 0) {
				String trackUrl = item.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					nowPlaying = item.uri;
				}
			} else {
				artist = item.artist;
				String album = item.album;
				String composer = item.composer;
				hasAuthor = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasComposer = composer != null && composer.length() > 0;
				nowPlaying = trackName;
				if (hasAuthor || hasAlbum || hasComposer) {
					nowPlaying = trackName + " (";
					if (hasAuthor) {
						nowPlaying = nowPlaying + artist;
						if (hasAlbum) {
							nowPlaying = nowPlaying + ", " + album;
						}
						if (hasComposer) {
							nowPlaying = nowPlaying + ", " + composer;
						}
					} else {
						if (hasAlbum) {
							nowPlaying = nowPlaying + album;
							if (hasComposer) {
								nowPlaying = nowPlaying + ", " + composer;
							}
						} else {
							if (hasComposer) {
								nowPlaying = nowPlaying + composer;
							}
						}
					}
					nowPlaying = nowPlaying + ")";
				}
				if (item.hasUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio104144_activity_title);
		// Inflates radio_controls in place of the stub. Setting NO_ID as the inflated id keeps the
		// layout's own root id.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (iconResId == -1) {
			iconResId = AppInfo.getAppNameResId(this);
		}
		boolean shouldGetInfo = false;
		// A restored pendingItem means a track info fetch was interrupted, so shouldGetInfo forces
		// a fresh playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				shouldGetInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts back the last title text shown before recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		// The AutoPlayTrack extra is read only on a fresh launch, so a recreated activity does not
		// start the same track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, a manager-backed playlist is loaded asynchronously with a 0 or
		// 24-hour age limit. Otherwise the playlist is built synchronously from the resource
		// arrays and shown at once.
		if (!Radio104144_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio104144_track_types, R.array.Radio104144_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge;
				if (showingTrackInfo || shouldGetInfo) {
					maxAge = 0;
				} else {
					maxAge = 86400000L;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio104144/radio_playlist_472738_260045_104144";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Radio104144_track_files,
						R.array.Radio104144_track_titles, R.array.Radio104144_track_descriptions,
						R.array.Radio104144_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updateRecycler();
			}
		} else {
			// The manager is busy, so the running job's broadcast will deliver the playlist. The
			// flags are recomputed only on a fresh launch, and an expansion in progress asks for
			// the refresh spinner, which is deferred until the menu exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio104144_track_types, R.array.Radio104144_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio104144_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarTheme read the tint from the theme.
		int requestedToolbarColor = -1;
		applyToolbarTheme(requestedToolbarColor);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		final View dialogView;
		Dialog dialog = null;
		switch (dialogId) {
			case 2:
				dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				trackInfoView = dialogView;
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(dialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running task and removes dialog
						// 3, so the next showDialog(3) builds a fresh one. Nothing happens when no
						// task is running.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressShown) {
				updateRefreshMenu();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Playlist.RepeatMode repeatMode;
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String shareText = "";
				// With an active service the text is its now-playing line, unless that is the
				// no_track placeholder, followed by the current item's URL. Otherwise the
				// playlist's current item is described by buildNowPlayingText. With no text at all
				// the app name is shared.
				if (audioService != null && audioService.isActive()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0
							&& !trackName.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackName);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasUrl()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item1 = playlist.getCurrentItem();
					shareText = buildNowPlayingText(item1);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, iconResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.goto_current_track:
				// isPlayingCurrent is checked first, so audioService and playlist are non-null
				// when isActive and getCurrentIndex are called.
				if (isPlayingCurrent() && audioService.isActive() && layoutManager != null) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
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
				}
				View _albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View _albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView _albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (_albumHeading != null) {
						_albumHeading.setVisibility(View.GONE);
					}
					if (_albumLine != null) {
						_albumLine.setVisibility(View.GONE);
					}
					if (_albumText != null) {
						_albumText.setVisibility(View.GONE);
					}
				} else {
					if (_albumHeading != null) {
						_albumHeading.setVisibility(View.VISIBLE);
					}
					if (_albumLine != null) {
						_albumLine.setVisibility(View.VISIBLE);
					}
					if (_albumText != null) {
						_albumText.setText(trackInfoAlbum);
						_albumText.setVisibility(View.VISIBLE);
					}
				}
				View _yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View _yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView _yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (_yearHeading != null) {
						_yearHeading.setVisibility(View.GONE);
					}
					if (_yearLine != null) {
						_yearLine.setVisibility(View.GONE);
					}
					if (_yearText != null) {
						_yearText.setVisibility(View.GONE);
					}
				} else {
					if (_yearHeading != null) {
						_yearHeading.setVisibility(View.VISIBLE);
					}
					if (_yearLine != null) {
						_yearLine.setVisibility(View.VISIBLE);
					}
					if (_yearText != null) {
						_yearText.setText(trackInfoYear);
						_yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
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
				}
				View _descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View _descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView _descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (_descriptionHeading != null) {
						_descriptionHeading.setVisibility(View.GONE);
					}
					if (_descriptionLine != null) {
						_descriptionLine.setVisibility(View.GONE);
					}
					if (_descriptionText != null) {
						_descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (_descriptionHeading != null) {
						_descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (_descriptionLine != null) {
						_descriptionLine.setVisibility(View.VISIBLE);
					}
					if (_descriptionText != null) {
						_descriptionText.setText(trackInfoDescription);
						_descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its text and
							// the content height is known.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (dialogId == 3) {
			// Choice of fetch: a live stream with a new URI gets a StreamInfoTask; any other live
			// stream shows the dialog at once with empty stream info; an asset gets an
			// AssetInfoTask; everything else gets a FileInfoTask on the URI. Each task is kept in
			// infoTask so cancel and onDestroy can stop it.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						// The callback shows the captured item, which the task itself never has.
						StreamInfoTask.DialogCallback callback = new Radio104144$15(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingItem = item;
				TrackInfoCallback callback = new Radio104144$16(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					infoTask = assetInfoTask;
					try {
						String assetName = item.uri;
						// The asset path is prefixed with the playlist folder when that folder is
						// non-empty: folder "radio" and URI "a.mp3" open "radio/a.mp3". A null or
						// empty folder opens the URI as is.
						String folder = playlist != null ? playlist.folder : null;
						String fullPath = assetName;
						if (folder != null && !"".equals(folder)) {
							fullPath = folder + "/" + assetName;
						}
						AssetFileDescriptor afd = getAssets().openFd(fullPath);
						assetInfoTask.execute(new AssetFileDescriptor[]{afd});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Radio104144$17(this, item));
						}
						return;
					}
				}
				FileInfoTask fileInfoTask = new FileInfoTask(callback);
				infoTask = fileInfoTask;
				fileInfoTask.execute(new String[]{item.uri});
				return;
			}
			// Without a pending item, for example after the fetch was cancelled, only the
			// Radio104144$18 runnable is posted.
			if (handler != null) {
				handler.post(new Radio104144$18(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio104144_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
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
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressShown);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to AudioService
		IntentFilter filter;
		if (!serviceBound && !serviceBinding) {
			// Set before bindService so that a second onStart before the connection arrives does
			// not bind again.
			serviceBinding = true;
			Intent audioIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.START", null,
					this, AudioService.class);
			audioIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache connection is bound beside the audio one and unbound with it in onStop.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Does nothing while audioService is null, so on a first start the real redraw happens in
		// onServiceConnected.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			boolean saving = Radio104144_PlaylistManager.isSavingOrExpanding(this);
			if (!saving) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (blinker != null) {
			blinker.stop();
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controller = (LinearLayout) findViewById(R.id.music_controls);
			if (controller != null) {
				controller.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchTextColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio104144_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Updates the time, and the seek bar when it is cached, from the service position, showing
	 * "0:00" for -1. It reposts itself every 1000 ms only while the service reports playing, so a
	 * pause or stop ends the cycle after one more tick.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int position;

				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}

					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Maps the ringtone type to its display label. Only 1, 2 and 4 are accepted and anything else
	 * throws; the callers pass only values from the 1/2/3 to 1/2/4 mapping.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelId;
		switch (ringtoneType) {
			case 2:
				labelId = R.string.notification_sound;
				break;
			case 4:
				labelId = R.string.alarm_sound;
				break;
			case 1:
				labelId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelId);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Hands the manager a playlist carrying only the path, source, modes and id, then asks it to
	 * expand the tracks from the four resource arrays and save the result to the JSON file. The
	 * outcome arrives as PLAYLIST_EXPANDED or ERROR, and the spinner is shown until then.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio104144_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio104144/radio_playlist_472738_260045_104144";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio104144_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", R.array.Radio104144_track_files);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio104144_track_titles);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio104144_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio104144_track_types);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104144_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
	 * saved "listIndex" (0 by default). Autoplay runs only with a bound service: a requested track
	 * or, when pending, track 0 starts if the service is stopped or paused on another playlist.
	 * For example, with autoPlayTrack 2 and a stopped service, track 2 plays and both requests are
	 * cleared.
	 */
	private void updateRecycler() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio104144);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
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
			boolean matchesMediaTitle = false;
			if (autoPlayTrack >= 0) {
				matchesMediaTitle = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchesMediaTitle)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				matchesMediaTitle = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchesMediaTitle)) {
					playTrack(0);
				}
			} else {
				// Nothing is requested, so there is nothing to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preferences file holding the shuffle and repeat modes for the player.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored mode name wins, then the local playlist's mode, then the service's mode, then
	 * SEQUENTIAL. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPlayerPrefs();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			result = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Saves the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
	 * playlist's player state and current index. updateRecycler reads "listIndex" back.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and isSamePlaylist holds. The
	 * playback state is not consulted, so a paused or stopped service on this playlist still
	 * counts.
	 */
	private boolean isPlayingCurrent() {
		boolean isPlayingCurrent = true;
		if (audioService == null) {
			isPlayingCurrent = false;
		} else {
			if (playlist == null) {
				isPlayingCurrent = false;
			} else {
				Playlist mediaPlaylist = audioService.getPlaylist();
				isPlayingCurrent = playlist.isSamePlaylist(mediaPlaylist);
			}
		}
		return isPlayingCurrent;
	}

	/**
	 * From API 23 on, writing system settings needs a separate user grant; earlier versions always
	 * allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
	 * gives false. This gates the ringtone entry and ringtone type 1.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// shows the refresh progress now, or once the refresh item exists
	private void updateRefreshMenu() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressShown = false;
		} else {
			progressShown = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a menu rebuilt later does not bring back a spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressShown = false;
	}

	/**
	 * Acts only when the service is on this playlist. The title is fetched only when no title view
	 * is cached, which onStop and playTrack arrange by nulling it. The time ticker starts only
	 * while playing, and the buttons follow isPlaying.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null) {
			boolean playingCurrent = isPlayingCurrent();
			if (playingCurrent) {
				boolean hasTrack = audioService.isActive();
				if (hasTrack) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						if (currentTimeView != null) {
							currentTimeView.postDelayed(progressRunnable, 1000);
						}
					}
				} else {
					setCurrentTime("0:00");
				}
				playingCurrent = audioService.isPlaying();
				updatePlayPauseButtons(playingCurrent);
			}
		}
	}

	/**
	 * The playlist travels through the manager's static setter rather than the intent, so
	 * setCurrentPlaylist must run before startService. The PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.action.SAVE", null,
				this, Radio104144_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104144_playlist.json");
		Radio104144_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so it still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Checks in order: external storage is mounted, the row is valid, the track is not a live
	 * stream, and the device has telephony when type 1 is asked for. Each failure shows a toast
	 * naming the sound type. On success SetRingtoneService receives the item, the playlist folder
	 * and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!"mounted".equals(state)) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			} else {
				audioItem = null;
			}
			if (audioItem != null) {
				boolean isLive = audioItem.type.isLiveStream();
				if (isLive) {
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The local index is moved even when nothing can play. It returns early without an adapter
	 * item or a bound service. Otherwise it sends the play action for the row and binds if the
	 * service is not bound yet; onServiceConnected then redraws. When already bound it redraws at
	 * once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", index);
		startService(intent);
		// Clearing the cached title view makes refreshPlaybackUi fetch the new now-playing text.
		trackTitleView = null;
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Called after the local playlist has been replaced by loadedPlaylist. If the service holds a
	 * different list that is still the same playlist, the service's position is carried over: its
	 * index is kept while it still points at the current item, otherwise the item is looked up in
	 * the new list by identity, then by URI. For example, service index -1 with the current item
	 * at row 5 of the new list sets index 5. A service on another playlist is left untouched.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loadedPlaylist.indexOf(item);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state before it is handed to the
				// service.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Track row requested by the launching intent's AutoPlayTrack extra, or -1 for none. It is
	 * consumed once it has been played.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			ServiceBinder sb = (ServiceBinder) serviceBinder;
			audioService = (AudioService) sb.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null) {
				boolean isPlaying = isPlayingCurrent();
				if (isPlaying) {
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						// Connecting while paused on this playlist starts the blinking time
						// display right away.
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean shouldReplacePlaylist = servicePlaylist != null && servicePlaylist.size() != 0;
				if (shouldReplacePlaylist) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder sb = (ServiceBinder) serviceBinder;
			audioCacheService = (AudioCacheService) sb.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio104144_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playbackController = null;
		}
	};

	/**
	 * While paused, each tick flips the time view between visible and invisible. The stop paths
	 * elsewhere set it back to VISIBLE because stopping can leave it hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Decided before the local playlist is replaced: the service gets the new list
				// when it has none or is on the same playlist as the old local one.
				boolean isPlaying = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						isPlaying = true;
					} else {
						isPlaying = audioService.getPlaylist().isSamePlaylist(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio104144_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateRecycler();
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						boolean isPlayback = isPlayingCurrent();
						if (isPlayback) {
							AudioService.PlaybackState playbackState = audioService.getState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				refreshPlaylist();
			} else if ("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean isPlaying = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						isPlaying = true;
					} else {
						isPlaying = audioService.getPlaylist().isSamePlaylist(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio104144_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateRecycler();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusStr = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a status name that matches no
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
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
			if (!"net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlaying = isPlayingCurrent();
			if (!isPlaying) {
				return;
			}
			if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing STATE extra or an unknown name, so the service must
				// always send a valid name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							String trackTitle = audioService.getNowPlayingText();
							setTrackTitle(trackTitle);
						}
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// A stop clears the title unless it already shows the no_track
						// placeholder.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra moves the display to 0.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeText = TimeFormatter.format(seekPosition);
					setCurrentTime(timeText);
				} else {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(seekPosition);
					setCurrentTime(timeText);
				}
			} else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. While the service is stopped, any
				// other title is replaced with an empty string.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action)) {
				// The error message takes the title's place; a null message keeps the current
				// title.
				String err = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
				if (err != null) {
					setTrackTitle(err);
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selected = playlist.getItem(position);
			if (selected != null) {
				menu.setHeaderTitle(selected.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
}
