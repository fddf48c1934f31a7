/*
 * Runs each of five PlaylistManager IntentServices, chosen by the screen parameter, through the
 * same jobs: SAVE and LOAD of a JSON file, EXPAND from string-array resources plus a feed, and
 * CANCEL. A local server on a fixed port serves the feed from StubServer; feedReadable switches it
 * to status 500, and onFeedRequest runs a hook inside the request while the manager waits for it.
 * Managers keep their playlist and status in statics reached by reflection: staticMethod finds the
 * playlist getter and setter by signature, and readers calls every static method taking a
 * ContextWrapper. handle clears broadcasts, runs one intent on the test thread and returns what
 * was sent.
 */
package com.mivorio.dev677982.app721848;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The jobs of the five playlist managers (near copies), each run by intent through every one. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.mivorio.dev677982.app721848.PlaylistManager.extra.";
    /**
     * Key for every built playlist; its part before the slash comes back as the loaded playlist's
     * folder.
     */
    private static final String KEY = "Audio239614/playlist_721848_677982_239614";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each name gives both the class name (name + "_PlaylistManager") and the action and
        // broadcast prefix.
        return Arrays.asList(new Object[][] {{"Audio239614"}, {"Audio239623"}, {"Audio239667"}, {"Audio239794"}, {"Audio239796"}});
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Both are set by the test thread and read by the server's handler thread, hence volatile.
     */
    private volatile boolean feedReadable = true;
    private volatile Runnable onFeedRequest;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String screen) throws ClassNotFoundException {
        manager = (Class<? extends IntentService>) Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
        prefix = "com.mivorio.dev677982.app721848." + screen + ".PlaylistManager.";
    }

    /** The feed the Audio239614 arrays name, at 127.0.0.1:8707. */
    @Before
    public void startFeedServer() throws IOException {
        // A fixed port, unlike port 0, so the addresses in the resources resolve; creation throws
        // if the port is already taken.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8707), 0);
        server.createContext("/feed.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The hook runs before any response is written, so whatever it does happens while
                // the manager is mid-request.
                if (onFeedRequest != null) {
                    onFeedRequest.run();
                }
                byte[] body = StubServer.feed(8707).getBytes("UTF-8");
                // The body is the same for both codes; only the status tells the manager the feed
                // failed.
                exchange.sendResponseHeaders(feedReadable ? 200 : 500, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopFeedServer() {
        server.stop(0);
    }

    @Test
    public void saveThenLoadByAgeAndName() throws Exception {
        Playlist playlist = resourcePlaylist();
        // Changed before saving so the check below proves the saved title, not the one built from
        // resources, comes back.
        playlist.title = "Saved title";
        staticPlaylist(playlist);
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last(run(intent("SAVE", "FILENAME", "p.json"))).getAction());
        assertTrue(new File(app.getFilesDir(), "p.json").exists());

        // Cleared first so a loaded playlist can only have come from LOAD, and a different
        // instance from the saved one.
        staticPlaylist(null);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", last(run(intent("LOAD", "FILENAME", "p.json"))).getAction());
        Playlist loaded = staticPlaylist();
        assertNotSame(playlist, loaded);
        assertTrue(loaded.matches(playlist));
        assertEquals("Saved title", loaded.title);
        assertEquals("Audio239614", loaded.folder);

        // Makes the file at least 5 ms old, so a 1 ms MAX_AGE is surely exceeded and LOAD reports
        // STALE.
        Thread.sleep(5);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", run(intent("LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", 1L)));
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", run(intent("LOAD", "FILENAME", "missing.json")));
        // An empty file name is an ERROR broadcast, unlike a missing file, which is
        // PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertBroadcast("ERROR", "ERROR_LOADING", run(intent("LOAD", "FILENAME", "")));

        // A zero-byte file fails to parse: PLAYLIST_NOT_LOADED with ERROR_LOADING, which the
        // status readers then also report.
        new java.io.FileOutputStream(new File(app.getFilesDir(), "bad.json")).close();
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING", run(intent("LOAD", "FILENAME", "bad.json")));
        assertReaders(PlaylistStatus.ERROR_LOADING, readers());
    }

    @Test
    public void expandFetchesFeedThenSaves() throws Exception {
        staticPlaylist(emptyPlaylist());
        // With SAVE_AFTER_EXPANDING set, EXPANDED comes first and SAVED second.
        List<Intent> sent = run(expandIntent());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        Playlist expanded = staticPlaylist();
        // Of the five items, the first keeps its resource file name, the third is a live stream
        // and the fifth is the feed's second episode with its metadata; the feed's title and
        // author become the playlist's.
        assertEquals(5, expanded.size());
        assertEquals("track1.wav", expanded.getUri(0));
        assertTrue(expanded.getItem(2).stream.isLive());
        AudioItem episode = expanded.getItem(4);
        assertEquals("http://127.0.0.1:8707/episode2.wav", episode.uri);
        assertEquals("Episode 2", episode.title);
        assertEquals("Stub Author", episode.artist);
        assertEquals("2024", episode.year);
        assertTrue(episode.isDownloadable());
        assertEquals("Stub Podcast", expanded.title);
        assertEquals("Stub Author", expanded.author);
        assertTrue(new File(app.getFilesDir(), "e.json").exists());

        // Status 500 with an unchanged body is enough to fail the expansion with ERROR_EXPANDING.
        feedReadable = false;
        assertBroadcast("ERROR", "ERROR_EXPANDING", run(expandIntent()));
    }

    @Test
    public void cancelDuringLoadOrExpansion() throws Exception {
        // Created but not handled: CANCEL reaches onStartCommand with startId 2 while LOAD is
        // still queued, so handling LOAD ends in CANCELLED_LOADING.
        IntentServiceController<? extends IntentService> loading = Robolectric.buildIntentService(manager, intent("LOAD", "FILENAME", "p.json")).create();
        loading.get().onStartCommand(intent("CANCEL"), 0, 2);
        assertBroadcast("ERROR", "CANCELLED_LOADING", handle(loading));

        staticPlaylist(emptyPlaylist());
        final IntentServiceController<? extends IntentService> expanding = Robolectric.buildIntentService(manager, expandIntent()).create();
        // Cancels from inside the feed request, so the expansion is already fetching when the
        // cancel arrives.
        onFeedRequest = new Runnable() {
            @Override
            public void run() {
                expanding.get().onStartCommand(intent("CANCEL"), 0, 2);
            }
        };
        assertBroadcast("ERROR", "CANCELLED_EXPANDING", handle(expanding));

        // A cancel that comes before the queued expansion starts ends it with that one broadcast.
        IntentServiceController<? extends IntentService> queued = Robolectric.buildIntentService(manager, expandIntent()).create();
        queued.get().onStartCommand(intent("CANCEL"), 0, 2);
        List<Intent> sent = handle(queued);
        // Exactly one broadcast: neither EXPANDED nor SAVED is sent before the cancel ends the
        // job.
        assertEquals(1, sent.size());
        assertBroadcast("ERROR", "CANCELLED_EXPANDING", sent);
        assertReaders(PlaylistStatus.CANCELLED_EXPANDING, readers());
    }

    @Test
    public void statusReadersFollowStoredStatus() throws Exception {
        // Before any job runs, the status readers report UNKNOWN and every boolean reader false.
        assertReaders(PlaylistStatus.UNKNOWN, readers());
        final List<Map<String, Object>> duringExpansion = new ArrayList<Map<String, Object>>();
        onFeedRequest = new Runnable() {
            @Override
            public void run() {
                // Snapshot taken while the manager waits on the feed, when the stored status must
                // be EXPANDING.
                duringExpansion.add(readers());
            }
        };
        staticPlaylist(emptyPlaylist());
        run(expandIntent());
        assertReaders(PlaylistStatus.EXPANDING, duringExpansion.get(0));
        assertReaders(PlaylistStatus.SAVED, readers());
        run(intent("LOAD", "FILENAME", ""));
        assertReaders(PlaylistStatus.ERROR_LOADING, readers());
    }

    private Playlist resourcePlaylist() {
        // Builds the playlist from the four Audio239614 string arrays under KEY.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = KEY;
        return builder.fromResources(app, R.array.Audio239614_track_files, R.array.Audio239614_track_titles,
                R.array.Audio239614_track_descriptions, R.array.Audio239614_track_types).build();
    }

    /** What the screens hand the manager before EXPAND: an empty playlist with the key. */
    private Playlist emptyPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = KEY;
        return builder.build();
    }

    private Intent expandIntent() {
        return intent("EXPAND", "FILES_RES_ID", R.array.Audio239614_track_files, "TITLES_RES_ID", R.array.Audio239614_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio239614_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio239614_track_types,
                "FILENAME", "e.json", "SAVE_AFTER_EXPANDING", true);
    }

    private Intent intent(String action, Object... extras) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        // Extras come as alternating name and value; an odd count throws on the missing value, and
        // values other than String, Integer, Long or Boolean are left out.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof String) intent.putExtra(EXTRA + extras[i], (String) value);
            if (value instanceof Integer) intent.putExtra(EXTRA + extras[i], (Integer) value);
            if (value instanceof Long) intent.putExtra(EXTRA + extras[i], (Long) value);
            if (value instanceof Boolean) intent.putExtra(EXTRA + extras[i], (Boolean) value);
        }
        return intent;
    }

    /** Runs the intent on a new manager as its worker thread would; gives the broadcasts sent. */
    private List<Intent> run(Intent intent) {
        return handle(Robolectric.buildIntentService(manager, intent).create());
    }

    private List<Intent> handle(IntentServiceController<? extends IntentService> controller) {
        shadowOf(app).clearBroadcastIntents();
        // The job runs on the test thread and the manager is destroyed before the recorded
        // broadcasts are copied.
        controller.handleIntent().destroy();
        return new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
    }

    private static Intent last(List<Intent> sent) {
        // Throws if nothing was sent.
        return sent.get(sent.size() - 1);
    }

    private void assertBroadcast(String broadcast, String status, List<Intent> sent) {
        assertEquals(prefix + "broadcast." + broadcast, last(sent).getAction());
        assertEquals(status, last(sent).getStringExtra(EXTRA + "STATUS"));
    }

    /** The manager's static playlist: getLoadedPlaylist/getCurrentPlaylist and their setters. */
    private Playlist staticPlaylist() throws Exception {
        return (Playlist) staticMethod(Playlist.class, new Class<?>[0]).invoke(null);
    }

    private void staticPlaylist(Playlist playlist) throws Exception {
        staticMethod(void.class, new Class<?>[] {Playlist.class}).invoke(null, playlist);
    }

    private Method staticMethod(Class<?> returns, Class<?>[] takes) {
        // The first declared method with the given return and parameter types is used: no
        // arguments returning Playlist for the getter, one Playlist argument returning void for
        // the setter.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getReturnType() == returns && Arrays.equals(method.getParameterTypes(), takes)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no static playlist accessor");
    }

    /** Every static status reader of the manager (e.g. isExpanding, isSavingOrExpanding, getStatus). */
    private Map<String, Object> readers() {
        Map<String, Object> values = new TreeMap<String, Object>();
        try {
            for (Method method : manager.getDeclaredMethods()) {
                // Selected by signature alone: static, with a single ContextWrapper parameter,
                // whatever its name or return type.
                if (Modifier.isStatic(method.getModifiers()) && Arrays.equals(method.getParameterTypes(), new Class<?>[] {ContextWrapper.class})) {
                    method.setAccessible(true);
                    values.put(method.getName(), method.invoke(null, app));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return values;
    }

    /** Each reader of a busy state (loading/saving, either with expanding) is true while expanding. */
    private static void assertReaders(PlaylistStatus status, Map<String, Object> readers) {
        // Each manager must have exactly four readers; boolean readers must be true only for
        // EXPANDING, and the others must return the status itself.
        assertEquals(4, readers.size());
        for (Map.Entry<String, Object> reader : readers.entrySet()) {
            Object expected = reader.getValue() instanceof Boolean ? (Object) (status == PlaylistStatus.EXPANDING) : status;
            assertEquals(reader.getKey(), expected, reader.getValue());
        }
    }
}
