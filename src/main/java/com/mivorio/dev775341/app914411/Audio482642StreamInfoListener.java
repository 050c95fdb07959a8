/*
 * Receives the outcome of a live stream lookup for one item, passing a result and its item to
 * showTrackInfo and a failure to the failure runnable.
 */
package com.mivorio.dev775341.app914411;

/**
 * Passes loaded data to the outer activity. Only ERROR_BAD_DATA and ERROR_CONNECTION keep the
 * failing uri in lastBadHtml, so that it is not looked up again; every error closes the wait
 * dialog.
 */
final class Audio482642StreamInfoListener implements TrackInfoListener {
    final Audio482642 outer;
    final AudioItem item;

    Audio482642StreamInfoListener(Audio482642 audio482642, AudioItem audioItem) {
        outer = audio482642;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioData audioData) {
        outer.showTrackInfo(item, audioData);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Any other error code leaves lastBadHtml as it was, so that uri can be looked up again.
        if (errorCode == TrackInfoTask.ERROR_BAD_DATA
                || errorCode == TrackInfoTask.ERROR_CONNECTION)
            outer.lastBadHtml = uri;
        // The failure runnable runs after the uri is recorded.
        new Audio482642InfoFailedRunnable(outer).run();
    }
}
