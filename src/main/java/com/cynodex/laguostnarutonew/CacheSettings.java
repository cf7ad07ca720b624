package com.cynodex.laguostnarutonew;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The conditions the cache checks: whether the external storage that holds the cached files is
 * there, and whether a network is up for downloads to run.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isDownloadAllowed() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface could be listed, so there is no network to download over.
        }
        return false;
    }
}
