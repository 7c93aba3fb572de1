/*
 * Passes a stream-info lookup result back to the Radio104225 activity. On success it hands the
 * stream info and the item captured at construction to fetchTrackInfo; on failure it stores the
 * URL in lastBadHtmlUrl for reason codes -3 and -1 only.
 */
package net.mivorio.dev260045.app472738;

final class Radio104225StreamInfoCallback implements StreamInfoTask.DialogCallback {
    final Radio104225 radio;
    final AudioItem item;

    Radio104225StreamInfoCallback(final Radio104225 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String htmlUrl, final int reason) {
        // Only these failure reasons remember the URL
        switch (reason) {
            case -3:
                radio.lastBadHtmlUrl = htmlUrl;
                break;

            case -1:
                radio.lastBadHtmlUrl = htmlUrl;
                break;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        radio.fetchTrackInfo(item, streamInfo);
    }
}
