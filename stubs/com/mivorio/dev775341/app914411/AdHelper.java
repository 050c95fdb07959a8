package com.mivorio.dev775341.app914411;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads. The screens' ad layouts stay empty and hidden.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout layout, AdConfig.Placement placement) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Asks for fresh ads on the next load; there are none to refresh. */
    static void refresh() {
    }
}
