package com.Quavanor.Rock;

/**
 * Listeners of AudioCacheService.
 */
public interface ServiceListener {

  /* Told of every download state set on a cache entry */
  interface StatusListener {
      void onStatusChanged(String cacheKey, CacheItem.DownloadState status);
  }
}
