/*
 * Exercises the audio cache service and its helper services under Robolectric, against a local
 * HTTP server that serves generated audio or HTML bodies. A local-broadcast receiver turns each
 * cache and downloader broadcast into a short string in events, and most tests assert on those
 * strings, sometimes in order. Robolectric records started services without running them. next()
 * takes the next recorded intent, and run() builds the named service, calls its onHandleIntent on
 * the test thread, then idles the main looper so the broadcasts it posted are delivered. The
 * server, the receiver, the built services and the maps registered as "one" and "two" are set up
 * or reset around each test.
 */
package com.Ralrevan.RemediosNaturales;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * The broadcasts the recorder listens for, from both the cache service and the file
     * downloader; an action left out here never reaches events.
     */
    private static final String[] ACTIONS = {AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_ERROR,
            AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_DOWNLOADING,
            AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_DOWNLOADED,
            AudioCacheService.BROADCAST_ALREADY_IN_CACHE, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_DOWNLOADED,
            FileDownloader.BROADCAST_ERROR};

    /**
     * One string per received broadcast, in arrival order; waitFor, contains checks and
     * assertInOrder all read it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every service built by newService, so tearDown can destroy them all.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * Gate for the "slow" path: the server sends 10 bytes, then waits on this latch for up to 5
     * seconds before sending the rest.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private LocalBroadcastManager broadcasts;
    private HttpServer server;
    private String base;

    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The key is the first of three extras that is present: the source URI, then the file,
            // then the file name. With none of them it prints as "null".
            String key = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
            if(key == null) key = intent.getStringExtra(AudioCacheService.EXTRA_FILE);
            if(key == null) key = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
            // Collapses the action's dotted prefix up to ".broadcast." into its last word: an
            // action ending ".AudioCache.broadcast.STATUS_CHANGE" with status QUEUED is recorded
            // as "AudioCache.STATUS_CHANGE <key> QUEUED".
            events.add(action.replaceAll(".*\\.(\\w+)\\.broadcast\\.", "$1.") + " " + key + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        broadcasts = LocalBroadcastManager.getInstance(app);
        IntentFilter filter = new IntentFilter();
        for(String action : ACTIONS) filter.addAction(action);
        // A filter matches an intent only if it lists every category the intent carries, so this
        // lets broadcasts with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(recorder, filter);

        // Port 0 lets the system pick a free port, and base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            // Any path containing "html" is answered with an HTML type, so "page.html.mp3" is sent
            // as a page despite its name. Every other path is sent as MP3 audio.
            exchange.getResponseHeaders().add("Content-Type", path.contains("html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared before any bytes go out, so the slow path's split write
            // still matches it.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // The slow path sends the first 10 bytes and flushes them so the client sees data. It
            // then stalls until release is counted down, or 5 seconds pass, before sending the
            // rest.
            if(path.contains("slow"))
            {
                out.write(body, 0, 10);
                out.flush();
                try { release.await(5, TimeUnit.SECONDS); } catch(InterruptedException e) { }
                out.write(body, 10, body.length - 10);
            }
            else out.write(body);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown()
    {
        // Counted down before the server stops, so a handler still stalled in the slow path can
        // finish instead of waiting out its timeout.
        release.countDown();
        server.stop(0);
        broadcasts.unregisterReceiver(recorder);
        for(ServiceController<?> controller : controllers) controller.destroy();
        // registerMap is static, so maps registered under these names outlive a test; clearing
        // them keeps the next test from seeing them.
        for(String name : new String[]{"one", "two"}) AudioCacheService.registerMap(name, null);
    }

    private static byte[] body(String path)
    {
        // For "/a.mp3" each line "audio of /a.mp3\n" is 16 characters, so the body is 16 × 500 =
        // 8000 bytes.
        return(("audio of " + path + "\n").repeat(500).getBytes());
    }

    private AudioCacheService newService()
    {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return(controller.get());
    }

    private Intent next()
    {
        // Pops the oldest recorded started-service intent, or null when none is left.
        return(shadowOf(app).getNextStartedService());
    }

    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a started IntentService as the platform does: created, then its worker handles the intent. */
    private <T extends Service> T run(Intent intent) throws Exception
    {
        // The service class is taken from the intent's component, so the returned type is whatever
        // the caller assigns it to.
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        // onHandleIntent is called by reflection on this thread, doing the worker's job, so the
        // work has finished when run returns.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(controller.get(), intent);
        // The service is destroyed before the looper is idled, so its onDestroy effects and any
        // broadcasts posted to the main looper are delivered before the caller asserts.
        controller.destroy();
        idle();
        return(controller.get());
    }

    private void runStarted() throws Exception
    {
        // Idles first so main-looper work that starts services has done so. The loop re-reads
        // next() after each run, so intents started while handling earlier ones are run too.
        idle();
        for(Intent intent = next(); intent != null; intent = next()) run(intent);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 10 ms for up to 500 rounds (about 5 seconds), idling the main looper each
        // time so posted broadcasts reach the recorder. It then fails if the condition still does
        // not hold.
        for(int i = 0; (i < 500) && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent downloadIntent(String uri)
    {
        return(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(FileDownloader.EXTRA_FROM_URI, uri));
    }

    private void assertInOrder(String... expected)
    {
        int last = -1;
        for(String event : expected)
        {
            // indexOf finds the first occurrence, so each expected event must first appear
            // strictly after the previous one's first appearance.
            int index = events.indexOf(event);
            assertTrue(event + " in " + events, index > last);
            last = index;
        }
    }

    @Test
    public void downloadsFilesWithProgressAndAutoplay() throws Exception
    {
        AudioCacheService service = newService();
        String a = base + "a.mp3", b = base + "b.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The first request asks for autoplay through a PendingIntent; its "test.PLAY" broadcast
        // is checked once both downloads end.
        service.onStartCommand(downloadIntent(a).putExtra(FileDownloader.EXTRA_AUTOPLAY, true)
                .putExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT, play), 0, 1);
        service.onStartCommand(downloadIntent(b), 0, 2);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // Only a's download runs here, so the progress notification and foreground state are
        // checked while b's request is still pending.
        run(next());
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The progress maximum is the file length: 8000 bytes for "/a.mp3".
        assertEquals(body("/a.mp3").length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(shadowOf(service).isForegroundStopped());
        run(next());

        for(String uri : new String[]{a, b})
        {
            assertInOrder("AudioCache.STATUS_CHANGE " + uri + " QUEUED", "AudioCache.STATUS_CHANGE " + uri + " DOWNLOADING",
                    "AudioCache.STATUS_CHANGE " + uri + " DOWNLOADED");
            // base ends with "/", so dropping base.length()-1 characters leaves "/a.mp3", the path
            // the server built the body from.
            assertArrayEquals(body(uri.substring(base.length() - 1)), Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        }
        // After both downloads the service has left the foreground, removed the progress
        // notification and sent the autoplay broadcast.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A repeated request for a cached file still returns true, but only broadcasts
        // ALREADY_IN_CACHE and starts no downloader.
        assertTrue(service.downloadFile(a));
        idle();
        assertTrue(events.contains("AudioCache.ALREADY_IN_CACHE " + a));
        assertNull(next());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private String download(AudioCacheService service, String uri) throws Exception
    {
        // Requests the file, runs every started service to completion, and returns the path only
        // once the item is ready.
        assertTrue(service.downloadFile(uri));
        runStarted();
        assertTrue(service.isReady(uri));
        return(service.getItemPath(uri));
    }

    @Test
    public void cancelDownloadEndsCancelled() throws Exception
    {
        AudioCacheService service = newService();
        String a = base + "a.mp3";
        service.downloadFile(a);
        // The download request is held back so the cancel can reach the downloader first.
        Intent request = next();
        service.cancelDownload(a);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The cancel intent goes through onStartCommand, not onHandleIntent, before the held
        // request is handled. The request therefore meets a download that is already cancelled.
        downloader.onStartCommand(next(), 0, 2);
        downloader.onHandleIntent(request);
        idle();

        // The cancelled item ends in CANCELLED, has no file on disk, and the service has left the
        // foreground.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(a).status);
        assertTrue(events.contains("AudioCache.STATUS_CHANGE " + a + " CANCELLED"));
        assertFalse(new File(service.getItemPath(a)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception
    {
        AudioCacheService service = newService();
        String a = base + "a.mp3";
        File file = new File(download(service, a));
        // The delete is sent straight to onStartCommand and its result arrives later, so the test
        // polls for the DELETED event.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(FileDownloader.EXTRA_FROM_URI, a), 0, 2);

        waitFor(() -> events.contains("AudioCache.DELETED " + a));
        assertFalse(file.exists());
        assertFalse(service.isReady(a));
    }

    @Test
    public void savedCacheLoadsInANewInstance() throws Exception
    {
        AudioCacheService first = newService();
        String a = base + "a.mp3";
        String path = download(first, a);
        first.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "one"), 0, 2);
        runStarted();
        assertTrue(events.contains("AudioCache.SAVED one"));

        Intent onlyIfChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "one").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        // With nothing changed since the save just made, an only-if-changed save starts no saver.
        first.onStartCommand(onlyIfChanged, 0, 3);
        assertNull(next());
        Thread.sleep(5);
        // After an item's status is set, the same only-if-changed request does start
        // AudioCacheSaver.
        first.setItemStatus(a, CacheItem.Status.READY);
        first.onStartCommand(onlyIfChanged, 0, 4);
        assertEquals(AudioCacheSaver.class.getName(), next().getComponent().getClassName());

        // A new process: no map is registered any more.
        AudioCacheService.registerMap("one", null);
        AudioCacheService second = newService();
        second.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "one"), 0, 1);
        runStarted();
        // With "one" already loaded by LOAD_CACHE, making it the current file starts nothing
        // further.
        second.setCurrentFile("one");
        assertNull(next());
        assertTrue(second.isReady(a));
        // The item keeps the same path it had in the first instance.
        assertEquals(path, second.getItemPath(a));
    }

    @Test
    public void switchingFilesSavesTheOldOneAndMergesItBack() throws Exception
    {
        AudioCacheService service = newService();
        String a = base + "a.mp3";
        // What the unnamed map holds is kept in the first file that is set.
        download(service, a);
        service.setCurrentFile("one");
        runStarted();
        assertTrue(service.isReady(a));
        // Switching to "two" saves "one" to its file and leaves the item out of the current map.
        service.setCurrentFile("two");
        runStarted();
        assertTrue(events.contains("AudioCache.SAVED one"));
        assertFalse(service.hasItem(a));

        // loadAndMerge reads "one" back into the current map and broadcasts LOADED.
        service.loadAndMerge("one");
        runStarted();
        assertTrue(service.isReady(a));
        assertTrue(events.contains("AudioCache.LOADED one"));
        // The file "one" is removed after merging, so a second loadAndMerge finds nothing and
        // starts nothing.
        waitFor(() -> !app.getFileStreamPath("one").exists());
        service.loadAndMerge("one");
        assertNull(next());
    }

    @Test
    public void downloadForAnInactiveCacheIsRecordedInItsFile() throws Exception
    {
        AudioCacheService service = newService();
        String a = base + "a.mp3";
        service.setCurrentFile("one");
        runStarted();
        // The request is made while "one" is current, and the current file becomes "two" before
        // the download runs.
        service.downloadFile(a);
        Intent request = next();
        service.setCurrentFile("two");
        runStarted();

        run(request);
        // Finishing the download starts an AudioCacheUpdater, which records the result in the file
        // "one" rather than in the current map.
        AudioCacheUpdater updater = run(next());
        assertNotNull(updater);
        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("one"), 10);
        assertTrue(saved.isReady(a));
        // The path recorded in "one" holds the downloaded bytes.
        assertArrayEquals(body("/a.mp3"), Files.readAllBytes(new File(saved.getPath(a)).toPath()));
        assertTrue(events.contains("AudioCache.DOWNLOADED " + a));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundClientReadsAndSetsItems() throws Exception
    {
        AudioCacheService service = newService();
        // Binding returns a ServiceBinder, and the service is used only through CacheController,
        // as a bound client would use it.
        IBinder binder = service.onBind(new Intent(app, AudioCacheService.class));
        CacheController cache = (CacheController) ((ServiceBinder<?>) binder).getService();
        String a = base + "a.mp3";

        assertFalse(cache.hasItem(a));
        // An unknown item gives an empty path, not null.
        assertEquals("", cache.getItemPath(a));
        // Setting size and status on an unknown key creates the item; the status change is
        // broadcast once the looper idles.
        cache.setItemSizeAndStatus(a, 42, CacheItem.Status.DOWNLOADED);
        cache.setItemFlag(a, true);
        assertTrue(cache.hasItem(a));
        assertTrue(cache.isReady(a));
        assertEquals(42, cache.getItem(a).size);
        idle();
        assertTrue(events.contains("AudioCache.STATUS_CHANGE " + a + " DOWNLOADED"));
        // The cache directory is "audio" under the external cache directory, and a completed
        // download is placed in it.
        File folder = new File(app.getExternalCacheDir(), "audio");
        assertEquals(folder.getPath(), cache.getCacheDirectory());
        assertEquals(folder, new File(download(service, base + "b.mp3")).getParentFile());
    }

    @Test
    public void fullMapDropsAndDeletesItsLeastRecentlyUsedItem() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // The map is limited to two entries. Its listener records each deleted key together with
        // whether the file delete succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File[] files = new File[3];
        for(int i = 0; i < 3; i++)
        {
            files[i] = new File(app.getCacheDir(), "f" + i);
            Files.write(files[i].toPath(), new byte[]{1});
        }
        map.setPath("k0", files[0].getPath());
        map.setPath("k1", files[1].getPath());
        // Reading k0 makes k1 the least recently used entry, so adding k2 evicts k1.
        map.getItem("k0");
        map.setPath("k2", files[2].getPath());

        // The evicted file is deleted later, so the test waits for the listener call.
        waitFor(() -> deleted.size() == 1);
        assertEquals("k1 true", deleted.get(0));
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && map.contains("k0") && map.contains("k2"));
        assertFalse(map.contains("k1"));
    }

    @Test
    public void repeatedRequestsCountOnceAndNothingIsQueuedOffline() throws Exception
    {
        AudioCacheService service = newService();
        String a = base + "a.mp3";
        assertTrue(service.downloadFile(a));
        // Two requests for the same URI both return true but start only one downloader intent.
        assertTrue(service.downloadFile(a));
        Intent request = next();
        assertNull(next());
        run(request);
        // Once the only request is handled, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // With no active network a request is refused: downloadFile returns false, nothing is
        // started and no item is added.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(base + "c.mp3"));
        assertNull(next());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.hasItem(base + "c.mp3"));
    }

    private Intent request(String uri, String path, long timestamp)
    {
        // A direct downloader request. Its timestamp decides whether a cancel with its own
        // timestamp applies to it.
        return(new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, path).putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp));
    }

    @Test
    public void cancelStopsEarlierRequestsOnlyAndRemovesThePartialFile() throws Exception
    {
        String slow = base + "slow.mp3";
        File file = new File(app.getCacheDir(), "slow.mp3");
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The slow download runs on its own thread because the server stalls mid-body. The test
        // waits until its first bytes reach the file.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request(slow, file.getPath(), 1000)));
        worker.start();
        waitFor(() -> file.length() > 0);
        // The cancel's timestamp 2000 is later than the running request's 1000, so that request is
        // stopped.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, slow)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 2000L), 0, 2);
        // Releasing the server lets the stalled transfer continue so the worker thread can finish
        // and be joined.
        release.countDown();
        worker.join();
        idle();
        assertTrue(events.contains("FileDownloader.CANCELLED " + slow));
        assertFalse(file.exists());

        // A request stamped 2001 is later than the cancel, so it is not affected and downloads the
        // whole body.
        downloader.onHandleIntent(request(slow, file.getPath(), 2001));
        idle();
        assertTrue(events.contains("FileDownloader.DOWNLOADED " + slow));
        assertArrayEquals(body("/slow.mp3"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void htmlAnswersAndExistingFilesAreRefused() throws Exception
    {
        AudioCacheService service = newService();
        // The name ends in .mp3, but the server answers any path containing "html" with an HTML
        // type.
        String page = base + "page.html.mp3";
        service.downloadFile(page);
        runStarted();
        // That answer leaves the item in ERROR with no file kept.
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());

        File existing = new File(app.getCacheDir(), "kept");
        Files.write(existing.toPath(), new byte[]{7});
        // A request whose target file already exists is refused with an ERROR broadcast, and the
        // file keeps its single byte.
        run(request(base + "a.mp3", existing.getPath(), 1));
        assertTrue(events.contains("FileDownloader.ERROR " + base + "a.mp3"));
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(existing.toPath()));
    }
}
