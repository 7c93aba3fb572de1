/*
 * Stream-info callback bound to one Radio104173 and AudioItem: success shows that item's track
 * info, while an error with status -3 or -1 stores the returned html on the radio.
 */
package net.mivorio.dev260045.app472738;

final class Radio104173$15 implements StreamInfoTask.DialogCallback {
	final Radio104173 radio;
	final AudioItem item;

	Radio104173$15(Radio104173 opt, AudioItem itm) {
		this.radio = opt;
		this.item = itm;
	}

	/* Error callback */
	@Override
	public final void onError(String html, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			/* Keep the returned html */
			radio.lastBadHtml = html;
		}
	}

	/* Success callback */
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
}
