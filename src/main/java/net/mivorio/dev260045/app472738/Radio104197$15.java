/*
 * Handles the result of a stream-info request for one AudioItem. On success it passes the stream
 * info and item to outer.fetchTrackInfo. On error code -3 or -1 it stores the URL in
 * outer.lastHtml, and it ignores every other code.
 */
package net.mivorio.dev260045.app472738;

final class Radio104197$15
implements StreamInfoTask.DialogCallback
{
	final Radio104197 outer;
	final AudioItem item;

	Radio104197$15(Radio104197 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(String szURL, int code) {
		if (code == -3 || code == -1) {
			this.outer.lastHtml = szURL;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		this.outer.fetchTrackInfo(this.item, result);
	}
}
