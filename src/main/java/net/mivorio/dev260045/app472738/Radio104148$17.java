/*
 * Opens the track info dialog without a lookup result. It closes dialog 3, clears the task and the
 * pending item, and fills the fields only from the item's title and description, leaving the rest
 * blank.
 */
package net.mivorio.dev260045.app472738;

/** Shows the track info dialog with only the item's own title and description. */
final class Radio104148$17 implements Runnable
{
	final Radio104148 outer;
	final AudioItem item;

	Radio104148$17(Radio104148 paramRadio104148, AudioItem paramAudioItem)
	{
		outer = paramRadio104148;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingItem = null;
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
}
