package com.mivorio.dev775341.app914411;

/**
 * Passes loaded data to the outer activity. Only error codes -3 and -1 keep the failing uri in
 * lastBadHtml, so that it is not looked up again; every error closes the wait dialog.
 */
final class Audio482642$16 implements TrackInfoListener {
    final Audio482642 outer;
    final AudioItem item;

    Audio482642$16(Audio482642 audio482642, AudioItem audioItem) {
        outer = audio482642;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioData audioData) {
        outer.showTrackInfo(item, audioData);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
        new Audio482642$19(outer).run();
    }
}
