package com.brinotra.ariranglist.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.brinotra.ariranglist.android.db.DBAdapterEx;
import com.brinotra.ariranglist.android.model.SongObject;
import com.brinotra.ariranglist.android.util.Constants;

import java.lang.reflect.Field;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import songserver.SongServer;

/**
 * Each test starts the app afresh: its own database folder, the app's statics as a new process
 * has them, and no background update thread left from an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshApp() throws Exception {
        // Each test gets its own database folder, and TemporaryFolder deletes it afterwards.
        Constants.DATABASE_PATH = tmp.newFolder("db").getPath();
        // Statics outlive a test within one JVM. Nulling them makes the next onCreate load
        // everything again, as a new process would.
        BaseActivity.dbAdapter = null;
        BaseActivity.searchOptionList = null;
        BaseActivity.genreOptionList = null;
        BaseActivity.volOptionList = null;
        BaseActivity.curSongList = null;
        BaseActivity.protocolLogin = null;
        BaseActivity.lastActivity = null;
        BaseActivity.curScreenMode = BaseActivity.SCREEN_MODE.SCREEN_SONG_LIST;
        BaseActivity.newScreenMode = BaseActivity.SCREEN_MODE.SCREEN_UNKNOWN;
        DBAdapterEx.LITMIT_SEARCHED_SONGS_NUMBER = Constants.DEFAULT_LITMIT_SEARCHED_SONGS_NUMBER;
    }

    @After
    public void stopUpdateThreads() {
        // BaseActivity.onResume's thread sleeps 45 s before it checks the server
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // This matches only BaseActivity's anonymous thread classes, named like
            // "BaseActivity$1". Interrupting them ends their sleep.
            if (t.getClass().getName().startsWith(BaseActivity.class.getName() + "$")) {
                t.interrupt();
            }
        }
    }

    /** Starts the activity that an intent names, as Android would. */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume, as a launch would.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static MainActivity startMain() {
        return start(MainActivity.class, new Intent());
    }

    /** Starts the song server stand-in on a free loopback port and names it in the app's settings. */
    static SongServer serveSongs(String volDir) throws IOException {
        SongServer server = new SongServer(new File(volDir));
        // Port 0 lets the system pick a free port, and start returns the one it chose.
        int port = server.start(0);
        // commit() writes synchronously, so the next activity's restoreSettings already sees the
        // URL.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PreferencesActivity.KEY_SERVER_URL, "http://127.0.0.1:" + port + "/tvsongs/client-gate")
                .commit();
        return server;
    }

    /** A finger's press and release on the view. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A press and a release 50 ms apart at (5, 5), inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    static void idle() {
        // Runs every task that is due on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The codes of the songs that the main screen's list shows, in order. */
    static List<String> shownCodes(Activity main) {
        ListView lv = main.findViewById(R.id.lvSongs);
        List<String> codes = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            codes.add(((SongObject) lv.getAdapter().getItem(i)).code);
        }
        return codes;
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Taps a view that opens a modal dialog (LoginDialog, SearchOptionsDialog), with inDialog run
     * inside the dialog's nested Looper.loop(); inDialog must end the dialog. Under Robolectric
     * 4.18.1 the handler's throw that ends the nested loop lands in the main looper's
     * LooperControlService.crashed(), which waits for ever; a helper thread takes the service out
     * of its crashed state once it is there, so that Looper.loop() returns and showDialog() goes
     * on as on a device.
     */
    static void tapModal(final View view, Runnable inDialog) throws Exception {
        runModal(new Runnable() {
            @Override
            public void run() {
                view.performClick();
            }
        }, inDialog);
    }

    /** As tapModal, with opener doing what opens the dialog. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void runModal(Runnable opener, Runnable inDialog) throws Exception {
        Object shadowLooper = Shadow.extract(Looper.getMainLooper());
        // These reflective field and class names must match the Robolectric in use, or runModal
        // fails here.
        final Object service = field(shadowLooper, "looperControlService").get(shadowLooper);
        final Field state = field(service, "state");
        final BlockingQueue controlQueue = (BlockingQueue) field(service, "controlQueue").get(service);
        Constructor<?> wakeUp = Class.forName(service.getClass().getName() + "$EmptyCancelableFuture")
                .getDeclaredConstructor();
        wakeUp.setAccessible(true);
        final Object wakeUpTask = wakeUp.newInstance();
        Thread releaser = new Thread() {
            @Override
            public void run() {
                try {
                    // The releaser polls every 5 ms until the service reaches CRASHED.
                    while (!"CRASHED".equals(String.valueOf(state.get(service)))) {
                        Thread.sleep(5);
                    }
                    // Setting PAUSED and queuing a wake-up task lets the waiting service return.
                    state.set(service, Enum.valueOf((Class) state.getType(), "PAUSED"));
                    controlQueue.put(wakeUpTask);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        releaser.start();
        // inDialog is posted before the opener runs, so it runs inside the nested loop that the
        // dialog starts.
        new Handler(Looper.getMainLooper()).post(inDialog);
        // While this is set, the throw that ends the nested loop is not rethrown. It is reset in
        // finally so later failures still surface.
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        try {
            opener.run();
        } finally {
            ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
        }
        // join() returns only after the releaser has seen the crash and released the service.
        releaser.join();
    }

    /**
     * Posted to the main looper: runs then once done holds, letting the work that other threads
     * post run in between (inside a modal dialog's nested loop, for one).
     */
    static Runnable when(final Callable<Boolean> done, final Runnable then) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (done.call()) {
                        then.run();
                        return;
                    }
                    // A 5 ms pause and a re-post on each pass let work posted by other threads run
                    // in between.
                    Thread.sleep(5);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                new Handler(Looper.getMainLooper()).post(this);
            }
        };
    }

    /** Lets the main looper run what other threads post until done holds (10 s at most). */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // 2000 passes of 5 ms come to 10 s. A timeout returns silently, so the caller's assertion
        // reports it.
        for (int i = 0; i < 2000 && !done.call(); i++) {
            Thread.sleep(5);
            idle();
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
