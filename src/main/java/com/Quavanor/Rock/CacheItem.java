package com.Quavanor.Rock;

/**
 * One entry of an AudioCacheMap: the cached file's name, whether it is cached, an int value for
 * the caller and the download state.
 */
public class CacheItem {

  public enum DownloadState {
      READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  /* Name of the file inside the cache directory, "" when none */
  public String filename = "";

  /* Whether the file is in the cache */
  public boolean cached;

  /* Value kept for the caller */
  public int value;

  public DownloadState state = DownloadState.READY;

  /* A new entry with no file */
  public static CacheItem empty() {
      return new CacheItem();
  }
}
