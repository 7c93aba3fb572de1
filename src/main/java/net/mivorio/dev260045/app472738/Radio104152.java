/*
 * Runs one radio screen: a RecyclerView lists the playlist's tracks, and the play, pause and stop
 * buttons drive an audio service that this activity binds to. The playlist comes from one of two
 * places. If it can be regenerated, a playlist manager service loads or rebuilds it and reports
 * back by local broadcast. Otherwise it is built at once from resource arrays. Playback state,
 * position and title text arrive as local broadcasts from the audio service and are polled while
 * playing, and they update the seek bar, time label and buttons. Long-pressing a row opens
 * per-track actions such as track info, share, download, and setting the track as a ringtone,
 * notification or alarm sound, the last needing a chain of permission steps. Receivers and service
 * bindings are made in onStart and released in onStop.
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
import android.support.v7.app.AlertDialog;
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
 * The activity listens for clicks on its own control buttons and receives row clicks and row
 * context menus from PlaylistAdapter, which showPlaylist constructs with this activity as all
 * three listeners.
 */
public class Radio104152 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;


	/**
	 * Used to check whether a parent activity is known to be available.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet set; onCreate replaces it with AppInfo.getAppNameResId, and the share paths
	 * pass it to AppInfo.getAppName when they fall back to the app's name.
	 */
	int accentColor = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio104152_activity_title);
	}

	/**
	 * Indicates whether the playlist can be expanded (regenerated).
	 */
	private boolean playlistExpandable;
	/**
	 * When true, and no explicit autoPlayTrack is waiting, showPlaylist or the service connection
	 * plays track 0; both clear it once handled.
	 */
	private boolean autoPlayPending;

	protected RecyclerView playlistView;

	/**
	 * Used by showPlaylist to restore, and by savePlaylistState to record, the scroll position
	 * under the "listIndex" preference. The refresh and go-to-current-track menu actions also use
	 * it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Starting value of both themeColor and toolbarTextColor until applyToolbarColors computes
	 * real ones.
	 */
	private static final int DEFAULT_TOOLBAR_COLOR = -536870913;
	private int themeColor = DEFAULT_TOOLBAR_COLOR;
	private int toolbarTextColor = DEFAULT_TOOLBAR_COLOR;
	/**
	 * Obtained in onCreate; the three receivers are registered on it in onStart and removed in
	 * onStop, so they only hear broadcasts sent within this process.
	 */
	private LocalBroadcastManager localBroadcast;

	/**
	 * Each of these four flags decides whether onCreateItemContextMenu adds the matching entry and
	 * whether onContextItemSelected acts on it.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Maps a sound type code to its localized label for the failure toasts in setRingtone: 1 is
	 * ringtone, 2 notification and 4 alarm. Any other value throws IllegalArgumentException. Note
	 * that ACTION_SET_ALARM_SOUND is 3, and callers translate it to type 4 before passing it here.
	 */
	private String getSoundTypeName(int type) {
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

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the audio service's local broadcasts (state, now-playing text, position, track
	 * change, error), which onStart subscribes it to.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped unless the bound service holds this screen's playlist, so
			// playback started from another playlist does not touch these controls.
			if (!isServicePlayingPlaylist()) return;
			if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name; valueOf throws if the extra is missing or
				// holds a name PlaybackState does not define.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {
					// On Playing, refreshPlaybackUi also restarts the one-second position polling.
					// The blinker is stopped and the time label forced visible because a blink may
					// have left it INVISIBLE.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinker != null) && (timeView != null)) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					// While paused, the blinker flashes the time label until another state stops
					// it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					case Stopped:
						// seekBar is cleared in onStop, so it is looked up again before being
						// reset to the start.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinker != null) && (timeView != null)) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the "no track"
						// placeholder, which is left in place.
						if ((Radio104152.this.statusText != null) && (!Radio104152.this.statusText.equals(getString(R.string.no_track)))) {
							setTitleText("");
						}
						break;
					// On Preparing, the pause button is shown before audio starts, and the title
					// is taken straight from the service because no text broadcast may have
					// arrived yet.
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTitleText(title);
						}
						updatePlayPauseButtons(true);
						if ((blinker != null) && (timeView != null)) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					default:
						break;
				}
				// Every row is rebound after any state change so the list reflects the new
				// playback state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the "no track" string. Non-empty text is replaced
				// by "" when the service is stopped and the title is not already the placeholder.
				// For example, a late "Song X" after stop leaves the title blank.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((Radio104152.this.statusText != null) && (!Radio104152.this.statusText.equals(getString(R.string.no_track)))) {
							nowPlaying = "";
						}
					}
				}
				setTitleText(nowPlaying);
			} else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0. It moves the seek bar when that view is
					// known, and always updates the time label through TimeFormatter.
					int pos = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else if (!"net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action)) {
				// Only ERROR is handled in this branch; TRACK_CHANGED matches no branch and is
				// ignored. A null message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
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

	/**
	 * Handles the playlist manager service's replies. A loaded playlist is adopted through
	 * loadPlaylist, a missing one triggers a rebuild through expandPlaylist, an expanded one is
	 * adopted here, and errors can stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				loadPlaylist();
			} else if ("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// sync is computed before this.playlist is replaced, because it compares the
				// service's playlist with the old one. It is true when the service holds no
				// playlist or the same one.
				boolean sync = (Radio104152.this.audioService != null) && ((Radio104152.this.audioService.getPlaylist() == null) || (Radio104152.this.audioService.getPlaylist().isSamePlaylist(Radio104152.this.playlist)));
				// Repeat is always OFF (see getPlaylistRepeat). Shuffle comes from the saved
				// preference first.
				Playlist.RepeatMode repeat = getPlaylistRepeat();
				Playlist.ShuffleMode shuffle = getPlaylistOrder();
				// The manager keeps the rebuilt playlist in static state, which is read here.
				// Unlike loadPlaylist, this branch does not call savePlaylist, because
				// expandPlaylist already asked the manager to save after expanding.
				Playlist regenerated = Radio104152_PlaylistManager.getCurrentPlaylist();
				if (regenerated != null) {
					Radio104152.this.playlist = regenerated;
					Radio104152.this.playlist.repeatMode = repeat;
					Radio104152.this.playlist.shuffleMode = shuffle;
					syncServicePlaylist(Radio104152.this.playlist);
					showPlaylist();
					if (sync) {
						audioService.setPlaylist(Radio104152.this.playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is stopped even when no rebuilt playlist was available.
				stopRefreshProgress();
			} else if (!"net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name PlaylistStatus does not define. Only
					// ERROR_EXPANDING has visible effect: it stops the spinner that expandPlaylist
					// started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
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

	/**
	 * Adopts the playlist the manager just loaded. It copies in repeat and shuffle, syncs it with
	 * the service, shows it, writes it back through savePlaylist, and then refreshes the controls.
	 * If the manager holds nothing, no field changes.
	 */
	private void loadPlaylist() {
		// Must run before playlist is reassigned, since it checks the service against the previous
		// playlist.
		boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
		Playlist.RepeatMode repeat = getPlaylistRepeat();
		Playlist.ShuffleMode shuffle = getPlaylistOrder();
		Playlist loaded = Radio104152_PlaylistManager.getCurrentPlaylist();
		if (loaded != null) {
			playlist = loaded;
			playlist.repeatMode = repeat;
			playlist.shuffleMode = shuffle;
			syncServicePlaylist(playlist);
			showPlaylist();
			// savePlaylist re-registers playlist as the manager's current playlist before asking
			// it to save.
			savePlaylist();
			if (sync) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
			}
			refreshPlaybackUi();
			// If the service is paused on this playlist after the swap, the time label starts
			// blinking the same way the Paused broadcast makes it.
			if ((audioService != null) && isServicePlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) blinker.start();
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the service's current track and state
	 * when the service is playing an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers have already pointed the playlist field at newPlaylist, so the isEqualTo
		// test below compares the service's playlist with the new one itself.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When they differ but isSamePlaylist still matches, the current track is carried
				// over. If they do not match, the method returns without handing the playlist to
				// the service.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only if it still points at the item the
					// service is playing. Otherwise the item is searched in newPlaylist, first as
					// an item and then by uri. With no current item the index becomes -1.
					if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							trackIndex = newPlaylist.indexOf(currentAudioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves newPlaylist's current index
					// untouched.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied in whenever the service already had a
				// playlist, even an equal one.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist, or after the index was reconciled.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Always OFF, so each playlist loaded, expanded or built in onCreate through this activity
	 * starts with repeat off.
	 */
	private Playlist.RepeatMode getPlaylistRepeat() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Priority: the "PLAYLIST_MODE" preference written by setShuffleMode, then the current
	 * playlist's mode, then the service's, then SEQUENTIAL. A saved name that is not a ShuffleMode
	 * constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private static String getAnalyticsEventName() {
		// Lower-cases "Radio" and appends a suffix, giving "radio_event".
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Asks the manager to read the saved JSON playlist, passing maxAgeMillis along. The manager
	 * replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.action.LOAD", null, this, Radio104152_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104152_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist. It first sets an empty playlist, built only from path, source, modes
	 * and id, as the manager's current playlist. It then tells the manager which four resource
	 * arrays to fill it from, and to save the result to the same JSON file.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio104152_PlaylistManager.class);

		String uniqueCode = "Radio104152/radio_playlist_472738_260045_104152";

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = uniqueCode;
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistOrder();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		// The id is this activity's class name, so every playlist made here carries the same id.
		playlistBuilder.id = getClass().getName();

		Radio104152_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", R.array.Radio104152_track_files);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio104152_track_titles);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio104152_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio104152_track_types);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104152_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING error, or onStop collapses
		// it.
		startRefreshProgress();
	}

	/**
	 * The SAVE intent carries only a file name, so the manager's static current playlist must be
	 * set to what should be saved before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.action.SAVE", null, this, Radio104152_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104152_playlist.json");
		Radio104152_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Puts playlist into the RecyclerView and restores the scroll position. If the service is
	 * bound, it also performs any pending auto-play; when the service is not bound yet,
	 * onServiceConnected does that instead.
	 */
	private void showPlaylist() {
		if (playlistView == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist, which keeps the adapter
		// instance and its listeners.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio104152));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			// An explicit start track (from the launch intent) is played only if the service is
			// stopped, or paused on a different playlist. It is then cleared to -1 so it runs
			// once. For example, with AutoPlayTrack=2 and the service idle, track 2 starts.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					// Returns before the flag reset below, which does not matter because the flag
					// is already false here.
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preference file shared by audio screens; it holds "PLAYLIST_MODE" and "REPEAT_MODE".
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Records the first fully visible row, plus the playlist's player state and current index, in
	 * this activity's own preferences. commit writes them at once, because this runs from onPause
	 * and before a refresh.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row (an empty list, or a row taller than the view) yields -1, which
			// is stored as 0.
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks only that the bound service holds the same playlist as this screen, not whether it is
	 * actually playing.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Holds the playlist position of the track waiting for a permission answer; -1 means nothing
	 * is pending. It is paired with permissionRequestCode.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * serviceBound is set when the connection succeeds. serviceStarting is set as soon as a bind
	 * is issued, so onStart and playTrack do not bind twice. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * From API 23 the write-settings grant must be checked with Settings.System.canWrite; older
	 * versions grant it at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean allowed;
		if (Build.VERSION.SDK_INT >= 23) {
			allowed = Settings.System.canWrite(this);
		} else {
			allowed = true;
		}
		return allowed;
	}

	/**
	 * First step of the sound-setting flow when settings cannot be written. The pending action and
	 * track are recorded, and after confirmation the system write-settings screen for this package
	 * is opened with request code 50. onActivityResult then continues. Declining or cancelling
	 * clears the pending state.
	 */
	private void requestWriteSettingsPermission(final int menuItemId, final int ringtoneType) {
		permissionRequestCode = menuItemId;
		pendingRingtoneType = ringtoneType;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					// BUTTON1 and BUTTON2 are the old names for the positive and negative buttons
					// that showConfirmDialog sets.
					case DialogInterface.BUTTON1:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON2:
					default:
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * A single Toast is reused, so rapid messages replace each other's text instead of queuing.
	 * Null or empty text shows nothing.
	 */
	private void showToast(String toast) {
		if ((toast != null) && (toast.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(toast);
				this.toast.show();
			}
		}
	}

	/**
	 * Second step of the flow: checks WRITE_EXTERNAL_STORAGE. If it is missing, the permission is
	 * requested, behind a rationale dialog when Android asks for one, using the ACTION_SET_* value
	 * as request code, and onRequestPermissionsResult finishes the job. If it is already granted,
	 * the action runs at once and the pending state is cleared.
	 */
	private void checkPermissionAndSetSound(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		// First test to see whether permission to write to external storage has been granted. If not, request it.
		// Android will call onRequestPermissionsResult which will perform part 2.
		final int writeExternalResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writeExternalResult != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON1:
								ActivityCompat.requestPermissions(Radio104152.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON2:
							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Radio104152.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// We already have permission -- go ahead with setting the ringtone/alarm/notification sound
			switch (requestCode) {
				case ACTION_SET_RINGTONE:
					setRingtone(trackIndex, 1);
					break;
				case ACTION_SET_NOTIFICATION_SOUND:
					setRingtone(trackIndex, 2);
					break;
				case ACTION_SET_ALARM_SOUND:
					setRingtone(trackIndex, 4);
					break;
			}
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * dismissing without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code requestWriteSettingsPermission starts the settings screen with.
		// resultCode is ignored because that screen's result says nothing, so canWriteSettings is
		// asked again.
		switch (requestCode) {
			case 50: // set system ringtone/notification/alarm sound permission request
				if (canWriteSettings()) {
					// Only continues if a request is still pending; both fields are -1 after any
					// cancel or failure.
					if ((permissionRequestCode != -1) && (pendingRingtoneType != -1)) {
						checkPermissionAndSetSound(permissionRequestCode, pendingRingtoneType);
					}
				} else {
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
		}
		// super runs for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case ACTION_SET_RINGTONE:
				// grantResults can be empty when the request was interrupted; then nothing is set.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, 1);
				}
				break;
			case ACTION_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, 2);
				}
				break;
			case ACTION_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every answer, even for codes handed to super.
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Final step: after checking for mounted external storage, a playlist, a valid index and a
	 * non-live track, SetRingtoneService is started with the item, its folder and the type. Its
	 * outcome comes back as a local broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		final String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						final String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						// The phone check applies only to type 1. A device without telephony can
						// still set notification (2) or alarm (4) sounds.
						if ((hasPhoneService()) || (ringtoneType != 1)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true when the telephony service is unavailable (null), or the phone type is anything
	 * but PHONE_TYPE_NONE. So only a device that reports no phone is refused ringtone actions.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * These double as permission request codes and as permissionRequestCode values. They are
	 * translated to sound types 1, 2 and 4 before setRingtone is called.
	 */
	private static final int ACTION_SET_RINGTONE = 1;
	private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
	private static final int ACTION_SET_ALARM_SOUND = 3;
	private int permissionRequestCode = -1;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
	 */
	private boolean shareVisible = true;

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
		if (position < 0) return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private boolean blinkState = false;

	/**
	 * Each tick shows the time label if blinkState is set and hides it otherwise, then flips the
	 * flag. Calls come from the Paused handling, loadPlaylist and the service connection; Playing,
	 * Stopped, Preparing and onDestroy stop it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * These views are looked up lazily. titleView and seekBar are cleared in onStop, and titleView
	 * in playTrack, so they are found again afterwards.
	 */
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	private Toast toast = null;

	/**
	 * Applies the mode to this screen's playlist and the service's playlist, then stores it as
	 * "PLAYLIST_MODE", which getPlaylistOrder checks first. A null or empty toastText shows
	 * nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * The service is told through its own setter rather than by editing its playlist; the mode is
	 * then stored as "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Text of the track-info dialog. onSaveInstanceState saves it and onCreate restores it, so the
	 * dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. Its presence in saved state tells onCreate a fetch was
	 * under way.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * When it equals a live stream's uri, onPrepareDialog shows the dialog without fetching stream
	 * info.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is up. OK or cancel clear it, and it is saved across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Background pass that reconciles the cache service's record of each playlist track with files
	 * on disk, the cache settings and the audio service's playback. It returns whether anything
	 * changed so onPostExecute can rebind the rows. The cancel check on every loop turn lets
	 * onStop's cancel end it early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio104152 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean playlistChanged = false;
			Playlist p = activity.playlist;
			if ((p != null) && (activity.audioCacheService != null)) {
				// Both cache preferences are read once, so a setting changed mid-pass takes effect
				// on the next run.
				boolean cachingAllowed = CachePreferences.isCacheEnabled();
				boolean autoDownloadAllowed = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean audioServiceIsUsingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceAudioItem = null;
					// When the service is on another playlist, each item is compared with
					// AudioItem.empty() instead of the service's item, and the playback-status
					// updates at the end of the loop do not apply.
					if (audioServiceIsUsingThisPlaylist) {
						serviceAudioItem = activity.audioService.getCurrentItem();
					} else {
						serviceAudioItem = AudioItem.empty();
					}
					int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(serviceAudioItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A saved entry is unmarked when caching is turned off or its file
								// is gone; a present file leaves it as is.
								if (cacheItem.saved) {
									if (!cachingAllowed) {
										activity.audioCacheService.setSaved(uri, false);
										playlistChanged = true;
									} else if ((activity.audioCacheService != null) && (cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists()) {
										// Saved file is present; nothing to change
									} else {
										// File is supposed to be saved but doesn't exist.
										activity.audioCacheService.setSaved(uri, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!cachingAllowed) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									} else if ((activity.audioCacheService != null) && (cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists()) {
										// File exists so we can save it.
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
								// The state is taken from the cacheItem fetched at the top of this
								// iteration. Queued items download only when auto-download is on
								// and the item is downloadable and not live. A PLAYING or
								// STREAMING mark on anything but the service's current track
								// becomes STOPPED.
								CacheItem.CacheState status = cacheItem.state;
								if (autoDownloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!audioServiceIsUsingThisPlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}
							// The service's current track is marked STREAMING or PLAYING while it
							// plays, and PAUSED while paused. A stopped service leaves the mark
							// alone.
							if (audioServiceIsUsingThisPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									playlistChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// With no audio service, only the saved and downloaded reconciliation runs; no
					// playback states are touched.
					int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									if (!cachingAllowed) {
										activity.audioCacheService.setSaved(uri, false);
										playlistChanged = true;
									} else if ((activity.audioCacheService != null) && (cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists()) {
										// Saved file is present; nothing to change
									} else {
										// File is supposed to be saved but doesn't exist.
										activity.audioCacheService.setSaved(uri, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!cachingAllowed) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									} else if ((activity.audioCacheService != null) && (cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists()) {
										// File exists so we can save it.
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(playlistChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this unboxing does not fail. A cancelled
			// task does not touch the list.
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled()) {
				if (changed) {
					if (activity.playlistView != null) {
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private CacheHelper loadingTask;
	/**
	 * On connect, the service is taken from the binder's reference and pointed at the shared cache
	 * file. This screen's own cache file is then merged into it via mergeAndDelete.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio104152_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			loadingTask = null;
		}
	};

	/**
	 * If the refresh menu item exists, its action view is expanded to show progress. If the menu
	 * is not built yet, refreshProgress remembers the request so onCreateOptionsMenu can start it.
	 * The flag is also saved across recreation.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshProgress = pending;
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshProgress = false;
	}

	/**
	 * Fills the track-info fields from the item and any stream info, then shows the dialog. The
	 * pending fetch is cleared first so onSaveInstanceState no longer records it. The work is
	 * posted to the main-thread handler so callers on other threads can use it.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio104152.this.removeDialog(GETTING_TRACK_INFO);
					// Null or empty info gives just the item title and no stream section.
					// Otherwise the title is the item title, two line breaks, then the song. For
					// example, item "Station" with song "Tune" gives "Station", a blank line,
					// "Tune"; an empty song title leaves just "Station".
					if ((info == null) || (info == StreamInfo.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle();
						if (trackInfoTitle.length() == 0) {
							trackInfoTitle = item.title;
						} else {
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						}
						// Status 0 reads as offline and any other value as online. It is followed
						// by current and unique listeners, peak, maximum and bitrate, one per
						// line.
						trackInfoShoutcast = getString((info.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// onPrepareDialog copies these fields into the dialog's views before it
					// appears.
					Radio104152.this.showDialog(TRACK_INFO_DIALOG);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the long-press menu for one row. Each entry's item id is the row position and its
	 * group id names the action, which is how onContextItemSelected finds both. An invalid
	 * position gives an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone (see hasPhoneService); the others depend only
			// on their flags.
			if (this.ringtoneAllowed && hasPhoneService()) {
				menu.add(RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds share text for an item: title, then any of artist, album and track in brackets, then
	 * its URL when hasUrl is true. With no title, the uri alone is used. The result is wrapped in
	 * the "listening to" string. For example, title "Song", artist "A", track "3", no album gives
	 * "Song (A, 3)".
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String text = "";
		if (currentItem != null) {
			if ((currentItem.title != null) && (currentItem.title.length() > 0)) {
				String artist = currentItem.artist;
				String album = currentItem.album;
				String track = currentItem.track;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasTrack = (track != null) && (track.length() > 0);
				text = currentItem.title;
				if (hasArtist || hasAlbum || hasTrack) {
					text = currentItem.title + " ";
					text += "(";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasTrack) {
							text += ", " + track;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasTrack) {
							text += ", " + track;
						}
					} else if (hasTrack) {
						text += track;
					}
					text += ")";
				}
				if (currentItem.hasUrl()) {
					if (text.length() > 0) text += " ";
					text += currentItem.uri;
				}
			} else {
				if ((currentItem.uri != null) && (currentItem.uri.length() > 0)) {
					text = currentItem.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml.
	 */
	private boolean differsFromLastBadHtml(String uri) {
		boolean differs = (uri != null) && (!uri.equals(lastBadHtml));
		return differs;
	}

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private Playlist playlist;
	/**
	 * The refresh menu item, or null when the playlist cannot be refreshed or the menu is not
	 * built yet.
	 */
	private MenuItem refreshItem;
	private boolean refreshProgress;
	/**
	 * True when the playlist can be regenerated; it keeps the refresh item in the menu and is
	 * saved across recreation.
	 */
	private boolean refreshNeeded;
	private CacheSyncTask cacheTask;
	/**
	 * Polls the service's position about once a second. It reposts itself only while the service
	 * is playing, so the loop ends by itself on pause or stop. A position of -1 shows "0:00".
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
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Brings the time label, title and buttons in line with the service, but only when it holds
	 * this playlist. The title is refreshed only when titleView is null, as it is after onStop or
	 * playTrack, because otherwise broadcasts keep it current.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null) {
			if (isServicePlayingPlaylist()) {
				if (audioService.isActive()) {
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the polling loop that keeps the time label moving between
						// position broadcasts.
						if (timeView != null) timeView.postDelayed(progressRunnable, 1000);
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Plays a row. It marks the row current, hands this playlist to the service and sends the
	 * service its play action with the row index. If no service is bound, only the index changes.
	 * The adapter must exist, since the item is fetched through it.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			Intent intent;
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing titleView makes refreshPlaybackUi, here or on connect, read the
				// now-playing text from the service.
				titleView = null;
				if (!serviceBound) {
					// If the service is not bound yet, it is bound with the same intent, and
					// onServiceConnected refreshes the controls.
					serviceStarting = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * On connect, the service reference is taken from the binder, the controls are refreshed, and
	 * the playlists are reconciled. An empty service playlist gets ours. A matching one replaces
	 * ours, so the service's current index and state win. A different one is left playing. Any
	 * pending auto-play then runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if ((audioService != null) && isServicePlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) blinker.start();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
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

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private boolean configChanging;
	private PlayerType streamType = PlayerType.STREAM;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private int lastRotation = -1;
	/**
	 * Row to start once the playlist and service are ready; -1 means none. It is read from the
	 * launch intent only on a fresh start, so recreation does not replay it.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio104152_activity_title);
		// The radio controls layout is swapped into the stub. NO_ID as inflated id lets the
		// inflated root keep its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons live in the inflated controls, so they can only be found after the stub is
		// inflated.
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
		// No null check here: later methods call playlistView.getAdapter, so the layout must
		// contain this RecyclerView.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			// A saved track being fetched counts as fetching even if the flag was false, which
			// decides the maximum playlist age requested below.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is idle, a regenerable playlist is requested from it and arrives later by
		// broadcast. Otherwise the playlist is built now from the four resource arrays and shown.
		if (!Radio104152_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio104152_track_types, R.array.Radio104152_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// a saved playlist may be up to one day old unless track info is being shown
				requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Radio104152/radio_playlist_472738_260045_104152";
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, R.array.Radio104152_track_files,
						R.array.Radio104152_track_titles, R.array.Radio104152_track_descriptions, R.array.Radio104152_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistOrder();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				showPlaylist();
			}
		} else {
			// The manager is mid-load or mid-expand, so its broadcast will deliver the playlist.
			// On a fresh start only the refresh flags are worked out, and the spinner is restarted
			// if it is expanding.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio104152_track_types, R.array.Radio104152_track_files);
			}
			if (Radio104152_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Lets the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyToolbarColors to take colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the stopped state, a playlist the manager has already expanded is
		// expanded again, and a saved one is reloaded if under a day old. Other statuses do
		// nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio104152_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// The START intent carries the same player type value that playTrack and onClick assign.
		// serviceStarting stops a second bind before the first connects.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("net.mivorio.dev260045.app472738.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache connection is bound beside the audio one and unbound with it in onStop.
		if (!cacheBound) {
			Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheBound = bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when absent, and onStop unregisters it and
		// sets it back to null, so each registration is paired with exactly one removal.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcast.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcast.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcast.registerReceiver(playlistManagerReceiver, filter);
		}
		// Catches up on state that changed while no receiver was registered.
		refreshPlaybackUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves scroll position and track state each time the screen loses focus.
		savePlaylistState();
		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here must match those onCreate reads, including "LastBad7Html" and
		// "GettingTrackInfo".
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset can only be read while the info dialog's view exists; otherwise the
		// earlier value is kept in the field but not written.
		if (showingTrackInfo && (trackInfoView != null)) {
			// Final view has been created so we can save the scroll position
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onDestroy() {
		// The fetch task is cancelled so its callback does not touch a destroyed activity; the
		// blinker is stopped for the same reason.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A regenerable playlist is saved on each stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable) {
			if (!Radio104152_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds whenever a bind was issued, even if it had not connected yet, so no connection
		// outlives the visible screen.
		if (serviceBound || serviceStarting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped and looked up again after restart. Collapsing the spinner also
		// clears refreshProgress.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Dialog ids for showDialog and removeDialog, and context menu group ids. The group ids must
	 * match between onCreateItemContextMenu and onContextItemSelected.
	 */
	private static final int GETTING_TRACK_INFO = 0x03;
	private static final int TRACK_INFO_DIALOG = 0x02;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// An indeterminate progress dialog shown while info is fetched. Cancelling it stops
			// the task and removes the dialog, so the next showDialog creates it again and
			// onPrepareDialog starts a new fetch.
			case GETTING_TRACK_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case TRACK_INFO_DIALOG:
				// The view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Clearing the flag stops the dialog being restored after recreation.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section after the title (artist, album, year, stream info, description) shows its
		// heading, separator and text only when its text is non-empty, and hides all three
		// otherwise. An empty title falls back to a "no title" string.
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after layout; before layout the
							// ScrollView has no height to scroll. It happens only when a
							// description is shown.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		} else if (id == GETTING_TRACK_INFO) {
			// Preparing the progress dialog is what starts the fetch. A live stream gets a
			// stream-info task, unless its uri equals lastBadHtml, in which case the info dialog
			// opens with empty info. Other tracks get an asset or file info task.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (differsFromLastBadHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio104152$15(this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					} else {
						showTrackInfoDialog(item, StreamInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback trackInfoListener = new Radio104152$16(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetInfoTask;
						try {
							String uri = item.uri;
							// Assets sit under the playlist's folder when one is set. For example,
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							String folderName = playlist != null ? playlist.folder : null;
							if ((folderName != null) && (!"".equals(folderName))) {
								uri = folderName + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetInfoTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ex) {
							// If the asset cannot be opened, the fetch state is cleared, and a
							// posted runnable removes the progress dialog and shows a toast naming
							// the uri.
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO);
									String toastText = getString(R.string.the_file_could_not_be_opened);
									toastText += "\n" + item.uri;
									Toast.makeText(Radio104152.this, toastText, Toast.LENGTH_LONG).show();
								}
							});
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(trackInfoListener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Radio104152$18(this));
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is pinned to the toolbar with its icon, or removed when shareVisible is false.
		if (shareVisible) {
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

		// The refresh item is kept only for regenerable playlists. A spinner requested before the
		// menu existed starts now that the item is available.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgress) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt, so showPlaylist can
				// restore it.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.share: {
				String nowPlaying = "";
				// While the service is active, its now-playing text (unless it is the placeholder)
				// and its current item's URL are shared. Otherwise the playlist's current item is
				// used, and as a last resort the app name.
				if ((audioService != null) && (audioService.isActive())) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasUrl()) {
						if (nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(currentItem);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				processed = true;
				break;
			}
			case R.id.goto_current_track:
				// Scrolls the current track to the top, but only when the service holds this
				// playlist and is active; otherwise a toast says there is no current track.
				if (isServicePlayingPlaylist() && audioService.isActive() && (layoutManager != null)) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				processed = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off: {
				// Repeat changes need a playlist; without one the item falls through to super.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
		}
		if (!processed) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * -1 means derive the color from the toolbar theme's text color; any other value is used as
	 * is. If no toolbar theme is found, a -1 leaves themeColor unchanged. The color is then
	 * applied to the play, pause and stop icons and to the title and time text.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
				themeColor = swatchColor;
			}
		} else {
			themeColor = swatchColor;
		}
		toolbarTextColor = themeColor;
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			// The tint color is derived from themeColor and the toolbar theme.
			toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeRes), themeColor);
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		int c = themeColor;
		if (img != null) {
			img.setColorFilter(c, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(c, PorterDuff.Mode.SRC_IN);
		}
		TextView txt = (TextView) findViewById(R.id.track_title);
		if (txt != null) {
			txt.setTextColor(themeColor);
		}
		txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(themeColor);
		}
		img = (ImageView) findViewById(R.id.stop);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean showPause) {
		// Pause is offered only when requested and when the service holds this playlist. Exactly
		// one of play or pause is visible, once both views are found.
		showPause = showPause && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set by onCreateItemContextMenu; -1 means the item did
		// not come from that menu.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case TRACK_INFO_GROUP:
				if (this.playlist != null) {
					AudioItem ai = this.playlist.getItem(itemId);
					if (ai != null) {
						ai.type.isLiveStream();
						// Only the track is recorded here; onPrepareDialog for the progress dialog
						// starts the actual fetch.
						this.trackInfoItem = ai;
						showDialog(GETTING_TRACK_INFO);
					}
				}
				break;
			case SHARE_GROUP:
				if (this.shareAllowed) {
					Intent subActivity = null;
					if (this.playlist != null) {
						AudioItem ai = this.playlist.getItem(itemId);
						if (ai != null) {
							String nowPlaying = buildNowPlayingText(ai);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							subActivity = new Intent(Intent.ACTION_SEND);
							subActivity.setType("text/plain");
							subActivity.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (subActivity != null) {
						startActivity(subActivity);
					}
				}
				break;
			case RINGTONE_GROUP:
				if (this.ringtoneAllowed) {
					// Sound actions need write-settings access first
					// (requestWriteSettingsPermission), then storage access
					// (checkPermissionAndSetSound).
					if (canWriteSettings()) {
						checkPermissionAndSetSound(ACTION_SET_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(ACTION_SET_RINGTONE, itemId);
					}
				}
				break;
			case NOTIFICATION_GROUP:
				if (this.notificationAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetSound(ACTION_SET_NOTIFICATION_SOUND, itemId);
					} else {
						requestWriteSettingsPermission(ACTION_SET_NOTIFICATION_SOUND, itemId);
					}
				}
				break;
			case ALARM_GROUP:
				if (this.alarmAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetSound(ACTION_SET_ALARM_SOUND, itemId);
					} else {
						requestWriteSettingsPermission(ACTION_SET_ALARM_SOUND, itemId);
					}
				}
				break;
			// Downloads the track and then plays it. A play intent (row index, player type,
			// playlist id, manager prefix, title) and a pending playlist-load intent are wrapped
			// in PendingIntents, each with a fresh RequestCodes.next() code so neither replaces
			// the other. The cache service receives them directly if bound, and otherwise by a
			// DOWNLOAD intent.
			case 11:
				if (playlist != null) {
					AudioItem pi = playlist.getItem(itemId);
					if ((pi != null) && (pi.isDownloadable() && !pi.type.isLiveStream())) {
						int requestCode = RequestCodes.next();
						Playlist p = playlist;
						String trackTitle = pi.title;

						Intent playIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
						if (p != null) {
							playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID", p.id);
						}
						String prefix = Radio104152_PlaylistManager.getActionPrefix();
						playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX", prefix);
						if ((trackTitle != null) && !trackTitle.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", trackTitle);
						}

						Intent intentServiceIntent = Radio104152_PlaylistManager.createLoadIntent(this, "Radio104152_playlist.json");
						PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), intentServiceIntent, 0);
						playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

						PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pending != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(pi.uri, false, true, pending);
							} else {
								Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", pi.uri);
								intent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", pending);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only, without starting playback; skipped for live or non-downloadable
			// tracks.
			case 12:
				if (playlist != null) {
					AudioItem pi = playlist.getItem(itemId);
					if ((pi != null) && (pi.isDownloadable() && !pi.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(pi.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", pi.uri);
							intent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling a download needs the cache service bound; otherwise nothing happens.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem pi = playlist.getItem(itemId);
					if (pi != null) {
						audioCacheService.cancelDownload(pi.uri);
					}
				}
				break;
			case 14:
			// Both groups play the chosen row.
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the chosen row is the service's current track on
				// this playlist.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// For the service's current track, playback is reset and its stored progress
				// zeroed. For any other row, only the stored progress is zeroed, and only with the
				// cache service bound. The rows are redrawn only if something changed.
				if ((audioService != null) && (playlist != null)) {
					boolean refresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(itemId), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(itemId), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes the cached copy directly through the bound cache service, or by a DELETE
				// intent when it is not bound.
				if (playlist != null) {
					AudioItem pi = playlist.getItem(itemId);
					if (pi != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(pi.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", pi.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	private int toolbarColor;

	/**
	 * Called when a toolbar swatch is ready.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int accentColorResult) {
		// -1 means no vibrant color; otherwise the music controls' background takes it. The accent
		// result then goes to applyToolbarColors, where -1 again means use the theme.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accentColorResult);
	}

	/**
	 * The last text given to setTitleText. It is saved across recreation and compared with the "no
	 * track" string to decide whether to blank the title.
	 */
	private String statusText;

	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		// Play hands this playlist to the service and asks it to play the playlist's current
		// index, or 0 without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist it moves tracks itself. Otherwise only the
			// local current index moves, the rows are redrawn, and nothing starts playing.
			if (isServicePlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistOrder's answer, so
			// a saved preference counts as the current mode.
			Playlist.ShuffleMode mode = getPlaylistOrder();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each. Without a playlist
			// it starts from OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
			}
		}
	}


	/**
	 * Set when the audio service connects and cleared in onDestroy; null before the first
	 * connection.
	 */
	private AudioService audioService;
}
