/*
 * Shows track info for the captured item using only its title and description, with artist, album,
 * year and the shoutcast field blanked; removes dialog 3 first and ends by showing dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104209$17 implements Runnable
{
    final AudioItem item;
	final Radio104209 outer;

    Radio104209$17 (Radio104209 off, AudioItem audioitem)
    {
        outer = off;
        item = audioitem;
    }

    @Override
    public final void run()
    {
		outer.removeDialog(3);
        outer.clearTrackInfo();
		outer.dismissTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
