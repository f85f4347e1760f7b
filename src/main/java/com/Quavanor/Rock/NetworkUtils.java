package com.Quavanor.Rock;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks that need no Context.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * @return true if this device has an interface, other than loopback, that is up and has an
     *         address
     */
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to be read
        }
        return false;
    }
}
