/*
 * Tests the about screen and the settings screen as a user reaches them from the main screen's
 * buttons and menu. openSettings opens PreferencesActivity through the menu item, and enter types
 * a value and presses OK in a preference. The checks then read back both the preference and the
 * static that the setting feeds. The restart test resets those statics by hand to show that a new
 * MainActivity applies the saved preferences again.
 */
package com.brinotra.ariranglist.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.TextView;

import com.brinotra.ariranglist.android.db.DBAdapterEx;
import com.brinotra.ariranglist.android.model.Protocol;
import com.brinotra.ariranglist.android.model.ProtocolUpdate;
import com.brinotra.ariranglist.android.model.ProtocolUpdateVol;
import com.brinotra.ariranglist.android.server.ProtocolManager;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

@SuppressWarnings("deprecation")
public class AboutAndSettingsTest extends AppTestBase {

    /** Opens the settings from the main screen's menu, as a user does. */
    static PreferencesActivity openSettings(MainActivity main) {
        // btnMenu calls openOptionsMenu; the settings item is then chosen on the shadow, and the
        // intent it started is launched.
        main.findViewById(R.id.btnMenu).performClick();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return start(PreferencesActivity.class, intent);
    }

    /** Types a value into an EditTextPreference's dialog and presses OK. */
    static void enter(PreferencesActivity settings, String key, String value) {
        EditTextPreference pref = (EditTextPreference) settings.findPreference(key);
        pref.getEditText().setText(value);
        // The preference records the OK press in onClick and stores the typed text when its dialog
        // is dismissed, so both calls are needed.
        pref.onClick(null, DialogInterface.BUTTON_POSITIVE);
        pref.onDismiss(null);
    }

    @Test
    public void aboutShowsTheRenderedTextAndBackClosesIt() {
        MainActivity main = startMain();
        main.findViewById(R.id.layoutBtnAbout).performClick();
        AboutActivity about = start(AboutActivity.class, shadowOf(main).getNextStartedActivity());

        String text = ((TextView) about.findViewById(R.id.text_loading)).getText().toString();
        // The shown text is the HTML string resource after rendering, so tags such as <b> no
        // longer appear.
        assertEquals(Html.fromHtml(about.getString(R.string.contents_about_detail)).toString(), text);
        assertTrue(text.startsWith("Danh sách bài hát Karaoke"));
        assertFalse(text.contains("<b>"));
        assertEquals("Giới thiệu", ((TextView) about.findViewById(R.id.title)).getText().toString());

        about.findViewById(R.id.btnBack2).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void badSearchLimitsAreRefusedAndTheOldOneKept() {
        PreferencesActivity settings = openSettings(startMain());
        // Empty, zero and non-numeric input are each refused with a toast that names the value,
        // and both the preference and DBAdapterEx keep the default "20".
        for (String bad : new String[] {"", "0", "abc"}) {
            enter(settings, PreferencesActivity.KEY_LIMIT_SEARCHED_SONGS_NUMBER, bad);
            assertEquals(bad + " " + settings.getString(R.string.msg_is_an_invalid_number),
                    ShadowToast.getTextOfLatestToast());
            assertEquals("20", ((EditTextPreference) settings.findPreference(
                    PreferencesActivity.KEY_LIMIT_SEARCHED_SONGS_NUMBER)).getText());
            assertEquals("20", DBAdapterEx.LITMIT_SEARCHED_SONGS_NUMBER);
        }
    }

    @Test
    public void goodSearchLimitAndServerUrlTakeEffectAlsoAfterANewStart() {
        PreferencesActivity settings = openSettings(startMain());
        enter(settings, PreferencesActivity.KEY_LIMIT_SEARCHED_SONGS_NUMBER, "5");
        enter(settings, PreferencesActivity.KEY_SERVER_URL, "http://localhost:8123/gate");
        assertEquals("http://localhost:8123/gate", ProtocolManager.SERVER_URL);
        // A new main screen reads the new limit and shows 5 rows.
        assertEquals(5, shownCodes(startMain()).size());

        // a new process starts from the code's defaults
        DBAdapterEx.LITMIT_SEARCHED_SONGS_NUMBER = "20";
        ProtocolManager.SERVER_URL = "https://gate.example:8080/tvarirang/client-gate";
        // Clearing dbAdapter as well makes startMain open the database again. The saved
        // preferences must then restore both the limit of 5 and the server URL.
        BaseActivity.dbAdapter = null;
        assertEquals(5, shownCodes(startMain()).size());
        assertEquals("http://localhost:8123/gate", ProtocolManager.SERVER_URL);
    }

    @Test
    public void summariesShowTheLastUpdateAndTheAppVersion() throws Exception {
        Protocol lastUpdate = new Protocol();
        lastUpdate.updateObj = new ProtocolUpdate();
        lastUpdate.updateObj.updateVolObjList = new ArrayList<ProtocolUpdateVol>();
        ProtocolUpdateVol vol = new ProtocolUpdateVol();
        vol.volName = "04";
        vol.lastUpdateDate = "2019-03-01 09:30:00";
        lastUpdate.updateObj.updateVolObjList.add(vol);
        MainActivity main = startMain();
        // The last update is stored serialized under KEY_UPDATE before the settings open, so the
        // summary is built from it.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(PreferencesActivity.KEY_UPDATE, ProtocolManager.serialize(lastUpdate)).commit();

        PreferencesActivity settings = openSettings(main);
        // The summary joins the vol's last update time and its name.
        assertEquals("Cập nhật lần cuối: 2019-03-01 09:30:00 - Vol: 04",
                settings.findPreference(PreferencesActivity.KEY_UPDATE).getSummary().toString());
        assertEquals("Danh sách bài hát Karaoke 1.0",
                settings.findPreference(PreferencesActivity.KEY_ABOUT).getSummary().toString());
    }

    @Test
    public void aboutEntryOpensTheInfoPageInTheBrowser() {
        PreferencesActivity settings = openSettings(startMain());
        Preference about = settings.findPreference(PreferencesActivity.KEY_ABOUT);
        // The click listener is called directly; it must start a VIEW intent for the info page.
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://karaoke-info.example/thongtin/index.html", intent.getDataString());
    }
}
