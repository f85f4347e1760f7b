package com.Quavanor.Rock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the app's private file FILENAME into a map, registers it with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
      super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra("com.Quavanor.Rock.extra.FILENAME");
      String result = "LOADED";
      try {
          AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
      } catch (FileNotFoundException e) {
          result = "FILE_NOT_FOUND";
      } catch (IOException e) {
          result = "ERROR";
      }
      Intent broadcastIntent = new Intent("com.Quavanor.Rock.AudioCacheLoader.broadcast." + result);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.FILENAME", filename);
      broadcastIntent.putExtra("com.Quavanor.Rock.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.Quavanor.Rock.extra.MERGE_AND_DELETE", false));
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }
}
