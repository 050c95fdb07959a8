/*
 * Receives the outcome of a file or asset track lookup for one item. A result fills the track info
 * fields and opens DIALOG_TRACK_INFO, and a failure goes to the failure runnable.
 */
package com.mivorio.dev775341.app914411;

final class Audio482642FileInfoListener implements TrackInfoListener {
    final Audio482642 outer;
    final AudioItem item;

    Audio482642FileInfoListener(Audio482642 audio482642, AudioItem audioItem) {
        outer = audio482642;
        item = audioItem;
    }

    /**
     * Closes the wait dialog and fills the track info fields before showing them. A null trackInfo
     * blanks artist, album and year so values from an earlier track are not shown.
     */
    @Override
    public final void onTrackInfo(AudioData trackInfo) {
        outer.removeDialog(Audio482642.DIALOG_WAIT_FOR_TRACK_INFO);
        outer.infoTask = null;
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
        outer.trackInfoItem = null;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(Audio482642.DIALOG_TRACK_INFO);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        new Audio482642InfoFailedRunnable(outer).run();
    }
}
