/*
 * Used when no lookup result will come: it closes dialog 3, clears the pending task and item, and
 * opens dialog 2 with the item's own text.
 */
package com.mivorio.dev775341.app914411;

/**
 * Fallback with no track details: only the title and description are filled, and the other fields
 * are blanked before dialog 2 opens.
 */
final class Audio482585BasicInfoRunnable implements Runnable {
    final Audio482585 outer;
    final AudioItem item;

    Audio482585BasicInfoRunnable(Audio482585 audio482585, AudioItem audioItem) {
        outer = audio482585;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        // The scroll offset is reset so dialog 2 does not reuse the offset of the previous track's
        // info.
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // pendingItem is cleared before showingTrackInfo is set, so the wait is over before dialog
        // 2 opens.
        outer.pendingItem = null;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
