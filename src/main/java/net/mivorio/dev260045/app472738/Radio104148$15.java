package net.mivorio.dev260045.app472738;

/** Receives the result of a stream info lookup for an audio item. */
final class Radio104148$15 implements StreamInfoTask.DialogCallback
{
	final Radio104148 outer;
	final AudioItem item;

	Radio104148$15(Radio104148 paramRadio104148, AudioItem paramAudioItem)
	{
		outer = paramRadio104148;
		item = paramAudioItem;
	}

	@Override
	public final void onError(String html, int paramInt)
	{
		// Only codes -1 and -3 store the HTML, and every other code is ignored.
		switch (paramInt)
		{
			case -1:
			case -3:
				outer.lastBadHtml = html;
				break;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo paramStreamInfo)
	{
		// Passes the lookup result on together with the item this callback was created for.
		outer.showTrackInfo(item, paramStreamInfo);
	}
}
