package com.Quavanor.Rock;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService, started with startForegroundService, that writes the map registered under
 * FILENAME to the app's private file of that name and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
      super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
      super.onCreate();
      startInForeground(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra("com.Quavanor.Rock.extra.FILENAME");
      AudioCacheMap cache = AudioCacheService.getCache(filename);
      String result = "ERROR";
      if (cache != null) {
          try {
              cache.save(this, filename);
              result = "SAVED";
          } catch (IOException e) {
              // reported as ERROR
          }
      }
      Intent broadcastIntent = new Intent("com.Quavanor.Rock.AudioCacheSaver.broadcast." + result);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.FILENAME", filename);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }

  /**
   * Puts a helper started with startForegroundService in the foreground, on the channel that
   * AudioCacheService, which starts the helpers, creates. Its own notification id keeps the
   * download notification in place when the helper stops.
   */
  static void startInForeground(Service service) {
      Notification notification = new NotificationCompat.Builder(service.getApplicationContext(),
        "audio_cache")
        .setContentTitle(service.getString(R.string.status_saving_cache))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setOngoing(true)
        .setShowWhen(false)
        .build();
      service.startForeground(R.id.audio_cache_notification, notification);
  }
}
