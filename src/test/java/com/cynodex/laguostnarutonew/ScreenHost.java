package com.cynodex.laguostnarutonew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import streamserver.StreamServer;

/**
 * The host's part of running the app under Robolectric, for the screens' tests and the start
 * runner: the stand-in stream server on its configured port with the data's remote files; mounted
 * storage; Robolectric's media player and metadata retriever told the length and tags of each
 * bundled and served file (what the files themselves hold; anything else, such as the live stream,
 * plays on); the app's bound services handed to bindService; and the services the app starts run
 * as the system would, each intent delivered to the service's one instance.
 */
final class ScreenHost {

    static final String FILES = "stubs/streamserver/files";
    static final String ASSETS = "src/main/assets";
    /** How long a source the host knows no length of plays: the live stream runs on. */
    static final int ENDLESS_MILLIS = 3600000;

    final Application app = RuntimeEnvironment.getApplication();
    final StreamServer server = new StreamServer(StreamServer.configuredPort(), new File(FILES));
    final AudioCacheService cacheService;
    final AudioService audioService;
    private final Map<String, Service> services = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private final Map<DataSource, Integer> lengths = new HashMap<>();
    private int startId;

    ScreenHost() throws IOException {
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A descriptor names the file it reads: the asset manager's and the player's match.
        DataSource.setFileDescriptorTransform((fd, offset) -> path(fd) + "@" + offset);
        String base = "http://127.0.0.1:" + server.getPort() + "/";
        try (Stream<Path> files = Files.walk(Paths.get(FILES))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                describe(DataSource.toDataSource(base + Paths.get(FILES).relativize(file).toString().replace('\\', '/')), file);
            }
        }
        try (Stream<Path> files = Files.walk(Paths.get(ASSETS))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = Paths.get(ASSETS).relativize(file).toString().replace('\\', '/');
                // The player opens an asset by its descriptor; one stored compressed has none.
                try (AssetFileDescriptor asset = app.getAssets().openFd(name)) {
                    describe(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), file);
                } catch (FileNotFoundException e) {
                    // Not playable, so nothing to tell the player.
                }
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(lengths.getOrDefault(source, ENDLESS_MILLIS), 0));
        // AudioService binds the cache at its creation, so the cache is there first.
        cacheService = bound(AudioCacheService.class);
        audioService = bound(AudioService.class);
    }

    void close() {
        server.stop();
    }

    /**
     * Creates the service and hands its binder to the binds of its plain intent; the last one
     * created also answers the binds of any other intent, as the screens bind the player with the
     * actions of their commands (START, PLAY).
     */
    private <T extends Service> T bound(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        ComponentName name = new ComponentName(app, serviceClass);
        Intent intent = new Intent().setComponent(name);
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        services.put(serviceClass.getName(), service);
        bound.add(serviceClass.getName());
        return service;
    }

    private static String path(FileDescriptor fd) {
        try {
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
        } catch (ReflectiveOperationException | IOException e) {
            return fd.toString();
        }
    }

    /**
     * Tells the player the length of an Ogg Vorbis or WAV file, and the retriever the tags of an
     * Ogg Vorbis file (its Vorbis comments).
     */
    private void describe(DataSource source, Path file) throws IOException {
        byte[] data = Files.readAllBytes(file);
        ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (text.startsWith("RIFF") && data.length > 44) {
            lengths.put(source, (int) ((data.length - 44) * 1000L / bytes.getInt(28)));
        } else if (text.startsWith("OggS") && text.contains("\u0003vorbis")) {
            int rate = bytes.getInt(text.indexOf("\u0001vorbis") + 12);
            lengths.put(source, (int) (bytes.getLong(text.lastIndexOf("OggS") + 6) * 1000 / rate));
            int at = text.indexOf("\u0003vorbis") + 7;
            at += 4 + bytes.getInt(at);
            int count = bytes.getInt(at);
            at += 4;
            List<String> keys = Arrays.asList("TITLE", "ARTIST", "ALBUM", "DATE");
            int[] codes = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
            for (int i = 0; i < count; i++) {
                int length = bytes.getInt(at);
                String comment = new String(data, at + 4, length, StandardCharsets.UTF_8);
                at += 4 + length;
                int key = keys.indexOf(comment.substring(0, Math.max(comment.indexOf('='), 0)).toUpperCase());
                if (key >= 0) {
                    ShadowMediaMetadataRetriever.addMetadata(source, codes[key], comment.substring(comment.indexOf('=') + 1));
                }
            }
        }
    }

    /**
     * Runs what the app started: each service command (through a parcel, as it crosses to the
     * service) goes to the service's one instance, and the main thread handles what is due.
     */
    void runStarted() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Intent intent = delivered(started);
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            // Robolectric lists each bindService among the started intents too; a bind names no
            // command, and the service it creates is there already.
            if (bound.contains(name) && intent.getAction() == null) {
                continue;
            }
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The intent as the service gets it: through a parcel, as it crosses to the service.
     */
    static Intent delivered(Intent started) {
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        intent.setExtrasClassLoader(ScreenHost.class.getClassLoader());
        return intent;
    }

    /**
     * Runs the app until the condition holds, as its background work (playlist managers,
     * downloads, lookups) and the main thread get on; false when it does not within 20 seconds.
     */
    boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        runStarted();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            runStarted();
        }
        return true;
    }

    /** Lets the given time pass on the main thread's clock, running what falls due. */
    void pass(long millis) {
        runStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runStarted();
    }

    /** Taps the screen's entry in the launcher, which lists the screens, and opens what it starts. */
    ActivityController<? extends Activity> open(MainActivity launcher, String screen) {
        List<String> classes = Arrays.asList(app.getResources().getStringArray(R.array.launcher_classes));
        int position = classes.indexOf(MainActivity.class.getPackage().getName() + "." + screen);
        if (position < 0) {
            throw new IllegalArgumentException("The launcher lists no screen " + screen);
        }
        shadowOf(launcher.getListView()).performItemClick(position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
