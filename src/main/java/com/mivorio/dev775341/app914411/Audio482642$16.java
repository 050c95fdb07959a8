package com.mivorio.dev775341.app914411;

/**
 * Passes loaded data to the outer activity. Only error codes -3 and -1 keep the error text in
 * lastBadHtml; other codes are ignored.
 */
final class Audio482642$16 implements AudioDataLoader.DownloadListener2 {
    final Audio482642 outer;
    final AudioItem item;

    Audio482642$16(Audio482642 audio482642, AudioItem audioItem) {
        outer = audio482642;
        item = audioItem;
    }

    @Override
    public final void onLoaded(AudioData audioData) {
        Audio482642.access$3300(outer, item, audioData);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
