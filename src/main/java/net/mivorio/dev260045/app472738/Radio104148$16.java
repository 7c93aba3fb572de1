/*
 * Handles a finished track info lookup. It closes dialog 3, drops the outer activity's task
 * reference, fills the activity's track-info fields from the item and the lookup result, and then
 * shows dialog 2.
 */
package net.mivorio.dev260045.app472738;

/** Shows the track info dialog once track info has been looked up. */
final class Radio104148$16 implements TrackInfoCallback
{
	final Radio104148 outer;
	final AudioItem item;

	Radio104148$16(Radio104148 paramRadio104148, AudioItem paramAudioItem)
	{
		outer = paramRadio104148;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo paramTrackInfo)
	{
		outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (paramTrackInfo != null)
		{
			outer.trackInfoArtist = paramTrackInfo.artist;
			outer.trackInfoAlbum = paramTrackInfo.album;
			outer.trackInfoYear = paramTrackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
