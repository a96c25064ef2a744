/*
 * Keeps one in-memory cache map for the active cache file and coordinates the services that load
 * it, save it, download its items and update other cache files, all through local broadcasts.
 * Requests arrive as start intents in onStartCommand or as direct calls on the bound instance.
 * Each worker reports back to one of the four inner receivers, which update the shared state and
 * re-announce the outcome as AudioCache broadcasts. The shared state is currentFile, the loading,
 * saving and deferred-load file names, the pending download set, the activeDownloads counter and
 * the change and save timestamps. A static registry hands maps over between services by file name,
 * and the receivers exist only between onCreate and onDestroy.
 */
package com.ixdevo.doundou;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public accessors further down delegate to cacheMap and return defaults when it is null.
 * Download results move cacheMap items through QUEUED, DOWNLOADING and a final status, and each
 * status change marks the map as unsaved.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Handles the loader's four outcomes. With MERGE_AND_DELETE set, a finished load is folded
     * into the active map and its file is removed. Without it, the result is accepted only for
     * currentFile or the file now loading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdevo.doundou.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixdevo.doundou.extra.FILENAME");
                if (fileName != null && !fileName.isEmpty()) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixdevo.doundou.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean loadSuccessful = false;
                        // Loading the current file in merge mode does nothing: loadSuccessful
                        // stays false, so no LOADED broadcast is sent.
                        if (!fileName.equals(currentFile)) {
                            // The loaded map is looked up in the static registry under fileName.
                            // If nothing is registered there, loadSuccessful stays false and the
                            // event is dropped without a broadcast.
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                cacheMap.cacheDeleteListener = deleteCallback;
                                cacheMap.itemStatusListener = statusListener;
                                // The service's current map is merged into the loaded one, except
                                // when they are the same object or there is no current map.
                                if ((cacheMap != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) {
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                }
                                // The merged map becomes the active map and is registered under
                                // currentFile, not under fileName, so the current cache name now
                                // resolves to the merged result.
                                AudioCacheService.this.cacheMap = cacheMap;
                                registerMap(currentFile, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                File file = getFileStreamPath(fileName);
                                final String fullPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onDeleted(boolean deleted) {

                                        }
                                    }
                                    ).execute(fullPath);
                                }
                                // Recording the name as not found makes isNotFound return true for
                                // it. The registry entry under the merged file's name is dropped,
                                // so getCacheMap returns null for it afterwards.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                loadSuccessful = true;
                            }
                        }
                        if (loadSuccessful) {
                            // Bumping lastChangeTime makes hasChanges true, so the next
                            // saveIfChanged writes the merged map under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile) || fileName.equals(loadingFileName)) {
                        // autoDelete=true merges the previously active map into the loaded one.
                        // loadingFileName is cleared only after this call, so if the registry has
                        // no map and fileName is still the loading name, the loadFile inside
                        // switchCurrentFile is skipped.
                        switchCurrentFile(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        // The change time is set even for a plain load, so the next saveIfChanged
                        // writes the map back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixdevo.doundou.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixdevo.doundou.extra.FILENAME");
                // Only the load in progress is reported. Clearing loadingFileName lets loadFile
                // start the same name again later.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixdevo.doundou.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixdevo.doundou.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixdevo.doundou.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only remembered in preferences. No error is
                // broadcast because the active cache is unaffected.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.ixdevo.doundou.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixdevo.doundou.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixdevo.doundou.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped without a broadcast and, unlike FILE_NOT_FOUND,
                // without marking the file as not found.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Each saver outcome is matched against savingFileName; results for any other name are
     * ignored. After a match, the receiver clears savingFileName and starts the load deferred in
     * pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdevo.doundou.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixdevo.doundou.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save advances lastSavedTime. After CANCELLED or ERROR,
                    // hasChanges stays true and the next saveIfChanged tries again.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        // loadFile clears pendingLoadFileName only when it starts a load. This
                        // clear also covers the case where the name was already loading and
                        // loadFile did nothing.
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.ixdevo.doundou.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixdevo.doundou.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.ixdevo.doundou.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixdevo.doundou.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles downloader events. An event counts for this service when its AUDIO_CACHE_FILENAME
     * tag equals currentFile, which is the tag startDownload attaches, or when the active map
     * already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.ixdevo.doundou.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = ((fileName != null) && fileName.equals(currentFile));
            if ("com.ixdevo.doundou.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.doundou.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADING sets the item's status, records the URI as pending and
                    // re-announces it. Adding a URI that startDownload already recorded leaves a
                    // single entry in the set.
                    boolean itemPending = isCurrentFile || cacheMap.hasItem(fromUri);
                    if (itemPending) {
                        String toPath = intent.getStringExtra("com.ixdevo.doundou.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.ixdevo.doundou.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.doundou.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean itemPending = (isCurrentFile || cacheMap.hasItem(fromUri));
                    if (itemPending) {
                        String toPath = intent.getStringExtra("com.ixdevo.doundou.extra.TO_PATH");
                        // The cached flag is set before the status, so it is already true when the
                        // DOWNLOADED status is applied.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.ixdevo.doundou.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent intentAutoPlay = intent.getParcelableExtra("com.ixdevo.doundou.extra.AUTOPLAY_INTENT");
                            if (intentAutoPlay != null) {
                                try {
                                    // send throws CanceledException when the caller's
                                    // PendingIntent has been cancelled. In that case playback is
                                    // simply skipped.
                                    intentAutoPlay.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // wasPending must be read before the URI is removed below, because
                        // isPendingDownload would return false afterwards.
                        boolean wasPending = ((isCurrentFile) || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // An empty set is replaced by null. isPendingDownload and
                                // addPendingDownload both treat null as "no pending downloads".
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            // The counter is clamped at zero. When the last active download ends,
                            // the map is saved if changed and the foreground notification is
                            // removed. Example: two downloads running give 2, the first DOWNLOADED
                            // gives 1 and the notification stays, the second gives 0 and triggers
                            // the save and stopForeground.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there
                    if (!isCurrentFile) {
                        // This also runs when the item was handled above, so a URI present in the
                        // active map but tagged with another cache file is recorded in both
                        // places. All four strings must be non-empty, or nothing is forwarded.
                        String toPath = intent.getStringExtra("com.ixdevo.doundou.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent("com.ixdevo.doundou.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied first, including AUTOPLAY and
                            // AUTOPLAY_INTENT, and then the updater's own keys are added on top.
                            i.putExtras(intent.getExtras());
                            i.putExtra("com.ixdevo.doundou.extra.AUDIO_CACHE_FILENAME", fileName);
                            i.putExtra("com.ixdevo.doundou.extra.KEY", fromUri);
                            i.putExtra("com.ixdevo.doundou.extra.PATH", toPath);
                            // startForegroundService is used for the updater. On Android 8 and
                            // later, this obliges the updater to call startForeground soon after
                            // it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }

            } else if ("com.ixdevo.doundou.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.doundou.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean itemPending = (isCurrentFile || cacheMap.hasItem(fromUri));
                    if (itemPending) {
                        long progress = intent.getLongExtra("com.ixdevo.doundou.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ixdevo.doundou.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.ixdevo.doundou.extra.TO_PATH");
                        // The notification shows only the last segment of TO_PATH. "/" is tried
                        // before "\". For example, "/files/cache/track.mp3" gives "track.mp3", a
                        // path with no separator is shown whole, and a null path shows empty text.
                        String filename = "";
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = toPath.substring(pos + 1);
                            } else {
                                filename = toPath;
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // The same id that startDownload passes to startForeground is reused here,
                        // so each progress update replaces the foreground notification instead of
                        // adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.ixdevo.doundou.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.doundou.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean itemPending = (isCurrentFile || cacheMap.hasItem(fromUri));
                    if (itemPending) {
                        // A cancel changes only the item's status and the pending bookkeeping. No
                        // separate cancel broadcast is sent from here.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        boolean wasPending = (isCurrentFile || isPendingDownload(fromUri));
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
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
            } else if ("com.ixdevo.doundou.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.doundou.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean itemPending = (isCurrentFile || cacheMap.hasItem(fromUri));
                    if (itemPending) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.ixdevo.doundou.extra.ERROR_MESSAGE");
                        // A non-empty downloader message travels in the FILE extra of the
                        // AudioCache ERROR broadcast. Without a message, broadcastError sends an
                        // empty FILE.
                        if (message != null && !message.isEmpty()) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixdevo.doundou.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixdevo.doundou.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // The same pending and counter release as for DOWNLOADED and CANCELLED
                        // runs after an error, so a failed download still lets the foreground
                        // state end.
                        boolean wasPending = (isCurrentFile || isPendingDownload(fromUri));
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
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
     * Handles results from the updater, which records downloads belonging to other cache files.
     * These branches check only pendingDownloads membership, not currentFile or the active map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdevo.doundou.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.doundou.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.ixdevo.doundou.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.ixdevo.doundou.extra.AUTOPLAY", false);
                    // The caller's autoplay intent is fired here as well, using the extras that
                    // were forwarded to the updater.
                    if (autoPlay) {
                        PendingIntent intentAutoPlay = intent.getParcelableExtra("com.ixdevo.doundou.extra.AUTOPLAY_INTENT");
                        if (intentAutoPlay != null) {
                            try {
                                intentAutoPlay.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    boolean wasPending = isPendingDownload(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is announced whether or not the URI was pending. Only a
                        // pending URI releases its share of activeDownloads.
                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if (("com.ixdevo.doundou.AudioCacheUpdater.broadcast.CANCELLED".equals(action))) {
                String fromUri = intent.getStringExtra("com.ixdevo.doundou.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancel or error from the updater sends no broadcast. It only frees the
                    // pending entry and the counter.
                    boolean wasPending = isPendingDownload(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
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
            } else if ("com.ixdevo.doundou.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.doundou.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean wasPending = isPendingDownload(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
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
     * Name of the cache file whose map is in cacheMap. The empty string means no file is active.
     */
    String currentFile =  "";
    /**
     * A load to run once the current save finishes. The saver receiver starts it and resets this
     * to the empty string.
     */
    private String pendingLoadFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Wall-clock milliseconds of the last item change. Both this and lastSavedTime start at 0, so
     * hasChanges is false until the first change.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name the saver is writing, or the empty string when idle. It stays null until onCreate sets
     * it.
     */
    private String savingFileName;
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name the loader is reading, or the empty string when idle. Load results for other names are
     * ignored by AudioCacheLoaderReceiver.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of downloads keeping the service in the foreground. startDownload raises it, terminal
     * download events lower it, and it is never left below zero.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads are in flight. It is null rather than empty when nothing is pending.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * When non-null, this also receives every status change that statusListener relays.
     */
    private AudioCacheListener.ItemStatusListener listener;

    /**
     * Given to every map this service creates or adopts. It turns a map's delete result into a
     * DELETED broadcast or an ERROR carrying the unable_to_delete_file message.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onCacheDeleted(String fileName, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fileName, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastFailure(fileName, message);
            }
        }
    };
    /**
     * Field initializers run in textual order, and statusListener is declared further down, so it
     * would still be null here. onCreate attaches it instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Writes the active map under currentFile only when there are unsaved changes. startSaver
     * ignores an empty currentFile and a save already running for that name.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Persists a flag under "notfound_" plus the name in the private preferences file. For
     * example, "tracks" gives the key "notfound_tracks". apply writes asynchronously, and a null
     * or empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    String key = PREF_KEY_NOTFOUND + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    private final static String PREF_FILE = "AudioCacheService";
    private final static String PREF_KEY_NOTFOUND = "notfound_";
    /**
     * fileName must be non-null. An empty name returns false without reading preferences.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notfound = false;
        if (fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            if (pref != null) {
                String key = PREF_KEY_NOTFOUND + fileName;
                notfound = pref.getBoolean(key, false);
            }
        }
        return notfound;
    }

    /**
     * The saver's intent carries only the file name, so the map is placed in the static registry
     * under that name first. Starting a different name while a save runs replaces savingFileName,
     * and AudioCacheSaverReceiver then ignores the earlier save's result.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && (cacheMap != null) && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, cacheMap);
            intent.putExtra("com.ixdevo.doundou.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * True when the last change came after the last successful save. For example, a change at 1000
     * and a save at 1200 give false, and a new change at 1300 gives true.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSavedTime);
    }
    /**
     * Process-wide registry of maps by cache file name, shared by every instance of this class. It
     * is created lazily and is null until the first registerMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for a null or empty name, an unused registry or an unknown name.
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    public static void registerMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            // ConcurrentHashMap rejects null values, so passing a null map removes the entry
            // instead.
            if (cacheMap != null) {
                cacheMaps.put(fileName, cacheMap);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Built once and reused. Callers set the content text each time, so text from an earlier
     * update stays unless it is replaced. The "audio_cache" channel id must match the channel that
     * onCreate creates on Android 8 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String fromUrl) {
        // The set is created lazily. Adding a URI that is already present leaves it unchanged.
        if (pendingDownloads ==null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUrl);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this same instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Prepares broadcasting, the notification channel and the active map, then registers the four
     * receivers that feed results back. Each null check keeps a receiver from being registered
     * twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. This one is low importance, hidden on
        // the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel chan = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // The shared EMPTY_MAP sentinel is replaced by a private map, so edits here never touch
        // the sentinel.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_MAP)) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.itemStatusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdevo.doundou.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixdevo.doundou.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixdevo.doundou.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixdevo.doundou.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixdevo.doundou.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver,filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdevo.doundou.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixdevo.doundou.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixdevo.doundou.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // The name fields start as null. They are reset to the empty string so the equals
            // checks in the receivers and in startSaver and loadFile compare against a real value.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdevo.doundou.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixdevo.doundou.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixdevo.doundou.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixdevo.doundou.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdevo.doundou.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixdevo.doundou.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixdevo.doundou.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results that arrive late no longer change this
        // instance's state.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs in the separate saver service. savingFileName was just reset, so this save
        // is not skipped, but its result is no longer received here.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can outlive the service through the static registry. Detaching the listeners
            // stops it from calling back into this destroyed instance.
            cacheMap.itemStatusListener = null;
            cacheMap.cacheDeleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are assumed non-null. With START_NOT_STICKY, the system does
        // not recreate the service after it is killed while no start requests are pending.
        String action = intent.getAction();
        // START does nothing beyond creating the service through onCreate if it is not already
        // running.
        if (action.equals("com.ixdevo.doundou.AudioCache.action.START")) {

        } else if (action.equals("com.ixdevo.doundou.AudioCache.action.SAVE_CACHE")) {
            // Without a name, the save falls back to currentFile. If both are empty, startSaver
            // ignores the request. With ONLY_IF_CHANGED set, the save runs only when hasChanges is
            // true.
            String fileName = intent.getStringExtra("com.ixdevo.doundou.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    fileName = currentFile;
                }
            }
            boolean onlyIfNeeded = intent.getBooleanExtra("com.ixdevo.doundou.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfNeeded || hasChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.ixdevo.doundou.AudioCache.action.LOAD_CACHE")) {
            // The load falls back to currentFile in the same way. loadFile ignores an empty name
            // and a name that is already loading.
            String fileName = intent.getStringExtra("com.ixdevo.doundou.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0))) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    fileName = currentFile;
                }
            }
            loadFile(fileName);
        } else if (action.equals("com.ixdevo.doundou.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ixdevo.doundou.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixdevo.doundou.extra.FROM_URI");
            boolean overWrite = intent.getBooleanExtra("com.ixdevo.doundou.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixdevo.doundou.extra.AUTOPLAY", false);
            PendingIntent intentAutoPlay = intent.getParcelableExtra("com.ixdevo.doundou.extra.AUTOPLAY_INTENT");
            // The boolean result of startDownload is not returned to the sender of the intent.
            startDownload(fromUri, overWrite, autoplay, intentAutoPlay);
        } else if (action.equals("com.ixdevo.doundou.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixdevo.doundou.extra.FROM_URI");
            // FROM_URI serves as the item key for the delete.
            deleteCache(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * The accessors below forward to the active map and return false, an empty string or
     * CacheItem.empty() when there is no map.
     */
    public boolean isFileCached(String fileName){
        if (cacheMap != null) {
            return cacheMap.isCached(fileName);
        }
        return false;
    }

    public void setItemStatus(String fileName, CacheItem.CacheStatus cacheStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileName, cacheStatus);
        }
    }

    public void setCacheFlag(String fileName, boolean isCached) {
        if (cacheMap != null) {
            cacheMap.setCached(fileName, isCached);
        }
    }

    /**
     * Returns the empty string only when there is no map; otherwise it returns whatever getPath
     * gives.
     */
    public String getFilePath(String fileName) {
        String filePath = "";
        if (cacheMap != null) {
            filePath = cacheMap.getPath(fileName);
        }
        return filePath;
    }

    public void setProgress(String fileName, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileName, progress);
        }
    }

    public CacheItem getCacheItem(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getItem(fileName);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String fileName) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fileName);
        }
        return false;
    }

    /**
     * Every item status change marks the cache as unsaved, broadcasts STATUS_CHANGE and then
     * notifies the optional outside listener.
     */
    private AudioCacheListener.ItemStatusListener statusListener = new AudioCacheListener.ItemStatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);
            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };


    // Methods matching intents needed to interact with the service
    public boolean download(String fromUri) {
        // Equivalent to a DOWNLOAD intent with no overwrite, no autoplay and no autoplay intent.
        return startDownload(fromUri, false, false, null);
    }

    // Deletes a cached file; broadcasts DELETED once the file is removed
    public boolean deleteCache(String fileName) {
        // Returns false when there is no map or the name is null or empty.
        if (cacheMap == null || fileName == null || fileName.length() == 0) {
            return false;
        }
        // Deletion is gated on the same NetworkUtils.canDownload check as downloads. When it
        // fails, nothing changes and false is returned.
        if (NetworkUtils.canDownload()) {
            if (cacheMap.isCached(fileName)) {
                final String filePath = cacheMap.getPath(fileName);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    // For an existing file, true means the asynchronous delete has started. The
                    // cached flag and READY status are reset only in the callback, and only if the
                    // delete succeeds.
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onDeleted(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setCached(fileName, false);
                                    cacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fileName, filePath);
                                } else {
                                    broadcastFailure(fileName, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                        return true;
                    }
                    // When the recorded file is already gone, the entry is reset at once without a
                    // DELETED broadcast.
                    cacheMap.setCached(fileName, false);
                    cacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
                }
                // A cached item with an empty path also returns true, with no flags changed.
                return true;
            }
        }
        return false;
    }

    // BROADCAST METHODS
    void broadcastDeleted(String fromUri, String toPath) {
        // Every AudioCache broadcast below is sent only within this process through
        // LocalBroadcastManager and carries CATEGORY_DEFAULT.
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.doundou.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.doundou.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdevo.doundou.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.doundou.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The empty FILE extra separates this generic error from broadcastFailure, which names the
        // file and adds ERROR_MESSAGE.
        intent.putExtra("com.ixdevo.doundou.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastFailure(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.doundou.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.doundou.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixdevo.doundou.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.doundou.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.doundou.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.doundou.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.doundou.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdevo.doundou.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastStatusChange(String fileName, CacheItem.CacheStatus cacheStatus) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.doundou.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name string.
        intent.putExtra("com.ixdevo.doundou.extra.STATUS", cacheStatus.name());
        intent.putExtra("com.ixdevo.doundou.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.doundou.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.doundou.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdevo.doundou.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.doundou.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.doundou.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent by startDownload when the item is already cached and its file exists, so no
        // download is started.
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.doundou.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.doundou.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdevo.doundou.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.doundou.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.doundou.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void saveFile(String fileName) {
        // Saves the active map under the given name whether or not it has changes.
        startSaver(fileName, cacheMap);
    }

    void loadFile(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            // Repeating the name already loading does nothing. Starting a different name replaces
            // loadingFileName, so the earlier load's result is ignored unless it names
            // currentFile.
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixdevo.doundou.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    void switchCurrentFile(String newFileName, boolean autoDelete) {
        // When the registry already has the map, it is reused, its listeners are reattached and,
        // if autoDelete is true, the previously active map is merged into it. Otherwise an empty
        // map is installed and registered and its contents are requested from the loader.
        // currentFile changes in both cases.
        AudioCacheMap newMap = getCacheMap(newFileName);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.itemStatusListener = statusListener;
            registerMap(newFileName, cacheMap);
            loadFile(newFileName);
        } else {
            newMap.cacheDeleteListener = deleteCallback;
            newMap.itemStatusListener = statusListener;
            if (autoDelete && (cacheMap != null) && (newMap != cacheMap)) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFile = newFileName;
    }

    boolean isPendingDownload(String fromUri) {
        // Null-safe: a null set or a null URI returns false.
        return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started. The foreground notification and activeDownloads are raised before any
     * of these checks, and lowered again when no download was queued.
     */
    boolean startDownload(String fromUri, boolean overWrite, boolean autoPlay, PendingIntent intentAutoPlay) {
        boolean started = false;
        // A URI already in flight returns true without touching the counter or the notification.
        if (isPendingDownload(fromUri)) {
            started = true;
        } else {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Raising the counter before startForeground means every path that does not queue a
            // download must lower it again, which the final check below does.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // overWrite only skips this cache check. An item marked cached whose file is
                // missing falls through to a fresh download.
                if (!overWrite && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        started = true;
                    }
                }
                if (!started) {
                    boolean canDownload = NetworkUtils.canDownload();
                    if (canDownload) {
                        // The item is set to QUEUED and the cache directory is created; the mkdirs
                        // result is not checked. A new path is generated and stored, and the path
                        // sent to the downloader is read back from the map.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                        File cacheDir = new File(cacheMap.getDirectory());
                        cacheDir.mkdirs();
                        String toPath = cacheMap.createPath(fromUri);
                        cacheMap.setPath(fromUri, toPath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.ixdevo.doundou.extra.FROM_URI", fromUri);
                        intent.putExtra("com.ixdevo.doundou.extra.TO_PATH", cacheMap.getPath(fromUri));
                        intent.putExtra("com.ixdevo.doundou.extra.ACCEPT_HEADER", "audio/*");

                        intent.putExtra("com.ixdevo.doundou.extra.AUTOPLAY", autoPlay);
                        // Tagging the download with currentFile lets FileDownloaderReceiver route
                        // the result either to this map or to the updater.
                        intent.putExtra("com.ixdevo.doundou.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.ixdevo.doundou.extra.TIMESTAMP", System.currentTimeMillis());
                        if (intentAutoPlay != null) {
                            intent.putExtra("com.ixdevo.doundou.extra.AUTOPLAY_INTENT", intentAutoPlay);
                        }
                        // The downloader always receives OVERWRITE false; the overWrite argument
                        // only affects the already-cached check above. Only audio content is
                        // requested, and text/html responses are listed as unacceptable.
                        intent.putExtra("com.ixdevo.doundou.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.ixdevo.doundou.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(intent);
                        addPendingDownload(fromUri);
                        started = true;
                    }
                }
            }
            // Releases the slot when no download was queued. For example, with nothing else
            // running, a cached URI takes the counter from 0 to 1 and back to 0, removing the
            // notification. With one other download running, it goes 1, 2, 1 and the notification
            // stays.
            if (!isPendingDownload(fromUri) && --activeDownloads <= 0) {
                activeDownloads = 0;
                stopForeground(true);
            }
        }
        return started;
    }

}
