package com.music.akhilsongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device is on a network: some interface other than the loopback is up.
 */
public final class NetworkChecker {
    /**
     * Same as isNetworkAvailable.
     */
    public static boolean isOnline() {
        return isNetworkAvailable();
    }

    /**
     * Any interface that is up and not loopback counts, so a local link with no route to the
     * internet also returns true.
     */
    public static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read
        }

        return false;
    }
}
