/*
 * Fills radio's track-info fields from a TrackInfo, using blanks when it is null, with title and
 * description from the item, then shows dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104213$16 implements TrackInfoCallback
{
	final Radio104213 radio;
	final AudioItem item;
	
	Radio104213$16(Radio104213 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		// Fields are cleared before being set so no value from a previous item remains.
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
