/*
 * Runs an Android service that keeps a map of audio cache items keyed by source URI, starts
 * downloads of those files and saves the map to, and loads it from, named cache files. Work goes
 * to separate services (FileDownloader, AudioCacheSaver, AudioCacheLoader) by intent, and their
 * results come back as broadcasts to three inner receivers, which update item state and
 * re-broadcast AudioCache events. Status changes in the map reach both a STATUS_CHANGE broadcast
 * and an optional listener. A switch between cache files goes through shared fields: the loaded
 * file is saved first, and the pending file is loaded once that save ends, whatever its outcome.
 * The CacheStore methods delegate to the current map and give neutral values when it is null after
 * onDestroy.
 */
package com.cynodex.laguostnarutonew;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
        implements CacheStore {
    /**
     * The receivers are created and registered in onCreate and unregistered in onDestroy. The null
     * checks in both methods keep each receiver registered at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set when a save is handed to AudioCacheSaver, and cleared by the saver receiver and in
     * onDestroy.
     */
    private boolean saving;
    /**
     * Name of the file being saved, or "" when no save is running. startSave refuses a second save
     * to this name, and saver broadcasts that carry any other name are ignored.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Plays the same role for loads: startLoad refuses a repeat of this name, and loader
     * broadcasts that carry any other name are ignored.
     */
    private String loadingFileName;
    /**
     * File whose contents are in cache, set only after a successful load. While it is empty,
     * switchCache loads at once and the save in onDestroy does nothing.
     */
    private String loadedFileName = "";
    /**
     * File to load once the current save ends, set by switchCache; "" means no switch is waiting.
     */
    private String pendingFileName = "";
    /**
     * Starts as an empty map, so the service works before any load. It is replaced as a whole when
     * a load arrives and set to null in onDestroy, which is why every delegating method checks it
     * for null.
     */
    private CacheStore cache = new AudioCacheMap();
    /**
     * Optional outside observer, fed by the map's listener alongside the STATUS_CHANGE broadcast.
     */
    private CacheStore.CacheListener listener;
    private final Handler handler = new Handler();

    /**
     * Registers a receiver for the app's internal broadcasts. On Android 13 and later the
     * NOT_EXPORTED flag keeps broadcasts from other apps from reaching it; older versions accept
     * no such flag.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Asks AudioCacheSaver to write the map, which is passed itself as a Parcelable extra, so the
     * cache must be an AudioCacheMap here or the cast throws. Empty names, a null cache and a
     * repeat of the file already being saved are ignored, so two quick SAVE_CACHE requests for the
     * same file start one save.
     */
    private void startSave(String filename) {
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.cynodex.laguostnarutonew.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.cynodex.laguostnarutonew.extra.FILENAME", filename);
            this.saving = true;
            this.savingFileName = filename;
            this.startService(intent);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no cache, so callers need no null
     * check.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        CacheItem retItem;
        if (this.cache != null) {
            retItem = this.cache.getItem(fromUri);
        } else {
            retItem = CacheItem.empty();
        }
        return retItem;
    }

    @Override
    public final String getCacheDirectory() {
        String dir;
        if (this.cache != null) {
            dir = this.cache.getCacheDirectory();
        } else {
            dir = "";
        }
        return dir;
    }

    @Override
    public final void setListener(CacheStore.CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Like the other setters, this forwards to the map and does nothing when the cache is null.
     * Status changes reach observers only through the listener set on the map in onCreate or after
     * a load.
     */
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (this.cache != null) {
            this.cache.setFilePath(fromUri, filePath);
        }
    }

    @Override
    public final void setAvailable(String fromUri, boolean available) {
        if (this.cache != null) {
            this.cache.setAvailable(fromUri, available);
        }
    }

    /**
     * Returns true when the item is already on disk or a download has been handed to
     * FileDownloader. Without overwrite, an item marked saved whose file still exists is answered
     * from the cache: its status becomes READY and ALREADY_IN_CACHE is broadcast with its path and
     * the autoplay flag. Otherwise, if storage is available, the item is queued under a newly
     * generated path. Example: a saved item whose file was deleted falls through to a new
     * download, and with storage unavailable that call returns false.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
        boolean started = false;
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            boolean download = true;
            // isSaved is not relied on alone, because the file on disk can be missing even when
            // the map marks the item saved.
            if (!overwrite && this.cache.isSaved(fromUri)) {
                String filePath = this.cache.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    download = false;
                    this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.cynodex.laguostnarutonew.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", fromUri);
                    intent.putExtra("com.cynodex.laguostnarutonew.extra.TO_PATH", filePath);
                    intent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(intent);
                    started = true;
                }
            }
            if (download && CacheSettings.isStorageAvailable()) {
                // QUEUED is set before the downloader starts. The downloader's DOWNLOADING
                // broadcast moves the item on, and cancelDownload acts only in that later state.
                this.cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // mkdirs makes sure the cache directory exists before a path inside it is handed
                // out; its result is not checked.
                new File(this.cache.getCacheDirectory()).mkdirs();
                String filePath = this.cache.generatePath(fromUri);
                this.cache.setFilePath(fromUri, filePath);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", fromUri);
                // The path is read back from the map instead of reusing filePath, so the
                // downloader gets exactly what the map stored.
                intent.putExtra("com.cynodex.laguostnarutonew.extra.TO_PATH", this.cache.getFilePath(fromUri));
                // The downloader is asked for audio and told to reject text/html responses, the
                // type listed in the extra below. OVERWRITE is passed as false whatever the
                // overwrite argument was; that argument only decides above whether the cached copy
                // is reused.
                intent.putExtra("com.cynodex.laguostnarutonew.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.cynodex.laguostnarutonew.extra.OVERWRITE", false);
                intent.putStringArrayListExtra("com.cynodex.laguostnarutonew.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                this.startService(intent);
                started = true;
            }
        }
        return started;
    }

    /**
     * Generic error event: FILE is empty and no ERROR_MESSAGE is set, so a receiver cannot tell
     * which item failed.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.cynodex.laguostnarutonew.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cynodex.laguostnarutonew.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * Called for each status change the map's listener reports. The status travels as the enum's
     * name, so CacheState.valueOf turns it back into the enum.
     */
    final void sendStatusBroadcast(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.cynodex.laguostnarutonew.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cynodex.laguostnarutonew.extra.STATUS", status.name());
        intent.putExtra("com.cynodex.laguostnarutonew.extra.FILE", fromUri);
        this.sendBroadcast(intent);
    }

    /**
     * Like the other getters, this answers with a neutral value (false, NONE, "" or an empty item)
     * when the cache is null, so calls made after onDestroy do not throw.
     */
    @Override
    public final boolean hasItem(String fromUri) {
        boolean found = false;
        if (this.cache != null) {
            found = this.cache.hasItem(fromUri);
        }
        return found;
    }

    @Override
    public final boolean isSaved(String fromUri) {
        boolean saved = false;
        if (this.cache != null) {
            saved = this.cache.isSaved(fromUri);
        }
        return saved;
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        CacheItem.CacheState retVal = CacheItem.CacheState.NONE;
        if (this.cache != null) {
            retVal = this.cache.getStatus(fromUri);
        }
        return retVal;
    }

    @Override
    public final String getFilePath(String fromUri) {
        String retVal = "";
        if (this.cache != null) {
            retVal = this.cache.getFilePath(fromUri);
        }
        return retVal;
    }

    @Override
    public final String getFileName(String fromUri) {
        String fileName = "";
        if (this.cache != null) {
            fileName = this.cache.getFileName(fromUri);
        }
        return fileName;
    }

    @Override
    public final String generatePath(String fromUri) {
        String retVal = "";
        if (this.cache != null) {
            retVal = this.cache.generatePath(fromUri);
        }
        return retVal;
    }

    /**
     * Asks AudioCacheLoader to read the named file; the result comes back to
     * AudioCacheLoaderReceiver, which swaps in the loaded map. A load already running for the same
     * name is not started twice. Clearing pendingFileName when it matches keeps a later save
     * result from loading the same file a second time, for example after a LOAD_CACHE request
     * arrives while a switch is waiting.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cynodex.laguostnarutonew.extra.FILENAME", filename);
            this.loading = true;
            this.loadingFileName = filename;
            this.startService(intent);
            if (filename.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * The name must not be null, since length is called on it, and an empty name does nothing.
     * Example: with a.dat loaded, switchCache("b.dat") stores b.dat as pending and saves a.dat;
     * when the saver reports SAVED, CANCELLED or ERROR for a.dat, b.dat is loaded. Switching to
     * the file already loaded only drops any pending switch, and with nothing loaded the file is
     * loaded at once.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (this.loadedFileName != null && this.loadedFileName.length() != 0) {
                if (!filename.equals(this.loadedFileName)) {
                    // Save the current cache first; the pending one is loaded once saving ends
                    this.pendingFileName = filename;
                    this.startSave(this.loadedFileName);
                } else {
                    this.pendingFileName = "";
                }
            } else {
                this.startLoad(filename);
            }
        }
    }

    /**
     * Sends CANCEL to FileDownloader only while the item is DOWNLOADING, so a QUEUED item or one
     * in any other state is left alone. The item becomes CANCELLED later, when the downloader's
     * CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = this.cache.getStatus(fromUri);
            if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.cynodex.laguostnarutonew.FileDownloader.action.CANCEL", null,
                        AudioCacheService.this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", fromUri);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as storage is available and the item is marked saved; the outcome of
     * the deletion arrives later as a DELETED or ERROR broadcast. If the file is already gone, the
     * item is marked unavailable and READY at once, with no broadcast. A saved item with an empty
     * stored path also returns true but changes nothing.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean result = false;
        if (this.cache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isStorageAvailable() && this.cache.isSaved(fromUri)) {
            result = true;
            final String path = this.cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // FileDeleteTask runs the deletion, and its callback updates the map only
                    // after success. On failure the item's state is untouched, and an ERROR
                    // broadcast carries a localized message built from the path, with the URI in
                    // FILE.
                    new FileDeleteTask((new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean res) {
                            if (res) {
                                // The item stays in the map, marked unavailable and READY, instead
                                // of being removed.
                                cache.setAvailable(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                Intent intent = new Intent();
                                intent.setAction("com.cynodex.laguostnarutonew.AudioCache.broadcast.DELETED");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", fromUri);
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.TO_PATH", path);
                                AudioCacheService.this.sendBroadcast(intent);
                            } else {
                                String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                Intent intent = new Intent();
                                intent.setAction("com.cynodex.laguostnarutonew.AudioCache.broadcast.ERROR");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE", message);
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.FILE", fromUri);
                                AudioCacheService.this.sendBroadcast(intent);
                            }
                        }
                    })).execute(new String[]{path});
                } else {
                    this.cache.setAvailable(fromUri, false);
                    this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
        }
        return result;
    }

    /**
     * Used by both the loader and saver receivers; FILENAME names the cache file whose load or
     * save was cancelled.
     */
    final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cynodex.laguostnarutonew.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cynodex.laguostnarutonew.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder holding a reference to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The check replaces a missing cache, or the shared AudioCacheMap.EMPTY instance (compared by
     * reference), with a new map. The listener attached here covers only this map; a map loaded
     * later gets its own listener in AudioCacheLoaderReceiver.
     */
    @Override
    public void onCreate() {
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        this.cache.setListener(new CacheStore.CacheListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                AudioCacheService.this.sendStatusBroadcast(fromUri, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                }
            }
        });
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.cynodex.laguostnarutonew.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.cynodex.laguostnarutonew.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.cynodex.laguostnarutonew.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.cynodex.laguostnarutonew.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.registerLocalReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        // The saver and loader names are reset together with registration, so no stale in-flight
        // name makes startSave or startLoad refuse the first request.
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.cynodex.laguostnarutonew.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.cynodex.laguostnarutonew.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.cynodex.laguostnarutonew.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.registerLocalReceiver(this.saverReceiver, saverFilter);
                this.saving = false;
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.cynodex.laguostnarutonew.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.cynodex.laguostnarutonew.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.cynodex.laguostnarutonew.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.registerLocalReceiver(this.loaderReceiver, loaderFilter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so the saver's result for that save is not
     * handled by this service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }

        // savingFileName was cleared just above, so the loaded file cannot be refused as a
        // duplicate; with nothing loaded, no save starts. The map goes into the saver's intent
        // before the field is nulled below, after which every delegating method gives its fallback
        // value.
        this.startSave(this.loadedFileName);
        if (this.cache != null) {
            this.cache.setListener((CacheStore.CacheListener) null);
        }

        this.cache = null;
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM do nothing beyond the service start
     * itself. SAVE_CACHE and LOAD_CACHE fall back to the default cache file name when FILENAME is
     * missing or empty. START_NOT_STICKY tells the system not to recreate the service after
     * killing it unless start requests are still waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.cynodex.laguostnarutonew.AudioCache.action.START")) {
            // Nothing to do for this action
        } else if (action.equals("com.cynodex.laguostnarutonew.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.cynodex.laguostnarutonew_cache.dat";
            }

            this.startSave(filename);
        } else if (action.equals("com.cynodex.laguostnarutonew.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.cynodex.laguostnarutonew_cache.dat";
            }

            this.startLoad(filename);
        } else if (action.equals("com.cynodex.laguostnarutonew.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cynodex.laguostnarutonew.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", false);
            this.startDownload(fromUri, overwrite, autoplay);
        } else if (action.equals("com.cynodex.laguostnarutonew.AudioCache.action.DELETE")) {
            this.deleteItem(intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again while
     * the service is still running.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles AudioCacheLoader results. Only a broadcast whose FILENAME equals loadingFileName is
     * acted on, so results of stale or foreign loads are dropped. Each handled outcome clears the
     * loading state, and only LOADED changes loadedFileName and the cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynodex.laguostnarutonew.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.loadedFileName = audioCacheFileName;
                    // The map arrives as a Parcelable and replaces the current one as a whole. The
                    // previous map's items and statuses are no longer consulted, and the listener
                    // has to be attached again below.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.cynodex.laguostnarutonew.extra.AUDIO_CACHE");
                    if (audioCacheFileName.equals(AudioCacheService.this.pendingFileName)) {
                        AudioCacheService.this.pendingFileName = "";
                    }

                    // This is the same forwarding listener as in onCreate. Without it, status
                    // changes in the loaded map would reach neither the STATUS_CHANGE broadcast
                    // nor the outside listener.
                    AudioCacheService.this.cache.setListener(new CacheStore.CacheListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                            AudioCacheService.this.sendStatusBroadcast(fromUri, status);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                            }

                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.cynodex.laguostnarutonew.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    loadedIntent.putExtra("com.cynodex.laguostnarutonew.extra.FILENAME", audioCacheFileName);
                    AudioCacheService.this.sendBroadcast(loadedIntent);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.cynodex.laguostnarutonew.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendCancelledBroadcast(audioCacheFileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.cynodex.laguostnarutonew.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.equals(AudioCacheService.this.loadingFileName)) {
                    // A failed load leaves loadedFileName and the current map as they were.
                    AudioCacheService.this.sendErrorBroadcast();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver results for the file named in savingFileName. Each of SAVED,
     * CANCELLED and ERROR ends the save and then starts the pending load, if there is one, so a
     * switch goes ahead even when the old cache could not be saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynodex.laguostnarutonew.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.equals(AudioCacheService.this.savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.cynodex.laguostnarutonew.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.cynodex.laguostnarutonew.extra.FILENAME", audioCacheFileName);
                    AudioCacheService.this.sendBroadcast(savedIntent);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    // Carries on a switch started by switchCache. Clearing pendingFileName here
                    // also covers the case where startLoad refused the name because that load was
                    // already running.
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.cynodex.laguostnarutonew.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.sendCancelledBroadcast(audioCacheFileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.cynodex.laguostnarutonew.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.sendErrorBroadcast();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Mirrors FileDownloader progress into the map and re-broadcasts it under AudioCache actions.
     * Broadcasts for URIs that the current map does not hold are ignored, for example downloads
     * started before a load replaced the map. The actions differ, so at most one branch runs per
     * broadcast even though DOWNLOADING is tested in a separate if.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("com.cynodex.laguostnarutonew.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.TO_PATH");
                    // Moves the item from QUEUED to DOWNLOADING, the only state in which
                    // cancelDownload sends CANCEL.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.cynodex.laguostnarutonew.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.cynodex.laguostnarutonew.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.cynodex.laguostnarutonew.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.TO_PATH");
                    // Availability is set before the status, so a listener that reacts to
                    // DOWNLOADED runs after the item was already marked available.
                    AudioCacheService.this.cache.setAvailable(fromUri, true);
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay flag is read from the downloader's broadcast and passed on in
                    // the DOWNLOADED broadcast.
                    boolean autoplay = intent.getBooleanExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", false);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.cynodex.laguostnarutonew.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory("android.intent.category.DEFAULT");
                    downloadedIntent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.cynodex.laguostnarutonew.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(downloadedIntent);
                }
            } else if ("com.cynodex.laguostnarutonew.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    // Apart from the status change, no AudioCache broadcast of its own is sent for
                    // a cancelled download.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.cynodex.laguostnarutonew.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // A message from the downloader is sent in the ERROR_MESSAGE extra, with the
                    // item in FILE. Without one, the generic error with an empty FILE is sent.
                    String errorFromDownloader = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE");
                    if (errorFromDownloader != null && errorFromDownloader.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cynodex.laguostnarutonew.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE", errorFromDownloader);
                        errorIntent.putExtra("com.cynodex.laguostnarutonew.extra.FILE", fromUri);
                        AudioCacheService.this.sendBroadcast(errorIntent);
                    } else {
                        sendErrorBroadcast();
                    }
                }
            }

        }
    }
}
