package com.mivorio.dev775341.app914411;

/**
 * Fallback with no track details: only the title and description are filled, and the other fields
 * are blanked before dialog 2 opens.
 */
final class Audio482642$18 implements Runnable {
    final Audio482642 outer;
    final AudioItem item;

    Audio482642$18(Audio482642 audio482642, AudioItem audioItem) {
        outer = audio482642;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoItem = null;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
