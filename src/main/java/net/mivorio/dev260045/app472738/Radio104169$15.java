/*
 * Passes a stream info lookup's outcome back to Radio104169: results go to showTrackInfo with the
 * captured item, and some errors record the name.
 */
package net.mivorio.dev260045.app472738;

final class Radio104169$15 implements StreamInfoTask.DialogCallback {
	final Radio104169 radio;
	final AudioItem item;
	
	Radio104169$15(Radio104169 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String name, int pageType) {
		// Only page types -3 and -1 store the name in lastBadHtml; other values are ignored.
		if (pageType == -3
				|| pageType == -1) {
			radio.lastBadHtml = name;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		radio.showTrackInfo(item, result);
	}
}
