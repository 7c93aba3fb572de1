/*
 * Shows dialog 2 for the item without fetched metadata. It first removes dialog 3 and clears
 * metadataTask and pendingItem, then keeps only the item's title and description, blanks the other
 * track fields and resets the scroll position.
 */
package net.mivorio.dev260045.app472738;

final class Radio104197$17
implements Runnable
{
	final Radio104197 outer;
	final AudioItem item;

	Radio104197$17(Radio104197 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.metadataTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
