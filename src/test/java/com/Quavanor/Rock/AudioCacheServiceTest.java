/*
 * Runs AudioCacheService jobs on Robolectric against a local HTTP server. Each test gets the
 * service through its LocalBinder and sends it commands through onStartCommand. runStarted then
 * takes each helper service the app started, builds it with its intent and calls its
 * onHandleIntent directly, idling the main looper so broadcasts and posted callbacks arrive.
 * Broadcasts are collected in a list, and the tests check them along with the cache state, the
 * files on disk and the foreground notifications.
 */
package com.Quavanor.Rock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The audio cache jobs, run from AudioCacheService's intents or binder; each helper service it
 * starts is then run with the intent it was started with. Downloads come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String ACTION = "com.Quavanor.Rock.AudioCache.action.";
  private static final String BROADCAST = "com.Quavanor.Rock.AudioCache.broadcast.";
  private static final String EXTRA = "com.Quavanor.Rock.extra.";
  /**
   * A pattern of bytes that varies across the file, so assertArrayEquals fails on a byte that is
   * lost, doubled or shifted.
   */
  private static final byte[] AUDIO = new byte[100000];

  static {
      for (int i = 0; i < AUDIO.length; i++) {
          AUDIO[i] = (byte) (i * 31);
      }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(app);
  /**
   * Every broadcast under the AudioCache prefix, in the order it was sent. received returns the
   * first one with a given action.
   */
  private final List<Intent> broadcasts = new ArrayList<Intent>();
  private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
  /**
   * Kept so that tearDown can destroy each service. Tests that want one service at a time remove
   * and destroy entries themselves.
   */
  private final List<ServiceController<AudioCacheService>> services =
      new ArrayList<ServiceController<AudioCacheService>>();
  /* Lets /slow* answers send the rest of their body */
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer server;

  @Before
  public void setUp() throws IOException {
      IntentFilter filter = new IntentFilter();
      for (String name : new String[] {"DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED",
          "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
          filter.addAction(BROADCAST + name);
      }
      register(filter, new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
              broadcasts.add(intent);
          }
        });
      // Bound to loopback on port 0, so the system picks a free port. uri reads that port back.
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", exchange -> {
          String path = exchange.getRequestURI().getPath();
          // The content type comes from the path: .html paths are served as a web page, so the
          // download must reject them; every other path is served as audio.
          exchange.getResponseHeaders().set("Content-Type",
              path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
          // The full length is declared before the body is sent. A download therefore knows the
          // total size, which is 100000 here, while only the first 1000 bytes have arrived.
          exchange.sendResponseHeaders(200, AUDIO.length);
          try (OutputStream body = exchange.getResponseBody()) {
              body.write(AUDIO, 0, 1000);
              body.flush();
              // For /slow paths, the response stops after the first 1000 bytes until the latch is
              // released or 10 seconds pass. This keeps a download in the DOWNLOADING state long
              // enough to cancel it.
              if (path.startsWith("/slow")) {
                  release.await(10, TimeUnit.SECONDS);
              }
              body.write(AUDIO, 1000, AUDIO.length - 1000);
          } catch (InterruptedException e) {
              throw new IOException(e);
          }
        });
      server.start();
  }

  @After
  public void tearDown() {
      // Releases any held /slow response first, so server.stop does not wait on a blocked handler.
      release.countDown();
      server.stop(0);
      for (BroadcastReceiver receiver : receivers) {
          broadcastManager.unregisterReceiver(receiver);
      }
      for (ServiceController<AudioCacheService> controller : services) {
          controller.destroy();
      }
  }

  private void register(IntentFilter filter, BroadcastReceiver receiver) {
      // Needed because the intents under test are matched with CATEGORY_DEFAULT. A filter without
      // it would not match them.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      receivers.add(receiver);
      broadcastManager.registerReceiver(receiver, filter);
  }

  private String uri(String path) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /* A new AudioCacheService, as a bound client gets it */
  @SuppressWarnings("unchecked")
  private AudioCacheService start() {
      ServiceController<AudioCacheService> controller =
          Robolectric.buildService(AudioCacheService.class).create();
      services.add(controller);
      // The binder is cast to LocalBinder, as a bound client in the same process would do. The
      // service itself is created but not started.
      return ((LocalBinder<AudioCacheService>) controller.get()
          .onBind(new Intent(app, AudioCacheService.class))).getService();
  }

  private void command(AudioCacheService service, String action, String extra, String value) {
      // Always uses startId 1. Tests that need a different startId call onStartCommand themselves.
      service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
  }

  private void download(AudioCacheService service, String uri) throws Exception {
      command(service, "DOWNLOAD", "FROM_URI", uri);
      runStarted();
  }

  /* Runs each helper service started so far with its intent, in turn, and delivers broadcasts */
  private void runStarted() throws Exception {
      Intent intent;
      // Helper services may start further services, so the loop runs until none are left to take.
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
          run(intent);
      }
      shadowOf(Looper.getMainLooper()).idle();
  }

  private void run(Intent intent) throws Exception {
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      // The helper is built with its own start intent and only created. onHandleIntent is then
      // called by reflection on the test thread, so its work has ended by the time run returns.
      Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent)
          .create().get();
      type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
      shadowOf(Looper.getMainLooper()).idle();
  }

  private void waitFor(BooleanSupplier condition) throws InterruptedException {
      // Polls up to 1000 times, 10 ms apart, which is about 10 seconds in all. The main looper is
      // idled on each pass so that callbacks posted from other threads run.
      for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
          Thread.sleep(10);
          shadowOf(Looper.getMainLooper()).idle();
      }
      assertTrue(condition.getAsBoolean());
  }

  private Intent received(String name) {
      for (Intent intent : broadcasts) {
          if (intent.getAction().equals(BROADCAST + name)) {
              return intent;
          }
      }
      return null;
  }

  @Test
  public void downloadSavesTheServedFileInTheCacheAndAutoplays() throws Exception {
      AudioCacheService service = start();
      final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
      final List<Notification> progress = new ArrayList<Notification>();
      register(new IntentFilter("com.Quavanor.Rock.FileDownloader.broadcast.PROGRESS"),
          new BroadcastReceiver() {
              @Override
              public void onReceive(Context context, Intent intent) {
                  progress.add(shadowOf(notificationManager)
                      .getNotification(R.id.audio_download_notification));
              }
            });
      String uri = uri("/song.mp3");
      PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
          PendingIntent.FLAG_IMMUTABLE);
      service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
          .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
      // The DOWNLOAD command must put the service in the foreground at once, before any helper has
      // run.
      assertNotNull(shadowOf(service).getLastForegroundNotification());
      runStarted();

      String path = service.getEntryPath(uri);
      assertTrue(path.startsWith(service.getCacheDirectory()) && path.endsWith(".mp3"));
      assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
      assertTrue(service.isCached(uri));
      assertEquals(CacheItem.DownloadState.DOWNLOADED, service.getCacheItem(uri).state);
      assertNotNull(received("DOWNLOADING"));
      assertNotNull(received("STATUS_CHANGE"));
      assertEquals(uri, received("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
      assertEquals(path, received("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
      // The first progress notification already has its maximum set to the full declared length,
      // 100000.
      assertEquals(AUDIO.length,
          progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
      assertTrue(shadowOf(service).isForegroundStopped());
      // The PendingIntent passed as AUTOPLAY_INTENT is sent once the download finishes, which
      // makes it the first broadcast the app sees.
      assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

      // A second download of a URI already in the cache answers ALREADY_IN_CACHE with the same
      // path.
      download(service, uri);
      assertEquals(path, received("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
      assertTrue(shadowOf(service).isForegroundStopped()); // no download was queued
  }

  @Test
  public void downloadOfHtmlOrOfAnUnreachableUriEndsInError() throws Exception {
      AudioCacheService service = start();
      // Opening and closing a socket on port 0 leaves a port with nothing listening, so a request
      // to it is refused.
      ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      closed.close();
      for (String uri : new String[] {uri("/page.html"),
          "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3"}) {
          broadcasts.clear();
          download(service, uri);
          assertEquals(CacheItem.DownloadState.ERROR, service.getCacheItem(uri).state);
          assertNotNull(received("ERROR"));
          assertFalse(service.isCached(uri));
          // No partial file may be left at the path the entry would have used.
          assertFalse(new File(service.getEntryPath(uri)).exists());
      }
  }

  @Test
  public void cancelDownloadStopsTheRunningDownload() throws Exception {
      final AudioCacheService service = start();
      final String uri = uri("/slow.mp3");
      command(service, "DOWNLOAD", "FROM_URI", uri);
      // Here the FileDownloader is started through startCommand instead of run. Its download must
      // still be going while the test thread cancels it.
      ServiceController<FileDownloader> downloader = Robolectric.buildService(
          FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
      // The /slow answer is blocked after 1000 bytes, so the entry stays DOWNLOADING until the
      // latch is released.
      waitFor(() -> service.getCacheItem(uri).state == CacheItem.DownloadState.DOWNLOADING);

      service.cancelDownload(uri);
      // Whatever intent was started after cancelDownload is sent to the same downloader instance
      // with startId 2. Only then is the server's blocked body released.
      downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
      release.countDown();
      waitFor(() -> service.getCacheItem(uri).state == CacheItem.DownloadState.CANCELLED);
      assertFalse(new File(service.getEntryPath(uri)).exists());
      downloader.destroy();
  }

  @Test
  public void deleteRemovesTheCachedFile() throws Exception {
      AudioCacheService service = start();
      String uri = uri("/deleted.mp3");
      download(service, uri);
      String path = service.getEntryPath(uri);

      command(service, "DELETE", "FROM_URI", uri);
      waitFor(() -> received("DELETED") != null);
      assertEquals(path, received("DELETED").getStringExtra(EXTRA + "TO_PATH"));
      assertFalse(new File(path).exists());
      assertFalse(service.isCached(uri));
  }

  @Test
  public void saveCacheWritesTheMapToItsFileAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
      AudioCacheService service = start();
      // The entry is given a flag and then a value and state, so the saved map has something to
      // write for "song".
      service.setEntryFlag("song", true);
      service.setEntryValueAndState("song", 7, CacheItem.DownloadState.READY);
      command(service, "SAVE_CACHE", "FILENAME", "saved");
      runStarted();
      assertEquals("saved", received("SAVED").getStringExtra(EXTRA + "FILENAME"));
      // The file is read back through AudioCacheMap directly, not through the service, to show the
      // data really reached the file.
      AudioCacheMap written = AudioCacheMap.load(app, "saved");
      assertTrue(written.isCached("song"));
      assertEquals(7, written.getItem("song").value);

      Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE")
          .putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
      // The map has not changed since the last save, so no helper service may be started.
      service.onStartCommand(onlyIfChanged, 0, 2);
      assertNull(shadowOf(app).getNextStartedService());
      Thread.sleep(5);
      // Changing the entry's state counts as a change, so the same request now starts a save.
      service.setEntryState("song", CacheItem.DownloadState.QUEUED);
      service.onStartCommand(onlyIfChanged, 0, 3);
      assertNotNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void loadCacheReadsTheSavedMapBackAndAMissingFileIsAnError() throws Exception {
      AudioCacheService service = start();
      // Switching to a name that has no file yet is allowed, and the map starts out in use with no
      // entries.
      service.switchCache("loaded"); // in use before its file exists
      runStarted();
      AudioCacheService writer = start();
      writer.setEntryFlag("song", true);
      command(writer, "SAVE_CACHE", "FILENAME", "loaded");
      runStarted();
      // Another service saving to the same file does not change this service's map until it loads
      // the file again.
      assertFalse(service.isCached("song"));

      command(service, "LOAD_CACHE", "FILENAME", "loaded");
      runStarted();
      assertEquals("loaded", received("LOADED").getStringExtra(EXTRA + "FILENAME"));
      assertTrue(service.isCached("song"));

      broadcasts.clear();
      command(service, "LOAD_CACHE", "FILENAME", "missing");
      runStarted();
      // Loading a file that does not exist broadcasts ERROR and no LOADED.
      assertNotNull(received("ERROR"));
      assertNull(received("LOADED"));
  }

  @Test
  public void switchCacheAndMergeAndDeleteCacheMergeTheEntriesOfTheMapInUse() throws Exception {
      AudioCacheService first = start();
      String uri = uri("/old.mp3");
      download(first, uri);
      String path = first.getEntryPath(uri);
      command(first, "SAVE_CACHE", "FILENAME", "old");
      runStarted();
      // Drops the map registered under "old" in memory but keeps its file, so the merge below has
      // to read the file.
      AudioCacheService.putCache("old", null); // only the file is left, as after a restart
      first.setEntryFlag("first", true);
      command(first, "SAVE_CACHE", "FILENAME", "first");
      services.remove(0).destroy(); // one service at a time, as in the app

      AudioCacheService second = start();
      second.setEntryValue("second", 5);
      // The merge adds the file's entries to the map in use, keeps the "second" entry with value
      // 5, and then deletes the file on another thread, which is why waitFor follows.
      second.mergeAndDeleteCache("old");
      runStarted();
      assertNotNull(received("LOADED"));
      waitFor(() -> !app.getFileStreamPath("old").exists());
      assertTrue(second.isCached(uri));
      assertEquals(path, second.getEntryPath(uri));
      assertEquals(new File(path).getName(), second.getEntryName(uri));
      assertEquals(5, second.getCacheItem("second").value);
      // With the file already gone, a second merge of the same name starts no service.
      second.mergeAndDeleteCache("old");
      assertNull(shadowOf(app).getNextStartedService());

      // Switching to "first" brings in its flagged entry and still keeps the entries merged so
      // far.
      second.switchCache("first");
      assertTrue(second.hasDownloadEntry("first"));
      assertTrue(second.isCached(uri));
      assertEquals(5, second.getCacheItem("second").value);
      services.remove(0).destroy();

      AudioCacheService third = start(); // no map is registered under the first name it takes
      third.setEntryValue("third", 3);
      // Switching to a name that has neither a file nor a registered map still keeps the entries
      // the service already had.
      third.switchCache("unregistered");
      runStarted();
      assertEquals(3, third.getCacheItem("third").value);
  }

  @Test
  public void downloadForAnotherCacheGoesThroughTheUpdaterIntoItsFile() throws Exception {
      AudioCacheService service = start();
      service.switchCache("a");
      runStarted();
      String uri = uri("/other.mp3");
      command(service, "DOWNLOAD", "FROM_URI", uri);
      // The download request is taken while the cache in use is "a". It then runs only after the
      // switch to "b".
      Intent request = shadowOf(app).getNextStartedService();
      service.switchCache("b");
      run(request);
      // Nothing is broadcast while the download runs. The result only arrives once the started
      // updater has written it into the file for "a".
      assertNull(received("DOWNLOADED"));
      runStarted();

      assertEquals(uri, received("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
      AudioCacheMap other = AudioCacheMap.load(app, "a");
      assertTrue(other.isCached(uri));
      assertArrayEquals(AUDIO, Files.readAllBytes(new File(other.getPath(uri)).toPath()));
      // The map now in use, "b", gets no entry for a download that belongs to "a".
      assertFalse(service.hasDownloadEntry(uri));
  }

  @Test
  public void entryPastTheMapSizeDropsTheEldestAndDeletesItsFile() throws Exception {
      AudioCacheService service = start();
      String uri = uri("/eldest.mp3");
      download(service, uri);
      String path = service.getEntryPath(uri);
      // Adding as many new entries as the default cache size pushes the downloaded URI out as the
      // oldest entry.
      for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
          service.setEntryValue("entry" + i, i);
      }
      // Run so that the eviction's DELETED broadcast is delivered before the asserts check for it.
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(service.hasDownloadEntry(uri));
      assertTrue(service.hasDownloadEntry("entry0"));
      assertFalse(new File(path).exists());
      assertEquals(uri, received("DELETED").getStringExtra(EXTRA + "FROM_URI"));
  }
}
