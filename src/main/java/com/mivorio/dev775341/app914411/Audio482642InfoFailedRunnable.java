/*
 * Ends a failed wait by closing DIALOG_WAIT_FOR_TRACK_INFO and showing a long toast.
 */
package com.mivorio.dev775341.app914411;

import android.widget.Toast;

/**
 * Closes the wait dialog and tells the user that track info could not be fetched.
 */
final class Audio482642InfoFailedRunnable implements Runnable {
    final Audio482642 outer;

    Audio482642InfoFailedRunnable(Audio482642 audio482642) {
        outer = audio482642;
    }

    @Override
    public final void run() {
        // Only the wait dialog is closed; no track info field is changed.
        outer.removeDialog(Audio482642.DIALOG_WAIT_FOR_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
