/*
 * Shows track info for one item without a lookup result: title and description come from the item,
 * every other field is blanked, and dialog 3 gives way to dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104132$17
	implements Runnable
{
	final Radio104132 radio;
	final AudioItem item;

	Radio104132$17(Radio104132 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Resets the scroll offset so the dialog opens at its top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
