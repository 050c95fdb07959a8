package com.mivorio.dev775341.app914411;

/**
 * Passes loaded data to the outer activity. Only error codes -3 and -1 keep the error text in
 * lastBadHtml; other codes are ignored.
 */
final class Audio482585$16 implements AudioDataLoader.DownloadListener2 {
    final Audio482585 outer;
    final AudioItem item;

    Audio482585$16(Audio482585 audio482585, AudioItem audioItem) {
        outer = audio482585;
        item = audioItem;
    }

    @Override
    public final void onLoaded(AudioData audioData) {
        Audio482585.access$3300(outer, item, audioData);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
