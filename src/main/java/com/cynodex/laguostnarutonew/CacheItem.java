package com.cynodex.laguostnarutonew;

/**
 * The cache's record of one remote track: its download or playback status, whether its cached copy
 * is available, the saved playback progress and the path of the cached file.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean available;
    public int progress;
    public String filePath = "";

    /**
     * A new item with no status, no file and nothing cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
