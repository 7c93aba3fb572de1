/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * cached copies of tracks managed through a bound AudioCacheService. The playlist is either built
 * straight from resource arrays in onCreate or loaded and expanded by the
 * Radio104136_PlaylistManager service. Its results come back as local broadcasts to
 * PlaylistManagerReceiver, and playback events come back to AudioServiceReceiver. Both services
 * are bound and all receivers registered in onStart, then released in onStop. The shared state is
 * the playlist field, which may become the very instance the service holds, and the
 * pendingPermissionCode/pendingTrackIndex pair, which carries a ringtone request across confirm
 * dialogs, the system settings screen and the permission callback.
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
 * Serves as the click listener for the play, pause, stop, prev, next and mode indicator views, and
 * as the item-click and context-menu listener for the PlaylistAdapter rows.
 */
public class Radio104136 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Starts or resumes setting a track as ringtone, notification or alarm sound; type 1, 2 and 3
	 * map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The same type
	 * doubles as the permission request code, so cases 1 to 3 in onRequestPermissionsResult pick
	 * the matching sound type. With storage permission already granted the work is done at once,
	 * e.g. type 2 and track 5 call setRingtoneFromTrack(5, TYPE_NOTIFICATION).
	 */
	private void requestSetRingtone( int type, int trackIndex )
	{
		// The pending pair is stored before any dialog or permission request, because the answer
		// arrives later in a listener or callback that has only these fields to go on.
		pendingPermissionCode = type;
		pendingTrackIndex = trackIndex;
		int rc = ContextCompat.checkSelfPermission( Radio104136.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if (rc != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the user first sees a confirm
			// dialog; only its OK button goes on to the real permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale( Radio104136.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ))
			{
				showConfirmDialog
						(
								getString( R.string.file_save_permission_request ),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick( DialogInterface dialog, int which )
									{
										switch (which)
										{
											case Dialog.BUTTON_POSITIVE:
											{
												// The request code is read from the field at click
												// time, so it is whatever type the latest
												// requestSetRingtone stored.
												ActivityCompat.requestPermissions
														(
																Radio104136.this,
																new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
																pendingPermissionCode
														);
												break;
											}

											// Cancel, and any other button value, drop the pending
											// request so a later permission result cannot act on a
											// stale track index.
											case Dialog.BUTTON_NEGATIVE:
											default:
												pendingPermissionCode = -1;
												pendingTrackIndex = -1;
												break;
										}
									}
								},
								new DialogInterface.OnCancelListener()
								{
									// Dismissing with back or a touch outside never reaches the
									// click listener, so the cancel listener clears the pending
									// pair as well.
									@Override
									public void onCancel( DialogInterface dialogInterface )
									{
										pendingPermissionCode = -1;
										pendingTrackIndex = -1;
									}
								}
						);
			}
			else
				ActivityCompat.requestPermissions( Radio104136.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
		}
		else
		{
			// A type outside 1 to 3 matches no case and sets nothing, but the pending pair is
			// still cleared below.
			switch (type)
			{
				case 1: setRingtoneFromTrack( trackIndex, RingtoneManager.TYPE_RINGTONE ); break;
				case 2: setRingtoneFromTrack( trackIndex, RingtoneManager.TYPE_NOTIFICATION ); break;
				case 3: setRingtoneFromTrack( trackIndex, RingtoneManager.TYPE_ALARM ); break;
			}

			// Clearing here marks the request as finished, which is what onActivityResult tests
			// before re-entering this method.
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing how old a saved
	 * copy may be. onCreate passes 86400000 ms (24 hours) or 0, and onRestart passes 86400000. The
	 * outcome is handled in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad( long maxAgeMilliSecs )
	{
		Intent intent = new Intent
			(
				"net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.action.LOAD",
				null,
				this,
				Radio104136_PlaylistManager.class
			);

		// The same file name is used by savePlaylist and expandPlaylist, so load, save and expand
		// all work on one file.
		intent.putExtra( "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104136_playlist.json" );
		intent.putExtra( "net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs );

		startService( intent );
	}

	private static boolean initialized = true;
	/**
	 * One checker held in a static field, so every instance of this activity shares it;
	 * isParentReachable asks it about the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource, not from code.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected void setContentView()
	{
		// Inflates audio_main; onCreate later looks up music_controls, recycler and
		// contentAdLayout in it, so those ids must exist in that layout.
		setContentView( R.layout.audio_main );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio104136_activity_title );
	}

	/**
	 * Both buttons share one click listener, so the listener must tell them apart by the which
	 * argument; the cancel listener covers dismissals that press no button.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
	{
		new android.support.v7.app.AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, clickListener )
			.setNegativeButton( android.R.string.cancel, clickListener )
			.setOnCancelListener( cancelListener )
			.create()
			.show();
	}

	/**
	 * Used when the app may not write system settings: a confirm dialog explains why, and OK opens
	 * the system screen for this package. The pending pair keeps the ringtone type and track so
	 * onActivityResult can continue once the user returns.
	 */
	private void requestWriteSettings( final int ringtoneType, int trackIndex )
	{
		pendingPermissionCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog
			(
				getString( R.string.write_settings_permission_request ),
				// ok/cancel
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
							{
								// The intent data names this package, so the settings screen opens
								// on this app's own switch.
								Intent granting = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
								granting.setData( Uri.parse( "package:net.mivorio.dev260045.app472738" ) );
								// Request code 50 must match the case in onActivityResult, which
								// resumes the ringtone request.
								startActivityForResult( granting, 50 );
								break;
							}

							// Any button other than OK counts as cancel and drops the pending
							// request.
							default:
								// cancel
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				// on cancel listener
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				}
			);
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// The result code is ignored; canWriteSettings is checked again because the user may leave
		// the settings screen by back without a result that means anything.
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					// Re-entering requestSetRingtone goes on to the storage permission step, so
					// granting write settings alone does not set the sound.
					if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
						requestSetRingtone( pendingPermissionCode, pendingTrackIndex );
				}
				else
				{
					// If the user came back without granting the switch, the request is abandoned
					// rather than kept for a later return.
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		// super runs for every request code, including 50 after it is handled here.
		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * -1 means not set yet; onCreate fills it from AppInfo.getAppNameResId, and the share
	 * fallbacks pass it to AppInfo.getAppName.
	 */
	int themeColor = -1;
	/**
	 * -1 in either pending field means no ringtone request is in flight; every path sets or clears
	 * both together.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed in onStart from PodcastPreferences.getPlayerType each time the activity becomes
	 * visible.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and reused for every message after that.
	 */
	private Toast toast = null;
	/**
	 * Starts as white with alpha 0xDF (223 of 255); applyToolbarTheme replaces it with the toolbar
	 * theme's text color or the swatch color.
	 */
	private int baseColor = 0xDFFFFFFF;
	private int resolvedColor = 0xDFFFFFFF;
	/**
	 * Set from onToolbarSwatchReady and painted on the music_controls view.
	 */
	private int controlsBackgroundColor;
	/**
	 * Obtained in onCreate; the three receivers are registered with it in onStart and unregistered
	 * in onStop, so they only hear broadcasts sent inside this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Request codes 1 to 3 come from requestSetRingtone, where the type was used as the code. Only
	 * the first result is checked because a single permission is requested. An empty result array,
	 * which occurs when the request is interrupted, is treated as denied and does nothing.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// The pending pair is cleared after every result, including codes passed on to super.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override // android.view.View.OnClickListener
	public void onClick( View v )
	{
		// A null view is ignored rather than dispatched by id.
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play)
		{
			// Play is ignored until the service is connected, since the action names come from the
			// service object.
			if (audioService != null)
			{
				// The playlist is handed to the service before the start intent so the service
				// plays this list at the index given below.
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				Intent startIntent = new Intent
					(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
				// A null playlist falls back to index 0.
				startIntent.putExtra( "net.mivorio.dev260045.app472738.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				startIntent.putExtra( "net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3 );
				startService( startIntent );
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent
					(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					);
				startService( pauseIntent );
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent
					(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
				startService( stopIntent );
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist, prev goes to the service. Otherwise only the
			// local cursor moves and the list is redrawn so the highlighted row follows, without
			// starting playback.
			if (isPlaylistPlaying())
			{
				Intent prevIntent = new Intent
					(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()
					);
				startService( prevIntent );
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if (id == R.id.next)
		{
			// Same split as prev: the service skips when it holds this playlist, otherwise only
			// the local cursor advances with reason MANUAL.
			if (isPlaylistPlaying())
			{
				Intent nextIntent = new Intent
					(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()
					);
				startService( nextIntent );
			}
			else
			{
				if (playlist != null)
				{
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle has two states; any mode other than SEQUENTIAL, including SHUFFLE, switches
			// back to SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			else
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or mode
			// counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;

				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;

				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
			}
		}
	}

	@Override // PlaylistAdapter.ContextMenuListener
	public void onCreateItemContextMenu( ContextMenu menu, int trackIndex )
	{
		// With no playlist or an index outside it, nothing is added and the menu stays empty.
		if (playlist != null &&	playlist.isValidIndex( trackIndex ))
		{
			AudioItem item = playlist.getItem( trackIndex );
			// Track info is offered only when the row has an item; otherwise just a generic header
			// is set.
			if (item != null)
			{
				menu.setHeaderTitle( item.title );
				menu.add( 6, trackIndex, 0, R.string.audio_context_menu_track_info );
			}
			else
				menu.setHeaderTitle( R.string.audio_context_menu_title );

			// The ringtone entry also needs telephony, because setRingtoneFromTrack refuses
			// ringtones on devices without a phone type.
			if (ringtoneAllowed && hasTelephony())
				menu.add( 1, trackIndex, 0, R.string.audio_context_menu_ringtone );

			if (notificationAllowed)
				menu.add( 2, trackIndex, 0, R.string.audio_context_menu_notification_sound );

			if (alarmAllowed)
				menu.add( 3, trackIndex, 0, R.string.audio_context_menu_alarm_sound );

			if (shareMenuAllowed)
				menu.add( 4, trackIndex, 0, R.string.audio_context_menu_share );
		}
	}

	/**
	 * The item id carries the track index and the group id carries the action. Groups 1 to 3 match
	 * the ringtone type codes, 4 is share, 6 is track info, and 11 to 19 are cache and playback
	 * actions. These must stay in step with the ids added in onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// Item ids of -1 do not come from the playlist menu built above, so they are left to the
		// base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected( item );

		int groupId = item.getGroupId();
		// gettingTrackInfoItem must be set before showDialog(3), because onPrepareDialog reads it
		// to start the info task. The group returns true even when there is no playlist or track.
		if (groupId == 6)
		{
			// track info
			if (playlist != null)
			{
				AudioItem track = playlist.getItem( trackIndex );
				if (track != null)
				{
					track.type.isLiveStream();
					gettingTrackInfoItem = track;
					showDialog( 3 );
				}
			}
			return true;
		}

		switch (groupId)
		{
			case 1:
				if (ringtoneAllowed)
				{
					// The type code 1, 2 or 3 follows the request through both paths: straight to
					// requestSetRingtone, or via the settings screen and onActivityResult first.
					if (canWriteSettings())
						requestSetRingtone( 1, trackIndex );
					else
						requestWriteSettings( 1, trackIndex );
					return true;
				}
				// A disabled ringtone, notification or alarm entry breaks out and still reports
				// the item as handled at the end.
				break;

			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						requestSetRingtone( 2, trackIndex );
					else
						requestWriteSettings( 2, trackIndex );
					return true;
				}
				break;

			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						requestSetRingtone( 3, trackIndex );
					else
						requestWriteSettings( 3, trackIndex );
					return true;
				}
				break;

			case 4:
				if (shareMenuAllowed)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem( trackIndex );
						if (track != null)
						{
							// The share text lists title, composer, artist, album and link; the
							// app name stands in if the text comes back empty.
							String msg = buildTrackText( track );
							if (msg.length() == 0)
								msg = getString( R.string.listening_to, AppInfo.getAppName( this, themeColor ) );
							sendIntent = new Intent( Intent.ACTION_SEND );
							sendIntent.setType( "text/plain" );
							sendIntent.putExtra( Intent.EXTRA_TEXT, msg );
						}
						else
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					}
					else
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

					if (sendIntent != null)
					{
						startActivity( sendIntent );
						return true;
					}
				}
				break;

			case 11:
				// download, then play
				if (playlist != null)
				{
					AudioItem track = playlist.getItem( trackIndex );
					// Live streams and items that are not downloadable fall through to break, so
					// nothing is downloaded but the menu still reports handled.
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// A fresh request code per PendingIntent keeps this play intent from
						// matching an earlier one, since PendingIntents with equal intents and
						// request codes are the same token.
						int requestCode = RequestCodes.next();
						String title = track.title;
						Intent playIntent = new Intent( "net.mivorio.dev260045.app472738.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "net.mivorio.dev260045.app472738.extra.TRACK_INDEX", trackIndex );
						playIntent.putExtra( "net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3 );
						if (playlist != null)
							playIntent.putExtra( "net.mivorio.dev260045.app472738.extra.PLAYLIST_ID", playlist.id );
						// The extras tell the audio service which playlist and manager to use once
						// the download finishes, because the activity may be gone by then.
						playIntent.putExtra( "net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX", Radio104136_PlaylistManager.getActionPrefix() );
						if (title != null && !title.isEmpty())
							playIntent.putExtra( "net.mivorio.dev260045.app472738.extra.TITLE", title );
						Intent loadIntent = Radio104136_PlaylistManager.createLoadIntent( this, "Radio104136_playlist.json" );
						// A separate LOAD intent for the manager, wrapped with its own fresh
						// request code, travels inside the play intent.
						playIntent.putExtra( "net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
						PendingIntent playPendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
						if (playPendingIntent == null)
						{
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							return true;
						}

						// The bound cache service is asked directly; otherwise the same download
						// is sent as a DOWNLOAD intent with the uri and the autoplay intent.
						if (audioCacheService != null)
							audioCacheService.startDownload( track.uri, false, true, playPendingIntent );
						else
						{
							Intent downloadIntent = new Intent( "net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							downloadIntent.putExtra( "net.mivorio.dev260045.app472738.extra.FROM_URI", track.uri );
							downloadIntent.putExtra( "net.mivorio.dev260045.app472738.extra.AUTOPLAY", true );
							downloadIntent.putExtra( "net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", playPendingIntent );
							startService( downloadIntent );
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;

			case 12:
				// download only
				if (playlist != null)
				{
					AudioItem track = playlist.getItem( trackIndex );
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							// Download only: the bound service is used when present, otherwise a
							// DOWNLOAD intent with AUTOPLAY false.
							audioCacheService.download( track.uri );
							return true;
						}
						Intent downloadIntent = new Intent( "net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
						downloadIntent.putExtra( "net.mivorio.dev260045.app472738.extra.FROM_URI", track.uri );
						downloadIntent.putExtra( "net.mivorio.dev260045.app472738.extra.AUTOPLAY", false );
						startService( downloadIntent );
						return true;
					}
				}
				break;

			case 13:
				// Cancelling a download has no intent form, so it needs the bound cache service
				// and does nothing without it.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem( trackIndex );
					if (track != null)
					{
						audioCacheService.cancelDownload( track.uri );
						return true;
					}
				}
				break;

			case 14:
			// Groups 14 and 15 both just play the chosen track.
			case 15:
				playTrack( trackIndex );
				getEventPrefix();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// Pause is sent only when the service holds this playlist and the chosen row is
				// its current track, so pausing a row does not touch other playback.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ))
				{
					audioService.playerType = 3;
					// Auto-start is turned off before the pause intent is sent.
					audioService.setAutoStart( false );
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
					return true;
				}
				break;

			case 17:
				// Stop uses the same guard as pause: this playlist, current track only.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ))
				{
					audioService.playerType = 3;
					audioService.setAutoStart( false );
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
					return true;
				}
				break;

			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// For the track the service is on, playback is reset and its stored progress
					// cleared; for any other track only the stored progress for its url is set to
					// 0.
					if (playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ))
					{
						audioService.playerType = 3;
						audioService.setAutoStart( false );
						audioService.resetPlayback();
						if (audioCacheService != null)
							audioCacheService.setProgress( playlist.getUrl( trackIndex ), 0 );
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress( playlist.getUrl( trackIndex ), 0 );
						changed = true;
					}

					// The list is redrawn so the cleared progress shows; with no adapter the case
					// still ends by reporting handled.
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem( trackIndex );
					if (track != null)
					{
						// Deleting the cached file uses the bound service when present, otherwise
						// a DELETE intent with the uri.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile( track.uri );
							return true;
						}
						Intent deleteIntent = new Intent( "net.mivorio.dev260045.app472738.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
						deleteIntent.putExtra( "net.mivorio.dev260045.app472738.extra.FROM_URI", track.uri );
						startService( deleteIntent );
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected( item );
		}

		// Every known group ends here or returns earlier, so the method reports handled even when
		// the action was skipped.
		return true;
	}

	/**
	 * The control buttons are looked up lazily and cached.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private void updatePlaybackButtons( boolean active )
	{
		// Pause shows only when asked and the service holds this playlist; e.g. while another
		// playlist plays, play is shown and pause hidden.
		active = active && isPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton)findViewById( R.id.play );
		if (playButton != null)
		{
			if (active)
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if (pauseButton != null)
		{
			if (active)
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	private void showToast( String msg )
	{
		// A null or empty message shows nothing, which is how the options menu changes the modes
		// without a toast.
		if (msg != null && msg.length() > 0)
		{
			// toast
			if (toast == null)
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if (toast != null)
			{
				toast.setText( msg );
				toast.show();
			}
		}
	}

	private void setRepeatMode( Playlist.RepeatMode mode, String msg )
	{
		// The mode goes to the service, to the local playlist and to preferences, so all three
		// agree.
		if (audioService != null)
			audioService.setRepeatMode( mode );

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit(); // get editor for preferences
			if (editor != null)
			{
				// Stored as the enum name under REPEAT_MODE in the audio preferences file.
				editor.putString( "REPEAT_MODE", mode.name() ); // put repeat mode in preferences
				// commit writes synchronously on the calling thread.
				editor.commit(); // save changes in preferences
			}
		}

		// show toast?
		showToast( msg );
	}

	private void setPlaylistMode( Playlist.ShuffleMode mode, String msg )
	{
		// Both the local playlist and the service's playlist get the mode, since the two may be
		// different objects.
		if (playlist != null)
			playlist.shuffleMode = mode;

		if (audioService != null)
		{
			// The local variable shadows the playlist field, so this block changes only the
			// service's list.
			Playlist playlist = audioService.getPlaylist();
			if (playlist != null)
				playlist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit(); // get editor for preferences
			if (editor != null)
			{
				// Stored as the enum name under PLAYLIST_MODE, which getPlaylistMode reads back.
				editor.putString( "PLAYLIST_MODE", mode.name() ); // put playlist mode in preferences
				editor.commit(); // save changes in preferences
			}
		}

		// show toast?
		showToast( msg );
	}

	/**
	 * These flags are checked both when the context menu is built and when an entry is handled.
	 */
	private boolean shareMenuAllowed = true;

	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;

	/**
	 * The list shown in the recycler. It may be swapped for the service's own instance in
	 * onServiceConnected or for the manager's loaded list in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio104136.CacheSyncTask cacheSyncTask;

	/**
	 * Each receiver field is non-null only while registered; onStart creates and registers it if
	 * null, and onStop unregisters and nulls it, so it is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals( action ))
				"net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals( action );
		}
	}

	/**
	 * Reacts to the playlist manager's results; the playlist objects come from static
	 * Radio104136_PlaylistManager fields, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ))
			{
				// assign is computed before the playlist field is replaced, so it compares the
				// service's list with the old playlist. It is true when the service has none or
				// has the same playlist, so playback of a different playlist is left alone.
				boolean assign = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));
				// A loaded playlist always starts with repeat OFF, while shuffle comes from the
				// stored preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio104136_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order: the service gets the new list first, keeping its current track, then
					// the adapter is rebuilt and the list written back to the file.
					updateServicePlaylist( playlist );

					updateTrackList();

					savePlaylist();

					if (assign)
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}

					updatePlaybackState();

					// blink the time while paused
					if (audioService != null && isPlaylistPlaying() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ))
				expandPlaylist();
			else if ("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ))
			{
				// Handled like a loaded playlist but not saved here, since the expand request
				// asked the manager to save afterwards; the spinner stops even if no playlist came
				// back.
				boolean assign = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio104136_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist( playlist );

					updateTrackList();

					if (assign)
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			}
			else if ("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ))
			{
				// ignore
			}
			else if ("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.broadcast.ERROR".equals( action ))
			{
				String statusText = intent.getStringExtra( "net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS" );
				if (statusText != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf( statusText );
					switch (status)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						// Only an expand failure stops the spinner, since only expandPlaylist
						// starts it.
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	// hands the new playlist to the service, keeping its current track where possible
	private void updateServicePlaylist( Playlist newPlaylist )
	{
		// If the service has no playlist, the new one is simply set; the search below runs only
		// when the service already holds one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// Note that callers pass the playlist field itself, so this compares the service's
				// list with the new one. When they are not equal and have a different identity,
				// the method returns without giving the service anything.
				if (!servicePlaylist.isEqualTo( playlist ))
				{
					if (!servicePlaylist.isSamePlaylist( newPlaylist ))
						return;

					int findIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the item the
					// service is playing. Otherwise the item is looked up in the new list, first
					// as an item, then by uri. E.g. the service plays an item now at index 7 of
					// the new list, so the new list's index becomes 7.
					if (findIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( findIndex ), audioService.getCurrentItem() ))
					{
						// look the current track up by item, then by uri
						AudioItem searchTrack = audioService.getCurrentItem();
						if (searchTrack != null)
						{
							findIndex = newPlaylist.indexOf( searchTrack );
							if (findIndex == -1)
								findIndex = newPlaylist.indexOfUri( searchTrack.uri );
						}
						else
							findIndex = -1;
					}

					// A failed search (-1) leaves the new list's current index as it was.
					if (newPlaylist.isValidIndex( findIndex ))
						newPlaylist.setCurrentIndex( findIndex );
				}
				// The player state is copied so the new list reports the same state that
				// savePlayerState stores.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	private AudioCacheService audioCacheService;

	/**
	 * On connection the service object is read from the binder's reference, the UI is refreshed,
	 * and the playlists are reconciled. If the service already holds a non-empty copy of the same
	 * playlist, the activity adopts that instance; otherwise the activity's list is pushed in. A
	 * queued auto-play then runs. All of this waits for a non-null playlist; if it is still
	 * loading, updateTrackList runs the auto-play later.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder binder )
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)(serviceBinder.serviceRef.get());
			serviceBound = true;

			updatePlaybackState();

			// blink the time if we arrive while it's paused
			if (audioService != null && isPlaylistPlaying() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (playlist.isSamePlaylist( servicePlaylist ))
						{
							playlist = servicePlaylist; // set activity's playlist to service's playlist

							// need to set player type before starting service
							audioService.playerType = 3;

							// Auto-start is turned off in both branches before any playTrack
							// below.
							audioService.setAutoStart( false );

							// notify adapter that data set has changed
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist( servicePlaylist );
						}
					}
					else
					{
						// plonk our playlist into the service
						audioService.setPlaylist( playlist );

						// need to set player type before starting service
						audioService.playerType = 3;

						audioService.setAutoStart( false );
					}

					// A track index from the launching intent wins over the generic
					// pendingAutoPlay, which plays index 0; both flags are cleared once used.
					if (autoPlayTrack >= 0)
					{
						playTrack( autoPlayTrack );
						autoPlayTrack = -1;
						pendingAutoPlay = false;
					}
					else if (pendingAutoPlay)
					{
						playTrack( 0 );
						pendingAutoPlay = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			// Only the flag is cleared; audioService still refers to the old object until
			// onDestroy nulls it.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service first selects the shared audio_cache.dat and then is given
	 * this activity's own cache file name through mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder binder )
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)(serviceBinder.serviceRef.get());
			cacheBound = true;

			audioCacheService.selectFile( "audio_cache.dat" );
			audioCacheService.mergeAndDelete( "Radio104136_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			cacheBound = false;
			// pendingLoader is dropped with the connection.
			pendingLoader = null;
		}
	};

	/**
	 * Besides the connection callbacks, onStart sets this from bindService's return value, so a
	 * failed bind leaves it false.
	 */
	private boolean cacheBound;

	/**
	 * seekBar, currentTimeView and trackTitleView are looked up lazily; onStop nulls seekBar and
	 * trackTitleView so they are fetched again from the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private AudioService audioService;
	/**
	 * Mirrors the last text passed to setTrackTitle and is kept in the saved instance state.
	 */
	private String statusText;
	private boolean playlistExpandable;
	private boolean configRetained;
	private boolean serviceBound = false;
	/**
	 * True between bindService and connection or onStop, so onStart does not bind a second time
	 * while a bind is in progress.
	 */
	private boolean serviceBinding = false;

	/**
	 * True while dialog 2 is up; it is saved across recreation and shortens the playlist max age
	 * in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * needRefresh keeps the refresh menu item; refreshSpinning records a spinner request made
	 * before the menu exists.
	 */
	private boolean needRefresh;
	private boolean refreshSpinning;
	private MenuItem refreshItem;
	/**
	 * The track whose info is being fetched; onPrepareDialog(3) reads it to start the task, and it
	 * is saved in the instance state.
	 */
	AudioItem gettingTrackInfoItem;
	private View trackInfoView;
	String trackInfoTitle;
	/**
	 * Compared by isDifferentFromLastHtml; volatile makes a write from any thread visible to the
	 * UI thread.
	 */
	volatile String lastBadHtml;
	TrackInfoTask infoTask;
	private CacheHelper pendingLoader;

	/**
	 * Created with the thread that builds the activity, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private static String getEventPrefix()
	{
		// Lower-casing "Radio" gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Flipped by the blinker runnable on each run to alternate the time view's visibility.
	 */
	private boolean blinkVisible = false;

	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means no auto-play; onCreate fills it from the launching intent's "AutoPlayTrack" extra
	 * on a fresh start only.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When set, index 0 is played once both service and playlist are ready; onCreate resets it to
	 * false.
	 */
	private boolean pendingAutoPlay;

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// only react while our playlist is the one in the service
			if (!isPlaylistPlaying())
				return;

			if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals( action ))
			{
				String stateText = intent.getStringExtra( "net.mivorio.dev260045.app472738.extra.STATE" );
				intent.getIntExtra( "net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0 );

				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateText );
				switch (state)
				{
					default:
						break;

					case Preparing:
						if (audioService != null)
							setTrackTitle( audioService.getNowPlayingText() );
						updatePlaybackButtons( true );
						// The blinker may have left the time invisible, so stopping it is paired
						// with forcing the view visible.
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
						if (seekBar != null)
							seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
						break;

					case Playing:
					{
						updatePlaybackState();
						updatePlaybackButtons( true );
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
						break;
					}

					case Paused:
						updatePlaybackButtons( false );
						if (blinker != null)
							blinker.start();
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById( R.id.seekbar );
						if (seekBar != null)
							seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
						updatePlaybackButtons( false );
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
						// The title is cleared on stop unless it already reads no_track, so an old
						// track name does not linger.
						if (statusText != null &&
							!statusText.equals( getString( R.string.no_track ) ))
							setTrackTitle( "" );
						break;
				}

				// Every state change redraws the list so the row icons follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals( action ))
			{
				if (seekBar != null)
				{
					// The position arrives in milliseconds and is used both as seek bar progress
					// and, through TimeFormatter, as the time text.
					int msecs = intent.getIntExtra( "net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( msecs );
					setCurrentTimeText( TimeFormatter.format( msecs ) );
				}
				else
				{
					int msecs = intent.getIntExtra( "net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0 );
					setCurrentTimeText( TimeFormatter.format( msecs ) );
				}
			}
			else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
			{
				String title = intent.getStringExtra( "net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT" );
				// An empty title becomes no_track. While stopped, a real title is replaced by an
				// empty string unless the current text is no_track.
				if (title == null || title.length() == 0)
					title = getString( R.string.no_track );
				else
				if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals( getString( R.string.no_track ) ))
					title = "";

				setTrackTitle( title );
			}
			else if (!"net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals( action ) &&
				"net.mivorio.dev260045.app472738.broadcast.ERROR".equals( action ))
			{
				String error = intent.getStringExtra( "net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE" );
				if (error != null)
				{
					setTrackTitle( error );
				}
			}
		}
	}

	/**
	 * The trackInfo fields hold the text that onPrepareDialog puts into dialog 2;
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;

	/**
	 * Checks each playlist item's cache record against the files on disk and the service's state,
	 * off the UI thread. It returns whether any record changed so onPostExecute can redraw. The
	 * activity field must be set before execute, and the loops stop early once the task is
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio104136 activity;

		@Override
		protected Object doInBackground( Object[] params )
		{
			Radio104136 activity = this.activity;
			boolean dataChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// A file counts as present only when caching is enabled; with caching off, saved
				// items lose their saved flag and DOWNLOADED items go back to NONE.
				boolean stream = CachePreferences.isCacheEnabled();
				boolean download = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// When the service holds a different playlist, currentTrack is an empty item,
					// so no row counts as current.
					boolean assign = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );

					AudioItem currentTrack = assign ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem( i );
						if (item == null)
							continue;

						String fromUri = item.uri;
						boolean currentItem = item.isSameAs( currentTrack );
						// make sure cached items have the right status
						if (activity.audioCacheService.contains( fromUri ))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem( fromUri );
							// A saved record whose file is gone loses its saved flag.
							if (cacheItem.saved)
							{
								boolean exists = false;
								if (stream && activity.audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String path = activity.audioCacheService.getCachedPath( cacheItem.fileName );
									if (new File( path ).exists())
										exists = true;
								}
								if (!exists)
								{
									activity.audioCacheService.setSaved( fromUri, false );
									dataChanged = true;
								}
							}
							else
							{
								// A DOWNLOADED record that is not saved becomes saved if its file
								// exists, or NONE if not; both count as a change.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = false;
									if (stream && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String path = activity.audioCacheService.getCachedPath( cacheItem.fileName );
										if (new File( path ).exists())
											exists = true;
									}
									if (exists)
										activity.audioCacheService.setSaved( fromUri, true );
									else
										activity.audioCacheService.setStatus
											(
												fromUri,
												CacheItem.CacheState.NONE
											);

									dataChanged = true;
								}
							}

							// restart queued downloads, stop items left as playing or streaming
							CacheItem.CacheState status = cacheItem.state;
							// Queued downloads restart only with auto-download on, and only for
							// downloadable items that are not live streams.
							if (download && status == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.download( item.uri );
							}
							else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
							{
								// PLAYING or STREAMING left on any item except the service's
								// current one in this playlist is set to STOPPED.
								if (!assign || !currentItem)
								{
									activity.audioCacheService.setStatus
										(
											fromUri,
											CacheItem.CacheState.STOPPED
										);
									dataChanged = true;
								}
							}
						}

						// status of the track the service is on
						if (assign && currentItem)
						{
							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other state skips the change
							// flag.
							if (activity.audioService.isPlaying())
								activity.audioCacheService.setStatus
									(
										fromUri,
										activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING
									);
							else if (activity.audioService.isPaused())
								activity.audioCacheService.setStatus
									(
										fromUri,
										CacheItem.CacheState.PAUSED
									);
							else
								continue;
							dataChanged = true;
						}
					}
				}
				else
				{
					// Without a service, only the file checks run; the play-state fixes need the
					// service.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem( i );
						if (item == null)
							continue;

						String fromUri = item.uri;

						// make sure cached items have the right status
						if (activity.audioCacheService.contains( fromUri ))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem( fromUri );
							if (cacheItem.saved)
							{
								boolean exists = false;
								if (stream && activity.audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String path = activity.audioCacheService.getCachedPath( cacheItem.fileName );
									if (new File( path ).exists())
										exists = true;
								}
								// An unchanged saved record skips to the next item without marking
								// a change.
								if (exists)
									continue;

								activity.audioCacheService.setSaved( fromUri, false );
								dataChanged = true;
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								boolean exists = false;
								if (stream && activity.audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String path = activity.audioCacheService.getCachedPath( cacheItem.fileName );
									if (new File( path ).exists())
										exists = true;
								}
								if (exists)
									activity.audioCacheService.setSaved( fromUri, true );
								else
									activity.audioCacheService.setStatus
										(
											fromUri,
											CacheItem.CacheState.NONE
										);

								dataChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean( dataChanged );
		}

		@Override
		protected void onPostExecute( Object result )
		{
			Boolean dataChanged = (Boolean)result;
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && dataChanged)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Builds "title (composer, artist, album) uri" from whichever parts are non-empty and wraps it
	 * in the listening_to string. E.g. title T, artist A, album B, no composer gives "T (A, B)",
	 * plus " " and the uri when hasUrl. With no title, only the uri is used; a null item gives the
	 * wrapper around an empty string.
	 */
	private String buildTrackText( AudioItem item )
	{
		StringBuilder builder = new StringBuilder();
		if (item != null && item.title != null && item.title.length() > 0)
		{
			builder.append( item.title );

			boolean hasComposer = false;
			boolean hasArtist = false;
			boolean hasAlbum = false;
			if (item.composer != null && item.composer.length() > 0)
				hasComposer = true;
			if (item.artist != null && item.artist.length() > 0)
				hasArtist = true;
			if (item.album != null && item.album.length() > 0)
				hasAlbum = true;
			if (hasComposer || hasArtist || hasAlbum)
			{
				builder.append( " (" );
				if (hasComposer)
				{
					builder.append( item.composer );
					if (hasArtist)
						builder.append( ", " ).append( item.artist );
					if (hasAlbum)
						builder.append( ", " ).append( item.album );
				}
				else if (hasArtist)
				{
					builder.append( item.artist );
					if (hasAlbum)
						builder.append( ", " ).append( item.album );
				}
				else if (hasAlbum)
					builder.append( item.album );
				builder.append( ")" );
			}

			// The uri is added only when hasUrl says the item has one.
			if (item.hasUrl())
			{
				if (builder.length() > 0)
					builder.append( " " );

				builder.append( item.uri );
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0)
			builder.append( item.uri );

		return getString( R.string.listening_to, builder.toString() );
	}

	private boolean isDifferentFromLastHtml( String uri )
	{
		// False for a null uri or one equal to lastBadHtml; in onPrepareDialog a false result
		// makes a live stream skip the fetch.
		return uri != null && !uri.equals( lastBadHtml );
	}

	/**
	 * Called with fetched info. It clears the task and pending item at once, then on the UI thread
	 * swaps the progress dialog for the info dialog. removeDialog makes onCreateDialog build
	 * dialog 3 again next time instead of reusing the old one.
	 */
	void showTrackInfo( final AudioItem item, final StreamInfo info )
	{
		infoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( 3 );
					setTrackInfo( item, info );
					// A new info dialog starts scrolled to the top; only a recreation restores a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					isDifferentFromLastHtml( item.uri );
				}
			} );
		}
	}

	private void setTrackInfo( AudioItem item, StreamInfo info )
	{
		String shoutcast;
		// Stream info is used only when present and not the StreamInfo.empty() instance, compared
		// by reference.
		if (info != null && info != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty( "line.separator" );
			// The song title goes under the item title after a blank line, e.g. item X and song Y
			// give X, two line separators, then Y.
			trackInfoTitle = info.getSongTitle().length() > 0 ?
				item.title + lineSeparator + lineSeparator + info.getSongTitle() :
				item.title;
			// The stream block lists status, current and unique listeners, peak, max and bitrate,
			// one per line; a status of 0 reads as offline.
			shoutcast = new StringBuilder()
				.append( getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) )
				.append( lineSeparator )
				.append( getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) )
				.append( lineSeparator )
				.append( getString( R.string.metadata_peak_listeners, info.peakListeners ) )
				.append( lineSeparator )
				.append( getString( R.string.metadata_max_listeners, info.maxListeners ) )
				.append( lineSeparator )
				.append( getString( R.string.metadata_bitrate, info.bitrate ) )
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are emptied here, so those sections are hidden in dialog 2.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void setCurrentTimeText( String text )
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById( R.id.time_current );
		if (currentTimeView != null)
			currentTimeView.setText( text );
	}

	private void setTrackTitle( String title )
	{
		// statusText is stored even when the view is not found, so the Stopped handling and the
		// saved state still see it.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById( R.id.track_title );
		if (trackTitleView != null)
			trackTitleView.setText( title );
	}

	private boolean hasTelephony()
	{
		// Telephony is assumed when the TelephonyManager cannot be obtained; only PHONE_TYPE_NONE
		// counts as no phone.
		boolean telephony = true;
		TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			telephony = false;
		return telephony;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * a phone for the ringtone type. Each failed check shows a toast. Otherwise SetRingtoneService
	 * gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtoneFromTrack( int trackIndex, int ringtoneType )
	{
		if ((Environment.MEDIA_MOUNTED).equals( Environment.getExternalStorageState() ))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex( trackIndex ))
					item = playlist.getItem( trackIndex );

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText
							(
								this,
								getString
									(
										R.string.unable_to_set_live_stream,
										ringtoneTypeName( ringtoneType )
									),
								Toast.LENGTH_LONG
							)
						.show();
					}
					else
					{
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						else
						{
							Intent commandIntent = new Intent
								(
									this,
									SetRingtoneService.class
								);
							commandIntent.putExtra( "net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", item );
							commandIntent.putExtra( "net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							commandIntent.putExtra( "net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
							startService( commandIntent );
						}
					}
				}
				else
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
		else
		{
			Toast.makeText
				(
					this,
					getString
						(
							R.string.unable_to_set_no_external_storage,
							ringtoneTypeName( ringtoneType )
						),
					Toast.LENGTH_LONG
				)
			.show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label and throws for any other value; every call here
	 * passes one of the three RingtoneManager constants.
	 */
	private String ringtoneTypeName( int type )
	{
		int textId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}

		return getString( textId );
	}

	protected RecyclerView recyclerView;

	/**
	 * Stores an empty playlist shell with the same path, source, modes and id as the list onCreate
	 * builds, then asks the manager to fill it from the four resource arrays. The result arrives
	 * as PLAYLIST_EXPANDED, and the file is saved afterwards because SAVE_AFTER_EXPANDING is true.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent
			(
				"net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio104136_PlaylistManager.class
			);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.path = "Radio104136/radio_playlist_472738_260045_104136";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// The shell goes through a static setter rather than the intent, so it must be set before
		// startService.
		Radio104136_PlaylistManager.setLoadedPlaylist( builder.build() );
		intent.putExtra( "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", R.array.Radio104136_track_files );
		intent.putExtra( "net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio104136_track_titles );
		intent.putExtra( "net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio104136_track_descriptions );
		intent.putExtra( "net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio104136_track_types );
		intent.putExtra( "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104136_playlist.json" );
		intent.putExtra( "net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );

		// The spinner runs until PlaylistManagerReceiver sees EXPANDED or an expand error.
		startRefreshSpinner();
	}

	private void updateTrackList()
	{
		// onCreate has already assigned recyclerView before calling this, so a null here means the
		// views are not there.
		if (recyclerView == null) // activity destroyed
			return;

		// The adapter is created once; later calls only swap its playlist so the scroll position
		// and view holders stay.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio104136 ) );
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist( playlist );
		}

		// restore play list position
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if (prefs != null)
		{
			// get index of first row on screen
			int index = prefs.getInt( "listIndex", 0 );
			if (layoutManager != null)
				layoutManager.scrollToPosition( index );
		}

		if (playlist != null && audioService != null)
		{
			boolean assign = false;
			if (autoPlayTrack >= 0)
			{
				assign = playlist.isSamePlaylist( audioService.getPlaylist() );

				// Parsed as isStopped() || (isPaused() && !assign): a stopped service plays, and a
				// paused one plays only when it holds a different playlist. Either way the
				// auto-play request is used up.
				if (audioService.isStopped() || audioService.isPaused() && !assign)
					playTrack( autoPlayTrack );
				autoPlayTrack = -1;

				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay)
			{
				assign = playlist.isSamePlaylist( audioService.getPlaylist() );

				if (audioService.isStopped() || audioService.isPaused() && !assign)
					playTrack( 0 );

				pendingAutoPlay = false;
			}
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// A named preferences file for audio settings, separate from the activity-private file
		// used by getPreferences.
		return getSharedPreferences( "net.mivorio.dev260045.app472738.AudioActivity", MODE_PRIVATE );
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		// A stored name that is not a ShuffleMode constant makes valueOf throw.
		String savedMode = prefs != null ? prefs.getString( "PLAYLIST_MODE", null ) : null;
		if (savedMode != null)
			mode = Playlist.ShuffleMode.valueOf( savedMode );
		// Without a stored mode, the local playlist's mode is used, then the service's, then
		// SEQUENTIAL.
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlayerState()
	{
		if (layoutManager == null)
			return;

		// NO_POSITION, when no row is fully visible, is stored as 0.
		int completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (completelyVisiblePosition == RecyclerView.NO_POSITION)
			// no item is
			completelyVisiblePosition = 0;

		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// save index of first completely visible row on screen
				editor.putInt( "listIndex", completelyVisiblePosition );
				// Player state and current index are stored only when a playlist exists.
				if (playlist != null)
				{
					editor.putString( "playerState", playlist.playerState.name() );
					editor.putInt( "currentTrack", playlist.getCurrentIndex() );
				}
				editor.commit();
			}
		}
	}

	private boolean isPlaylistPlaying()
	{
		// True when the service holds this playlist, whether or not it is actually playing.
		return (audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist( audioService.getPlaylist() ));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private int displayRotation = -1;

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before Android M, writing system settings needed no runtime grant, so the result stays
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite( this );
		return result;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Radio104136_activity_title );

		// The controls stub is replaced by radio_controls; with NO_ID the inflated layout keeps
		// its own root id, which onToolbarSwatchReady later looks up as music_controls.
		ViewStub controls = (ViewStub)findViewById( R.id.music_controls );
		if (controls != null)
		{
			controls.setLayoutResource( R.layout.radio_controls );
			controls.setInflatedId( View.NO_ID );
			if (controls.inflate() == null)
				controls.setVisibility( View.GONE );
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById( R.id.play );
		if (playButton != null)
			playButton.setOnClickListener( this );

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if (pauseButton != null)
			pauseButton.setOnClickListener( this );

		if (stopButton == null)
			stopButton = (ImageButton)findViewById( R.id.stop );
		if (stopButton != null)
			stopButton.setOnClickListener( this );

		// recyclerView and layoutManager are set here before any updateTrackList or playTrack call
		// needs them.
		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if (themeColor == -1)
			themeColor = AppInfo.getAppNameResId( this );

		// Here assign records that a track-info fetch was in progress when the activity was torn
		// down.
		boolean assign = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			// The "LastBad7Html" key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			gettingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if (gettingTrackInfoItem != null)
				assign = true;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if (statusText != null)
				setTrackTitle( statusText );

			refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );

			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not start the same
		// track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		pendingAutoPlay = false;

		// When the manager is idle, an expandable playlist is loaded from the saved file and a
		// plain one is built here from resources. When the manager is busy, its broadcast supplies
		// the playlist later.
		if (!Radio104136_PlaylistManager.isLoading( this ))
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio104136_track_types, R.array.Radio104136_track_files );
			if (playlistExpandable)
			{
				needRefresh = true;

				// 86400000 ms (24 hours) is used normally; 0 is passed when the activity was
				// recreated with track info shown or being fetched.
				long maxAgeMilliSecs = !showingTrackInfo && !assign ? 86400000 : 0;
				// see if we already have a saved playlist w/ date within the threshold
				startPlaylistLoad( maxAgeMilliSecs );
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.path = "Radio104136/radio_playlist_472738_260045_104136";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources( this,
					R.array.Radio104136_track_files,
					R.array.Radio104136_track_titles,
					R.array.Radio104136_track_descriptions,
					R.array.Radio104136_track_types );
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				updateTrackList();
			}
		}
		else
		{
			// On a fresh start during loading, expandability is computed to decide whether the
			// refresh item appears.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Radio104136_track_types, R.array.Radio104136_track_files );
				needRefresh = playlistExpandable;
			}

			if (Radio104136_PlaylistManager.isExpanding( this ))
				startRefreshSpinner();
		}

		// allow sound volume to be adjusted with buttons
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdHelper.loadAd( this, adLayout );

		Display display = ((WindowManager)getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 takes the control color from the toolbar theme until a swatch color arrives.
		applyToolbarTheme( -1 );
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch (id)
		{
			case 2:
				// trackInfoView is kept because onPrepareDialog fills it and onSaveInstanceState
				// reads its scroll offset.
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				return new android.support.v7.app.AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							// Both OK and cancel clear showingTrackInfo so the dialog is not
							// reopened after recreation.
							showingTrackInfo = false;
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							showingTrackInfo = false;
						}
					} )
					.create();

			case 3:
			{
				ProgressDialog progress = new ProgressDialog( this );
				progress.setMessage( getString( R.string.getting_track_info ) );
				progress.setIndeterminate( true );
				progress.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						// Cancelling the progress dialog cancels the running info task and removes
						// the dialog, so onCreateDialog builds a new one next time.
						if (infoTask != null)
						{
							infoTask.cancel( true );
							infoTask = null;
							gettingTrackInfoItem = null;
							removeDialog( 3 );
						}
					}
				} );
				return progress;
			}

			default:
				return super.onCreateDialog( id );
		}
	}

	private void startRefreshSpinner()
	{
		// are we ready for spinner?
		refreshSpinning = refreshItem == null;
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
		refreshSpinning = false;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate( R.menu.radio_list_options_menu, menu );

		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if (shareItem != null)
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if (shareItem != null)
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
			menu.removeItem( R.id.share );

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is started now.
		if (needRefresh)
		{
			refreshItem = menu.findItem( R.id.refresh );
			if (refreshSpinning)
				startRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		// Finishes through a base-class overload that takes the inflater and an extra false flag.
		return super.onCreateOptionsMenu( menuInflater, menu, false );
	}

	private boolean shareEnabled = true;

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdHelper.loadAd( this, adLayout );
	}

	@Override
	protected void onDestroy()
	{
		// The info task is cancelled before teardown and the service reference dropped, so late
		// callbacks find nothing to act on.
		if (infoTask != null)
		{
			infoTask.cancel( true );
			infoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;

		if (blinker != null)
		{
			// The blinker is stopped so it does not keep toggling the time view after destruction.
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				String msg = "";
				// While the service is active, the text is the now-playing title wrapped in
				// listening_to plus the item's link; e.g. title S with a url gives
				// listening_to(S), a space, then the uri. A title equal to no_track is dropped.
				if (audioService != null && audioService.isActive())
				{
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 &&
						!track.equals( getString( R.string.no_track ) ))
						track = getString( R.string.listening_to, track );
					else
						track = "";
					msg = track;
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null)
					{
						if (item1.hasUrl())
						{
							if (msg.length() > 0)
								msg += " ";
							msg += item1.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					msg = buildTrackText( playlist.getCurrentItem() );
				}
				// With neither, the app name fills in.
				if (msg.length() == 0)
					msg = getString( R.string.listening_to, AppInfo.getAppName( this, themeColor ) );
				Intent sendIntent = new Intent( Intent.ACTION_SEND );
				sendIntent.setType( "text/plain" );
				sendIntent.putExtra( Intent.EXTRA_TEXT, msg );
				startActivity( sendIntent );
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent
						(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
						);
					startService( stopIntent );
				}
				handled = true;
				break;
			}

			// The shuffle entries leave handled false, so the base class also sees them and its
			// answer is returned.
			case R.id.shuffle_mode_on:
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;

			// Repeat entries need a playlist; without one they are passed to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;

			case R.id.refresh:
				// Scroll position and state are saved before the playlist is rebuilt.
				savePlayerState();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
			{
				// Scrolls the current track to the top, but only while the service is active with
				// this playlist.
				if (isPlaylistPlaying() && audioService.isActive() && layoutManager != null)
					layoutManager.scrollToPositionWithOffset( playlist.getCurrentIndex(), 0 );
				else
					Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			}
		}

		// Unhandled items go to the base class and its result is returned.
		if (!handled)
		{
			if (super.onOptionsItemSelected( item ))
				return true;
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// State is saved on every pause so the scroll row survives the process being killed.
		savePlayerState();

		// Cleared on pause; onRetainCustomNonConfigurationInstance sets it again when the activity
		// is torn down for a configuration change.
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		// Dialog 2 is refilled on every show from the trackInfo fields; each section's heading,
		// line and text are hidden when its text is empty.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv = (TextView)trackInfoView.findViewById( R.id.title_text );
				if (tv != null)
				{
					// An empty title shows the track_has_no_title text instead.
					String text = getString( R.string.track_has_no_title );
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						text = trackInfoTitle;

					tv.setText( text );
				}

				View heading = trackInfoView.findViewById( R.id.artist_heading );
				View line = trackInfoView.findViewById( R.id.artist_line );
				tv = (TextView)trackInfoView.findViewById( R.id.artist_text );
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility( View.VISIBLE );
					if (line != null)
						line.setVisibility( View.VISIBLE );
					if (tv != null)
					{
						tv.setText( trackInfoArtist );
						tv.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility( View.GONE );
					if (line != null)
						line.setVisibility( View.GONE );
					if (tv != null)
						tv.setVisibility( View.GONE );
				}

				heading = trackInfoView.findViewById( R.id.album_heading );
				line = trackInfoView.findViewById( R.id.album_line );
				tv = (TextView)trackInfoView.findViewById( R.id.album_text );
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility( View.VISIBLE );
					if (line != null)
						line.setVisibility( View.VISIBLE );
					if (tv != null)
					{
						tv.setText( trackInfoAlbum );
						tv.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility( View.GONE );
					if (line != null)
						line.setVisibility( View.GONE );
					if (tv != null)
						tv.setVisibility( View.GONE );
				}

				heading = trackInfoView.findViewById( R.id.year_heading );
				line = trackInfoView.findViewById( R.id.year_line );
				tv = (TextView)trackInfoView.findViewById( R.id.year_text );
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility( View.VISIBLE );
					if (line != null)
						line.setVisibility( View.VISIBLE );
					if (tv != null)
					{
						tv.setText( trackInfoYear );
						tv.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility( View.GONE );
					if (line != null)
						line.setVisibility( View.GONE );
					if (tv != null)
						tv.setVisibility( View.GONE );
				}

				heading = trackInfoView.findViewById( R.id.shoutcast_heading );
				line = trackInfoView.findViewById( R.id.shoutcast_line );
				tv = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility( View.VISIBLE );
					if (line != null)
						line.setVisibility( View.VISIBLE );
					if (tv != null)
					{
						tv.setText( trackInfoShoutcast );
						tv.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility( View.GONE );
					if (line != null)
						line.setVisibility( View.GONE );
					if (tv != null)
						tv.setVisibility( View.GONE );
				}

				heading = trackInfoView.findViewById( R.id.description_heading );
				line = trackInfoView.findViewById( R.id.description_line );
				tv = (TextView)trackInfoView.findViewById( R.id.description_text );
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility( View.VISIBLE );
					if (line != null)
						line.setVisibility( View.VISIBLE );
					if (tv != null)
					{
						tv.setText( trackInfoDescription );
						tv.setVisibility( View.VISIBLE );

						// The scroll is posted so it runs after the new text is laid out;
						// scrolling earlier would be limited by the old content height.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
						if (scroll != null)
						{
							scroll.post( new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility( View.GONE );
					if (line != null)
						line.setVisibility( View.GONE );
					if (tv != null)
						tv.setVisibility( View.GONE );
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts the fetch for gettingTrackInfoItem with a task chosen by the item:
			// StreamInfoTask for live streams, AssetInfoTask for assets, FileInfoTask otherwise.
			// With no item, a runnable is posted to the handler instead.
			final AudioItem activeTrackInfoItem = gettingTrackInfoItem;
			if (activeTrackInfoItem != null)
			{
				if (activeTrackInfoItem.type.isLiveStream())
				{
					// A live stream whose uri equals lastBadHtml is not fetched again; empty info
					// is shown at once.
					if (isDifferentFromLastHtml( activeTrackInfoItem.uri ))
					{
						gettingTrackInfoItem = activeTrackInfoItem;

						StreamInfoTask.DialogCallback callback = new Radio104136$15( this, activeTrackInfoItem );
						StreamInfoTask task = new StreamInfoTask( callback );
						infoTask = task;
						task.execute( new String[] { activeTrackInfoItem.uri } );
					}
					else
						showTrackInfo( activeTrackInfoItem, StreamInfo.empty() );
					return;
				}

				gettingTrackInfoItem = activeTrackInfoItem;

				TrackInfoCallback callback = new Radio104136$16( this, activeTrackInfoItem );

				if (activeTrackInfoItem.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask( callback );
					infoTask = task;

					try
					{
						String fullPath = activeTrackInfoItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A non-empty playlist folder is prefixed to the asset path, e.g. folder
						// radio and uri a.mp3 give radio/a.mp3.
						if (folder != null && !"".equals( folder ))
							fullPath = folder + "/" + fullPath;

						// openFd throws IOException when the asset cannot be opened, which lands
						// in the catch below.
						task.execute( new AssetFileDescriptor[] { getAssets().openFd( fullPath ) } );
					}
					catch (IOException ioEx)
					{
						ioEx.printStackTrace();

						// On failure the task and pending item are cleared and a runnable for the
						// item is posted to the handler.
						infoTask = null;
						gettingTrackInfoItem = null;

						if (handler != null)
							handler.post( new Radio104136$17( this, activeTrackInfoItem ) );
					}
					return;
				}

				FileInfoTask task = new FileInfoTask( callback );
				infoTask = task;
				task.execute( new String[] { activeTrackInfoItem.uri } );
			}
			else if (handler != null)
			{
				handler.post( new Radio104136$18( this ) );
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists the manager's saved status decides the refresh: EXPANDED
		// expands again, SAVED loads with a 24 hour limit, and any other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Radio104136_PlaylistManager.getStatus( this );
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
			{
				if (status == PlaylistStatus.SAVED)
					startPlaylistLoad( 86400000 );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		configRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// The pending track-info item is saved only when present; onCreate treats its presence as
		// a fetch in progress.
		if (gettingTrackInfoItem != null)
			outState.putParcelable( "GettingTrackInfo", gettingTrackInfoItem );
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last stored value is kept.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
		outState.putBoolean( "NeedRefreshAction", needRefresh);
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on each start so a preference change made elsewhere takes effect when the screen
		// comes back.
		playerMode = PodcastPreferences.getPlayerType( this );

		// A bind already done or in progress is not repeated; onStop resets both flags.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent startIntent = new Intent
				(
					"net.mivorio.dev260045.app472738.audio.action.START",
					null,
					this,
					AudioService.class
				);
			startIntent.putExtra( "net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3 );
			// The START action and player type travel with the bind, but a bind does not deliver
			// them as a start command.
			bindService( startIntent, playerConnection, BIND_AUTO_CREATE );
		}
		// The cache connection is bound beside the audio one and unbound with it in onStop.
		if (!cacheBound)
		{
			Intent cacheIntent = new Intent( "net.mivorio.dev260045.app472738.AudioCache.action.START", null, this, AudioCacheService.class );
			cacheBound = bindService( cacheIntent, cacheConnection, BIND_AUTO_CREATE );
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter( "net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED" );
			filter.addAction( "net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED" );
			filter.addAction( "net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED" );
			filter.addAction( "net.mivorio.dev260045.app472738.broadcast.ERROR" );
			// CATEGORY_DEFAULT is added to each filter, so only broadcasts matching an action and
			// that category reach the receivers.
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter( "net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "net.mivorio.dev260045.app472738.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter( "net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver( playlistReceiver, filter );
		}

		// Uses whatever service reference is held; on a first start it is null until the
		// connection arrives.
		updatePlaybackState();
	}

	private void updatePlaybackState()
	{
		// Nothing is updated unless the service holds this playlist.
		if (audioService != null && isPlaylistPlaying())
		{
			if (audioService.isActive())
			{
				// The title is written only when trackTitleView is null, which is the case after
				// onStop or playTrack reset it.
				if (trackTitleView == null)
					setTrackTitle( audioService.getNowPlayingText() );

				int msecs = audioService.getPosition();
				String text = "0:00";
				// A position of -1 is shown as 0:00.
				if (msecs != -1)
					text = TimeFormatter.format( msecs );
				setCurrentTimeText( text );

				if (audioService.isPlaying())
				{
					// The progress poll starts 1000 ms later and only while playing;
					// progressUpdater reschedules itself from there.
					if (currentTimeView != null)
						currentTimeView.postDelayed( progressUpdater, 1000 );
				}
			}
			else
				setCurrentTimeText( "0:00" );

			updatePlaybackButtons( audioService.isPlaying() );
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable)
		{
			if (!Radio104136_PlaylistManager.isSaving( this ))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// The player connection is unbound even while the bind is still pending, since bindService
		// was already called.
		if (serviceBound || serviceBinding)
		{
			unbindService( playerConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// View references are dropped so they are looked up again from the current layout.
		trackTitleView = null;

		seekBar = null;

		stopRefreshSpinner();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent
			(
				"net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.action.SAVE",
				null,
				this,
				Radio104136_PlaylistManager.class
			);
		intent.putExtra( "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104136_playlist.json" );
		// The playlist goes to the manager through a static setter, so it must be set before
		// startService.
		Radio104136_PlaylistManager.setLoadedPlaylist( playlist );

		startService( intent );
	}

	// toggles the time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips blinkVisible, so visibility alternates between runs; the Preparing,
			// Playing and Stopped cases stop the blinker and force the view visible.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility( blinkVisible ?
					View.VISIBLE :
					View.INVISIBLE );

				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * Polls the service position and shows it on the seek bar and time text. It reposts itself
	 * every 1000 ms only while the service is playing, so the loop ends on its own when playback
	 * stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int msecs = audioService.getPosition();
					// A position of -1 shows 0:00 and is still passed to the seek bar.
					if (msecs != -1)
					{
						seekBar.setProgress( msecs );

						setCurrentTimeText( TimeFormatter.format( msecs ) );
					}
					else
					{
						seekBar.setProgress( msecs );

						setCurrentTimeText( "0:00" );
					}

					if (audioService.isPlaying())
						seekBar.postDelayed( progressUpdater, 1000 );
				}
				else
				{
					int msecs = audioService.getPosition();
					if (msecs != -1)
						setCurrentTimeText( TimeFormatter.format( msecs ) );
					else
						setCurrentTimeText( "0:00" );

					if (audioService.isPlaying())
						currentTimeView.postDelayed( progressUpdater, 1000 );
				}
			}
		}
	};

	private void playTrack( int trackIndex )
	{
		// The local cursor moves first so the adapter and the service see the new index.
		if (playlist != null)
			playlist.setCurrentIndex( trackIndex );

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		// The item comes from the adapter; no adapter or no item at that index means nothing is
		// played.
		if (adapter != null)
			item = adapter.getItem( trackIndex );
		if (item == null)
			return;

		if (audioService != null)
		{
			// use the new playlist from the click
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;

			audioService.setAutoStart( false );

			Intent startIntent = new Intent
				(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
				);
			startIntent.putExtra( "net.mivorio.dev260045.app472738.extra.TRACK_INDEX", trackIndex );

			startService( startIntent );

			// Dropping the view reference makes the next updatePlaybackState write the new track
			// title.
			trackTitleView = null; // force it to be reloaded

			// If not bound yet, the same play intent is used to bind, and onServiceConnected
			// refreshes the UI when the connection arrives.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService( startIntent, playerConnection, BIND_AUTO_CREATE );
			}
			else
			{
				updatePlaybackState();
			}
		}
	}

	@Override
	public void onItemClick( int trackIndex )
	{
		// Negative indexes are ignored.
		if (trackIndex < 0)
			return;

		playTrack( trackIndex );

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onToolbarSwatchReady( int backgroundColor, int textColor )
	{
		// A background of -1 leaves the controls' current background; the text color goes to
		// applyToolbarTheme either way.
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls );
			if (controls != null)
				controls.setBackgroundColor( controlsBackgroundColor );
		}
		applyToolbarTheme( textColor );
	}

	// colors the player controls, -1 takes the color from the toolbar theme
	private void applyToolbarTheme( int color )
	{
		// When the toolbar_theme attribute does not resolve (0), baseColor keeps its previous
		// value.
		if (color == -1)
		{
			int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if (themeResId != 0)
				baseColor = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, themeResId ) );
		}
		else
			baseColor = color;

		// resolvedColor is a tint of baseColor from the toolbar theme; the controls below are all
		// painted with baseColor.
		resolvedColor = baseColor;
		int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if (toolbarTheme != 0)
			resolvedColor = ThemeUtils.getTintColor( ThemeUtils.createThemedContext( this, toolbarTheme ), baseColor );

		ImageView play = (ImageView)findViewById( R.id.play );
		// SRC_IN paints the icon's opaque pixels in baseColor and keeps its shape.
		if (play != null)
			play.setColorFilter( baseColor, PorterDuff.Mode.SRC_IN );

		ImageView pause = (ImageView)findViewById( R.id.pause );
		if (pause != null)
			pause.setColorFilter( baseColor, PorterDuff.Mode.SRC_IN );

		TextView title = (TextView)findViewById( R.id.track_title );
		if (title != null)
			title.setTextColor( baseColor );

		TextView time = (TextView)findViewById( R.id.time_current );
		if (time != null)
			time.setTextColor( baseColor );

		ImageView stop = (ImageView)findViewById( R.id.stop );
		if (stop != null)
			stop.setColorFilter( baseColor, PorterDuff.Mode.SRC_IN );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
