/*
 * Stream-info callback for one audio item: on success it shows that item's track info on the
 * activity, and for error ids -3 or -1 it keeps the returned HTML in lastBadHtml.
 */
package net.mivorio.dev260045.app472738;

final class Radio104228$15 implements StreamInfoTask.DialogCallback {

	final Radio104228 radio;
	final AudioItem item;

	Radio104228$15(Radio104228 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onError(String html, int id) {
		if (id != -3 && id != -1) {
			return;
		}
		radio.lastBadHtml = html;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

}
