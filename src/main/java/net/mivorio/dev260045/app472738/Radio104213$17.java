/*
 * Shows the track-info dialog for an item with only its title and description filled, and artist,
 * album, year and shoutcast blank.
 */
package net.mivorio.dev260045.app472738;

final class Radio104213$17 implements Runnable
{
	final Radio104213 radio;
	final AudioItem item;
	
	Radio104213$17(Radio104213 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first, as in the other track-info callbacks.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
