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
		// Dialog 3 is removed before dialog 2 is shown, so the two are never open at the same
		// time.
		outer.removeDialog(3);
        Radio104148.access$5300(outer);
        outer.trackInfoTitle = item.title;
		// A null result leaves empty strings rather than nulls in the artist, album and year
		// fields.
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
		// Always empty here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio104148.access$5000(outer);
        outer.showingTrackInfo = true;
		Radio104148.access$5500(outer);
		outer.showDialog(2);
	}
}
