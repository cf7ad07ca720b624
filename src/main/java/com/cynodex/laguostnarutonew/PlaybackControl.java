package com.cynodex.laguostnarutonew;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * AudioService's player: a MediaPlayer that opens a playlist's track and tells which controls the
 * loaded track allows.
 */
public class PlaybackControl extends MediaPlayer {

    enum Feature {
        SEEK_TO
    }

    private boolean prepared;
    private boolean live;

    /**
     * An asset is opened from the playlist's folder, e.g. folder "f" and file "a.mp3" give
     * "f/a.mp3"; a remote file or a live stream is opened by its URL, or from its cached copy when
     * cachedPath names one.
     */
    void setSource(Context context, String folder, AudioItem item, String cachedPath) throws IOException {
        live = item.type.isLiveStream();
        if (item.isAsset()) {
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = context.getAssets().openFd(path);
            try {
                setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else {
            setDataSource(cachedPath != null ? cachedPath : item.uri);
        }
    }

    /**
     * A prepared track can seek, unless it is a live stream.
     */
    boolean supports(Feature feature) {
        return prepared && !live;
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                listener.onPrepared(mp);
            }
        });
    }

    @Override
    public void reset() {
        prepared = false;
        super.reset();
    }
}
