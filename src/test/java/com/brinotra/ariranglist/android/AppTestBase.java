package com.brinotra.ariranglist.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.brinotra.ariranglist.android.db.DBAdapterEx;
import com.brinotra.ariranglist.android.model.SongObject;
import com.brinotra.ariranglist.android.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        Constants.DATABASE_PATH = tmp.newFolder("db").getPath();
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
            if (t.getClass().getName().startsWith(BaseActivity.class.getName() + "$")) {
                t.interrupt();
            }
        }
    }

    /** Starts the activity that an intent names, as Android would. */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static MainActivity startMain() {
        return start(MainActivity.class, new Intent());
    }

    static void idle() {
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
}
