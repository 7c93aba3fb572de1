/*
 * Callback for a StreamInfoTask on one AudioItem. On success it passes the stream info to
 * outer.showTrackInfo for that item.
 */
package net.mivorio.dev260045.app472738;

final class Radio104136$15 implements StreamInfoTask.DialogCallback
{
	Radio104136$15(Radio104136 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onError(String bufAsStr, int status)
	{
		// Only statuses -3 and -1 keep the raw buffer in outer.lastBadHtml; every other error
		// status is ignored.
		switch (status)
		{
			case -3:
			case -1:
				outer.lastBadHtml = bufAsStr;
				break;

			default:
				// Do nothing.
				break;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		outer.showTrackInfo(item, streamInfo);
	}

	final Radio104136 outer;
	final AudioItem item;
}
