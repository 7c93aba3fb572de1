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
		Radio104132.access$5300(radio);
		radio.trackInfoTitle = item.title;

		// A null result blanks artist, album and year so values from a previous track are not
		// shown.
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

		Radio104132.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio104132.access$5500(radio);
		radio.showDialog(2);
	}
}
