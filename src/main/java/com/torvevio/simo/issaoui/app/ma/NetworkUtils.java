/*
 * Decides connectivity by scanning the network interfaces, so it needs no Context; an interface
 * that is up but has no route out still counts as connected.
 */
package com.torvevio.simo.issaoui.app.ma;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks without a Context: the device counts as connected when one of its network
 * interfaces is up and is not the loopback interface.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are no interfaces; that and a
            // SocketException both give false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Whether queued downloads may start now; that needs a connection.
     */
    public static boolean canDownload() {
        return isConnected();
    }
}
