/*
 * Keeps the audio cache maps, keyed by URI, and drives downloads, loads and saves of them through
 * helper services. Requests come in as start intents (onStartCommand) or as CacheHelper calls from
 * bound clients. Each request starts FileDownloader, AudioCacheLoader, AudioCacheSaver or
 * AudioCacheUpdater, and their results come back as local broadcasts to four inner receivers,
 * registered in onCreate and removed in onDestroy. Those receivers update the shared state: the
 * current map in `cache`, the static filename-to-map registry, the in-flight names, the
 * pending-download set with its counter, and the change and save timestamps. They then re-announce
 * the outcomes as AudioCache broadcasts. A foreground download notification stays up while the
 * counter is above zero.
 */
package net.mivorio.dev260045.app472738;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import net.mivorio.dev260045.app472738.AudioCacheMap.FileDeleteListener;
import net.mivorio.dev260045.app472738.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach these CacheHelper methods through the binder from onBind, and other
 * components reach the same operations through start intents. Both paths act on the one map held
 * in `cache`.
 */
public class AudioCacheService extends Service implements CacheHelper {

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts the downloads counted in startDownload that are not yet ended. Each end path
     * decrements it and clamps it at 0, and when it reaches 0 the cache is saved if changed and
     * the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Holds the URIs with a download in flight. It is created lazily by addPendingDownload and
     * reset to null whenever it empties, so every reader must treat null as empty.
     */
    private Set<String> pendingDownloads;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Names the file of the normal load in flight, or holds "" when idle. startLoader refuses to
     * start the same name twice, and loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are
     * only acted on when they match it.
     */
    private String loadingFilename;
    /**
     * Names the file of the save in flight, or holds "" when idle. Saver broadcasts whose FILENAME
     * differs are ignored, so a result from a superseded save cannot change lastSaveTime.
     */
    private String savingFilename;
    /**
     * Names the cache file whose map is in `cache`, and holds "" until a file is selected. It is
     * sent as AUDIO_CACHE_FILENAME with download requests, so the downloader broadcasts can later
     * be matched against it.
     */
    private String currentFilename = "";
    /**
     * When non-empty, this file is loaded as soon as the save in flight ends. That happens on
     * SAVED, CANCELLED or ERROR alike, so a load never overlaps a save of the map it would
     * replace.
     */
    private String queuedFilename = "";
    /**
     * Timestamp of the last map change, in epoch milliseconds. It is compared with lastSaveTime by
     * hasChanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the tracked save was started. On SAVED it is copied into lastSaveTime rather than using
     * the arrival time.
     */
    private long saveStartTime;
    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private StatusListener listener;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every AudioCache broadcast and every receiver registration goes through it,
     * so nothing here may broadcast before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Registry from filename to map, shared by all instances and created lazily as a
     * ConcurrentHashMap. The saver intent carries only a filename, so startSaver places the map
     * here under that name first. Loaded maps are also fetched from here by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Turns a map's file-deletion result into a DELETED broadcast on success, or an ERROR
     * broadcast with a message naming the path on failure. It is attached to every map this
     * service adopts.
     */
    private FileDeleteListener fileDeleteListener = new FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the instance so that calls arriving before onCreate find a map. onCreate
     * replaces it if it is null or the shared EMPTY map, and attaches the status listener.
     */
    AudioCacheMap cache = new AudioCacheMap(fileDeleteListener);
    /**
     * Every status change stamps lastChangeTime, so hasChanged turns true and the next
     * saveIfChanged writes the map. Each change is also announced as STATUS_CHANGE, with the
     * state's enum name and the key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app472738.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev260045.app472738.extra.STATUS", state.name());
            intent.putExtra("net.mivorio.dev260045.app472738.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Android creates services through a public no-argument constructor, so all setup waits for
     * onCreate.
     */
    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, which gives clients direct
        // access to the CacheHelper methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel, and the "audio_cache" id made here is the
        // one getNotificationBuilder uses. The channel is low importance, with no lights,
        // vibration or badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // EMPTY is a shared map, so it must never receive this service's listeners. A private map
        // is made instead.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(fileDeleteListener);
        }
        // The listener is attached here rather than in the field initialiser, so status changes
        // start stamping lastChangeTime once the service is created.
        cache.statusListener = statusListener;

        // Four receivers follow, one per helper service, each with the result actions it handles.
        // The null checks keep any receiver from being registered twice, and onDestroy nulls each
        // field after unregistering it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev260045.app472738.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev260045.app472738.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev260045.app472738.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app472738.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev260045.app472738.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app472738.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The save tracker is cleared when the saver receiver is registered, so no stale
                // name can match an incoming SAVED.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev260045.app472738.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev260045.app472738.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app472738.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for the load tracker, so the first startLoader for any name goes
                // ahead.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev260045.app472738.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app472738.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY stops the system from recreating the service after a kill unless start
        // intents are still pending. Lost state is rebuilt from saved files by later LOAD_CACHE or
        // selectFile calls.
        int result = START_NOT_STICKY;
        // The intent and its action are dereferenced without a check, so every start intent must
        // carry an action. An unknown action falls through and just returns the result.
        String action = intent.getAction();
        // START only brings the service up, so onCreate registers the receivers before any other
        // request arrives.
        if (action.equals("net.mivorio.dev260045.app472738.AudioCache.action.START")) {
            result = START_NOT_STICKY;
        } else if (action.equals("net.mivorio.dev260045.app472738.AudioCache.action.SAVE_CACHE")) {
            // An absent or empty FILENAME falls back to currentFilename. If both are empty,
            // startSaver drops the request.
            String fileName = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    fileName = currentFilename;
                }
            }
            // Without ONLY_IF_CHANGED the map is saved unconditionally. With it, for example a
            // change at 500 and a last acknowledged save started at 400 give 500 > 400, so the
            // save goes ahead, while 400 against 400 skips it.
            boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev260045.app472738.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("net.mivorio.dev260045.app472738.AudioCache.action.LOAD_CACHE")) {
            // Same filename fallback as for saving. startLoader then ignores an empty name or one
            // already loading.
            String fileName = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    fileName = currentFilename;
                }
            }
            startLoader(fileName);
        } else if (action.equals("net.mivorio.dev260045.app472738.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE true makes startDownload skip its existing-file check. AUTOPLAY_INTENT may
            // be absent, and null is then passed on.
            String uri = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app472738.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("net.mivorio.dev260045.app472738.AudioCache.action.DELETE")) {
            // The return value of deleteCachedFile is dropped here. The outcome reaches listeners
            // only through the DELETED or ERROR broadcasts.
            String uri = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return result;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no late helper result can touch the map while the
        // service is shut down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before `cache` is nulled, because startSaver needs the map and registers it
        // under currentFilename for the saver.
        saveIfChanged();
        // The map can outlive this instance in the static registry. Detaching both listeners stops
        // it calling back into a destroyed service; they are reattached when a later instance
        // adopts the map.
        if (cache != null) {
            cache.statusListener = null;
            cache.fileDeleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Null or empty names are ignored, and a null map removes the name's entry. For example, ("a",
     * m) stores m, and a later ("a", null) removes it.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * the name is absent.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(fileName);
            }
        }
        return result;
    }

    /**
     * Handles the results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * made for a file other than the current one. On SAVED it sends the autoplay intent when
     * flagged, announces DOWNLOADED, and releases the download's count if it was pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
                    // A CanceledException means the creator has already cancelled the
                    // PendingIntent, so there is nothing to play and the rest of the handling
                    // still runs.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Only a URI this service counted as pending touches the counter. Otherwise
                    // DOWNLOADED is still announced, but the count is left alone, since it was
                    // never raised for this URI.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // When the last counted download ends, the cache is saved if changed and
                        // stopForeground(true) removes the notification as well.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("net.mivorio.dev260045.app472738.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater send no AudioCache broadcast. They only
                // release a pending count, so the notification can go away.
                String key = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472738.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles every FileDownloader result. The AUDIO_CACHE_FILENAME extra names the cache file the
     * request was made for. Each branch acts only when that is the current file or the current map
     * already holds the URI, so results for unrelated files do not change this map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.AUDIO_CACHE_FILENAME");
            // For example, a download requested while "a" was current and finishing after
            // selectFile("b") arrives with filename "a" and is not current. It is handled here
            // only if map "b" also holds the URI.
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);
            if ("net.mivorio.dev260045.app472738.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.FROM_URI");
                // A DOWNLOADING report also marks the URI pending. This covers downloads not
                // started through startDownload, and since the set drops duplicates, a repeat
                // report adds nothing.
                if (uri != null && uri.length() > 0 && (isCurrentFile || cache.contains(uri))) {
                    String path = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.TO_PATH");
                    cache.setState(uri, CacheState.DOWNLOADING);
                    addPendingDownload(uri);
                    Intent outgoing = new Intent();
                    outgoing.setAction("net.mivorio.dev260045.app472738.AudioCache.broadcast.DOWNLOADING");
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoing.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", uri);
                    outgoing.putExtra("net.mivorio.dev260045.app472738.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(outgoing);
                }
            }
            if ("net.mivorio.dev260045.app472738.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.contains(uri)) {
                        String path = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.TO_PATH");
                        // The item is flagged as saved before the state changes, so listeners
                        // reacting to DOWNLOADED already see it as saved.
                        cache.setSaved(uri, true);
                        cache.setState(uri, CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Worked out before the URI is removed from the set, because afterwards
                        // isPendingDownload would always be false and the counter would never
                        // drop.
                        boolean downloading = isCurrentFile || isPendingDownload(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (downloading) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file has to be recorded in that file's stored
                    // map. The record is passed to AudioCacheUpdater, started as a foreground
                    // service, with the file name, key and path.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.TO_PATH");
                        // All of the file name, URI and path must be non-empty. If any is missing,
                        // the other file's record is not updated.
                        if (filename != null && filename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            Intent setIntent = new Intent("net.mivorio.dev260045.app472738.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first, so AUTOPLAY and
                                // AUTOPLAY_INTENT reach the updater. They come back on its SAVED
                                // broadcast, where the autoplay intent is sent, unless it was
                                // already sent above for the current map. The puts below then
                                // override the copied values.
                                setIntent.putExtras(intent.getExtras());
                            }
                            if (cache.contains(uri)) {
                                setIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
                            }
                            setIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUDIO_CACHE_FILENAME", filename);
                            setIntent.putExtra("net.mivorio.dev260045.app472738.extra.KEY", uri);
                            setIntent.putExtra("net.mivorio.dev260045.app472738.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
                        }
                    }
                }
            }
            // Updates the download notification with the last path segment of TO_PATH. For
            // example, "/x/y/song.mp3" shows "song.mp3", and the backslash is only tried when no
            // '/' exists, so "c:\\a\\t.mp3" shows "t.mp3".
            if ("net.mivorio.dev260045.app472738.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.contains(uri)) {
                        // Missing extras default to 0. Both byte counts are cast to int for
                        // NotificationCompat.setProgress.
                        long current = intent.getLongExtra("net.mivorio.dev260045.app472738.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("net.mivorio.dev260045.app472738.extra.TOTAL_BYTES", 0L);
                        String filenameFromPath = "";
                        String path = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.TO_PATH");
                        if (path != null) {
                            filenameFromPath = path;
                            int index = filenameFromPath.lastIndexOf('/');
                            if (index < 0) {
                                index = filenameFromPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filenameFromPath = filenameFromPath.substring(index + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filenameFromPath)
                                .setProgress((int) total, (int) current, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place instead of a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // The item is marked CANCELLED whenever this map is involved. The counter only drops
            // for downloads counted here or made for the current file.
            if ("net.mivorio.dev260045.app472738.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.contains(uri)) {
                        cache.setState(uri, CacheState.CANCELLED);
                        if (isCurrentFile || isPendingDownload(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A downloader error message is sent in the FILE extra of the outgoing ERROR. Without
            // a message, broadcastError sends FILE as "". Listeners of ERROR therefore have to
            // read FILE here, but ERROR_MESSAGE for deletion failures.
            if ("net.mivorio.dev260045.app472738.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.contains(uri)) {
                        cache.setState(uri, CacheState.ERROR);
                        String errorMsg = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            Intent outgoing = new Intent();
                            outgoing.setAction("net.mivorio.dev260045.app472738.AudioCache.broadcast.ERROR");
                            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                            outgoing.putExtra("net.mivorio.dev260045.app472738.extra.FILE", errorMsg);
                            localBroadcastManager.sendBroadcast(outgoing);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPendingDownload(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies saver results only when FILENAME equals savingFilename, so results from a save for a
     * name that has since been replaced are dropped. Each of the three outcomes frees the slot and
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // For example, a save started at 200 while the last change was at 150 sets
                    // lastSaveTime to 200. A change at 250 made during the save still gives 250 >
                    // 200, so it is saved next time.
                    lastSaveTime = saveStartTime;
                    Intent outgoing = new Intent();
                    outgoing.setAction("net.mivorio.dev260045.app472738.AudioCache.broadcast.SAVED");
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoing.putExtra("net.mivorio.dev260045.app472738.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(outgoing);
                    savingFilename = "";
                    // The queued load starts only now, once the save for the old map has finished,
                    // whatever its outcome.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app472738.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app472738.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. Normal loads are for currentFilename. MERGE_AND_DELETE
     * loads, started by mergeAndDelete, fold another file's map into the current one and delete
     * that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app472738.extra.MERGE_AND_DELETE", false);
                    // In merge mode the map registered under the loaded name is fetched from the
                    // registry. If none is registered, nothing happens, and a LOADED for the
                    // current file itself is ignored.
                    if (mergeAndDelete) {
                        if (!fileName.equals(currentFilename)) {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.fileDeleteListener = fileDeleteListener;
                                    cacheMap.statusListener = statusListener;
                                    // The current map's entries are merged into the loaded map,
                                    // which then becomes `cache`. For example, current entries
                                    // {u1} and loaded {u2} leave `cache` holding what mergeFrom
                                    // builds from both.
                                    if (cacheMap != cache && cache != null) {
                                        cacheMap.mergeFrom(cache);
                                    }
                                    cache = cacheMap;
                                    // The merged map is registered under the current name, so the
                                    // next save writes it to the current file rather than to the
                                    // merged one.
                                    putCacheMap(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs as a DeleteFileTask, and its
                                // result is ignored.
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.TaskResultListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    deleteFileTask.execute(filePath);
                                }
                                // The name is marked as not found, so a later mergeAndDelete call
                                // for it does nothing, and its registry entry is then dropped.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                // The timestamp is stamped directly, because adopting a merged map
                                // triggers no status change, and hasChanged must report it as
                                // unsaved.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFilename)) {
                        // The load applies only if the user has not switched files since. The
                        // loaded map should now be registered under this name, so setCurrentFile
                        // adopts it and merges in any items gathered in the placeholder map while
                        // loading.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Merge loads are started without setting loadingFilename, so only this
                        // normal path has to clear it.
                        loadingFilename = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app472738.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            } else if ("net.mivorio.dev260045.app472738.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is marked not found, so it is not requested again.
                // A normal load reports an error only if it is still the tracked load.
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app472738.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app472738.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app472738.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped without a broadcast. The name is not marked, so
                // a later mergeAndDelete may try it again.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Writes the current map under currentFilename only when hasChanged is true. startSaver also
     * ignores an empty name and a repeat of the save already running.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Sets the preference "notfound_" plus the file name in the "AudioCacheService" preferences,
     * and mergeAndDelete reads it back. Null or empty names are ignored, and apply writes the
     * value to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A request equal to the running save is dropped. A different name takes over savingFilename,
     * so a later SAVED for the earlier name no longer matches and is ignored. For example, saving
     * "a" and then "b" leaves only b's result counted.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cacheMap);
            intent.putExtra("net.mivorio.dev260045.app472738.extra.FILENAME", fileName);
            savingFilename = fileName;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat starts a foreground service on Android O and later, and a plain one
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no map registered for the name, an empty map is made current, registered and filled by
     * a loader, and the LOADED handler calls back here. With a map registered, that map is adopted
     * and its listeners are reattached, since onDestroy may have detached them.
     */
    private void setCurrentFile(String fileName, boolean progressive) {
        // NOTE: currentFilename is updated as a side effect!
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            cache = new AudioCacheMap(fileDeleteListener);
            cache.statusListener = statusListener;
            putCacheMap(fileName, cache);
            startLoader(fileName);
        } else {
            cacheMap.fileDeleteListener = fileDeleteListener;
            cacheMap.statusListener = statusListener;
            // Merging only when progressive is true keeps the previous file's items out of a
            // different file's map when selectFile switches between two named files.
            if (progressive && cache != null && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        currentFilename = fileName;
    }

    private boolean hasChanged() {
        // lastSaveTime takes the time the acknowledged save started, as the saver may have read the
        // map before a later change. Such a change counts as unsaved. Equal timestamps count as
        // unchanged.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each use has to set its own content text. startDownload clears it,
     * and PROGRESS sets the file name.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The set is created on first use, and adding a URI already present leaves it unchanged.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    @Override
    public final void selectFile(String fileName) {
        // An empty name is ignored, and reselecting the current file does nothing, so it causes no
        // save and no reload.
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFilename)) {
                    return;
                }

                if (currentFilename != null) {
                    if (currentFilename.length() > 0) {
                        putCacheMap(currentFilename, cache);
                        // save the current file's cache map
                        saveCache(currentFilename);
                        // load the new file's cache map (if available)
                        setCurrentFile(fileName, false);
                        return;
                    }
                }
            }
            // Reached when no file was current yet or `cache` is null. The merge keeps items added
            // before any file was selected, and a null `cache` means no merge.
            setCurrentFile(fileName, true);
        }
    }

    @Override
    public final boolean contains(String uri) {
        // When `cache` is null, after onDestroy, the queries here and below return defaults:
        // false, CacheItem.empty() or "". The setters do nothing.
        boolean result = false;
        if (cache != null) {
            result = cache.contains(uri);
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String uri) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(uri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public final void setProgress(String uri, int progressPercent) {
        if (cache != null) {
            cache.setProgress(uri, progressPercent);
        }
    }

    @Override
    public final void setStatus(String uri, CacheState cacheState) {
        if (cache != null) {
            cache.setState(uri, cacheState);
        }
    }

    @Override
    public final void setSaved(String uri, boolean saved) {
        if (cache != null) {
            cache.setSaved(uri, saved);
        }
    }

    @Override
    public final boolean isInCache(String uri) {
        boolean result = false;
        if (cache != null) {
            result = cache.isInCache(uri);
        }
        return result;
    }

    @Override
    public final String getCachedPath(String uri) {
        String result = "";
        if (cache != null) {
            result = cache.getCachedPath(uri);
        }
        return result;
    }

    final void startLoader(String fileName) {
        // A null or empty name, or the name already loading, is ignored. The load is started as a
        // plain service, and the name is recorded so its result can be matched.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.mivorio.dev260045.app472738.extra.FILENAME", fileName);
            loadingFilename = fileName;
            startService(intent);
            // A name loaded directly no longer needs to wait for a save to finish.
            if (fileName.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    @Override
    public final boolean download(String uri) {
        // A plain download without overwrite or autoplay. It returns false when the request was
        // refused, as traced in startDownload.
        boolean result = startDownload(uri, false, false, null);
        return result;
    }

    @Override
    public final void cancelDownload(String uri) {
        // Only a QUEUED or DOWNLOADING item is cancelled. The current file name goes with the
        // request, so the resulting CANCELLED broadcast matches as current and releases the count.
        if (cache != null && uri != null && uri.length() > 0) {
            CacheState state = cache.getState(uri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("net.mivorio.dev260045.app472738.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", uri);
                intent.putExtra("net.mivorio.dev260045.app472738.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.mivorio.dev260045.app472738.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    final boolean isPendingDownload(String uri) {
        // Null-safe: a null set or a null URI both give false.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    public final boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean result = false;
        // A URI already pending returns true without changing the counter, so one download is
        // never counted twice.
        if (isPendingDownload(uri)) {
            // already queued or downloading
            result = true;
        } else {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The counter and the foreground notification are set up before any check. The block
            // after the checks undoes this for requests that did not start a download.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            if (cache != null && uri != null && uri.length() > 0) {
                // Without overwrite, an item recorded in the cache whose file still exists is
                // reused. A record whose file is gone falls through to a fresh download.
                if (!overwrite && cache.isInCache(uri)) {
                    String path = cache.getCachedPath(uri);
                    File file = new File(path);
                    if (file.exists()) {
                        // the file was already present on the filesystem
                        cache.setState(uri, CacheState.READY);
                        Intent outgoing = new Intent();
                        outgoing.setAction("net.mivorio.dev260045.app472738.AudioCache.broadcast.ALREADY_IN_CACHE");
                        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                        outgoing.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", uri);
                        outgoing.putExtra("net.mivorio.dev260045.app472738.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(outgoing);
                        result = true;
                    }
                }
                if (!result) {
                    // With no connection the item is left untouched and the result stays false.
                    if (NetworkUtils.isConnected()) {
                        cache.setState(uri, CacheState.QUEUED);
                        // mkdirs is a no-op for an existing directory, and its result is not
                        // checked. The downloader gets the new path read back through
                        // getCachedPath.
                        File dir = new File(cache.getDirectory());
                        dir.mkdirs();
                        String path = cache.createPath(uri);
                        cache.setPath(uri, path);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", uri);
                        intent.putExtra("net.mivorio.dev260045.app472738.extra.TO_PATH", cache.getCachedPath(uri));
                        intent.putExtra("net.mivorio.dev260045.app472738.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", autoPlay);
                        intent.putExtra("net.mivorio.dev260045.app472738.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("net.mivorio.dev260045.app472738.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoPlayIntent != null) {
                            intent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        }
                        intent.putExtra("net.mivorio.dev260045.app472738.extra.OVERWRITE", false);
                        ArrayList<String> list = new ArrayList<>();
                        list.add("text/html");
                        intent.putStringArrayListExtra("net.mivorio.dev260045.app472738.extra.UNACCEPTABLE_MIME_TYPES", list);
                        startService(intent);
                        // The URI is marked pending after the request is sent, so the end block
                        // below keeps the counter raised until a downloader broadcast ends it.
                        addPendingDownload(uri);
                        result = true;
                    }
                }
            }
            // Only a started download is ended by a broadcast that drops the counter. A reused
            // file or a refused request ends here, or its notification would stay up for good.
            if (!isPendingDownload(uri)) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        }
        return result;
    }

    /**
     * Sent for a cancelled save or load, with the file name in FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472738.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472738.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472738.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472738.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic ERROR whose FILE extra is the empty string, used when no message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472738.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472738.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished download for either the current file or another one, with FROM_URI and
     * TO_PATH.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent outgoing = new Intent();
        outgoing.setAction("net.mivorio.dev260045.app472738.AudioCache.broadcast.DOWNLOADED");
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", uri);
        outgoing.putExtra("net.mivorio.dev260045.app472738.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(outgoing);
    }

    /**
     * An ERROR carrying both ERROR_MESSAGE and the key in FILE, used for failed file deletions.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent outgoing = new Intent();
        outgoing.setAction("net.mivorio.dev260045.app472738.AudioCache.broadcast.ERROR");
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE", errorMessage);
        outgoing.putExtra("net.mivorio.dev260045.app472738.extra.FILE", key);
        localBroadcastManager.sendBroadcast(outgoing);
    }

    /**
     * Announces a removed cache file, using the same FROM_URI and TO_PATH extras as a download.
     */
    final void broadcastDeleted(String key, String path) {
        Intent oldOutgoing = new Intent();
        oldOutgoing.setAction("net.mivorio.dev260045.app472738.AudioCache.broadcast.DELETED");
        oldOutgoing.addCategory(Intent.CATEGORY_DEFAULT);
        oldOutgoing.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", key);
        oldOutgoing.putExtra("net.mivorio.dev260045.app472738.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(oldOutgoing);
    }

    @Override
    public final boolean deleteCachedFile(String key) {
        boolean result = false;
        // Needs a map, a non-empty key and a reported network connection. It returns true once the
        // key is found in the cache, before the deletion has finished. The outcome comes later as
        // DELETED or ERROR.
        if (cache != null && key != null && key.length() > 0) {
            if (NetworkUtils.isConnected()) {
                if (cache.isInCache(key)) {
                    String filePath = cache.getCachedPath(key);
                    // An empty recorded path returns true with nothing deleted and the item
                    // unchanged.
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.TaskResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        // Resetting to unsaved and READY lets a later
                                        // startDownload fetch the file again instead of reusing
                                        // it.
                                        cache.setSaved(key, false);
                                        cache.setState(key, CacheState.READY);
                                        broadcastDeleted(key, filePath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            task.execute(filePath);
                        } else {
                            // A file that is already missing is reset the same way, but no DELETED
                            // broadcast is sent.
                            cache.setSaved(key, false);
                            cache.setState(key, CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public final void mergeAndDelete(String fileName) {
        // Names marked not found by an earlier merge attempt are skipped, as is the current file,
        // since it cannot be merged into itself.
        if (fileName.length() > 0) {
            boolean isNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    isNotFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!isNotFound) {
                if (!fileName.equals(currentFilename)) {
                    // load the other cache file so it can be merged into the current one and deleted
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("net.mivorio.dev260045.app472738.extra.FILENAME", fileName);
                    intent.putExtra("net.mivorio.dev260045.app472738.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }
}
