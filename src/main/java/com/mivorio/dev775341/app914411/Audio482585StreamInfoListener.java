package com.mivorio.dev775341.app914411;

/**
 * Passes loaded data to the outer activity. Only error codes -3 and -1 keep the failing uri in
 * lastBadHtml, so that it is not looked up again; every error closes the wait dialog.
 */
final class Audio482585$16 implements TrackInfoListener {
    final Audio482585 outer;
    final AudioItem item;

    Audio482585$16(Audio482585 audio482585, AudioItem audioItem) {
        outer = audio482585;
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
        new Audio482585$19(outer).run();
    }
}
