/*
 * Stream-info callback for one audio item: a successful lookup shows its track info, and an error
 * with code -1 or -3 stores the returned HTML on radio.
 */
package net.mivorio.dev260045.app472738;

final class Radio104213$15 implements StreamInfoTask.DialogCallback
{
	final Radio104213 radio;
	final AudioItem item;
	
	Radio104213$15(Radio104213 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onError(String html, int i) {
		if (i == -1 || i == -3)
			radio.lastBadHtml = html;
	}
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		radio.showTrackInfo(item, streamInfo);
	}
}
