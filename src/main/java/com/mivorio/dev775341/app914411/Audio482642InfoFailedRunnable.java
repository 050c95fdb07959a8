package com.mivorio.dev775341.app914411;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio482642$19 implements Runnable {
    final Audio482642 outer;

    Audio482642$19(Audio482642 audio482642) {
        outer = audio482642;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
