package com.brinotra.ariranglist.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.ariranglist.android.model.SongObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, the host here (run by the README's start command, not part
 * of the tests): launches the splash as Android would, taps it, starts the activity it asks for
 * and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash is tapped with real touch events rather than performClick, as a finger would.
        AppTestBase.tap(splash.findViewById(R.id.layoutSplash));

        Intent intent = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash asked for: " + intent.getComponent().getClassName());
        // MainActivity is built from the splash's own intent, so any extras in it reach
        // MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        System.out.println(((TextView) main.findViewById(R.id.title)).getText());
        ListView lvSongs = main.findViewById(R.id.lvSongs);
        for (int i = 0; i < lvSongs.getAdapter().getCount(); i++) {
            SongObject song = (SongObject) lvSongs.getAdapter().getItem(i);
            System.out.println(song.code + "  " + song.title + (song.like ? "  (yêu thích)" : ""));
        }
        TextView txtLoadingList = main.findViewById(R.id.txtLoadingList);
        // This text is visible only when the list is empty.
        if (txtLoadingList.getVisibility() == View.VISIBLE) {
            System.out.println(txtLoadingList.getText());
        }
    }
}
