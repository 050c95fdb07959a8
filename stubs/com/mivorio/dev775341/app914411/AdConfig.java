package com.mivorio.dev775341.app914411;

/**
 * Stand-in for the ad service's configuration: the placements that the screens ask for. The ad
 * service itself is not part of this app.
 */
final class AdConfig {
    private AdConfig() {
    }

    enum Placement {
        CONTENT
    }
}
