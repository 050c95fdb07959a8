/*
 * Used when no lookup result will come: it closes the wait dialog, clears infoTask and
 * trackInfoItem, and opens the track info dialog with the item's own text.
 */
package com.mivorio.dev775341.app914411;

/**
 * Fallback with no track details: only the title and description are filled, and the other fields
 * are blanked before the track info dialog opens.
 */
final class Audio482642BasicInfoRunnable implements Runnable {
    final Audio482642 outer;
    final AudioItem item;

    Audio482642BasicInfoRunnable(Audio482642 audio482642, AudioItem audioItem) {
        outer = audio482642;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio482642.DIALOG_WAIT_FOR_TRACK_INFO);
        outer.infoTask = null;
        // The scroll offset is reset so the dialog does not reuse the offset of the previous
        // track's info.
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // trackInfoItem is cleared before showingTrackInfo is set, so the wait is over before the
        // track info dialog opens.
        outer.trackInfoItem = null;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio482642.DIALOG_TRACK_INFO);
    }
}
