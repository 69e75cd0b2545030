/*
 * Robolectric tests that drive the splash screen and the main song-list screen through their
 * views, then check which song codes the list shows. Each search types a keyword into edtSearch
 * and advances the main looper by Constants.DELAYED_SEARCH_TIME, because the list only changes
 * once that delay has passed. Some tests change state before the screen starts or while it runs:
 * the static search limit in DBAdapterEx, or the stored database file, which is written directly
 * with SQLite. With an empty keyword, the fixture data lists 12 songs.
 */
package com.brinotra.ariranglist.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brinotra.ariranglist.android.db.DBAdapterEx;
import com.brinotra.ariranglist.android.util.Constants;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    /**
     * Idles exactly the search delay, so the search started by the text change has finished when
     * this returns and callers can read the list at once.
     */
    static void search(MainActivity main, String keyword) {
        ((TextView) main.findViewById(R.id.edtSearch)).setText(keyword);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.DELAYED_SEARCH_TIME));
    }

    @Test
    public void splashTapOpensMainScreenListingTheSongs() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View layout = splash.findViewById(R.id.layoutSplash);
        tap(layout);

        // getNextStartedActivity removes the intent it returns, so the later call gives null
        // unless the splash started another activity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // a second release without a press opens nothing more
        long now = SystemClock.uptimeMillis();
        // The event arguments are downTime, eventTime, action, x, y and metaState: an ACTION_UP at
        // point 5,5 inside the layout, with no ACTION_DOWN before it.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // The splash's own intent is passed on, so MainActivity starts with whatever extras the
        // splash sent.
        MainActivity main = start(MainActivity.class, next);
        assertEquals(12, shownCodes(main).size());
        assertEquals("Danh sách bài hát Karaoke - Danh sách bài hát",
                ((TextView) main.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void titleWordSearchListsPrefixMatchesFirstAfterTheDelay() {
        MainActivity main = startMain();
        ((TextView) main.findViewById(R.id.edtSearch)).setText("hà nội");
        // This idles 100 ms short of the delay, so the list must still show all 12 songs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.DELAYED_SEARCH_TIME - 100));
        assertEquals(12, shownCodes(main).size());

        // The extra 100 ms makes the total equal to the delay, and the search fires. 50123 is
        // expected ahead of 12580 even though its code is larger.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("50123", "12580"), shownCodes(main));
    }

    @Test
    public void initialsAndCodeSearchFindTheirSongs() {
        MainActivity main = startMain();
        // The title_short column holds initials, for example '100nty' for '100 năm tình yêu', and
        // "hnmt" matches one of them.
        search(main, "hnmt");
        assertEquals(Arrays.asList("50123"), shownCodes(main));

        search(main, "12");
        // The keyword "12" finds six songs, but only the first two positions are pinned.
        assertEquals(Arrays.asList("12345", "12580"), shownCodes(main).subList(0, 2));
        assertEquals(6, shownCodes(main).size());
    }

    @Test
    public void keywordWithNoMatchShowsNoSongMessage() {
        MainActivity main = startMain();
        // txtLoadingList stays hidden while songs are listed, and shows msg_no_song when a search
        // finds none.
        assertFalse(shown(main, R.id.txtLoadingList));
        search(main, "xyzzy");
        assertTrue(shownCodes(main).isEmpty());
        assertTrue(shown(main, R.id.txtLoadingList));
        assertEquals(main.getString(R.string.msg_no_song),
                ((TextView) main.findViewById(R.id.txtLoadingList)).getText().toString());
    }

    @Test
    public void searchKeepsTheLimit() {
        // The limit is a static String that is set before the activity starts, so the very first
        // listing already stops at 3.
        DBAdapterEx.LITMIT_SEARCHED_SONGS_NUMBER = "3";
        MainActivity main = startMain();
        assertEquals(3, shownCodes(main).size());
        search(main, "12");
        // Under the limit, the "12" search keeps only the first three of the six matches, in the
        // same order as in the unlimited search.
        assertEquals(Arrays.asList("12345", "12580", "50123"), shownCodes(main));
    }

    /**
     * Opens the app's stored database file directly, creating it if it is absent. Callers must
     * close it.
     */
    static SQLiteDatabase storedDatabase() {
        return SQLiteDatabase.openOrCreateDatabase(Constants.DATABASE_PATH + "/klist.db.dat", null);
    }

    @Test
    public void storedDatabaseOfAnOlderVersionIsRebuiltAndListed() {
        // The file gets a version table holding '0.9' before any screen starts, so startMain meets
        // an older database. It still lists the 12 fixture songs.
        SQLiteDatabase old = storedDatabase();
        old.execSQL("CREATE TABLE tbl_version (version VARCHAR(50))");
        old.execSQL("INSERT INTO tbl_version VALUES('0.9')");
        old.close();
        assertEquals(12, shownCodes(startMain()).size());
    }

    @Test
    public void searchListsTitlesStartingWithANumberOnceAndFavouritesOnly() {
        MainActivity main = startMain();
        SQLiteDatabase db = storedDatabase();
        // The rows are written after the screen has started and are found without a restart. 54321
        // matches "100" only through its title, while 10077 matches through both its code and its
        // title.
        db.execSQL("INSERT INTO tbl_songs (code, title, title_unmark, title_short, like_yn) VALUES "
                + "('54321', '100 năm tình yêu', '100 nam tinh yeu', '100nty', 'N'), "
                + "('10077', 'Bài ca 100', 'Bai ca 100', 'bc100', 'N')");
        db.close();
        search(main, "100");
        List<String> codes = shownCodes(main);
        // The order of these two results is not pinned, so they are sorted before comparing.
        Collections.sort(codes);
        assertEquals(Arrays.asList("10077", "54321"), codes);

        // The favourite list stays selected for the following search, so "mua" yields only 53005.
        main.findViewById(R.id.btnFavoriteList).performClick();
        search(main, "mua");
        assertEquals(Arrays.asList("53005"), shownCodes(main));
    }
}
