/*
 * Ends a failed wait by closing dialog 3 and showing a long toast.
 */
package com.mivorio.dev775341.app914411;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio482585InfoFailedRunnable implements Runnable {
    final Audio482585 outer;

    Audio482585InfoFailedRunnable(Audio482585 audio482585) {
        outer = audio482585;
    }

    @Override
    public final void run() {
        // Only the dialog is closed; no track info field is changed.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
