package com.mivorio.dev775341.app914411;

final class Audio482585$17 implements TrackInfoCallback {
    final Audio482585 outer;
    final AudioItem item;

    Audio482585$17(Audio482585 audio482585, AudioItem audioItem) {
        outer = audio482585;
        item = audioItem;
    }

    /**
     * Closes dialog 3 and fills the track info fields before showing dialog 2. A null trackInfo
     * blanks artist, album and year so values from an earlier track are not shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio482585.access$5300(outer);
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
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio482585.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio482585.access$5500(outer);
        outer.showDialog(2);
    }
}
