/*
 * Judges network reach only by scanning the device's network interfaces, without making any
 * request; it is a static helper behind a private constructor.
 */
package com.mivorio.dev775341.app914411;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * What the device can do right now, for the cache's queued downloads.
 */
final class DeviceState {
    private DeviceState() {
    }

    /** True while a network interface other than loopback is up. */
    static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is printed and treated as no network, so the method
            // falls through to false.
            e.printStackTrace();
        }
        return false;
    }
}
