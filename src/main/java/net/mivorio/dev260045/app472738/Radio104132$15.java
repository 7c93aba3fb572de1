/*
 * Callback for one item's stream-info request: a result goes to the radio's showTrackInfo, and
 * some errors keep the returned HTML.
 */
package net.mivorio.dev260045.app472738;

final class Radio104132$15
	implements StreamInfoTask.DialogCallback
{
	final Radio104132 radio;
	final AudioItem item;

	Radio104132$15(Radio104132 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		// Only status codes -3 and -1 record the HTML; any other error is dropped.
		if ((statusCode == -3) || (statusCode == -1)) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo result)
	{
		radio.showTrackInfo(item, result);
	}
}
