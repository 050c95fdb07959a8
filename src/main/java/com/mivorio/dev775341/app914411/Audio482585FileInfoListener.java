/*
 * Receives the outcome of a file or asset track lookup for one item. A result fills the track info
 * fields and opens dialog 2, and a failure goes to the failure runnable.
 */
package com.mivorio.dev775341.app914411;

final class Audio482585FileInfoListener implements TrackInfoListener {
    final Audio482585 outer;
    final AudioItem item;

    Audio482585FileInfoListener(Audio482585 audio482585, AudioItem audioItem) {
        outer = audio482585;
        item = audioItem;
    }

    /**
     * Closes dialog 3 and fills the track info fields before showing dialog 2. A null trackInfo
     * blanks artist, album and year so values from an earlier track are not shown.
     */
    @Override
    public final void onTrackInfo(AudioData trackInfo) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is always blank here, since file and asset lookups only read tags.
        outer.trackInfoShoutcast = "";
        // The description always comes from the playlist item, never from the track's tags.
        outer.trackInfoDescription = item.description;
        outer.pendingItem = null;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        new Audio482585InfoFailedRunnable(outer).run();
    }
}
