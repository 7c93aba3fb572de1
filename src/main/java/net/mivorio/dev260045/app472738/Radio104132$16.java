/*
 * Handles a track-info result for one item by filling the radio's track-info fields from the item
 * and the result, then replacing dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104132$16
	implements TrackInfoCallback
{
	final Radio104132 radio;
	final AudioItem item;

	Radio104132$16(Radio104132 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with blank artist, album and year instead of
		// values left over from an earlier track.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
