/*
 * Runnable that dismisses dialog 3, clears the pending task state, and shows dialog 2 with only
 * the item's title and description, leaving the other track-info fields blank and the scroll
 * position reset.
 */
package net.mivorio.dev260045.app472738;

final class Radio104136$17 implements Runnable
{
	Radio104136$17(Radio104136 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);

		outer.infoTask = null;

		outer.gettingTrackInfoItem = null;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
	
	final Radio104136 outer;
	final AudioItem item;
}
