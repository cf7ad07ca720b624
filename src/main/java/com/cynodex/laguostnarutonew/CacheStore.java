package com.cynodex.laguostnarutonew;

/**
 * The audio cache as its users see it: one CacheItem per remote URI, with its status, saved
 * playback progress, cached file path and whether that file is available. AudioCacheMap holds the
 * items; AudioCacheService implements it by delegating to its current map.
 */
public interface CacheStore {

    /**
     * Told of each status change of an item.
     */
    interface CacheListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    /**
     * The item of the URI, or CacheItem.empty() when there is none.
     */
    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setFilePath(String fromUri, String filePath);

    void setAvailable(String fromUri, boolean available);

    boolean hasItem(String fromUri);

    /**
     * True when the URI has an item whose cached copy is available.
     */
    boolean isSaved(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    /**
     * The path in the cache directory where the URI's copy is stored.
     */
    String generatePath(String fromUri);
}
