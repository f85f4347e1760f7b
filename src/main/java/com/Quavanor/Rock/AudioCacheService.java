/*
 * Runs a background Android service that keeps a map of downloaded audio files keyed by source
 * URI, starts downloads, deletions, saves and loads of that map, and reports the results as local
 * broadcasts. Work is handed by intent to the FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater services. Their replies come back through four receivers registered in
 * onCreate, which update the current map, the pending-download set and the active-download
 * counter, then rebroadcast under AudioCache actions. One map is current at a time, named by
 * currentFilename, while a static registry shared by all instances holds maps by filename for the
 * save and load hand-offs. The service stays in the foreground with a progress notification from
 * the first queued download until the counter falls back to zero, when a save of any unsaved
 * changes is started.
 */
package com.Quavanor.Rock;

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
 * Clients reach the service either by binding, which returns a binder holding this instance, or by
 * start intents handled in onStartCommand; both paths act on the same current map held in cache.
 */
public class AudioCacheService extends Service implements ServiceListener {

      /********************************************************************************************
      *
      * Fields
      *
      */

  /* Filename of current cache for cache map */
  private String currentFilename = "";

  /* Filename of cache map with pending save */
  private String savingFilename;

  /* Filename of cache map with pending load */
  private String loadingFilename;

  /* Filename of a cache to load once the pending save has finished */
  private String pendingFilename = "";

  /**
   * Stamped by cacheStatusListener on each state change and after each completed load, so
   * hasUnsavedChanges can compare it with lastSaveTime; both start at zero, which counts as no
   * unsaved changes.
   */
  private long lastChangeTime; // last time a change occurred
  /**
   * Set only when the saver confirms a save of savingFilename; a cancelled or failed save leaves
   * it unchanged, so the changes still count as unsaved and a later saveIfChanged tries again.
   */
  private long lastSaveTime; // last time changes were saved

  /**
   * Created on the first add and set back to null when its last entry is removed, so null and
   * empty both mean nothing is pending. ArraySet keeps one copy per URI, so adding the same URI at
   * queue time and again on DOWNLOADING leaves a single entry.
   */
  private Set<String> pendingDownloads; // download entries waiting to receive broadcast
  /**
   * Raised once for each queued download and lowered by finished, cancelled or failed replies that
   * count for this service; it is clamped at zero, and reaching zero starts saveIfChanged and
   * stopForeground.
   */
  private int activeDownloads; // currently active downloads in progress for foreground service

  /**
   * Built lazily and reused, so text and progress set for one download stay on it until they are
   * set again.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  /**
   * Each receiver is created and registered in onCreate only while its field is null, then
   * unregistered and set to null in onDestroy; the null check keeps a receiver from being
   * registered twice.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Set in onCreate; all broadcasts this service sends and all four receivers go through it, so
   * they stay inside the app process.
   */
  LocalBroadcastManager broadcastManager;

  /* Cache maps by filename */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Given to every map this service creates or adopts as current, so a removal reported by the map
   * becomes a DELETED broadcast when the file was removed, or an ERROR broadcast naming the path
   * when it was not.
   */
  private AudioCacheMap.EntryRemovalListener deleteListener = new AudioCacheMap.EntryRemovalListener() {
      @Override
      public final void onEntryRemoved(String key, String path, boolean deleted) {
          if (deleted) {
              broadcastDeleted(key, path);
          } else {
              broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
          }
      }
    };

  /**
   * Built at construction, before onCreate runs; getDefaultCacheSize is static so the initializer
   * can call it. onCreate replaces this map only when it is null or the EMPTY sentinel.
   */
  private AudioCacheMap cache = new AudioCacheMap(this.getDefaultCacheSize(), this.deleteListener);

  /* Listener to notify of status changes */
  private ServiceListener.StatusListener statusListener;

  /**
   * Attached to the current map; each state change stamps lastChangeTime, so the map counts as
   * changed, then sends STATUS_CHANGE and forwards to statusListener when one is set.
   */
  private ServiceListener.StatusListener cacheStatusListener = new ServiceListener.StatusListener() {
      @Override
      public final void onStatusChanged(String cacheKey, CacheItem.DownloadState status) {
          // Stamping first means a download state change, such as QUEUED to DOWNLOADING, makes
          // hasUnsavedChanges true until the next confirmed save.
          lastChangeTime = System.currentTimeMillis();
          broadcastStatus(cacheKey, status);
          if (statusListener != null) {
              statusListener.onStatusChanged(cacheKey, status);
          }
        }
    };


      /********************************************************************************************
      *
      * Lifecycle methods
      *
      */

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      // Dispatches on the action of the start intent; START and SET_ITEM only make sure the
      // service has been created, and unlisted actions fall through to the return with no effect.
      String action = intent.getAction();
      if (action.equals("com.Quavanor.Rock.AudioCache.action.START")) {
          // nothing to do
      } else if (action.equals("com.Quavanor.Rock.AudioCache.action.SAVE_CACHE")) {
          String filename = intent.getStringExtra("com.Quavanor.Rock.extra.FILENAME");
          // A missing or empty FILENAME extra falls back to currentFilename; when both are empty
          // the name stays empty and startSaver ignores it.
          if ((filename == null || filename.length() == 0)
              && currentFilename != null && currentFilename.length() > 0) {
              filename = currentFilename;
          }

          // Optional flag ONLY_IF_CHANGED leaves cache untouched if it hasn't changed
          boolean saveIfChanged = intent.getBooleanExtra("com.Quavanor.Rock.extra.ONLY_IF_CHANGED", false);
          // Without ONLY_IF_CHANGED the save always starts; with it, a save starts only when
          // lastChangeTime is later than lastSaveTime, so 5000 against 4000 saves while 4000
          // against 4000 does not.
          if (!saveIfChanged || hasUnsavedChanges()) {
              saveCache(filename);
          }
      } else if (action.equals("com.Quavanor.Rock.AudioCache.action.LOAD_CACHE")) {
          String filename = intent.getStringExtra("com.Quavanor.Rock.extra.FILENAME");
          // Same fallback as for saving; an empty result makes startLoader do nothing.
          if ((filename == null || filename.length() == 0)
              && currentFilename != null && currentFilename.length() > 0) {
              filename = currentFilename;
          }
          // A repeat request for the name already being loaded is dropped inside startLoader.
          startLoader(filename);
      } else if (action.equals("com.Quavanor.Rock.AudioCache.action.SET_ITEM")) {
          // nothing to do
      } else if (action.equals("com.Quavanor.Rock.AudioCache.action.DOWNLOAD")) {
          String fromUri = intent.getStringExtra("com.Quavanor.Rock.extra.FROM_URI");
          boolean overwrite = intent.getBooleanExtra("com.Quavanor.Rock.extra.OVERWRITE", false);
          boolean autoplay = intent.getBooleanExtra("com.Quavanor.Rock.extra.AUTOPLAY", false);
          // The autoplay PendingIntent is optional and may be null; startDownload passes it on to
          // the downloader only when present.
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.Quavanor.Rock.extra.AUTOPLAY_INTENT");
          startDownload(fromUri, overwrite, autoplay, autoplayIntent);
      } else if (action.equals("com.Quavanor.Rock.AudioCache.action.DELETE")) {
          String fromUri = intent.getStringExtra("com.Quavanor.Rock.extra.FROM_URI");
          // Deletion goes ahead only for a cached entry, and its outcome is reported through
          // DELETED or ERROR broadcasts rather than through the start command.
          deleteCachedFile(fromUri);
      }
      // START_NOT_STICKY tells the system not to recreate the service just to redeliver start
      // intents if its process is killed.
      return START_NOT_STICKY;
  }

  /* On create */
  @Override
  public void onCreate() {
      super.onCreate();
      // Must be set before the receivers below are registered and before any broadcast method is
      // called.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // Notification channels exist from API 26 on; earlier versions ignore the channel id given
      // to the builder.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // The id audio_cache must match the channel id used in getNotificationBuilder.
          NotificationChannel channel = new NotificationChannel(
              "audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
          // Low importance with no lockscreen content, badge, lights or vibration keeps frequent
          // progress updates quiet.
          channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
          channel.setShowBadge(false);
          channel.enableLights(false);
          channel.enableVibration(false);
          notificationManager.createNotificationChannel(channel);
      }

      // Replaces the map built at construction only when it is missing or is the EMPTY sentinel,
      // so a map already in place keeps its entries.
      if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
          this.cache = new AudioCacheMap(this.getDefaultCacheSize(), this.deleteListener);
      }
      // Attached here rather than in the field initializer, so the map reports to
      // cacheStatusListener only once broadcastManager exists.
      this.cache.statusListener = this.cacheStatusListener;

      if (this.downloaderReceiver == null) {
          // Listens for the five downloader replies; each handler in FileDownloaderReceiver finds
          // the entry through the FROM_URI extra.
          IntentFilter downloaderFilter = new IntentFilter("com.Quavanor.Rock.FileDownloader.broadcast.DOWNLOADED");
          downloaderFilter.addAction("com.Quavanor.Rock.FileDownloader.broadcast.DOWNLOADING");
          downloaderFilter.addAction("com.Quavanor.Rock.FileDownloader.broadcast.PROGRESS");
          downloaderFilter.addAction("com.Quavanor.Rock.FileDownloader.broadcast.CANCELLED");
          downloaderFilter.addAction("com.Quavanor.Rock.FileDownloader.broadcast.ERROR");
          downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

          this.downloaderReceiver = new FileDownloaderReceiver();
          if (downloaderReceiver != null) {
              broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
          }
      }
      if (this.saverReceiver == null) {
          IntentFilter saverFilter = new IntentFilter("com.Quavanor.Rock.AudioCacheSaver.broadcast.SAVED");
          saverFilter.addAction("com.Quavanor.Rock.AudioCacheSaver.broadcast.CANCELLED");
          saverFilter.addAction("com.Quavanor.Rock.AudioCacheSaver.broadcast.ERROR");
          saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

          this.saverReceiver = new AudioCacheSaverReceiver();
          if (saverReceiver != null) {
              broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
              // An empty savingFilename marks that no save is in flight.
              this.savingFilename = "";
          }
      }

      if (this.loaderReceiver == null) {
          IntentFilter loaderFilter = new IntentFilter("com.Quavanor.Rock.AudioCacheLoader.broadcast.LOADED");
          loaderFilter.addAction("com.Quavanor.Rock.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
          loaderFilter.addAction("com.Quavanor.Rock.AudioCacheLoader.broadcast.CANCELLED");
          loaderFilter.addAction("com.Quavanor.Rock.AudioCacheLoader.broadcast.ERROR");
          loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

          this.loaderReceiver = new AudioCacheLoaderReceiver();
          if (loaderReceiver != null) {
              broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
              // Likewise, an empty loadingFilename marks that no load is in flight.
              this.loadingFilename = "";
          }
      }

      if (this.updaterReceiver == null) {
          // Replies from the AudioCacheUpdater that FileDownloaderReceiver starts for downloads
          // tagged with another cache name; AudioCacheUpdaterReceiver matches them by the KEY
          // extra.
          IntentFilter updaterFilter = new IntentFilter("com.Quavanor.Rock.AudioCacheUpdater.broadcast.SAVED");
          updaterFilter.addAction("com.Quavanor.Rock.AudioCacheUpdater.broadcast.CANCELLED");
          updaterFilter.addAction("com.Quavanor.Rock.AudioCacheUpdater.broadcast.ERROR");
          updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

          this.updaterReceiver = new AudioCacheUpdaterReceiver();
          if (updaterReceiver != null) {
              broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
          }
      }
  }

  /** On bind */
  @Override
  public IBinder onBind(Intent intent) {
      // Each bind returns a new LocalBinder holding this instance.
      return new LocalBinder<AudioCacheService>(this);
  }

  /* On unbind */
  @Override
  public boolean onUnbind(Intent intent) {
      // Returning true asks the system to call onRebind, rather than onBind, when new clients bind
      // after all have unbound.
      return true;
  }

  /* On low memory */
  @Override
  public void onLowMemory() {
      super.onLowMemory();
  }

  /* On user task removal */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
  }

  /* Saves cache to file asynchronously */
  private void startSaver(String cacheKey, AudioCacheMap cache) {
      // Needs a non-empty key and a map; a second request for the name already being saved is
      // dropped until the saver replies and clears savingFilename.
      if (cacheKey != null && cacheKey.length() > 0 && cache != null) {
          if (!cacheKey.equals(this.savingFilename)) {
              Intent saveIntent = new Intent(this, AudioCacheSaver.class);
              // The intent carries only the filename, so the map is placed in the static registry
              // under that name before the saver starts.
              this.putCache(cacheKey, cache);
              saveIntent.putExtra("com.Quavanor.Rock.extra.FILENAME", cacheKey);
              // Recorded before starting, because AudioCacheSaverReceiver accepts replies only for
              // this name.
              this.savingFilename = cacheKey;
              // Started as a foreground service, which on API 26 and later allows the start while
              // the app is in the background.
              ContextCompat.startForegroundService(this, saveIntent);
          }
      }
  }

  /* Loads cache from file asynchronously */
  final void startLoader(String filename) {
      // Empty names and the name already being loaded are ignored; AudioCacheLoaderReceiver clears
      // loadingFilename again as it handles the replies.
      if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
          Intent loadIntent = new Intent(this, AudioCacheLoader.class);
          loadIntent.putExtra("com.Quavanor.Rock.extra.FILENAME", filename);
          this.loadingFilename = filename;
          startService(loadIntent);
          // Clearing a matching pendingFilename here keeps the saver receiver from loading the
          // same name a second time after its save finishes.
          if (filename.equals(this.pendingFilename)) {
              this.pendingFilename = "";
          }
      }
  }

  /* Add a cache map to the instance list */
  public static void putCache(String filename, AudioCacheMap cache) {
      // Empty names are ignored. The registry is static, so it is shared by every instance and
      // outlives any single service.
      if (filename != null && filename.length() > 0) {
          if (AudioCacheService.cacheMaps == null) {
              // Created lazily as a ConcurrentHashMap, which accepts no null values; a null map is
              // therefore stored as a removal of the name.
              AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
          }
          if (AudioCacheService.cacheMaps != null) {
              if (cache != null) {
                  AudioCacheService.cacheMaps.put(filename, cache);
              } else {
                  AudioCacheService.cacheMaps.remove(filename);
              }
          }
      }
  }

  /* Get a cache from the instance list */
  public static AudioCacheMap getCache(String filename) {
      if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
          // Returns null for an empty name, before anything is registered, or when nothing is
          // registered under the name.
          return AudioCacheService.cacheMaps.get(filename);
      }
      return null;
  }

  /* Load a saved cache to merge it and delete its file, unless it is known to be missing */
  public final void mergeAndDeleteCache(String filename) {
      // Example: with currentFilename "b", mergeAndDeleteCache("a") starts a merge load of "a"
      // unless "a" was flagged missing earlier; calling it with "b" does nothing, so the current
      // cache is not merged into itself.
      if (filename.length() > 0) {
          boolean cacheNotFound = false;
          if (filename.length() > 0) {
              SharedPreferences sharedPrefs = this.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
              if (sharedPrefs != null) {
                  // The notfound_ flag is written by markNotFound after a merge finishes or when
                  // the loader reports the file missing, so later calls skip that name.
                  cacheNotFound = sharedPrefs.getBoolean("notfound_"
                    + filename, false);
              }
          }
          if (!cacheNotFound && !filename.equals(this.currentFilename)) {
              Intent loadIntent = new Intent(this, AudioCacheLoader.class);
              loadIntent.putExtra("com.Quavanor.Rock.extra.FILENAME", filename);
              // AudioCacheLoaderReceiver takes its merging branch when the reply carries
              // MERGE_AND_DELETE; loadingFilename is not set here, so this load neither blocks nor
              // is blocked by startLoader.
              loadIntent.putExtra("com.Quavanor.Rock.extra.MERGE_AND_DELETE", true);
              startService(loadIntent);
          }
      }
  }

  /* Sets current cached file map to the current instance */
  private void setCurrentCache(String filename, boolean merge) {
      // When no map is registered under the name, a new empty map, or when merging the map in
      // use, is registered and becomes current right away, and a load is started. When that load
      // reports LOADED, setCurrentCache runs again with merge=true. At that point it takes
      // whatever map is registered under the name and merges the in-use map into it.
      AudioCacheMap fileCache = AudioCacheService.getCache(filename);
      if (fileCache == null) {
          if (!merge || cache == null) {
              cache = new AudioCacheMap(this.getDefaultCacheSize(),
                this.deleteListener);
          }
          cache.statusListener = this.cacheStatusListener;
          AudioCacheService.putCache(filename, cache);
          this.startLoader(filename);
      } else {
          // Adopting a registered map rewires both listeners so its removals and state changes are
          // reported by this service.
          fileCache.removalListener = this.deleteListener;
          fileCache.statusListener = this.cacheStatusListener;
          if (merge) {
              // The identity check keeps a map from being merged into itself when the registered
              // map is already the one in use.
              if (this.cache != null && fileCache != this.cache) {
                  fileCache.merge(this.cache);
              }
          }
          cache = fileCache;
      }
      // Set in both branches, so later downloads are tagged with this name and later LOADED
      // replies for it are accepted.
      this.currentFilename = filename;
  }

  /* Switch to the cache of the given filename, saving the current one first */
  public final void switchCache(String filename) {
      // Three outcomes, shown for switchCache("b"): with current "b" nothing happens; with current
      // "a" the map is saved as "a" and then "b" becomes current; with no current name the map in
      // use is carried over to "b" and merged with what is loaded for it. With no map at all, "b"
      // is set up as in the second case.
      boolean set = true;
      if (filename.length() > 0) {
          if (cache != null) {
              if (filename.equals(currentFilename)) {
                  set = false;
              } else if (currentFilename != null && currentFilename.length() > 0) {
                  // The old map is registered and its save started before setCurrentCache runs,
                  // because startSaver reads this.cache at call time and setCurrentCache replaces
                  // it.
                  AudioCacheService.putCache(this.currentFilename, cache);
                  this.saveCache(this.currentFilename);
              } else {
                  this.setCurrentCache(filename, true);
                  set = false;
              }
          }
          if (set) {
              this.setCurrentCache(filename, false);
          }
      }
  }

  /* Check if cache has unsaved changes */
  private boolean hasUnsavedChanges() {
      // Strictly later: a change and a save stamped in the same millisecond count as saved.
      return lastChangeTime > lastSaveTime;
  }

  /* Add a download as a pending download until its broadcast is received */
  private void addPendingDownload(String uri) {
      // Lazily creates the set; null stands for an empty set elsewhere in this class.
      if (this.pendingDownloads == null) {
          this.pendingDownloads = new ArraySet<String>();
      }
      this.pendingDownloads.add(uri);
  }

  /* Check if a download is pending */
  final boolean isPending(String uri) {
      // A null URI or a missing set both count as not pending.
      return (this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri));
  }

  /* Queue a download without overwrite or autoplay */
  public final boolean queueDownload(String fromUri) {
      // Returns startDownload's result: true when already pending, already cached or queued.
      return this.startDownload(fromUri, false, false, null);
  }

  /* Count an active download and keep the service in the foreground with a notification */
  private void startDownloadForeground(Notification notification) {
      // Each queued download calls startForeground again with the same notification id, so one
      // ongoing notification covers all active downloads while the counter records how many
      // replies are still owed before it is removed.
      this.activeDownloads++;
      startForeground(R.id.audio_download_notification, notification);
  }

  /* Save the cache to the current filename if recent changes */
  private void saveIfChanged() {
      // Uses currentFilename, so with no current name startSaver ignores the request.
      if (this.hasUnsavedChanges()) {
          this.startSaver(this.currentFilename, this.cache);
      }
  }

  /* Save the cache to the current filename */
  private void saveCache(String filename) {
      // Saves the map in use under the given name even when that name is not currentFilename.
      this.startSaver(filename, this.cache);
  }

  /**
   ** Instantiates a notification builder for download notifications.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
      // Built once with the audio_cache channel id; onlyAlertOnce keeps progress updates from
      // alerting again, and ongoing keeps the notification from being dismissed while downloads
      // run.
      if (this.notificationBuilder == null) {
          String channelId = "audio_cache";
          this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
            channelId)
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
      }

      return this.notificationBuilder;
  }

  /**
   ** Downloads the file at @param fromUri into the cache directory
   **
   ** @param fromUri - the URI to download
   ** @param overwrite - download again even if the file is already cached
   ** @param autoplay - send the autoplay intent once the file is downloaded
   ** @param autoplayIntent - the intent to send for autoplay
   **
   ** @return true if the download is pending, the file is already in cache, or the download
   ** was queued, false otherwise
   **
   */
  public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
      // A URI already pending returns true without being counted again. Only a download that is
      // queued raises activeDownloads and enters the foreground. The method returns false for an
      // empty URI or when no network is available.
      boolean retVal = false;
      // The pending check comes before the null check on cache, so a URI already pending returns
      // true even when there is no map.
      if (this.isPending(fromUri)) {
          return true;
      }
      if (cache != null) {
          if (fromUri == null || fromUri.length() == 0) {
              return false;
          }
          // A cached entry whose file is gone falls through and is downloaded again; with
          // overwrite set the check is skipped entirely.
          if (!overwrite && cache.isCached(fromUri)) {
              String alreadyCachedFile = cache.getPath(fromUri);
              if (new File(alreadyCachedFile).exists()) {
                  cache.setState(fromUri, CacheItem.DownloadState.READY);
                  this.broadcastAlreadyInCache(fromUri, alreadyCachedFile);
                  return true;
              }
          }
          // Without a network nothing is queued, the entry state is left as it was, and false is
          // returned.
          if (NetworkUtils.isAvailable()) {
              // Place a queued status on the cache entry
              cache.setState(fromUri, CacheItem.DownloadState.QUEUED);
              // Create the file directory if it isn't there
              new File(cache.getDirectory()).mkdirs();
              // Get the file name and place it in the cache map
              String toFilename = cache.makeFilename(fromUri);
              // The name is stored on the entry first; TO_PATH below is then read back from the
              // entry through getPath.
              cache.setFilename(fromUri, toFilename);
              // Create an intent to start the download
              Intent intent = new Intent(this, FileDownloader.class);
              intent.putExtra("com.Quavanor.Rock.extra.FROM_URI", fromUri);
              intent.putExtra("com.Quavanor.Rock.extra.TO_PATH", cache.getPath(fromUri));
              intent.putExtra("com.Quavanor.Rock.extra.ACCEPT_HEADER", "audio/*");
              intent.putExtra("com.Quavanor.Rock.extra.AUTOPLAY", autoplay);
              // Tags the download with the current cache name; FileDownloaderReceiver compares the
              // same extra on replies with currentFilename to tell whether a reply belongs to the
              // map in use.
              intent.putExtra("com.Quavanor.Rock.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
              intent.putExtra("com.Quavanor.Rock.extra.TIMESTAMP", System.currentTimeMillis());
              if (autoplayIntent != null) {
                  intent.putExtra("com.Quavanor.Rock.extra.AUTOPLAY_INTENT", autoplayIntent);
              }
              intent.putExtra("com.Quavanor.Rock.extra.OVERWRITE", false);
              ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
              unacceptableMimeTypes.add("text/html");
              // The request asks for audio and lists text/html as unacceptable.
              intent.putStringArrayListExtra("com.Quavanor.Rock.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
              // The shared builder keeps the last file name shown, so the text is cleared for the
              // new download.
              Notification notification = this.getNotificationBuilder().setContentText("").build();
              // Foreground and counter come before the downloader starts, so each started download
              // has already been counted when its reply arrives.
              this.startDownloadForeground(notification);
              // Start the download
              this.startService(intent);
              // Marked pending after the start, so a repeat call for the same URI returns true at
              // the top without being counted again.
              this.addPendingDownload(fromUri);
              retVal = true;
          }
      }
      return retVal;
  }

  /* Cancel a queued or running download */
  public final void cancelDownload(String fromUri) {
      // fromUri is used as the cache key and sent as FROM_URI. Only QUEUED or DOWNLOADING entries
      // are cancelled. Their state changes when the CANCELLED reply arrives.
      if (cache != null) {
          if (fromUri != null && fromUri.length() > 0) {
              // Entries in other states, such as DOWNLOADED or ERROR, send no cancel.
              final CacheItem.DownloadState state = this.cache.getState(fromUri);
              if (state == CacheItem.DownloadState.QUEUED
                || state == CacheItem.DownloadState.DOWNLOADING) {
                  // The CANCEL action goes to FileDownloader itself; the pending set and counter
                  // change only when its CANCELLED reply arrives.
                  final Intent intent = new Intent("com.Quavanor.Rock.FileDownloader.action.CANCEL", null,
                    this.getApplicationContext(), FileDownloader.class);
                  intent.putExtra("com.Quavanor.Rock.extra.FROM_URI", fromUri);
                  intent.putExtra("com.Quavanor.Rock.extra.TIMESTAMP", System.currentTimeMillis());
                  intent.putExtra("com.Quavanor.Rock.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                  this.startService(intent);
              }
          }
      }
  }

  /*
   * Delete a cached file in the background
   */
  public final boolean deleteCachedFile(final String uri) {
      // Returns true once the entry is cached and the network is available, before the file is
      // actually removed; the outcome comes later as a DELETED or ERROR broadcast.
      boolean retVal = false;
      if (cache != null) {
          if (uri != null && uri.length() > 0) {
              if (NetworkUtils.isAvailable() && cache.isCached(uri)) {
                  retVal = true;
                  final String path = cache.getPath(uri);
                  // With an empty path the method still returns true but changes nothing.
                  if (path != null && path.length() > 0) {
                      File file = new File(path);
                      if (file.exists()) {
                          // The callback reads the cache field when it runs, so it updates
                          // whichever map is current at that time.
                          new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                              @Override
                              public final void onDeleteFinished(boolean success) {
                                  if (success) {
                                      cache.setCached(uri, false);
                                      cache.setState(uri, CacheItem.DownloadState.READY);
                                      broadcastDeleted(uri, path);
                                  } else {
                                      broadcastErrorMessage(uri, getString(R.string
                                        .unable_to_delete_file, path));
                                  }
                              }
                          }).execute(path);
                      } else {
                          // A file already missing clears the entry at once, with no DELETED
                          // broadcast.
                          cache.setCached(uri, false);
                          cache.setState(uri, CacheItem.DownloadState.READY);
                      }
                  }
              }
          }
      }
      return retVal;
  }

  /* Get the directory of the cache in use */
  public final String getCacheDirectory() {
      // This returns the map's directory, or "" when there is no cache.
      String directory = "";
      if (cache != null) {
          directory = cache.getDirectory();
      }
      return directory;
  }

  /* Get the cache entry for a file */
  public final CacheItem getCacheItem(String fileName) {
      // Callers get CacheItem.empty() rather than null when there is no map, for example after
      // onDestroy.
      CacheItem entry = CacheItem.empty();
      if (cache != null) {
          entry = cache.getItem(fileName);
      }
      return entry;
  }

  /* Check if an entry exists in the cache */
  public final boolean hasDownloadEntry(String fileName) {
      // Like the accessors below, this falls back to a default, such as false, an empty string or
      // no action, when there is no map.
      boolean hasEntry = false;
      if (cache != null) {
          hasEntry = cache.hasEntry(fileName);
      }
      return hasEntry;
  }

  /* Check if an file exists in the cache */
  public final boolean isCached(String fileName) {
      boolean hasEntry = false;
      if (cache != null) {
          hasEntry = cache.isCached(fileName);
      }
      return hasEntry;
  }

  /* Set the cache entry boolean flag for a file */
  public final void setEntryFlag(String fileName, boolean flag) {
      if (cache != null) {
          cache.setCached(fileName, flag);
      }
  }

  /* Set the cache entry int value for a file */
  public final void setEntryValue(String fileName, int value) {
      if (cache != null) {
          cache.setValue(fileName, value);
      }
  }

  /* Set the cache entry download state for a file */
  public final void setEntryState(String fileName, CacheItem.DownloadState state) {
      if (cache != null) {
          cache.setState(fileName, state);
      }
  }

  /* Set the cache entry int value, and download state for a file */
  public final void setEntryValueAndState(String fileName, int value,
    CacheItem.DownloadState state) {
      if (cache != null) {
          cache.setValueAndState(fileName, value, state);
      }
  }

  /* Get the cache entry full path for a file */
  public final String getEntryPath(String fileName) {
      String path = "";
      if (cache != null) {
          path = cache.getPath(fileName);
      }
      return path;
  }

  /* Get the cache entry file name for a file */
  public final String getEntryName(String fileName) {
      String name = "";
      if (cache != null) {
          name = cache.getName(fileName);
      }
      return name;
  }

  /* On destroy */
  @Override
  public void onDestroy() {
      // Receivers are unregistered first, so replies arriving after this point are no longer
      // handled.
      if (this.downloaderReceiver != null) {
          broadcastManager.unregisterReceiver(this.downloaderReceiver);
          this.downloaderReceiver = null;
      }
      if (this.saverReceiver != null) {
          broadcastManager.unregisterReceiver(this.saverReceiver);
          this.saverReceiver = null;
          this.savingFilename = "";
      }
      if (this.loaderReceiver != null) {
          broadcastManager.unregisterReceiver(this.loaderReceiver);
          this.loaderReceiver = null;
          this.loadingFilename = "";
      }
      if (this.updaterReceiver != null) {
          broadcastManager.unregisterReceiver(this.updaterReceiver);
          this.updaterReceiver = null;
      }
      // The save must start before cache is cleared, since startSaver reads this.cache; its SAVED
      // reply will not be handled because the saver receiver is already unregistered.
      this.saveIfChanged();
      // The map can stay in the static registry after the service is gone, so its listeners are
      // cleared to stop it calling back into this instance.
      if (this.cache != null) {
          this.cache.statusListener = null;
          this.cache.removalListener = null;
      }
      this.cache = null;
      super.onDestroy();
  }

      /********************************************************************************************
      *
      * Broadcasts
      *
      */

  /* Notify cache file has been saved */
  final void broadcastSaved(String filename) {
      // Each broadcast below uses an AudioCache action with CATEGORY_DEFAULT and is sent through
      // broadcastManager, so only receivers in this process see it.
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.Quavanor.Rock.AudioCache.broadcast.SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(broadcastIntent);
  }

  /* Notify a file has been downloaded */
  final void broadcastDownloaded(String fromUri, String toPath) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.Quavanor.Rock.AudioCache.broadcast.DOWNLOADED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.FROM_URI", fromUri);
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.TO_PATH", toPath);
      broadcastManager.sendBroadcast(broadcastIntent);
  }

  /* Notify entry already in cache */
  private void broadcastAlreadyInCache(String fromUri, String toPath) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.Quavanor.Rock.AudioCache.broadcast.ALREADY_IN_CACHE");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.FROM_URI", fromUri);
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.TO_PATH", toPath);
      broadcastManager.sendBroadcast(broadcastIntent);
  }

  /* Notify download status change */
  final void broadcastStatus(String fileName, CacheItem.DownloadState state) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.Quavanor.Rock.AudioCache.broadcast.STATUS_CHANGE");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The state is sent as its enum name, which DownloadState.valueOf turns back into the enum.
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.STATUS", state.name());
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.FILE", fileName);
      broadcastManager.sendBroadcast(broadcastIntent);
  }

  /* Notify cache file has been loaded */
  final void broadcastLoaded(String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.Quavanor.Rock.AudioCache.broadcast.LOADED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(broadcastIntent);
  }

  /* Notify operation cancelled */
  final void broadcastCancelled(String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.Quavanor.Rock.AudioCache.broadcast.CANCELLED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(broadcastIntent);
  }

  /* Notify entry has been deleted */
  final void broadcastDeleted(String fromUri, String toPath) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.Quavanor.Rock.AudioCache.broadcast.DELETED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.FROM_URI", fromUri);
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.TO_PATH", toPath);
      broadcastManager.sendBroadcast(broadcastIntent);
  }

  /* Notify operation error */
  final void broadcastError() {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.Quavanor.Rock.AudioCache.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // FILE is sent as an empty string when there is no file to name.
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.FILE", "");
      broadcastManager.sendBroadcast(broadcastIntent);
  }

  /* Notify operation error */
  final void broadcastErrorMessage(String fileName, String error) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.Quavanor.Rock.AudioCache.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The message goes in ERROR_MESSAGE and the entry key in FILE.
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.ERROR_MESSAGE", error);
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.FILE", fileName);
      broadcastManager.sendBroadcast(broadcastIntent);
  }


      /********************************************************************************************
      *
      * FileDownloader Broadcast receiver
      *
      */

  public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          // Each branch below matches one action and reads FROM_URI; a reply counts for the map in
          // use when its cache name equals currentFilename or when the map already has an entry
          // for the URI.
          final String action = intent.getAction();
          final String filename = intent.getStringExtra("com.Quavanor.Rock.extra.AUDIO_CACHE_FILENAME");
          // A reply without a cache name never counts as in use.
          final boolean currentCacheInUse = (filename != null
            && filename.equals(currentFilename));

          if ("com.Quavanor.Rock.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
              final String fromUri = intent.getStringExtra("com.Quavanor.Rock.extra.FROM_URI");
              if (fromUri != null && fromUri.length() > 0) {

                  if (currentCacheInUse || cache.hasEntry(fromUri)) {
                      AudioCacheService.this.cache.setState(fromUri, CacheItem.DownloadState.DOWNLOADING);
                      // Adding again is harmless because the set keeps one copy; it also marks as
                      // pending a download that reaches this point without having been queued by
                      // startDownload.
                      AudioCacheService.this.addPendingDownload(fromUri);

                      final String toPath = intent.getStringExtra("com.Quavanor.Rock.extra.TO_PATH");
                      Intent downloadingIntent = new Intent();
                      downloadingIntent.setAction("com.Quavanor.Rock.AudioCache.broadcast.DOWNLOADING");
                      downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      downloadingIntent.putExtra("com.Quavanor.Rock.extra.FROM_URI", fromUri);
                      downloadingIntent.putExtra("com.Quavanor.Rock.extra.TO_PATH", toPath);
                      broadcastManager.sendBroadcast(downloadingIntent);
                  }

              }
          }
          if ("com.Quavanor.Rock.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
              final String fromUri = intent.getStringExtra("com.Quavanor.Rock.extra.FROM_URI");
              if (fromUri != null && fromUri.length() > 0) {

                  if (currentCacheInUse || AudioCacheService.this.cache.hasEntry(fromUri)) {
                      final String toPath = intent.getStringExtra("com.Quavanor.Rock.extra.TO_PATH");

                      // Both the cached flag and the DOWNLOADED state are set, so isCached and
                      // later startDownload calls see the file.
                      AudioCacheService.this.cache.setCached(fromUri, true);
                      AudioCacheService.this.cache.setState(fromUri, CacheItem.DownloadState.DOWNLOADED);

                      boolean autoplay = intent.getBooleanExtra("com.Quavanor.Rock.extra.AUTOPLAY", false);
                      // A cancelled PendingIntent is ignored; the download still counts as
                      // finished.
                      if (autoplay) {
                          PendingIntent autoplayIntent =
                              intent.getParcelableExtra("com.Quavanor.Rock.extra.AUTOPLAY_INTENT");
                          if (autoplayIntent != null) {
                              try {
                                  autoplayIntent.send();
                              } catch (PendingIntent.CanceledException e) {
                                  // pass
                              }
                          }
                      }

                      // Decided before the URI is removed from the pending set below; checking
                      // afterwards would always see it as not pending. A reply for another cache
                      // that this service is not tracking does not lower the counter.
                      boolean update = true;
                      if (!currentCacheInUse && !isPending(fromUri)) {
                          update = false;
                      }

                      if (AudioCacheService.this.pendingDownloads != null) {
                          AudioCacheService.this.pendingDownloads.remove(fromUri);
                          if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                              AudioCacheService.this.pendingDownloads = null;
                          }
                      }
                      broadcastDownloaded(fromUri, toPath);

                      // Example: with activeDownloads at 2, the first reply leaves 1 and the
                      // notification stays; the second drops it to 0, starts a save if anything
                      // changed and removes the foreground notification.
                      if (update) {
                          AudioCacheService.this.activeDownloads--;
                          if (AudioCacheService.this.activeDownloads <= 0) {
                              AudioCacheService.this.activeDownloads = 0;
                              AudioCacheService.this.saveIfChanged();
                              AudioCacheService.this.stopForeground(true);
                          }
                      }
                  }

                  // Replies tagged with another cache name are handed to AudioCacheUpdater with
                  // SET_DOWNLOADED for that name; this also runs when the current map had an entry
                  // and was updated above.
                  if (!currentCacheInUse) {
                      final String toPath = intent.getStringExtra("com.Quavanor.Rock.extra.TO_PATH");

                      if (filename != null && !filename.isEmpty()
                          && fromUri != null && !fromUri.isEmpty()
                          && toPath != null && !toPath.isEmpty()) {

                          Intent receiveSaveIntent = new Intent(
                            "com.Quavanor.Rock.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            AudioCacheService.this.getApplicationContext(),
                            AudioCacheUpdater.class);
                          if (intent != null) {
                              // All download extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                              // copied, then the cache name, KEY and PATH are set explicitly.
                              receiveSaveIntent.putExtras(intent.getExtras());
                          }
                          receiveSaveIntent.putExtra("com.Quavanor.Rock.extra.AUDIO_CACHE_FILENAME", filename);
                          receiveSaveIntent.putExtra("com.Quavanor.Rock.extra.KEY", fromUri);
                          receiveSaveIntent.putExtra("com.Quavanor.Rock.extra.PATH", toPath);

                          ContextCompat.startForegroundService(AudioCacheService.this,
                            receiveSaveIntent);
                      }
                  }
              }
          }
          if ("com.Quavanor.Rock.FileDownloader.broadcast.PROGRESS".equals(action)) {
              final String fromUri = intent.getStringExtra("com.Quavanor.Rock.extra.FROM_URI");
              if (fromUri != null && fromUri.length() > 0) {
                  if (currentCacheInUse || AudioCacheService.this.cache.hasEntry(fromUri)) {
                      final long numBytes = intent.getLongExtra("com.Quavanor.Rock.extra.PROGRESS_BYTES", 0);
                      final long totalBytes = intent.getLongExtra("com.Quavanor.Rock.extra.TOTAL_BYTES", 0);
                      final String filePath = intent.getStringExtra("com.Quavanor.Rock.extra.TO_PATH");
                      String fileName = "";
                      if (filePath != null) {
                          // The name shown is whatever follows the last slash, trying a backslash
                          // only when there is no forward slash; "/data/cache/song.mp3" shows
                          // "song.mp3", and a path with no separator is shown whole.
                          int slashPos = filePath.lastIndexOf('/');
                          if (slashPos < 0) {
                              slashPos = filePath.lastIndexOf('\\');
                          }
                          if (slashPos >= 0) {
                              fileName = filePath.substring(slashPos+1);
                          } else {
                              fileName = filePath;
                          }
                      }
                      // Byte counts are cast to int, so values above Integer.MAX_VALUE wrap; the
                      // reused builder keeps this text and progress until the next update.
                      Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) numBytes, false).build();
                      // Using the foreground notification's id updates that notification in place.
                      AudioCacheService.this.notificationManager.notify(
                        R.id.audio_download_notification, notification);
                  }
              }
          }
          if ("com.Quavanor.Rock.FileDownloader.broadcast.CANCELLED".equals(action)) {
              final String fromUri = intent.getStringExtra("com.Quavanor.Rock.extra.FROM_URI");
              if (fromUri != null && fromUri.length() > 0) {

                  if (currentCacheInUse || AudioCacheService.this.cache.hasEntry(fromUri)) {
                      AudioCacheService.this.cache.setState(fromUri, CacheItem.DownloadState.CANCELLED);

                      // Same rule as for DOWNLOADED, except that here the URI leaves the pending
                      // set only when the reply counts.
                      boolean update = true;
                      if (!currentCacheInUse && !isPending(fromUri)) {
                          update = false;
                      }

                      if (update) {
                          if (AudioCacheService.this.pendingDownloads != null) {
                              AudioCacheService.this.pendingDownloads.remove(fromUri);
                              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                  AudioCacheService.this.pendingDownloads = null;
                              }
                          }
                          AudioCacheService.this.activeDownloads--;
                          if (AudioCacheService.this.activeDownloads <= 0) {
                              AudioCacheService.this.activeDownloads = 0;
                              AudioCacheService.this.saveIfChanged();
                              AudioCacheService.this.stopForeground(true);
                          }
                      }
                  }
              }
          }
          if ("com.Quavanor.Rock.FileDownloader.broadcast.ERROR".equals(action)) {
              final String fromUri = intent.getStringExtra("com.Quavanor.Rock.extra.FROM_URI");
              if (fromUri != null && fromUri.length() > 0) {

                  if (currentCacheInUse || AudioCacheService.this.cache.hasEntry(fromUri)) {
                      AudioCacheService.this.cache.setState(fromUri, CacheItem.DownloadState.ERROR);
                      // A downloader message is sent in the FILE extra of the ERROR broadcast;
                      // without one, broadcastError sends an empty FILE.
                      String message = intent.getStringExtra("com.Quavanor.Rock.extra.ERROR_MESSAGE");
                      if (message != null && message.length() > 0) {
                          Intent messageIntent = new Intent();
                          messageIntent.setAction("com.Quavanor.Rock.AudioCache.broadcast.ERROR");
                          messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                          messageIntent.putExtra("com.Quavanor.Rock.extra.FILE", message);
                          broadcastManager.sendBroadcast(messageIntent);
                      } else {
                          AudioCacheService.this.broadcastError();
                      }

                      boolean update = true;
                      if (!currentCacheInUse && !isPending(fromUri)) {
                          update = false;
                      }

                      if (update) {
                          if (AudioCacheService.this.pendingDownloads != null) {
                              AudioCacheService.this.pendingDownloads.remove(fromUri);
                              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                  AudioCacheService.this.pendingDownloads = null;
                              }
                          }
                          AudioCacheService.this.activeDownloads--;
                          if (AudioCacheService.this.activeDownloads <= 0) {
                              AudioCacheService.this.activeDownloads = 0;
                              AudioCacheService.this.saveIfChanged();
                              AudioCacheService.this.stopForeground(true);
                          }
                      }
                  }
              }
          }
      }
  }

      /********************************************************************************************
      *
      * Saver Broadcast receiver and command sender
      *
      */

  public class AudioCacheSaverReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          final String action = intent.getAction();
          // Replies are acted on only when their filename is the save in flight; a reply for any
          // other name is ignored.
          if ("com.Quavanor.Rock.AudioCacheSaver.broadcast.SAVED".equals(action)) {
              final String filename = intent.getStringExtra("com.Quavanor.Rock.extra.FILENAME");
              if (filename != null && filename.equals(savingFilename)) {
                  // Only a confirmed save moves lastSaveTime, clearing hasUnsavedChanges until the
                  // next change.
                  lastSaveTime = System.currentTimeMillis();
                  broadcastSaved(filename);
                  // Each of the three outcomes clears savingFilename so the next save can start,
                  // then starts any load deferred behind this save.
                  savingFilename = "";
                  if (pendingFilename != null && pendingFilename.length() > 0) {
                      startLoader(pendingFilename);
                      pendingFilename = "";
                  }
              }
          }
          if ("com.Quavanor.Rock.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
              final String filename = intent.getStringExtra("com.Quavanor.Rock.extra.FILENAME");
              if (filename != null && filename.equals(savingFilename)) {
                  broadcastCancelled(filename);
                  savingFilename = "";
                  if (pendingFilename != null && pendingFilename.length() > 0) {
                      startLoader(pendingFilename);
                      pendingFilename = "";
                  }
              }
          }
          if ("com.Quavanor.Rock.AudioCacheSaver.broadcast.ERROR".equals(action)) {
              final String filename = intent.getStringExtra("com.Quavanor.Rock.extra.FILENAME");
              if (filename != null && filename.equals(savingFilename)) {
                  broadcastError();
                  savingFilename = "";
                  if (pendingFilename != null && pendingFilename.length() > 0) {
                      startLoader(pendingFilename);
                      pendingFilename = "";
                  }
              }
          }
      }
  }

      /********************************************************************************************
      *
      * Loader Broadcast receiver and command sender
      *
      */

  private static void markNotFound(Context context, String filename) {
      // Persists a notfound_ flag for the name in the AudioCacheService preferences, read back by
      // mergeAndDeleteCache; apply writes it without waiting. It is static and takes the context
      // to use as an argument.
      if (filename != null && filename.length() > 0) {
          SharedPreferences sharedPrefs = context.getSharedPreferences(
            "AudioCacheService", Context.MODE_PRIVATE);
          if (sharedPrefs != null) {
              SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
              if (sharedPrefsEditor != null) {
                  sharedPrefsEditor.putBoolean("notfound_" + filename, true);
                  sharedPrefsEditor.apply();
              }
          }
      }
  }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          final String action = intent.getAction();
          // LOADED has two paths: a merge load started by mergeAndDeleteCache, or a load of the
          // current cache started through setCurrentCache or startLoader.
          if ("com.Quavanor.Rock.AudioCacheLoader.broadcast.LOADED".equals(action)) {
              final String filename = intent.getStringExtra("com.Quavanor.Rock.extra.FILENAME");
              if (filename != null && filename.length() > 0) {
                  boolean broadcast = false;
                  // Example: with current cache "b", a merge load of "a" ends with one map holding
                  // both, current and registered as "b", while the file "a" is deleted, flagged
                  // not found and dropped from the registry.
                  if (intent.getBooleanExtra("com.Quavanor.Rock.extra.MERGE_AND_DELETE", false)) {
                      if (filename != null && filename.length() > 0
                        && !filename.equals(currentFilename)) {
                          // Merge the current cache into the loaded one and make it current
                          AudioCacheMap fileCache = AudioCacheService.getCache(filename);
                          // Without a map registered under the loaded name there is nothing to
                          // merge and no LOADED broadcast.
                          if (fileCache != null) {
                              broadcast = true;
                              if (fileCache != null) {
                                  fileCache.removalListener = deleteListener;
                                  fileCache.statusListener = cacheStatusListener;
                                  if (fileCache != cache && cache != null) {
                                      fileCache.merge(cache);
                                  }
                                  cache = fileCache;
                                  // The map is registered under currentFilename, not
                                  // filename. The filename entry is removed below.
                                  AudioCacheService.putCache(currentFilename, cache);
                              }

                              // The saved cache file is looked up in the app's private files
                              // directory; the delete result is ignored, and the notfound_ flag
                              // set below keeps mergeAndDeleteCache from loading this name again
                              // either way.
                              File file = getFileStreamPath(filename);
                              final String path = file.getAbsolutePath();
                              if (file.exists()) {
                                  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                      @Override
                                      public final void onDeleteFinished(boolean success) {}
                                  }).execute(path);
                              }
                              AudioCacheService.markNotFound(AudioCacheService.this,
                                filename);
                              if (filename != null && filename.length() > 0
                                && AudioCacheService.cacheMaps != null) {
                                  AudioCacheService.cacheMaps.remove(filename);
                              }
                          }
                      }
                      if (broadcast) {
                          // Marking a change makes the merged map count as unsaved, so the next
                          // saveIfChanged writes it under the current name.
                          lastChangeTime=System.currentTimeMillis();
                          broadcastLoaded(filename);
                      }
                  } else {
                      // A LOADED reply for a name that is no longer current is ignored, for
                      // example after switching away while it was loading.
                      if (filename.equals(currentFilename)) {
                          // This second pass of setCurrentCache adopts the registered map and
                          // merges the map in use into it.
                          setCurrentCache(filename, true);
                          if (filename.equals(pendingFilename)) {
                              pendingFilename = "";
                          }
                          lastChangeTime=System.currentTimeMillis();
                          broadcastLoaded(filename);
                          loadingFilename = "";
                      }
                  }
              }
          }

          if ("com.Quavanor.Rock.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
              final String filename = intent.getStringExtra("com.Quavanor.Rock.extra.FILENAME");
              // Only the load in flight is reported as cancelled.
              if (filename != null && filename.equals(loadingFilename)) {
                  broadcastCancelled(filename);
                  loadingFilename = "";
              }
          }
          if ("com.Quavanor.Rock.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
              final String filename = intent.getStringExtra("com.Quavanor.Rock.extra.FILENAME");
              // For a merge load, a missing file is flagged so later mergeAndDeleteCache calls
              // skip it, with no broadcast; for the load in flight it is reported as an error.
              if (intent.getBooleanExtra("com.Quavanor.Rock.extra.MERGE_AND_DELETE", false)) {
                  AudioCacheService.markNotFound(AudioCacheService.this, filename);
              } else if (filename != null && filename.equals(loadingFilename)) {
                  broadcastError();
                  loadingFilename = "";
              }
          }
          if ("com.Quavanor.Rock.AudioCacheLoader.broadcast.ERROR".equals(action)) {
              final String filename = intent.getStringExtra("com.Quavanor.Rock.extra.FILENAME");
              // Errors during a merge load are dropped without a broadcast, and the name stays
              // unflagged, so a later mergeAndDeleteCache call tries it again.
              if (!intent.getBooleanExtra("com.Quavanor.Rock.extra.MERGE_AND_DELETE", false)
                && filename != null && filename.equals(loadingFilename)) {
                  broadcastError();
                  loadingFilename = "";
              }
          }
      }
  }

      /********************************************************************************************
      *
      * Updater Broadcast receiver and command sender
      *
      */

  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          final String action = intent.getAction();
          // Replies carry the entry key in KEY and the file path in PATH.
          if ("com.Quavanor.Rock.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
              final String uri = intent.getStringExtra("com.Quavanor.Rock.extra.KEY");
              if (uri != null && uri.length() > 0) {
                  // Run the autoplay intent if requested
                  String path = intent.getStringExtra("com.Quavanor.Rock.extra.PATH");
                  boolean autoplay = intent.getBooleanExtra("com.Quavanor.Rock.extra.AUTOPLAY", false);
                  if (autoplay) {
                      PendingIntent autoplayIntent =
                          intent.getParcelableExtra("com.Quavanor.Rock.extra.AUTOPLAY_INTENT");
                      if (autoplayIntent != null) {
                          try {
                              autoplayIntent.send();
                          } catch (PendingIntent.CanceledException e) {
                              // pass do nothing
                          }
                      }
                  }
                  // A pending URI goes through the same bookkeeping as a counted downloader reply;
                  // in either branch DOWNLOADED is broadcast once from here.
                  if (isPending(uri)) {
                      if (pendingDownloads != null) {
                          pendingDownloads.remove(uri);
                          if (pendingDownloads.isEmpty()) {
                              pendingDownloads = null;
                          }
                      }
                      broadcastDownloaded(uri, path);
                      activeDownloads--;
                      if (activeDownloads <= 0) {
                          activeDownloads = 0;
                          saveIfChanged();
                          stopForeground(true);
                      }
                  } else {
                      broadcastDownloaded(uri, path);
                  }
              }
          }
          if ("com.Quavanor.Rock.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
              final String uri = intent.getStringExtra("com.Quavanor.Rock.extra.KEY");
              if (uri != null && uri.length() > 0) {

                  // Cancelled or failed updates only clear the pending entry and the counter, with
                  // no broadcast.
                  if (isPending(uri)) {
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
          if ("com.Quavanor.Rock.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
              final String uri = intent.getStringExtra("com.Quavanor.Rock.extra.KEY");
              if (uri != null && uri.length() > 0) {

                  if (isPending(uri)) {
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

  /* Get the size of the cache to use */
  static int getDefaultCacheSize() {
      // Each map this service creates gets this same size; being static lets the field initializer
      // use it before onCreate.
      return 1024;
  }
}
