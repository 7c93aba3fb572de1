package net.mivorio.dev260045.app472738;

final class Radio104228$17 implements Runnable {

	final Radio104228 radio;
	final AudioItem item;

	Radio104228$17(Radio104228 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio104228.access$5300(radio);
		Radio104228.access$5500(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio104228.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
