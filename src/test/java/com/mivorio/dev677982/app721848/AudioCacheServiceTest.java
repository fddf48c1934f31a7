/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server that serves a small
 * audio body, an HTML page, a 404 and a slow stream. Commands reach the service either as start
 * intents built by command or as direct calls on the instance returned by bind. In both cases the
 * service starts a helper IntentService (FileDownloader, AudioCacheSaver or AudioCacheLoader), and
 * runNext takes it from the shadow application and runs it on the test thread. Results are then
 * read from the item map, the cache directory and the newest matching broadcast found by sent.
 * Each test gets its own server on a free port, stopped afterwards.
 */
package com.mivorio.dev677982.app721848;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import com.mivorio.dev677982.app721848.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, extra and broadcast name; command and sent prepend
     * it, and assertions build extra names with it.
     */
    private static final String P = "com.mivorio.dev677982.app721848.";
    /**
     * Body served for /track.mp3; the download test compares the cached file byte for byte with
     * it.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Accept header of the latest /track.mp3 request, written on a server pool thread and read by
     * the test thread, hence volatile.
     */
    private volatile String accept;

    @Before
    public void setUp() throws IOException {
        // The refusals test shows that with storage removed, download returns false and starts no
        // service, so every other test needs it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, so base is built from the bound address only
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, 200, "audio/mpeg", AUDIO);
        });
        // Status 200 under an .mp3 path, so only the text/html content type sets it apart; the
        // service ends such an item in ERROR and keeps no file.
        server.createContext("/login.mp3", ex -> reply(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/gone.mp3", ex -> reply(ex, 404, "audio/mpeg", new byte[0]));
        // Streams 500 chunks of 1024 bytes with 20 ms pauses, about 10 seconds in all, so a cancel
        // can land while the item is DOWNLOADING.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        });
        // A cached pool lets the slow handler block its thread without stalling requests to the
        // other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A zero-length body is sent as length -1, which tells HttpServer there is no body; any other
     * length must match the bytes written afterwards.
     */
    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /**
     * Only onCreate runs here; onStartCommand is driven later by command or by the service's own
     * methods.
     */
    private static ServiceController<AudioCacheService> create() {
        return Robolectric.buildService(AudioCacheService.class).create();
    }

    /** Binds as the screens do and returns what the binder hands them. */
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // The binder's serviceRef.get() yields the service instance, which the tests then call as
        // a bound screen would.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent());
        return (AudioCacheService) binder.serviceRef.get();
    }

    /**
     * Example: command(c, "DOWNLOAD", "FROM_URI", uri) delivers action P +
     * "AudioCache.action.DOWNLOAD" with string extra P + "extra.FROM_URI" set to uri, using
     * startId 1.
     */
    private static void command(ServiceController<AudioCacheService> c, String action, String extra, String value) {
        c.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value))
                .startCommand(0, 1);
    }

    /** Runs the next service the code started, which must be of the given class, as the system would. */
    private <T extends IntentService> void runNext(Class<T> serviceClass) {
        // Robolectric records started services instead of running them; this pops the oldest, so
        // calls must follow the order the code started them in.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // handleIntent runs onHandleIntent on the test thread, so the job has finished before the
        // looper idles to deliver anything it posted.
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
    }

    /** The last broadcast of the given action ("AudioCache.broadcast.X", or another sender's). */
    private Intent sent(String action) {
        // Bare names such as "DOWNLOADED" become "AudioCache.broadcast.DOWNLOADED"; a dotted name
        // such as "FileDownloader.broadcast.ERROR" stays as is, and P is prepended either way.
        if (!action.contains("."))
            action = "AudioCache.broadcast." + action;
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Scans from the newest so that, when an action was sent more than once, its latest intent
        // is returned.
        for (int i = intents.size() - 1; i >= 0; i--)
            if ((P + action).equals(intents.get(i).getAction()))
                return intents.get(i);
        throw new AssertionError("no " + action + " broadcast");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each round so
        // work posted from other threads is delivered; the final assert fails on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String[] cacheFiles(AudioCacheService acs) {
        String[] names = new File(acs.getCacheDirPath()).list();
        // File.list returns null when the directory does not exist, which is counted as no files.
        return names == null ? new String[0] : names;
    }

    @Test
    public void downloadCachesTheFileAndASecondDownloadIsAlreadyInCache() throws Exception {
        ServiceController<AudioCacheService> c = create();
        AudioCacheService acs = c.get();
        String uri = base + "/track.mp3";

        command(c, "DOWNLOAD", "FROM_URI", uri);
        runNext(FileDownloader.class);

        File file = new File(acs.getFilePath(uri));
        assertEquals(new File(acs.getCacheDirPath()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertTrue(acs.getItem(uri).complete);
        assertEquals(CacheState.DOWNLOADED, acs.getItem(uri).state);
        assertEquals(file.getPath(), sent("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

        // A second download of a cached URI starts no downloader and only reports ALREADY_IN_CACHE
        // with the URI.
        command(c, "DOWNLOAD", "FROM_URI", uri);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(uri, sent("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void anHtmlPageIsAnErrorAndCancelStopsARunningDownload() throws Exception {
        ServiceController<AudioCacheService> c = create();
        AudioCacheService acs = bind(c);
        String page = base + "/login.mp3";

        // True means a download was queued; a refusal returns false, as the storage case in
        // refusals shows.
        assertTrue(acs.download(page, false, false));
        runNext(FileDownloader.class);
        assertEquals(CacheState.ERROR, acs.getStatus(page));
        sent("ERROR");
        assertEquals(0, cacheFiles(acs).length);

        String slow = base + "/slow.mp3";
        acs.download(slow, false, false);
        // Built without handleIntent, so the downloader's own worker thread runs the download and
        // the test thread stays free to cancel it.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // the service's own onStartCommand runs each intent on its worker thread, one after another
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        waitFor(() -> acs.getStatus(slow) == CacheState.DOWNLOADING);
        // cancelDownload starts another intent for the downloader, delivered with startId 2 next;
        // the item must end CANCELLED with no file left behind.
        acs.cancelDownload(slow);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        waitFor(() -> acs.getStatus(slow) == CacheState.CANCELLED);
        assertFalse(acs.isCached(slow));
        assertEquals(0, cacheFiles(acs).length);
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItem() throws Exception {
        ServiceController<AudioCacheService> c = create();
        AudioCacheService acs = c.get();
        String uri = base + "/track.mp3";
        command(c, "DOWNLOAD", "FROM_URI", uri);
        runNext(FileDownloader.class);
        File file = new File(acs.getFilePath(uri));
        assertTrue(file.exists());

        // DELETE completes asynchronously, so the test polls instead of checking at once.
        command(c, "DELETE", "FROM_URI", uri);
        waitFor(() -> !acs.isCached(uri));
        assertFalse(file.exists());
        assertEquals(file.getPath(), sent("DELETED").getStringExtra(P + "extra.TO_PATH"));
        // The item stays and returns to READY, so it can be downloaded again.
        assertTrue(acs.hasItem(uri));
        assertEquals(CacheState.READY, acs.getStatus(uri));

        // the service may be gone before the delete reports back
        command(c, "DOWNLOAD", "FROM_URI", uri);
        runNext(FileDownloader.class);
        // Cleared so the wait below only sees a DELETED sent after the service is destroyed.
        shadowOf(app).clearBroadcastIntents();
        command(c, "DELETE", "FROM_URI", uri);
        // Destroyed right after DELETE: the file must still go and DELETED must still be
        // broadcast.
        c.destroy();
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> (P + "AudioCache.broadcast.DELETED").equals(i.getAction())));
        assertFalse(file.exists());
    }

    @Test
    public void saveThenLoadBringsTheMapBackAndSwitchCacheSavesAndLoads() {
        ServiceController<AudioCacheService> first = create();
        AudioCacheService acs = bind(first);
        // The looper is idled before reading STATUS_CHANGE, which carries the status name and the
        // key.
        acs.setStatus("a", CacheState.QUEUED);
        shadowOf(getMainLooper()).idle();
        assertEquals("QUEUED", sent("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        assertEquals("a", sent("STATUS_CHANGE").getStringExtra(P + "extra.FILE"));
        acs.setComplete("a", true);
        acs.setPath("a", "a.mp3");
        acs.setProgress("a", 42);
        // The map is saved to the app's files directory and loaded into a second service instance.
        command(first, "SAVE_CACHE", "FILENAME", "one.dat");
        runNext(AudioCacheSaver.class);
        assertEquals("one.dat", sent("SAVED").getStringExtra(P + "extra.FILENAME"));

        ServiceController<AudioCacheService> second = create();
        AudioCacheService other = bind(second);
        command(second, "LOAD_CACHE", "FILENAME", "one.dat");
        runNext(AudioCacheLoader.class);
        assertEquals("one.dat", sent("LOADED").getStringExtra(P + "extra.FILENAME"));
        // State, complete flag, progress and file path all survive the save and load.
        CacheItem item = other.getItem("a");
        assertEquals(CacheState.QUEUED, item.state);
        assertTrue(item.complete);
        assertEquals(42, item.progress);
        assertEquals(acs.getFilePath("a"), other.getFilePath("a"));

        // Set before the switch, so it is saved into one.dat along with a.
        other.setStatus("b", CacheState.ERROR);
        other.switchCache("two.dat"); // saves one.dat, then loads two.dat, never saved: empty
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        assertFalse(other.hasItem("a"));
        // Saves the empty map as two.dat, then loads one.dat back, where a is cached again.
        other.switchCache("one.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        assertTrue(other.isCached("a"));
        other.setStatus("b", CacheState.READY);
        shadowOf(getMainLooper()).idle();
        assertEquals("READY", sent("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        // two.dat exists only because the second switch saved the empty map under that name.
        assertTrue(new File(app.getFilesDir(), "two.dat").exists());
    }

    @Test
    public void refusals() throws Exception {
        ServiceController<AudioCacheService> c = create();
        AudioCacheService acs = bind(c);

        // a refused response leaves the item in ERROR with the server's answer
        String gone = base + "/gone.mp3";
        // A 404 leaves the item in ERROR, and FileDownloader's own ERROR broadcast carries a
        // message containing the status code.
        acs.download(gone, false, false);
        runNext(FileDownloader.class);
        assertEquals(CacheState.ERROR, acs.getStatus(gone));
        assertTrue(sent("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));

        // an unreadable cache file is an error and the map in use stays
        Files.write(new File(app.getFilesDir(), "bad.dat").toPath(), "garbage".getBytes());
        command(c, "LOAD_CACHE", "FILENAME", "bad.dat");
        runNext(AudioCacheLoader.class);
        // A failed load reports ERROR with an empty FILE extra, and hasItem shows the earlier map
        // was not replaced.
        assertEquals("", sent("ERROR").getStringExtra(P + "extra.FILE"));
        assertTrue(acs.hasItem(gone));

        // with no external storage nothing is downloaded
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(acs.download(base + "/track.mp3", false, false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theMapTravelsAsAParcelAndNamesFilesApart() {
        // No service is involved: the map alone is parcelled and read back through the AudioCache
        // interface.
        AudioCacheMap map = new AudioCacheMap();
        map.setProgressStatus("http://h/x.mp3", 7, CacheState.DOWNLOADED);
        map.setComplete("http://h/x.mp3", true);
        map.setPath("http://h/x.mp3", "x.mp3");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(map, 0);
        // Rewinding to position 0 is required before reading back what was just written.
        parcel.setDataPosition(0);
        AudioCache copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
        CacheItem item = copy.getItem("http://h/x.mp3");
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.complete);
        assertEquals(7, item.progress);
        assertEquals(map.getFilePath("http://h/x.mp3"), copy.getFilePath("http://h/x.mp3"));

        // The generated name ends with the last path segment, its space turned into an underscore,
        // yet differs between two hosts with the same segment.
        String one = map.generateFileName("http://one/ep 1.mp3");
        assertTrue(one, one.endsWith("_ep_1.mp3"));
        assertNotEquals(one, map.generateFileName("http://two/ep 1.mp3"));
    }
}
