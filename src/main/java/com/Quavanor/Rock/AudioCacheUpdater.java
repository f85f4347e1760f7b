/*
 * Records a finished download in a cache map and writes the map back. On the worker thread
 * onHandleIntent reads the cache file name, key and path extras, updates that key's entry, saves
 * the map under the same name and sends one local broadcast. onCreate goes to the foreground
 * before any request runs.
 */
package com.Quavanor.Rock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * IntentService, started with startForegroundService. SET_DOWNLOADED marks KEY cached at PATH in
 * the cache named AUDIO_CACHE_FILENAME (the registered map, else its file), saves that file and
 * broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
      super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
      super.onCreate();
      // This runs before the first onHandleIntent, so the service is in the foreground before any
      // request is handled.
      AudioCacheSaver.startInForeground(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
      if (!"com.Quavanor.Rock.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
          // Any other action returns without a broadcast.
          return;
      }
      String filename = intent.getStringExtra("com.Quavanor.Rock.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.Quavanor.Rock.extra.KEY");
      String path = intent.getStringExtra("com.Quavanor.Rock.extra.PATH");
      String result = "SAVED";
      try {
          AudioCacheMap cache = AudioCacheService.getCache(filename);
          // A map read from the file here is not registered with putCache, so only the saved file
          // carries the change. A missing file throws FileNotFoundException, which ends in ERROR.
          if (cache == null) {
              cache = AudioCacheMap.load(this, filename);
          }
          // Only the file's own name is kept, so "/sdcard/Music/a.mp3" becomes "a.mp3". getPath
          // later joins it to getDirectory.
          cache.setFilename(key, new File(path).getName());
          cache.setCached(key, true);
          cache.setState(key, CacheItem.DownloadState.DOWNLOADED);
          cache.save(this, filename);
      } catch (IOException e) {
          result = "ERROR";
      }
      Intent broadcastIntent = new Intent("com.Quavanor.Rock.AudioCacheUpdater.broadcast." + result);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtras(intent.getExtras());
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }
}
