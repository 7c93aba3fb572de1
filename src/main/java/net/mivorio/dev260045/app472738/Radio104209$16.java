/*
 * Fills the outer object's track-info fields for the captured item, removes dialog 3 and then
 * shows dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104209$16 implements TrackInfoCallback
{
    final AudioItem item;
	final Radio104209 outer;

    Radio104209$16 (Radio104209 off, AudioItem audioitem)
    {
        outer = off;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackinfo)
    {
		outer.removeDialog(3);
        outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		}
		else
		{
			// A null result leaves artist, album and year empty, while the title and description
			// still come from the item.
			outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.dismissTrackInfoDialog();
        outer.showDialog(2);
    }
}
