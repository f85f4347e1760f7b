package com.Quavanor.Rock;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries by URI, in the order they were added. Past the size given to the constructor the
 * eldest entry is dropped, its file deleted and removalListener told. Methods are synchronized
 * because the helper services read and write maps on their worker threads.
 */
public class AudioCacheMap {

  public interface EntryRemovalListener {
      void onEntryRemoved(String key, String path, boolean deleted);
  }

  /* Stands for no map */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /* Told of every setState */
  public ServiceListener.StatusListener statusListener;

  /* Told of every entry dropped for size */
  public EntryRemovalListener removalListener;

  private final Map<String, CacheItem> entries;

  public AudioCacheMap(final int maxSize, EntryRemovalListener removalListener) {
      this.removalListener = removalListener;
      this.entries = new LinkedHashMap<String, CacheItem>() {
          @Override
          protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
              if (size() <= maxSize) {
                  return false;
              }
              // An entry with no file counts as deleted.
              String path = pathOf(eldest.getValue());
              File file = new File(path);
              boolean deleted = !file.exists() || file.delete();
              if (AudioCacheMap.this.removalListener != null) {
                  AudioCacheMap.this.removalListener.onEntryRemoved(eldest.getKey(), path, deleted);
              }
              return true;
          }
        };
  }

  /* The audio folder the cached files go to */
  public String getDirectory() {
      return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        .getAbsolutePath();
  }

  /* A file name unique to the URI, with the extension of its last path segment */
  public String makeFilename(String uri) {
      String segment = Uri.parse(uri).getLastPathSegment();
      String extension = "";
      if (segment != null && segment.lastIndexOf('.') >= 0) {
          extension = segment.substring(segment.lastIndexOf('.'));
      }
      return UUID.nameUUIDFromBytes(uri.getBytes()).toString() + extension;
  }

  private String pathOf(CacheItem item) {
      if (item == null || item.filename.length() == 0) {
          return "";
      }
      return getDirectory() + File.separator + item.filename;
  }

  /* The entry of the key, added when missing */
  private CacheItem entry(String key) {
      CacheItem item = entries.get(key);
      if (item == null) {
          item = CacheItem.empty();
          entries.put(key, item);
      }
      return item;
  }

  public synchronized CacheItem getItem(String key) {
      CacheItem item = entries.get(key);
      return item != null ? item : CacheItem.empty();
  }

  public synchronized boolean hasEntry(String key) {
      return entries.containsKey(key);
  }

  public synchronized boolean isCached(String key) {
      return getItem(key).cached;
  }

  public synchronized CacheItem.DownloadState getState(String key) {
      return getItem(key).state;
  }

  public synchronized String getName(String key) {
      return getItem(key).filename;
  }

  /* Directory and file name of the entry, "" when it has no file */
  public synchronized String getPath(String key) {
      return pathOf(entries.get(key));
  }

  public synchronized void setFilename(String key, String filename) {
      entry(key).filename = filename;
  }

  public synchronized void setCached(String key, boolean cached) {
      entry(key).cached = cached;
  }

  public synchronized void setValue(String key, int value) {
      entry(key).value = value;
  }

  public synchronized void setState(String key, CacheItem.DownloadState state) {
      entry(key).state = state;
      if (statusListener != null) {
          statusListener.onStatusChanged(key, state);
      }
  }

  public synchronized void setValueAndState(String key, int value, CacheItem.DownloadState state) {
      entry(key).value = value;
      setState(key, state);
  }

  /* Puts the entries of other into this map, replacing those of the same key */
  public synchronized void merge(AudioCacheMap other) {
      synchronized (other) {
          entries.putAll(other.entries);
      }
  }

  /* Writes the whole map to the app's private file of that name */
  public synchronized void save(Context context, String filename) throws IOException {
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
        context.openFileOutput(filename, Context.MODE_PRIVATE)));
      try {
          out.writeInt(entries.size());
          for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
              CacheItem item = entry.getValue();
              out.writeUTF(entry.getKey());
              out.writeUTF(item.filename);
              out.writeBoolean(item.cached);
              out.writeInt(item.value);
              out.writeUTF(item.state.name());
          }
      } finally {
          out.close();
      }
  }

  /* Reads a map written by save; a missing file gives FileNotFoundException */
  public static AudioCacheMap load(Context context, String filename) throws IOException {
      AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
      DataInputStream in = new DataInputStream(new BufferedInputStream(
        context.openFileInput(filename)));
      try {
          for (int count = in.readInt(); count > 0; count--) {
              String key = in.readUTF();
              CacheItem item = CacheItem.empty();
              item.filename = in.readUTF();
              item.cached = in.readBoolean();
              item.value = in.readInt();
              item.state = CacheItem.DownloadState.valueOf(in.readUTF());
              cache.entries.put(key, item);
          }
      } finally {
          in.close();
      }
      return cache;
  }
}
