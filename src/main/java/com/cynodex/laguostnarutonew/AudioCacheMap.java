/*
 * Keys map to items in a LinkedHashMap, so entries keep the order in which each URI was first
 * touched, and every read and write path visits them in that order. Getters and setters differ in
 * one way: setters reach items through itemOf, which creates and stores a missing item, while
 * getItem, isSaved and the getters built on it return an empty item for an unknown URI without
 * storing it. Only setStatus and setProgressStatus call the listener. The binary file layout and
 * the Parcel layout follow the same field order.
 */
package com.cynodex.laguostnarutonew;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by remote URI. AudioCacheService keeps one, hands it to AudioCacheSaver as a
 * Parcelable, and gets it back from AudioCacheLoader. The items are written to and read from the
 * cache file with writeTo and readFrom. Setting a value of an unknown URI adds its item.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order lets writeTo and readFrom, and writeToParcel and createFromParcel, rebuild
     * the map with its entries in their original order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    private CacheStore.CacheListener listener;

    /**
     * Unlike getItem, this stores the new empty item, so hasItem turns true for the URI
     * afterwards.
     */
    private CacheItem itemOf(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The state name goes through the enum's valueOf, so a name the enum lacks throws
     * IllegalArgumentException. The listener is bypassed: loading is not reported as status
     * changes.
     */
    private void putItem(String fromUri, String filePath, String state, int progress, boolean available) {
        CacheItem item = this.itemOf(fromUri);
        item.filePath = filePath;
        item.state = CacheItem.CacheState.valueOf(state);
        item.progress = progress;
        item.available = available;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        // An unknown URI is not added here, so hasItem stays false after a lookup.
        CacheItem item = this.items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The audio folder of the app's directory on external storage.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.cynodex.laguostnarutonew/cache/audio").getPath();
    }

    @Override
    public synchronized void setListener(CacheStore.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        this.itemOf(fromUri).progress = progress;
    }

    @Override
    public synchronized void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
        // Progress is stored before setStatus runs, so a listener called from there already sees
        // the new progress.
        this.itemOf(fromUri).progress = progress;
        this.setStatus(fromUri, status);
    }

    /**
     * The listener hears of the change only when the status differs from the one held.
     */
    @Override
    public synchronized void setStatus(String fromUri, CacheItem.CacheState status) {
        CacheItem item = this.itemOf(fromUri);
        // Setting Downloading twice in a row reaches the listener once, on the first call.
        if (item.state != status) {
            item.state = status;
            if (this.listener != null) {
                this.listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public synchronized void setFilePath(String fromUri, String filePath) {
        this.itemOf(fromUri).filePath = filePath;
    }

    @Override
    public synchronized void setAvailable(String fromUri, boolean available) {
        this.itemOf(fromUri).available = available;
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        return this.items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isSaved(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        return item != null && item.available;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        return this.getItem(fromUri).state;
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        return this.getItem(fromUri).filePath;
    }

    @Override
    public synchronized String getFileName(String fromUri) {
        String path = this.getFilePath(fromUri);
        // A stored path of length zero gives an empty name instead of going through File.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * The file is named after the last segment of the URI's path, behind the URI's hash, so files of
     * the same name from different addresses do not meet.
     */
    @Override
    public String generatePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        return new File(this.getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    public synchronized void writeTo(DataOutput out) throws IOException {
        // The layout is a count, then for each item its URI, path, state name, progress and
        // available flag. readFrom reads them back in this order.
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.available);
        }
    }

    public static AudioCacheMap readFrom(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // Java evaluates the arguments left to right, so the reads follow the field order that
        // writeTo used. A count of zero or less yields an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            map.putItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readInt(), in.readBoolean());
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            // A Parcel has no boolean write here, so the flag travels as 1 or 0 and is read back
            // as "not 0".
            dest.writeInt(item.available ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                map.putItem(source.readString(), source.readString(), source.readString(), source.readInt(), source.readInt() != 0);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
