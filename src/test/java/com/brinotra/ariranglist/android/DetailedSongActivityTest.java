/*
 * Tests the song details screen reached by tapping a row on the main screen. It checks the fields
 * shown, the favourite checkbox and its effect on the favourites list, the list buttons that go
 * back to a main screen in a given mode, the player and the banner page. openSong finds the row by
 * code among the shown codes, taps it and starts the intent the main screen asked for. The tests
 * rely on the bundled song data: 12 songs in all, of which 3 are liked.
 */
package com.brinotra.ariranglist.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class DetailedSongActivityTest extends AppTestBase {

    /** Taps the row of the given code on the main screen and starts the details it asks for. */
    static DetailedSongActivity openSong(MainActivity main, String code) {
        ListView lv = main.findViewById(R.id.lvSongs);
        // indexOf gives -1 for a code not shown, so callers must pass a code that is in the
        // current list.
        int position = shownCodes(main).indexOf(code);
        // The item click reaches mSongClickListener, which puts the song at this position of
        // curSongList into the intent.
        lv.performItemClick(null, position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return start(DetailedSongActivity.class, intent);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedSongShowsItsFieldsAndBackCloses() {
        DetailedSongActivity details = openSong(startMain(), "51234");
        assertEquals("51234", text(details, R.id.txtSongNumber));
        assertEquals("Diễm xưa", text(details, R.id.txtSongTitle));
        assertEquals("Trịnh Công Sơn", text(details, R.id.txtSongWriter));
        assertEquals("Khánh Ly", text(details, R.id.txtSongSinger));
        assertEquals("Nhạc Trịnh", text(details, R.id.txtSongGenre));
        assertEquals("01", text(details, R.id.txtSongVol));
        assertTrue(text(details, R.id.txtSongLyric).startsWith("Mưa vẫn mưa bay"));
        assertEquals("Danh sách bài hát Karaoke - Chi tiết bài hát", text(details, R.id.title));

        details.findViewById(R.id.btnBack2).performClick();
        assertTrue(details.isFinishing());
    }

    @Test
    public void markingAndUnmarkingChangeTheFavouritesAlsoAfterANewStart() {
        MainActivity main = startMain();
        DetailedSongActivity details = openSong(main, "53001");
        // Checking the box marks the song liked. btnFavoriteList then starts a main screen in
        // favourites mode, and the details screen is finished.
        details.findViewById(R.id.cbxFavorite).performClick();
        details.findViewById(R.id.btnFavoriteList).performClick();
        MainActivity favourites = start(MainActivity.class, shadowOf(details).getNextStartedActivity());
        assertTrue(shownCodes(favourites).contains("53001"));
        assertTrue(details.isFinishing());

        // a new process: the mark was kept in the database
        BaseActivity.dbAdapter = null;
        MainActivity again = startMain();
        assertTrue(shownCodes(again).contains("53001"));

        details = openSong(again, "53001");
        details.findViewById(R.id.cbxFavorite).performClick();
        details.findViewById(R.id.btnBack).performClick();
        // Calling onResume by hand plays the return to the main screen; the list must then no
        // longer hold the unmarked song.
        again.onResume();
        assertFalse(shownCodes(again).contains("53001"));
    }

    @Test
    public void listButtonsOnBothScreensSwitchTheMode() {
        MainActivity main = startMain();
        main.findViewById(R.id.btnFavoriteList).performClick();
        // Favourites mode shows the 3 liked songs, and the full list shows all 12.
        assertEquals(3, shownCodes(main).size());
        assertEquals("Danh sách bài hát Karaoke - Bài hát yêu thích", text(main, R.id.title));
        main.findViewById(R.id.layoutBtnList).performClick();
        assertEquals(12, shownCodes(main).size());

        main.findViewById(R.id.layoutBtnFavoriteList).performClick();
        DetailedSongActivity details = openSong(main, "12580");
        // The details' list button starts a main screen in full-list mode.
        details.findViewById(R.id.layoutBtnList).performClick();
        MainActivity all = start(MainActivity.class, shadowOf(details).getNextStartedActivity());
        assertEquals(12, shownCodes(all).size());
        assertEquals("Danh sách bài hát Karaoke - Danh sách bài hát", text(all, R.id.title));
    }

    @Test
    public void playButtonStartsThePlayerOnTheSongsUrl() throws Exception {
        String url = "http://songlist-media.example/51234.mp3";
        // The shadow player gets media info for this URL, so preparing it succeeds, with a length
        // of 180000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(180000, 0));
        DetailedSongActivity details = openSong(startMain(), "51234");
        assertTrue(shown(details, R.id.btnPlayMusic));

        details.findViewById(R.id.btnPlayMusic).performClick();
        assertTrue(shown(details, R.id.progressbar_loading));
        // Playback starts only after an asynchronous prepare, so the loop idles the main looper up
        // to 100 times, 20 ms apart, until a player plays.
        for (int i = 0; i < 100 && (details.mp == null || !details.mp.isPlaying()); i++) {
            Thread.sleep(20);
            idle();
        }
        MediaPlayer mp = details.mp;
        assertEquals(DataSource.toDataSource(url), shadowOf(mp).getDataSource());
        assertTrue(mp.isPlaying());
        assertFalse(shown(details, R.id.progressbar_loading));

        // a second tap plays on a new player and releases the old one, as leaving the screen does
        details.findViewById(R.id.btnPlayMusic).performClick();
        // This time it waits for a player other than the first one.
        for (int i = 0; i < 100 && (details.mp == mp || details.mp == null || !details.mp.isPlaying()); i++) {
            Thread.sleep(20);
            idle();
        }
        MediaPlayer second = details.mp;
        assertTrue(second.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        // Pausing the activity must release the current player as well, leaving it in State.END.
        new Instrumentation().callActivityOnPause(details);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    @Test
    public void songWithoutUrlHasNoPlayButton() {
        assertFalse(shown(openSong(startMain(), "53001"), R.id.btnPlayMusic));
    }

    @Test
    public void bannerPageIsRequestedOnResume() {
        DetailedSongActivity details = openSong(startMain(), "53001");
        WebView viewAds = details.findViewById(R.id.viewAds);
        // The banner page is loaded by the time start returns, since setup includes onResume.
        assertEquals("http://karaoke-info.example/quangcao/index.html", shadowOf(viewAds).getLastLoadedUrl());
    }
}
