/*
 * Tests the update flow. ProtocolUpdateManager asks the local SongServer for vols newer than the
 * last update, downloads each encrypted SQLite file, and merges it into the song database. Each
 * test gets a SongServer serving stubs/server/vols and a started MainActivity, and the server is
 * stopped after the test. The download and copy run off the main thread, so tests poll, idling the
 * looper, until isDoneUpdate is true, and then read songs through the static
 * BaseActivity.dbAdapter. The failure cases build their own manager and either tamper with the vol
 * list or serve a broken download. They then check that the 12 songs and the saved last-update
 * preference are unchanged.
 */
package com.brinotra.ariranglist.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.preference.PreferenceManager;

import com.brinotra.ariranglist.android.model.SongObject;
import com.brinotra.ariranglist.android.server.ProtocolManager;
import com.brinotra.ariranglist.android.server.ProtocolUpdateManager;
import com.brinotra.ariranglist.android.util.Constants;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import songserver.SongServer;

@SuppressWarnings("deprecation")
public class UpdateTest extends AppTestBase {
    private SongServer server;
    private MainActivity main;

    @Before
    public void startServerAndApp() throws Exception {
        server = serveSongs("stubs/server/vols");
        main = startMain();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void waitUntilDone(final ProtocolUpdateManager manager) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.isDoneUpdate();
            }
        });
        // If the poll above gave up before the update finished, this assertion fails the test.
        assertTrue(manager.isDoneUpdate());
    }

    static ArrayList<SongObject> allSongs() {
        // An empty keyword with null filters in song-list mode returns every stored song: 12
        // before a merge, 16 after.
        return BaseActivity.dbAdapter.getSongList("", null, null, null, BaseActivity.SCREEN_MODE.SCREEN_SONG_LIST, 0, 0);
    }

    /**
     * A linear scan that returns null for a code that is not stored, so callers that read a field
     * from the result need the code to exist.
     */
    static SongObject song(String code) {
        for (SongObject song : allSongs()) {
            if (song.code.equals(code)) {
                return song;
            }
        }
        return null;
    }

    @Test
    public void updateFromTheMenuMergesTheVolsAndASecondOneFindsNothing() throws Exception {
        // Liking 50123 first lets the test check that the merged row keeps the like while its url
        // changes.
        BaseActivity.dbAdapter.updateFavoriteSong("50123", true);
        main.findViewById(R.id.btnMenu).performClick();
        shadowOf(main).clickMenuItem(R.id.action_update);
        waitUntilDone(main.protocolUpdateManager);
        // the copy thread closes the progress dialog and removes the downloads without an error
        idleUntil(() -> !new File(Constants.DATA_FOLDER_PATH).exists() && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(Constants.DATA_FOLDER_PATH).exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Any copy failure would appear under this tag. The logged text is used as the assertion
        // message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ProtocolUpdateManager")) {
            assertFalse(item.msg, item.msg.startsWith("CopyDBRunnable Exception"));
        }

        MainActivityTest.search(main, "cat bui");
        // 55001 is a song that only the new vols bring.
        assertEquals("55001", shownCodes(main).get(0));
        assertEquals(16, allSongs().size());
        // 54001 now carries vol "04" from the merged file.
        assertEquals("04", song("54001").vol);
        SongObject changed = song("50123");
        assertEquals("http://songlist-media.example/50123.mp3", changed.url);
        assertTrue(changed.like);

        PreferencesActivity settings = AboutAndSettingsTest.openSettings(main);
        Preference update = settings.findPreference(PreferencesActivity.KEY_UPDATE);
        // The summary names the newest vol merged, 05, and its date.
        assertEquals("Cập nhật lần cuối: 2019-06-20 10:00:00 - Vol: 05", update.getSummary().toString());

        // Asks again with the saved date. No vol date sorts after it, so SongServer answers code
        // 301 and the app shows msg_update_res_nothing.
        update.getOnPreferenceClickListener().onPreferenceClick(update);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(main.getString(R.string.msg_update_res_nothing), ShadowToast.getTextOfLatestToast());
        assertEquals(16, allSongs().size());
    }

    /** Starts the download of vol 04 from a server that sends 100 of 4096 bytes, then hands the exchange to then. */
    ProtocolUpdateManager downloadFrom(HttpHandler then) throws Exception {
        // Port 0 binds a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Promises 4096 bytes but writes only 100 zero bytes, and flushes them before then
            // runs. The client therefore sees a body cut short.
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            then.handle(exchange);
        });
        server.start();
        ProtocolUpdateManager manager = new ProtocolUpdateManager(main);
        manager.protocolLastUpdate = ProtocolManager.doUpdate(main, "2018-09-02 12:00:00");
        // The second vol entry is dropped, and only the first entry's url is pointed at this
        // short-body server.
        manager.protocolLastUpdate.updateObj.updateVolObjList.remove(1);
        manager.protocolLastUpdate.updateObj.updateVolObjList.get(0).url =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/vols/vol04.db";
        manager.startDownloadFile();
        return manager;
    }

    @Test
    public void wrongKeyOrCutDownloadLeavesTheDatabaseAsItWas() throws Exception {
        ProtocolUpdateManager manager = new ProtocolUpdateManager(main);
        manager.protocolLastUpdate = ProtocolManager.doUpdate(main, "2018-09-02 12:00:00");
        manager.protocolLastUpdate.updateObj.updateVolObjList.remove(1);
        // The bad key is 16 characters long, a valid AES key length, so the cipher accepts it as a
        // key.
        manager.protocolLastUpdate.updateObj.updateVolObjList.get(0).decryptKey = "not-the-key-16by";
        manager.startDownloadFile();
        waitUntilDone(manager);
        assertEquals(12, allSongs().size());
        // 50123 keeps its empty url, so nothing was merged.
        assertEquals("", song("50123").url);

        // a server that promises 4096 bytes and sends 100: the download ends as cancelled only
        ShadowLog.clear();
        // This handler stops the server right after the 100 bytes, closing the connection
        // mid-body.
        manager = downloadFrom(exchange -> exchange.getHttpContext().getServer().stop(0));
        waitUntilDone(manager);
        // The sleep gives the background thread time to finish, and idle then runs whatever it
        // posted to the main looper.
        Thread.sleep(200);
        idle();
        assertEquals(12, allSongs().size());
        // The KEY_UPDATE preference stays empty, so no update date was recorded.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString(PreferencesActivity.KEY_UPDATE, ""));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ProtocolUpdateManager")) {
            // startsWith compares exactly, so this prefix must stay exactly as written.
            assertFalse(item.msg, item.msg.startsWith("Donwnloaded file"));
        }

        // a server that stalls after 100 bytes: the read times out (10 s)
        CountDownLatch stalled = new CountDownLatch(1);
        // The handler blocks on the latch for up to 30 s, longer than the 10 s read timeout, so
        // the client gives up first.
        manager = downloadFrom(exchange -> {
            try {
                stalled.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getHttpContext().getServer().stop(0);
        });
        try {
            // At most 3000 rounds of a 5 ms sleep, which is at least 15 s of waiting, enough to
            // cover the 10 s timeout.
            for (int i = 0; i < 3000 && !manager.isDoneUpdate(); i++) {
                Thread.sleep(5);
                idle();
            }
            assertTrue(manager.isDoneUpdate());
        } finally {
            // Counting down in finally frees the blocked handler thread even when the assertion
            // fails.
            stalled.countDown();
        }
        assertEquals(12, allSongs().size());
    }
}
