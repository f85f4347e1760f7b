package com.Quavanor.Rock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP, one request at a time. Every
 * broadcast carries the request's extras. CANCEL is handled in onStartCommand on the main thread,
 * so it reaches the download already running.
 */
public class FileDownloader extends IntentService {

  private static final String ACTION_CANCEL = "com.Quavanor.Rock.FileDownloader.action.CANCEL";
  private static final String BROADCAST_PREFIX = "com.Quavanor.Rock.FileDownloader.broadcast.";

  /* URIs asked to cancel. A download stops at its next read once its URI is here. */
  private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

  private LocalBroadcastManager broadcastManager;

  public FileDownloader() {
      super("FileDownloader");
  }

  @Override
  public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * The CANCEL intent is still queued; when onHandleIntent reaches it, every download queued
   * before it is done, so the URI is forgotten there.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
          String fromUri = intent.getStringExtra("com.Quavanor.Rock.extra.FROM_URI");
          if (fromUri != null) {
              cancelledUris.add(fromUri);
          }
      }
      return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
      String fromUri = intent.getStringExtra("com.Quavanor.Rock.extra.FROM_URI");
      if (ACTION_CANCEL.equals(intent.getAction())) {
          cancelledUris.remove(fromUri);
          return;
      }
      File file = new File(intent.getStringExtra("com.Quavanor.Rock.extra.TO_PATH"));
      String acceptHeader = intent.getStringExtra("com.Quavanor.Rock.extra.ACCEPT_HEADER");
      ArrayList<String> unacceptableMimeTypes =
          intent.getStringArrayListExtra("com.Quavanor.Rock.extra.UNACCEPTABLE_MIME_TYPES");
      broadcast("DOWNLOADING", intent);

      HttpURLConnection connection = null;
      // Set once the file is opened, so a failed download removes only what it wrote
      boolean opened = false;
      try {
          connection = (HttpURLConnection) new URL(fromUri).openConnection();
          if (acceptHeader != null) {
              connection.setRequestProperty("Accept", acceptHeader);
          }
          // The type without its parameters, e.g. "text/html; charset=utf-8" gives "text/html".
          String type = connection.getContentType();
          if (type != null && unacceptableMimeTypes != null
            && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
              error(intent, "Unacceptable type " + type + " from " + fromUri);
              return;
          }
          long totalBytes = connection.getContentLength();
          long numBytes = 0;
          long lastProgressTime = 0;
          boolean cancelled = false;
          InputStream in = connection.getInputStream();
          OutputStream out = new FileOutputStream(file);
          opened = true;
          try {
              byte[] buffer = new byte[8192];
              int count;
              while ((count = in.read(buffer)) != -1) {
                  if (cancelledUris.contains(fromUri)) {
                      cancelled = true;
                      break;
                  }
                  out.write(buffer, 0, count);
                  numBytes += count;
                  // At most two progress broadcasts a second
                  long now = System.currentTimeMillis();
                  if (now - lastProgressTime >= 500) {
                      lastProgressTime = now;
                      Intent progressIntent = new Intent();
                      progressIntent.putExtras(intent.getExtras());
                      progressIntent.putExtra("com.Quavanor.Rock.extra.PROGRESS_BYTES", numBytes);
                      progressIntent.putExtra("com.Quavanor.Rock.extra.TOTAL_BYTES", totalBytes);
                      broadcast("PROGRESS", progressIntent);
                  }
              }
          } finally {
              out.close();
              in.close();
          }
          if (cancelled) {
              file.delete();
              broadcast("CANCELLED", intent);
          } else {
              broadcast("DOWNLOADED", intent);
          }
      } catch (IOException e) {
          if (opened) {
              file.delete();
          }
          error(intent, e.toString());
      } finally {
          if (connection != null) {
              connection.disconnect();
          }
      }
  }

  /* Broadcasts ERROR with the message */
  private void error(Intent request, String message) {
      Intent errorIntent = new Intent();
      errorIntent.putExtras(request.getExtras());
      errorIntent.putExtra("com.Quavanor.Rock.extra.ERROR_MESSAGE", message);
      broadcast("ERROR", errorIntent);
  }

  /* Broadcasts the named event with the extras of the given intent */
  private void broadcast(String name, Intent extras) {
      Intent broadcastIntent = new Intent(BROADCAST_PREFIX + name);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtras(extras.getExtras());
      broadcastManager.sendBroadcast(broadcastIntent);
  }
}
