/*
 * Receives fetched track metadata and shows it: it removes dialog 3, clears the outer metadataTask
 * and pendingItem, and fills the trackInfo fields before showing dialog 2. Title and description
 * always come from the item. Artist, album and year come from trackInfo, or are empty strings when
 * it is null. Shoutcast text is cleared and the scroll position is reset to 0.
 */
package net.mivorio.dev260045.app472738;

final class Radio104197$16 implements TrackInfoCallback
{
	final Radio104197 outer;
	final AudioItem item;

	Radio104197$16(Radio104197 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.metadataTask = null;
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.pendingItem = null;
		this.outer.showDialog(2);
	}
}
