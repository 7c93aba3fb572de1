/*
 * Runs the list screen for one radio playlist and its now-playing bar, and sends play, pause,
 * stop, next and previous requests to a bound AudioService as start intents. onStart binds the
 * audio and cache services and registers local broadcast receivers; onStop undoes all of these.
 * From then on, the connection callbacks and the broadcasts from the audio service and the
 * playlist manager update the playlist field and the bar: title, time, seek bar, play/pause
 * buttons, and a blinking time while paused. When the service and the activity hold the same
 * playlist, the service's object replaces the activity's so both advance together. Context menu
 * items set ringtones through a chain of permission prompts, share text, manage cached downloads
 * and open a track-info dialog that background tasks fill in.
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

public class Radio104219 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Playlist shown in the list. It is null until it is built from resources or delivered by the
     * playlist manager. It can later be replaced by the service's object or by a newly loaded one.
     */
    private Playlist playlist;
    
    /**
     * Keys in the saved-instance Bundle. onSaveInstanceState writes them and onCreate reads them
     * back, so a key must change on both sides together.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_GETTING_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_GETTING_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_GETTING_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_GETTING_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_GETTING_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_GETTING_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Keys in this activity's getPreferences storage. savePlaybackState writes the first visible
     * row, the player state and the current index, and updateAdapter reads the row back to restore
     * the scroll.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    
    /**
     * Keys in the shared player preferences file from getPlayerPreferences. They hold ShuffleMode
     * and RepeatMode enum names as written by setPlaylistMode and setRepeatMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Managed dialog ids: onCreateDialog builds these dialogs and onPrepareDialog fills them in
     * each time they are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Codes 1 to 3 serve both as the ringtone type in requestRingtonePermission and as the
     * runtime-permission request code, which lets onRequestPermissionsResult pick the type from
     * the code. Code 50 marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_RINGTONE_CHOOSER_RINGTONE = 1;
    private static final int REQUEST_RINGTONE_CHOOSER_NOTIFICATION = 2;
    private static final int REQUEST_RINGTONE_CHOOSER_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context menu group ids; onContextItemSelected switches on the group, and each item's id
     * carries the playlist position. onCreateItemContextMenu adds only track info, ringtone,
     * notification, alarm and share.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME_PLAYBACK = 15;
    private static final int MENU_GROUP_PAUSE_PLAYBACK = 16;
    private static final int MENU_GROUP_STOP_PLAYBACK = 17;
    private static final int MENU_GROUP_START_FROM_BEGINNING = 18;
    private static final int MENU_GROUP_DELETE_FROM_DEVICE = 19;

    /**
     * Cache file that the cache service selects when it connects; the contents of
     * WRITE_CACHE_FILENAME are merged into it and that file is then deleted.
     */
    protected static final String CACHE_FILENAME = "audio_cache.dat";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private MenuItem refreshItem;


	protected static final String WRITE_CACHE_FILENAME = "Radio104219_cache.dat";
	
	private static boolean initialLoad = true;

	/**
	 * Shared by all instances; isParentReachable queries it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Resource id of the app name, looked up once in onCreate while it is still -1 and used in the
     * share text when nothing else is available.
     */
    int appId = -1;
    
    /**
     * References taken from the binders in the connection callbacks. onDestroy clears audioService
     * and the cache reference can be absent before binding, so each use checks for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Built in the constructor; while running it flips the time view between visible and invisible
     * on each tick.
     */
    private BlinkTimer progressBlinker;
    
    private SetRingtoneReceiver ringtoneReceiver;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * A ringtone request held across the permission prompts: pendingType is one of the
     * REQUEST_RINGTONE_CHOOSER_* codes and pendingIndex the playlist position. -1 in both means
     * nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    
    private Toast toast = null;
    
    private int toolbarColor;
    /**
     * Color in use until applyToolbarColors replaces it with a theme or palette color.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    
    /**
     * The Bound flags are set when a connection arrives. The BindRequested flags are set when
     * bindService is called, so onStart does not bind a second time while a connection is pending,
     * and onStop still unbinds a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBindRequested = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkOn = false;
    /**
     * Handler created with the activity, used to move track-info results into dialog code on the
     * activity's thread.
     */
    private final Handler handler = new Handler();

    /**
     * refreshNeeded decides whether the refresh menu item is kept. refreshAnimating records a
     * spinner request made before that menu item existed. playlistExpandable is true when the
     * playlist manager supplies the playlist instead of resources.
     */
    private boolean refreshNeeded;
    private boolean refreshAnimating;
    private boolean playlistExpandable;
    
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra on a fresh start, and
     * autoPlayPending asks for track 0. The first of the service connection and updateAdapter that
     * has both a playlist and a service acts on them and clears them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    private boolean configChanging;
    
    /**
     * Display rotation recorded when the activity is created.
     */
    private int lastRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            
            // A paused service is shown by a blinking time, and only when it is paused on this
            // screen's playlist.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

	        if ((playlist != null) && (audioService != null)) {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	// A service with no playlist, or an empty one, is given this screen's playlist
	        	// without starting it. playerType is set to 3, the same value this file passes to
	        	// the service in every call.
	        	if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
			        audioService.setPlaylist(playlist);
			        audioService.playerType = 3;
			        audioService.setAutoStart(false);
			    } else if (playlist.isSamePlaylist(servicePlaylist)) {
	        		// The service's copy of the playlist replaces the activity's copy
	        		playlist = servicePlaylist;
	        		
			        audioService.playerType = 3;
			        audioService.setAutoStart(false);
			        
			        // The adapter has to show the same object the service advances, or the
			        // highlighted current row would not follow playback.
			        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			        if (adapter != null) {
			        	adapter.setPlaylist(servicePlaylist);
			        }
	        	}
	        	// An explicit autoplay track takes priority over autoPlayPending, which starts
	        	// track 0. Both are cleared here, so a later reconnect does not start playback
	        	// again.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
			
			// The main cache file is selected before the write cache is merged into it, so the
			// merge lands in the selected file.
			audioCacheService.selectFile(CACHE_FILENAME);
			audioCacheService.mergeAndDelete(WRITE_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
			playlistLoadTask = null;
        }
        
    };

    /**
     * Registered with LocalBroadcastManager in onStart and removed in onStop. Broadcasts that
     * arrive while the service is playing another playlist are dropped, so another screen's
     * playback does not change this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
				return;
			}
            if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
            	intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);
            	
            	// valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
            	// the sender has to put the enum name in it.
            	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            	switch (state) {
					// On Preparing, the new title and the pause button appear at once, and the
					// progress is reset to zero so the previous track's time does not stay on
					// screen.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// On Stopped, the title is cleared unless the bar already shows the no-track
					// text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
                		break;
					case Playing: 
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
            	}
        		// Each state change redraws every row, because how the rows look depends on the
        		// playback state.
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
            } else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra falls back to 0; the same value drives the seek bar
					// and the formatted time text.
					int time = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setTimeText(TimeFormatter.format(time));
				} else {
					int time = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(time));
				}
			} else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
				// An empty title shows the no-track string. While the service is stopped, an
				// incoming title is blanked, unless the bar already shows the no-track string, in
				// which case the incoming title is displayed.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else if ((audioService != null) && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Don't display the message
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if (!"net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
        }
    }
    private AudioServiceReceiver audioServiceReceiver;
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs any handling here
            if ("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests sent to the playlist manager
     * service. The new playlist is read from the manager's static current playlist, not from the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio104219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// isSynced is computed before the playlist field is replaced, because afterwards
            	// the comparison would use the new list. It is true when the service has no
            	// playlist or holds the same one as this screen.
            	boolean isSynced = ((audioService != null) && 
            			((audioService.getPlaylist() == null) || 
            			audioService.getPlaylist().isSamePlaylist(playlist)));
            	
            	// The current modes are read first and then applied to the new object, so a load
            	// keeps the user's shuffle mode; getRepeatMode always returns OFF.
            	Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
            	Playlist newPlaylist = Radio104219_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyLoadedPlaylist moves the service's current track into the new list and
					// hands the list to the service; savePlaylist then writes it back through the
					// manager.
					applyLoadedPlaylist(playlist);
	            	updateAdapter();
	            	savePlaylist();
            	
	            	if (isSynced) {
	            		audioService.setPlaylist(playlist);
	            		audioService.playerType = 3;
	            	}
					updateNowPlaying();
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
            	}
            } else if ("net.mivorio.dev260045.app472738.Radio104219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// When nothing could be loaded, the playlist is expanded again from the resource
            	// arrays.
            	refreshPlaylist();
            } else if ("net.mivorio.dev260045.app472738.Radio104219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Same path as a load but without savePlaylist, because refreshPlaylist sends the
            	// expand request with SAVE_AFTER_EXPANDING. The spinner stops whether or not a
            	// playlist came back.
            	boolean isSynced = ((audioService != null) && 
            			((audioService.getPlaylist() == null) || 
            			audioService.getPlaylist().isSamePlaylist(playlist)));

            	Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
            	Playlist newPlaylist = Radio104219_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
	            	updateAdapter();
            	
	            	if (isSynced) {
	            		audioService.setPlaylist(playlist);
	            		audioService.playerType = 3;
	            	}
				}

            	stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app472738.Radio104219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472738.Radio104219.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on a status string that is not a PlaylistStatus name. Only
					// ERROR_EXPANDING needs any action: it stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					 	case ERROR_EXPANDING:
					 		stopRefreshAnimation();
					 		break;
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
            }
        }

		/**
		 * Keeps playback continuous when a newer copy of the list arrives. If the service's list
		 * differs from the activity's but is the same playlist as the loaded one, the current
		 * position is found by the service's index when its item still matches, otherwise by
		 * indexOf on the service's current item, and last by its uri. For example: service index 4
		 * no longer matches, indexOf finds the item at 6, and the loaded list's index becomes 6.
		 * An unrelated service playlist causes an early return and is left alone.
		 */
		private void applyLoadedPlaylist(Playlist loadedPlaylist) {
			if ((audioService != null) && (loadedPlaylist != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					// Carry the service's current track and playback state over to the loaded playlist
					Playlist.prepare();
					if (!servicePlaylist.isEqualTo((Object) playlist)) {
						if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
							return;
						}
						int position = servicePlaylist.getCurrentIndex();
						if ((position == -1) || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
							// Get it from the service
							AudioItem newCurrentItem = audioService.getCurrentItem();
							if (newCurrentItem != null) {
								position = loadedPlaylist.indexOf(newCurrentItem);
								if (position == -1) {
									// Fall back on the URL
									position = loadedPlaylist.indexOfUri(newCurrentItem.uri);
								}
							}
							else {
								position = -1;
							}
						}
						// A position of -1 or one outside the list leaves the loaded list's own
						// current index in place.
						if (loadedPlaylist.isValidIndex(position)) {
							loadedPlaylist.setCurrentIndex(position);
						}
					}
					// The service's state is copied so the rows show whether it is playing or
					// paused.
					loadedPlaylist.playerState = audioService.getState();
				}
				audioService.setPlaylist(loadedPlaylist);
				audioService.playerType = 3;
        	}
		}
    }
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Reschedules itself every 1000 ms only while the service is playing, so the loop ends by
     * itself on pause or stop; updateNowPlaying starts it again. A position of -1 means none is
     * known and is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each blink tick sets the visibility stored in blinkOn and then inverts it, alternating
     * visible and invisible; ticks do nothing until the time view has been found.
     */
    public Radio104219() {
    	progressBlinker = new BlinkTimer(new Runnable() {

			@Override
			public void run() {
				if (timeCurrentView != null) {
					timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
    	});
    }

    /// Playlist ///
    
    private void refreshPlaylist() {
    	// Puts an empty playlist description (path, id, modes) into the manager's static slot,
    	// then asks the manager to expand it from the four resource arrays and save the result.
    	// The answer comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, which
    	// stops the spinner started here.
    	Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104219.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio104219_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio104219/radio_playlist_472738_260045_104219";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The id is this activity's class name, the same id set when onCreate builds the playlist
		// from resources.
		builder.id = getClass().getName();
		Radio104219_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", R.array.Radio104219_track_files);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio104219_track_titles);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio104219_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio104219_track_types);
    	intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104219_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
    	startService(intent);
		
    	startRefreshAnimation();
    }
    
    /**
     * On the first call, creates the adapter with this activity as its click and context-menu
     * listener; later calls put the current playlist into the existing adapter. It then scrolls to
     * the saved row and handles any pending autoplay.
     */
    private void updateAdapter() {
    	if (recyclerView == null) {
    		return;
    	}
	    if (recyclerView.getAdapter() == null) {
	    	recyclerView.setAdapter(new PlaylistAdapter(
	    			this, 
	    			this, 
	    			this, 
	    			playlist, 
	    			R.layout.audio_list_row_radio104219));
	    } else {
	        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        if (adapter != null) {
	        	adapter.setPlaylist(playlist);
	        }
	    }
		
		// Load last position of list view
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// A missing key scrolls to row 0.
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Autoplay starts only when the service is stopped, or paused on a different playlist, so
		// it does not take over playback of this one. autoPlayTrack is cleared either way;
		// autoPlayPending is cleared only when one of the two branches ran.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSynced = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused() && !isSynced))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSynced = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused() && !isSynced))) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
    }
    
    /**
     * Sets the index locally, hands the playlist to the service and sends a play intent with the
     * index. The item is looked up through the adapter, so a position outside the list changes
     * only the local index. Without a bound service nothing is sent.
     */
    private void playTrack(int position) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(position);
    	}
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if ((item != null) && (audioService != null)) {
        	audioService.setPlaylist(playlist);
        	audioService.playerType = 3;
	        audioService.setAutoStart(false);
		    
	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", position);
	        startService(intent);
	        
	        // Dropping the cached title view makes updateNowPlaying write the service's
	        // now-playing text; setTrackTitle finds the view again.
	        trackTitleView = null;
			if (!serviceBound) {
				// Bind to play service when an item is clicked and then asynchronously update
				// the UI when the service has connected.
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
    }
    
    /**
     * Acts only while the service plays this playlist. While it is active, the title is set if the
     * title view is not cached, the time is shown and, when playing, the one-second progress loop
     * starts. The play/pause buttons are updated in both cases.
     */
    private void updateNowPlaying() {
    	if ((audioService != null) && isPlayingThisPlaylist()) {
    		if (audioService.isActive()) {
    			if (trackTitleView == null) {
    				setTrackTitle(audioService.getNowPlayingText());
    			}
    			int position = audioService.getPosition();
    			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
    			if (audioService.isPlaying() && (timeCurrentView != null)) {
    				timeCurrentView.postDelayed(progressUpdater, 1000L);
    			}
    		} else {
    			setTimeText("0:00");
    		}
    		updatePlayPauseButtons(audioService.isPlaying());
    	}
    }
    	
    /**
     * Negative positions are ignored; any other position goes to playTrack, which does nothing
     * beyond the local index without an item or a service.
     */
    @Override
	public void onItemClick(final int position) {
 		if (position < 0) {
			return;
		}
        playTrack(position);

		fireAnalyticsEvent();
		getActivityTitleForAnalytics();
	}
	
    /**
     * Each item's id is the row position, which onContextItemSelected uses to find the track. The
     * ringtone entry appears only on devices with a phone radio, and the header falls back to a
     * generic title when the row has no item.
     */
    @Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if ((playlist == null) || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
	        contextMenu.setHeaderTitle(audioItem.title);
	        
			contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
	        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

        if (ringtoneEnabled && isPhoneDevice()) {
            contextMenu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
	}
	
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio104219_activity_title);
	}

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reachability is decided by the shared checker for this activity and the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Runs on a background thread and reconciles the cache service's records with the files on
	 * disk and with the service's playback, then returns whether anything changed so onPostExecute
	 * can redraw the list. The activity field has to be set before execute. The loops stop early
	 * once the task is cancelled, which onStop does.
	 */
	final class CacheSyncTask extends AsyncTask { 

		Radio104219 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changes = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				boolean storageAvailable = CachePreferences.isCacheEnabled();
				boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					// When the service is on another playlist, the empty item matches no row, so
					// no row counts as active.
					boolean isSynced = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isSynced ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.uri;
						boolean active = audioItem.isSameAs(currentItem);
						
						// Update the status
						if (activity.audioCacheService.contains(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.saved) {
								if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setSaved(url, false);
									changes = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setSaved(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changes = true;
							}
							
							// The state is read from the record fetched before the updates above,
							// so a record just reset to NONE is still checked against its earlier
							// state.
							CacheItem.CacheState state = cacheItem.state;
							// Queued items are downloaded when auto-download is on, except live
							// streams and items that cannot be downloaded. A PLAYING or STREAMING
							// record on a row that is not the active one is set to STOPPED.
							if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.download(audioItem.uri);
								}
							} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& (!isSynced || !active)) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changes = true;
							}
						}
						
						// The active row's record follows the service: STREAMING or PLAYING while
						// it plays, PAUSED while it is paused. In any other state the record is
						// left as it is.
						if (isSynced && active) {
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								newState = activity.audioService.isStreaming() ?
									CacheItem.CacheState.STREAMING :
									CacheItem.CacheState.PLAYING;
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(url, newState);
							changes = true;
						}
					}
				} else {
					// Without a bound audio service, only the file checks run and no playback
					// states are changed.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.uri;
						if (activity.audioCacheService.contains(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.saved) {
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setSaved(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setSaved(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							changes = true;
						}
					}
				}
			}
			// Boxed because the raw AsyncTask hands results over as Object.
			return new Boolean(changes);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changes = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && changes && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
    /**
     * Background cache reconciliation, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
	/**
	 * Track-info state: fetchTrackInfo fills the fields, onPrepareDialog reads them, and the
	 * Bundle carries them across recreation. pendingItem is the item whose info is being fetched,
	 * infoTask the running fetch, and lastHtml the value isDifferentHtml compares against.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	volatile String lastHtml;
	boolean showingTrackInfo;
	
	private CacheHelper playlistLoadTask;
	/**
	 * Mirrors the last text passed to setTrackTitle. It is used to tell whether the bar shows the
	 * no-track text and is saved across recreation.
	 */
	private String statusText;
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Before Android 6.0 (API 23) writing system settings needs no special grant, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A null TelephonyManager counts as a phone. PHONE_TYPE_NONE marks devices without a phone
	 * radio, where the ringtone entry is hidden and refused.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Finds the view on first use; a layout without it simply skips the update.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * statusText is updated before the view check, so the text is kept even when the view is not
	 * there yet. onStop clears the cached view so it is looked up again next time.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * The pause button shows only while the service plays this playlist; in every other case play
	 * is shown. At most one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Stopping the blinker also makes the time visible again, because it can stop at a moment when
	 * the view is hidden.
	 */
	private void stopBlinking() {
		if ((progressBlinker != null) && (timeCurrentView != null)) {
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlinking() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}
	
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	/**
	 * Null or empty names count as missing. The check is on the path the cache service maps the
	 * name to.
	 */
	private boolean isCachedFileAvailable(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}
	
    /**
     * Player settings file, separate from the activity's own getPreferences storage.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", Context.MODE_PRIVATE);
    }
	
    /**
     * Priority order: the saved preference name, then the current playlist's mode, then the
     * service's, then SEQUENTIAL. valueOf throws if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
    	SharedPreferences preferences = getPlayerPreferences();
    	String savedMode = (preferences != null) ? preferences.getString(PREF_PLAYLIST_MODE, null) : null;
    	Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
    
    /**
     * Loaded and built playlists always start with repeat OFF; menu choices change the live
     * objects and the stored preference only.
     */
    private static Playlist.RepeatMode getRepeatMode() {
    	return Playlist.RepeatMode.OFF;
    }
    
	/**
	 * Saves the first fully visible row (-1 when there is none, stored as 0) so updateAdapter can
	 * scroll back to it. The player state and current index are saved too when a playlist exists.
	 * commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Save last position of list view
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						prefsEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	
    /**
     * The check that almost every UI update coming from the service goes through; it is false
     * while either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Builds "title (artist, album, year)", leaving out parts that are missing, and appends a
	 * space and the uri when the item has one. For example, title "Song", artist "A", year "1999"
	 * and no album give "Song (A, 1999)". Without a title only the uri is used. The result is
	 * placed into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Stores the request and then shows a rationale, asks the system with the type as request
	 * code, or, when storage permission is already granted, sets the sound at once and clears the
	 * pending request.
	 */
	private void requestRingtonePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
		
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is read from the field here because the dialog
								// answers after this method has returned.
								ActivityCompat.requestPermissions(Radio104219.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
                                pendingType = -1;
                                pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
					}
				});
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
		} else {
			switch (type) {
				case REQUEST_RINGTONE_CHOOSER_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_RINGTONE_CHOOSER_NOTIFICATION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_RINGTONE_CHOOSER_ALARM:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
            pendingType = -1;
            pendingIndex = -1;
		}
    }

	/**
	 * Sends the user to the system write-settings screen for this package. The result comes back
	 * in onActivityResult under code 50, which calls requestRingtonePermission again with the
	 * stored type and index.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}
	
    /**
     * Refuses with a toast when external storage is not mounted, when the item is a live stream,
     * or when a phone ringtone is requested on a device without a phone radio. Otherwise it hands
     * the item, folder and type to SetRingtoneService, whose results go to SetRingtoneReceiver.
     * getRingtoneTypeName throws for any type other than the three RingtoneManager types.
     */
    private void setRingtone(int position, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
						   Toast.LENGTH_LONG).show();
			return;
        }
        if (playlist != null) {
        	AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        	if (item != null) {
        		if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								   Toast.LENGTH_LONG).show();
					return;
				} else if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        			return;
        		}

		    	Intent intent = new Intent(this, SetRingtoneService.class);
		    	intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", item);
		    	intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    	intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", type);
		    	startService(intent);
        	} else {
    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        	}
        } else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
	
	/**
	 * Called from the info-task callbacks. It clears the task and the pending item at once, then
	 * on the handler swaps the progress dialog for the info dialog.
	 */
	void fetchTrackInfo(final AudioItem audioItem, final StreamInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Swap the progress dialog for the track info dialog
					Radio104219.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String shoutcast;
					// StreamInfo.empty() serves as the no-info marker and is compared by
					// reference.
					if ((info != null) && (info != StreamInfo.empty())) {
						String eol = System.getProperty("line.separator");
						// A non-empty song title is shown below the item title after a blank line;
						// listener counts, peak, max and bitrate follow in the stream section.
						trackInfoTitle = info.getSongTitle().length() > 0 ?
							audioItem.title + eol + eol + info.getSongTitle() : audioItem.title;
						shoutcast = 	
							getString(info.status != 0 ? 
								R.string.metadata_status_online : 
								R.string.metadata_status_offline) + eol +
							getString(R.string.metadata_current_listeners,
								info.currentListeners, 
								info.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners,
								info.peakListeners) + eol +
							getString(R.string.metadata_max_listeners,
								info.maxListeners) + eol + 
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					
					// Artist, album and year are set empty so onPrepareDialog hides those
					// sections.
					trackInfoArtist = 
					trackInfoAlbum = 
					trackInfoYear = 
						"";
					
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					Radio104219.this.isDifferentHtml(audioItem.uri);
				}
			});
		}
	}
	
	// The track-info callbacks clear the task, reset the scroll and drop the pending item here.
	void startScrollTrackInfo() {
		infoTask = null;
	}

	void stopScrollTrackInfo() {
		trackInfoScrollY = 0;
	}

	void onTrackInfoChanged() {
		pendingItem = null;
	}

	/**
	 * True only for a non-null value that differs from lastHtml. onPrepareDialog fetches stream
	 * info only when this is true and otherwise shows the dialog with empty stream info.
	 */
	private boolean isDifferentHtml(String html) {
		if (html != null) {
			if (!html.equals(lastHtml)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the mode on both the activity's and the service's playlist objects, which can be the
	 * same object, and stores the name that getPlaylistMode reads. Callers pass a null message to
	 * get no toast, as the options menu does.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
                e.putString(PREF_PLAYLIST_MODE, mode.name());
                e.commit();
            }
        }
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * The service gets the mode through its setter and the local playlist directly. The stored
	 * name is not read back when a playlist is built or loaded.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
                e.putString(PREF_REPEAT_MODE, mode.name());
                e.commit();
            }
        }
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * One Toast is reused, so quick repeated toggles replace the shown text instead of queuing
	 * more toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Both buttons share okListener, and callers tell them apart by the which argument; dismissing
	 * the dialog without a button goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }
    
    /**
     * Asks the manager to load the saved JSON within the given maximum age. The outcome arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiryMillisecs) {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104219.PlaylistManager.action.LOAD", null, this, Radio104219_PlaylistManager.class);
    	intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104219_playlist.json");
    	intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillisecs);
    	startService(intent);
    }
    
    /**
     * The manager takes the playlist from its static slot, so the slot is filled before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104219.PlaylistManager.action.SAVE", null, this, Radio104219_PlaylistManager.class);
    	intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104219_playlist.json");
    	Radio104219_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);	
    }
    
    /**
     * After the write-settings screen, a granted permission continues the stored ringtone request
     * with the storage permission step; a denial drops the request.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
            	// Permission granted
                if ((pendingType != -1) && (pendingIndex != -1)) {
					requestRingtonePermission(pendingType, pendingIndex);
				}
            } else {
            	// Permission denied, so can't install ringtone
                pendingType = -1;
                pendingIndex = -1;
            }
    	}
    	super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Play resumes at the playlist's current index (0 without a playlist). Previous and next go
	 * through the service only while it plays this playlist; otherwise they move the local index
	 * and redraw. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
		        audioService.setPlaylist(playlist);
		        audioService.playerType = 3;
			
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	            intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
				startService(intent);

				fireAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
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
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				default:
					break;
			}
		}
	}
	
	/**
	 * An id of -1 means the item carries no row position, so the superclass handles it. Every
	 * other id is the row position set in onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
        
        int group = item.getGroupId();
		switch (group) {
            // Only stores the item and opens the progress dialog; the fetch itself starts in
            // onPrepareDialog for that dialog.
            case MENU_GROUP_TRACK_INFO:
            	if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(id);
	            	if (audioItem != null) {
	            		audioItem.type.isLiveStream();
		            	pendingItem = audioItem;
		            	showDialog(DIALOG_GETTING_TRACK_INFO);
	            	}
            	}
                return true;
            // The three sound groups need write-settings access first and then storage permission;
            // each step keeps the type and position in the pending fields.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                    	requestRingtonePermission(REQUEST_RINGTONE_CHOOSER_RINGTONE, id);
                    } else {
            			requestWriteSettingsPermission(REQUEST_RINGTONE_CHOOSER_RINGTONE, id);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                    	requestRingtonePermission(REQUEST_RINGTONE_CHOOSER_NOTIFICATION, id);
                    } else {
                    	requestWriteSettingsPermission(REQUEST_RINGTONE_CHOOSER_NOTIFICATION, id);
                    }
                }
                return true;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                    	requestRingtonePermission(REQUEST_RINGTONE_CHOOSER_ALARM, id);
                    } else {
                    	requestWriteSettingsPermission(REQUEST_RINGTONE_CHOOSER_ALARM, id);
                    }
                }
                return true;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
		        	Intent shareIntent = null;
		            if (playlist != null) {
		            	AudioItem audioItem = playlist.getItem(id);
		            	if (audioItem != null) {
		                    String text = buildNowPlayingText(audioItem);
		                    // Falls back to the app name when the built text is empty.
		                    if (text.length() == 0) {
		                        text = getString(R.string.listening_to, 
		                        		AppInfo.getAppName(this, appId));
		                    }
			        		shareIntent = new Intent(Intent.ACTION_SEND);
			        		shareIntent.setType("text/plain");
				            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		            	}
		            } else {
		            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            }
	            	if (shareIntent != null) {
		            	startActivity(shareIntent);
	            	}
	            }
                return true;
            
            // Builds a PendingIntent that asks AudioService to play this index of this playlist. A
            // nested PendingIntent loads the playlist JSON so the service can restore the list.
            // Each PendingIntent gets a new code from RequestCodes.next() so the two stay
            // distinct. The template goes to the cache service as the autoplay intent, either
            // directly or through a DOWNLOAD start intent when the cache service is not bound.
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist == null) {
					return true;
				}
                AudioItem audioItem = playlist.getItem(id);
				if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
					return true;
				}
				String url = audioItem.uri;
				
				int requestCodeTemplate = RequestCodes.next();
				Intent servicePlayIntentTemplate = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY", null, this, AudioService.class);
                servicePlayIntentTemplate.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", id);
				servicePlayIntentTemplate.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
				if (playlist != null) {
					servicePlayIntentTemplate.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID", playlist.id);
				}
				servicePlayIntentTemplate.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX", Radio104219_PlaylistManager.getIntentPrefix());
	            String title = audioItem.title;
	            if ((title != null) && !title.isEmpty()) {
					servicePlayIntentTemplate.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", title);
				}
				// Attach an intent that loads the playlist so the service can restore it
	        	Intent playlistLoadIntent = Radio104219_PlaylistManager.createLoadIntent(this, "Radio104219_playlist.json");
				servicePlayIntentTemplate.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
				PendingIntent templatePendingIntent = PendingIntent.getService(
					this, 
					requestCodeTemplate, 
					servicePlayIntentTemplate, 
					0);
				if (templatePendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				
				if (audioCacheService != null) {
					audioCacheService.startDownload(url, false, true, templatePendingIntent);
				} else {
					Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", url);
					intent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
					intent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", templatePendingIntent);
					startService(intent);
				}
				
				fireAnalyticsEvent();
				getActivityTitleForAnalytics();
                return true;
			}
            // Plain download without autoplay, called directly or sent as an intent depending on
            // whether the cache service is bound.
            case MENU_GROUP_DOWNLOAD: {
				if (playlist == null) {
					return true;
				}
                AudioItem audioItem = playlist.getItem(id);
				if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
					return true;
				}
                String url = audioItem.uri;
					
				if (audioCacheService != null) {
					audioCacheService.download(url);
				} else {
					Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", url);
					intent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
            
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case MENU_GROUP_CANCEL_DOWNLOAD: {
            	if ((playlist == null) || (audioCacheService == null)) {
            		return true;
				}
                AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
	                audioCacheService.cancelDownload(audioItem.uri);
				}
				return true;
			}
            
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME_PLAYBACK:
            	playTrack(id);
				fireAnalyticsEvent();
				getActivityTitleForAnalytics();
            	return true;
            
            // Pause and stop act only when the service plays this playlist and this row is its
            // current track.
            case MENU_GROUP_PAUSE_PLAYBACK: {
            	if ((audioService != null) && (playlist != null)
            			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
	        		audioService.playerType = 3;
	        		audioService.setAutoStart(false);
	        		
	        		Intent servicePauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(servicePauseIntent);
            	}
				return true;
            }
            
            case MENU_GROUP_STOP_PLAYBACK: {
            	if ((audioService != null) && (playlist != null)
            			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
	        		audioService.playerType = 3;
	        		audioService.setAutoStart(false);
	        		
	        		Intent serviceStopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceStopIntent);
            	}
				return true;
            }
            
            // Start from beginning: when the service is on this track, playback is reset and the
            // stored progress set to 0. For any other row only the stored progress is reset, which
            // needs the cache service. The list is redrawn when something changed.
            case MENU_GROUP_START_FROM_BEGINNING: {
				boolean changed = false;
            	if ((audioService != null) && (playlist != null)) {
            		boolean isSynced = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
		        	if (isSynced) {
		        		audioService.playerType = 3;
		        		audioService.setAutoStart(false);
		        		audioService.resetPlayback();
		        		if (audioCacheService != null) {
			        		audioCacheService.setProgress(playlist.getUrl(id), 0);
		        		}
		        		changed = true;
		        	} else if (audioCacheService != null) {
	        			audioCacheService.setProgress(playlist.getUrl(id), 0);
		        		changed = true;
		        	}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
	                }
            	}
				return true;
            }
            
            // Deletes the cached file, directly or by a DELETE intent to the cache service.
            case MENU_GROUP_DELETE_FROM_DEVICE: {
				if (playlist == null) {
					return true;
				}
                AudioItem audioItem = playlist.getItem(id);
				if (audioItem == null) {
					return true;
				}
				String url = audioItem.uri;
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(url);
				} else {
					Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", url);
					startService(intent);
				}
				return true;
            }

            default:
            	return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * In order: inflates the controls stub, wires the buttons, sets up the list, restores bundle
	 * state, and reads autoplay on a fresh start only. It then loads, expands or builds the
	 * playlist, unless the manager is already busy, in which case its pending broadcast supplies
	 * the list.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
	    
	    broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio104219_activity_title);
		
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
			// The stub is replaced by the radio controls layout; it is hidden if inflation returns
			// nothing.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }
        
        boolean gettingTrackInfo = false;
        
        if (savedState != null) {
	        showingTrackInfo = savedState.getBoolean(STATE_SHOWING_TRACK_INFO);
	        
	        lastHtml = savedState.getString(STATE_LAST_BAD_7_HTML);

	        // A saved pending item means a fetch was under way; the progress dialog restores it
	        // and onPrepareDialog starts the fetch again.
	        pendingItem = (AudioItem)savedState.getParcelable(STATE_GETTING_TRACK_INFO);
	        gettingTrackInfo = pendingItem != null;
	        
	    	trackInfoTitle = savedState.getString(STATE_GETTING_TRACK_INFO_TITLE);
	    	trackInfoAlbum = savedState.getString(STATE_GETTING_TRACK_INFO_ALBUM);
	    	trackInfoArtist = savedState.getString(STATE_GETTING_TRACK_INFO_ARTIST);
	    	trackInfoYear = savedState.getString(STATE_GETTING_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString(STATE_GETTING_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString(STATE_GETTING_TRACK_INFO_DESCRIPTION);
	    	trackInfoScrollY = savedState.getInt(STATE_GETTING_TRACK_INFO_SCROLL, 0);
	        
	        statusText = savedState.getString(STATE_STATUS_TEXT);
	        if (statusText != null) {
	        	setTrackTitle(statusText);
	        }

	        refreshAnimating = savedState.getBoolean(STATE_START_PROGRESS);
            refreshNeeded = savedState.getBoolean(STATE_NEED_REFRESH_ACTION);

            playlistExpandable = savedState.getBoolean(STATE_EXPANDABLE);
        }
        
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreation after a rotation does not start
        // the track again.
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        
		// When the manager is idle, an expandable playlist is loaded from saved JSON up to one day
		// old, or with max age 0 while a track-info dialog is open or being fetched. A
		// non-expandable one is built directly from the four resource arrays.
		if (!Radio104219_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Radio104219_track_types, R.array.Radio104219_track_files);
	        if (playlistExpandable) {
	            refreshNeeded = true;
	            
		    	// 60 * 60 * 1000 * 24 = 86,400,000 ms.
		    	long expiryMillisecs = 60 * 60 * 1000 * 24;	// 1 day
				long maxAgeMillisecs = (!showingTrackInfo && !gettingTrackInfo) ? expiryMillisecs : 0L;
	            loadPlaylist(maxAgeMillisecs);
			} else {
	            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	            builder.path = "Radio104219/radio_playlist_472738_260045_104219";
	            builder = builder.fromResources(this, R.array.Radio104219_track_files, R.array.Radio104219_track_titles, R.array.Radio104219_track_descriptions, R.array.Radio104219_track_types);
	            builder.source = Playlist.PlaylistSource.AUTOMATIC;
	            builder.shuffleMode = getPlaylistMode();
	            builder.repeatMode = Playlist.RepeatMode.OFF;
	            builder.id = getClass().getName();
	            playlist = builder.build();
			
	            updateAdapter();
	        }
	    } else {
	        // The flags are worked out again only on a fresh start, since a recreated activity has
	        // them from the bundle. A running expand resumes the spinner.
	        if (savedState == null) {
	            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio104219_track_types, R.array.Radio104219_track_files);
	        }
			if (Radio104219_PlaylistManager.isExpanding(this)) {
	            startRefreshAnimation();
			}
		}

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	lastRotation = display.getRotation();
        }
		
		// -1 asks for the theme's text color.
		applyToolbarColors(-1);
	}
	
	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and closing it
	 * clears showingTrackInfo. Cancelling the progress dialog cancels a running fetch and removes
	 * the dialog, so it is built again the next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
    			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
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
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                	@Override
                	public void onCancel(DialogInterface di) {
                		if (infoTask != null) {
                			infoTask.cancel(true);
                			infoTask = null;
                			pendingItem = null;
                			removeDialog(DIALOG_GETTING_TRACK_INFO);
                		}
                	}
                });
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
		
        // The share item is always shown as an action with the share icon when sharing is enabled,
        // and removed otherwise.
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
		
	    // The refresh item stays only for expandable playlists; a spinner requested before the
	    // menu existed starts now.
	    if (refreshNeeded) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (refreshAnimating) {
	        	startRefreshAnimation();
	        }
	    } else {
	    	refreshItem = null;
	        menu.removeItem(R.id.refresh);
	    }
	    
        return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}	
	
	/**
	 * Cancels any running info fetch, drops the pending item and the service reference, and stops
	 * the blinker.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
		    infoTask = null;
		}
		pendingItem = null;
	    
		audioService = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
		super.onDestroy();
	}
	
	/**
	 * Refresh saves the list position first, so the list comes back to it when the expanded
	 * playlist arrives. The shuffle entries are not marked handled, so those items also go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
	    switch (item.getItemId()) {
	        case R.id.refresh:
				savePlaybackState();
	            refreshPlaylist();
				fireAnalyticsEvent();
				getActivityTitleForAnalytics();
				isHandled = true;
	        	break;
	        
	        case R.id.goto_current_track: {
        		// Scrolls the current row to the top only when the service is active on this
        		// playlist; otherwise a toast explains there is none.
        		if (isPlayingThisPlaylist() && audioService.isActive() && (layoutManager != null)) {
        			layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
        		} else {
        			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		}
				isHandled = true;
		        break;
			}
	        
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;
	        
	        case R.id.share: {
	        	String text = "";
	        	// While the service is active, the share text is its now-playing text followed by
	        	// the current uri. Otherwise it is built from the playlist's current item, and if
	        	// it is still empty the app name is used.
	        	if ((audioService != null) && audioService.isActive()) {
                	String title = audioService.getNowPlayingText();
                	if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
	                	text = getString(R.string.listening_to, title);
                	}
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                    	if (text.length() > 0) {
                    		text += " ";
                    	}
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
	            if (text.length() == 0) {
	                String appName = AppInfo.getAppName(this, appId);
                	text = getString(R.string.listening_to, appName);
	            }
        		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        		shareIntent.setType("text/plain");
	            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        		startActivity(shareIntent);
				isHandled = true;
				break;
	        }
				
	        case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				isHandled = true;
		        break;

	        default:
	        	break;
	    }
		if (!isHandled) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	/**
	 * Saves the list position and player state on every pause and resets configChanging.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		
		configChanging = false;
	}
	

	/**
	 * Each section (artist, album, year, stream stats, description) shows its heading, divider and
	 * text only when its field is non-empty and hides all three otherwise. Nothing is filled
	 * unless showingTrackInfo is set and the view exists.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
    		case DIALOG_TRACK_INFO: 
    			if (showingTrackInfo && (trackInfoView != null)) {
    				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
    				if (titleView != null) {
			        	titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? 
			        		trackInfoTitle : 
			        		getString(R.string.track_has_no_title));
			        }

    				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
    				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
    				TextView artistNameView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
    					if (artistHeadingView != null) {
    						artistHeadingView.setVisibility(View.VISIBLE);
    					}
    					if (artistLineView != null) {
    						artistLineView.setVisibility(View.VISIBLE);
    					}
    					if (artistNameView != null) {
    						artistNameView.setText(trackInfoArtist);
    						artistNameView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					if (artistHeadingView != null) {
    						artistHeadingView.setVisibility(View.GONE);
    					}
    					if (artistLineView != null) {
    						artistLineView.setVisibility(View.GONE);
    					}
    					if (artistNameView != null) {
    						artistNameView.setVisibility(View.GONE);
    					}
    				}
    				
    				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
    				View albumLineView = trackInfoView.findViewById(R.id.album_line);
    				TextView albumNameView = (TextView)trackInfoView.findViewById(R.id.album_text);
    				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
    					if (albumHeadingView != null) {
    						albumHeadingView.setVisibility(View.VISIBLE);
    					}
    					if (albumLineView != null) {
    						albumLineView.setVisibility(View.VISIBLE);
    					}
    					if (albumNameView != null) {
    						albumNameView.setText(trackInfoAlbum);
    						albumNameView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					if (albumHeadingView != null) {
    						albumHeadingView.setVisibility(View.GONE);
    					}
    					if (albumLineView != null) {
    						albumLineView.setVisibility(View.GONE);
    					}
    					if (albumNameView != null) {
    						albumNameView.setVisibility(View.GONE);
    					}
    				}
    				
    				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
    				View yearLineView = trackInfoView.findViewById(R.id.year_line);
    				TextView yearNumberView = (TextView)trackInfoView.findViewById(R.id.year_text);
    				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
    					if (yearHeadingView != null) {
    						yearHeadingView.setVisibility(View.VISIBLE);
    					}
    					if (yearLineView != null) {
    						yearLineView.setVisibility(View.VISIBLE);
    					}
    					if (yearNumberView != null) {
    						yearNumberView.setText(trackInfoYear);
    						yearNumberView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					if (yearHeadingView != null) {
    						yearHeadingView.setVisibility(View.GONE);
    					}
    					if (yearLineView != null) {
    						yearLineView.setVisibility(View.GONE);
    					}
    					if (yearNumberView != null) {
    						yearNumberView.setVisibility(View.GONE);
    					}
    				}
    				
    				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
    				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
    				TextView shoutcastStatsView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
    					if (shoutcastHeadingView != null) {
    						shoutcastHeadingView.setVisibility(View.VISIBLE);
    					}
    					if (shoutcastLineView != null) {
    						shoutcastLineView.setVisibility(View.VISIBLE);
    					}
    					if (shoutcastStatsView != null) {
    						shoutcastStatsView.setText(trackInfoShoutcast);
    						shoutcastStatsView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					if (shoutcastHeadingView != null) {
    						shoutcastHeadingView.setVisibility(View.GONE);
    					}
    					if (shoutcastLineView != null) {
    						shoutcastLineView.setVisibility(View.GONE);
    					}
    					if (shoutcastStatsView != null) {
    						shoutcastStatsView.setVisibility(View.GONE);
    					}
    				}
    				
    				View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
    				View descLineView = trackInfoView.findViewById(R.id.description_line);
    				TextView descTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
    				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
    					if (descHeadingView != null) {
    						descHeadingView.setVisibility(View.VISIBLE);
    					}
    					if (descLineView != null) {
    						descLineView.setVisibility(View.VISIBLE);
    					}
    					if (descTextView != null) {
    						descTextView.setText(trackInfoDescription);
    						descTextView.setVisibility(View.VISIBLE);
    	    			
	    			        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	    			        if (scrollView != null) {
	    			            // Posted so the saved scroll offset is applied after the dialog's
	    			            // view has been laid out.
	    			            scrollView.post(new Runnable() { 
	    			                @Override
	    			                public void run() { 
						                scrollView.scrollTo(0, trackInfoScrollY); 
						            } 
	    			            }); 
	    					}
    					}
    				} else {
    					if (descHeadingView != null) {
    						descHeadingView.setVisibility(View.GONE);
    					}
    					if (descLineView != null) {
    						descLineView.setVisibility(View.GONE);
    					}
    					if (descTextView != null) {
    						descTextView.setVisibility(View.GONE);
    					}
    				}
    			}
				return;

			case DIALOG_GETTING_TRACK_INFO: {
	        	// With nothing pending, a runnable is posted and no fetch starts.
	        	final AudioItem audioItem = pendingItem;
				if (audioItem == null) {
					if (handler != null) {
						handler.post(new Radio104219$18(this));
					}
					return;
				}
				
				// Live streams: stream info is fetched only when isDifferentHtml is true for the
				// uri; otherwise the dialog opens with empty stream info, showing only the item
				// title and description.
				if (audioItem.type.isLiveStream()) {
            		if (isDifferentHtml(audioItem.uri)) {
	        			// Fetch the song title and other parameters from the server
						pendingItem = audioItem;
						StreamInfoTask.DialogCallback streamListener = new Radio104219$15(this, audioItem);
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						infoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
						return;
	            	}
                	fetchTrackInfo(audioItem, StreamInfo.empty());
	            	return;
	            }

				pendingItem = audioItem;
				TrackInfoCallback fileListener = new Radio104219$16(this, audioItem);
				// Asset files are opened under the playlist folder when it is set: folder "radio"
				// and uri "a.mp3" give "radio/a.mp3". If opening fails, the pending state is
				// cleared and a runnable is posted instead.
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(fileListener);
					infoTask = assetTask;
					try {
						String fileName = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String fileInAssets = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileInAssets)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Radio104219$17(this, audioItem));
						}
						return;
					}
				}
				// All other items are read by FileInfoTask from their uri.
				FileInfoTask fileTask = new FileInfoTask(fileListener);
				infoTask = fileTask;
				fileTask.execute(new String[]{audioItem.uri});
				return;
			}

			default:
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the ringtone type. The pending fields are cleared after every result,
	 * granted or not, so the stored index is used here before that.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case REQUEST_RINGTONE_CHOOSER_RINGTONE:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_RINGTONE_CHOOSER_NOTIFICATION:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_RINGTONE_CHOOSER_ALARM:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }
    
    /**
     * For expandable playlists, the manager's last status decides: EXPANDED expands again, SAVED
     * reloads with the one-day limit, and other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();
			
		    PlaylistStatus status = Radio104219_PlaylistManager.readStatus(this);
		    if (status == PlaylistStatus.EXPANDED) {
	            refreshPlaylist();
		    } else if (status == PlaylistStatus.SAVED) {
		    	long expiryMillisecs = 60 * 60 * 1000 * 24;	// 1 day
		        loadPlaylist(expiryMillisecs);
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
	
	/**
	 * Marks a configuration change when state is retained across it; onPause sets the flag back.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    /**
     * The scroll offset is saved only while the info dialog is shown and its scroll view is found;
     * all other fields are always written.
     */
    @Override
	public void onSaveInstanceState(Bundle savedState) {
    	super.onSaveInstanceState(savedState);
    	if (pendingItem != null) {
    		savedState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
    	}
       	savedState.putString(STATE_LAST_BAD_7_HTML, lastHtml);
    	savedState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    	if (showingTrackInfo) {
	        if (trackInfoView != null) {
	        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        	if (scrollView != null) {
	        		trackInfoScrollY = scrollView.getScrollY();
	        		savedState.putInt(STATE_GETTING_TRACK_INFO_SCROLL, trackInfoScrollY);
	        	}
	        }
    	}
    	savedState.putString(STATE_GETTING_TRACK_INFO_TITLE, trackInfoTitle);
    	savedState.putString(STATE_GETTING_TRACK_INFO_ALBUM, trackInfoAlbum);
    	savedState.putString(STATE_GETTING_TRACK_INFO_ARTIST, trackInfoArtist);
    	savedState.putString(STATE_GETTING_TRACK_INFO_YEAR, trackInfoYear);
    	savedState.putString(STATE_GETTING_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    	savedState.putString(STATE_GETTING_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    	
    	savedState.putBoolean(STATE_START_PROGRESS, refreshAnimating);
        savedState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        savedState.putBoolean(STATE_EXPANDABLE, playlistExpandable);
        savedState.putString(STATE_STATUS_TEXT, statusText);
    }
	
	@Override
    protected void onStart() {
        super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		
		// Binding at most once: serviceBindRequested blocks a second bindService call while a
		// connection is still pending.
		if (!serviceBound && !serviceBindRequested) {
			// Bind to the play service as soon as possible
			serviceBindRequested = true;

		    Intent serviceIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
		    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache connection is bound beside the audio one and unbound with it in onStop.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
		    Intent cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null, this, AudioCacheService.class);
		    bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // again after unregistering.
        if (audioServiceReceiver == null) {
            // Register for now playing text changed, track changed and state changed events
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
        		broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
        }

        if (ringtoneReceiver == null) {
            // Register for ringtone set and error events
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
        		broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            // Register for notifications from the playlist manager
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.Radio104219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104219.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
        		broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Brings the bar up to date right away, in case the service was already bound and
        // connected.
        updateNowPlaying();
    }

	@Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when the manager is not already saving or expanding.
        if (playlistExpandable && !Radio104219_PlaylistManager.isSavingOrExpanding(this)) {
	        savePlaylist();
		}
	
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds when a bind was only requested as well, matching onStart, and resets both flags
		// so the next onStart binds again.
		if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        if (playlistManagerReceiver != null) {
        	broadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after the activity returns.
        trackTitleView = null;
        seekBar = null;

		stopRefreshAnimation();
	}

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request, and onCreateOptionsMenu starts the spinner when the item appears.
     */
    private void startRefreshAnimation() {
    	if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	    	refreshAnimating = false;
		} else {
	    	refreshAnimating = true;
		}
    }
    
    private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
    }
	
    /* Toolbar */

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A titleColor of -1 means no toolbar color is given; the controls background is then left
	 * unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int paletteColor) {
		if (titleColor != -1) {
			toolbarColor = titleColor;
			LinearLayout topLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (topLayout != null) {
				topLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(paletteColor);
	}
	
	/**
	 * With -1, the text color comes from the toolbar theme when one is set; otherwise the current
	 * textColor stays. tintColor is derived from the theme as well. The play, pause and stop icons
	 * and the title and time texts are all colored with textColor.
	 */
	private void applyToolbarColors(int titleColor) {
		if (titleColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				titleColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				this.textColor = titleColor;
			}
		} else {
			this.textColor = titleColor;
		}
		this.tintColor = this.textColor;
		
		// Theme style may override the compiled one
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.tintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.textColor);
		}
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView songTitleView = (TextView)findViewById(R.id.track_title);
		if (songTitleView != null) {
			songTitleView.setTextColor(this.textColor);
		}
		
		TextView positionOrCountdownView = (TextView)findViewById(R.id.time_current);
		if (positionOrCountdownView != null) {
			positionOrCountdownView.setTextColor(this.textColor);
		}
		
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private static String fireAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}
}
