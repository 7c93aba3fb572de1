/*
 * Receives track info for one AudioItem. It dismisses dialog 3, clears the pending task state,
 * fills the outer activity's track-info fields, and then shows dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104136$16 implements TrackInfoCallback
{
	Radio104136$16(Radio104136 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);

		outer.infoTask = null;

		outer.trackInfoTitle = item.title;

		// A null trackInfo still shows the dialog, with blank artist, album and year, while the
		// title and description come from the item.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;

		outer.gettingTrackInfoItem = null;

		outer.showDialog(2);
	}


	final Radio104136 outer;
	final AudioItem item;
}
