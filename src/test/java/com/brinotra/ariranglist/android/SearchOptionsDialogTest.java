/*
 * Tests the option dialogs opened from the main screen's Options, Genre and Vol buttons, and how
 * the chosen rows change what a search or the list shows. Each dialog is driven inside tapModal by
 * a Runnable that fetches the latest dialog, clicks check boxes in row views built by the list's
 * adapter, and then presses OK. The choices live in the static BaseActivity.searchOptionList and
 * in the default shared preferences. One test therefore nulls the statics and starts again, to
 * check that the choices come back from the preferences.
 */
package com.brinotra.ariranglist.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.ariranglist.android.model.OptionObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SearchOptionsDialogTest extends AppTestBase {

    /** In the open options dialog: taps the check box of each row given, then OK. */
    static Runnable tapOptionsThenOk(final int... rows) {
        // The dialog is looked up when the Runnable runs, not when it is built, so it must run
        // after the button has opened the dialog.
        return new Runnable() {
            @Override
            public void run() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                ListView lv = dialog.findViewById(R.id.lvOptions);
                // Rows are tapped in the order given, and a row may be repeated; 0, 0 taps the
                // "all" row twice.
                for (int row : rows) {
                    // getView with a null convertView builds a fresh row, so a click only counts
                    // if that row's check box writes through to the shared option objects.
                    lv.getAdapter().getView(row, null, lv).findViewById(R.id.cbxSelectedOption).performClick();
                }
                dialog.findViewById(R.id.btnOK).performClick();
            }
        };
    }

    /**
     * Collects each option's selected flag in list order, for comparison with a list of booleans.
     */
    static List<Boolean> selected(ArrayList<OptionObject> options) {
        List<Boolean> selected = new ArrayList<Boolean>();
        for (OptionObject option : options) {
            selected.add(option.selected);
        }
        return selected;
    }

    @Test
    public void changedSearchOptionsChangeWhatASearchFinds() throws Exception {
        MainActivity main = startMain();
        MainActivityTest.search(main, "trinh");
        // Under the default options, "trinh" finds nothing.
        assertTrue(shownCodes(main).isEmpty());

        // the writer option on
        tapModal(main.findViewById(R.id.btnOptions), tapOptionsThenOk(3));
        // No search call comes between OK and this check, so pressing OK must rerun the current
        // keyword with row 3 now on.
        assertEquals(Arrays.asList("51234", "51250", "53004", "53005"), shownCodes(main));

        MainActivityTest.search(main, "12");
        assertEquals(6, shownCodes(main).size());
        // the code option off
        tapModal(main.findViewById(R.id.btnOptions), tapOptionsThenOk(1));
        // With row 1 off, "12" finds nothing, so the six hits above came only through that option.
        assertTrue(shownCodes(main).isEmpty());
        assertTrue(shown(main, R.id.txtLoadingList));
    }

    @Test
    public void allSwitchesEveryOptionAndClearingOneClearsAll() throws Exception {
        MainActivity main = startMain();
        // Row 0 is "all", and a single tap sets all five options.
        tapModal(main.findViewById(R.id.btnOptions), tapOptionsThenOk(0));
        assertEquals(Arrays.asList(true, true, true, true, true), selected(BaseActivity.searchOptionList));

        tapModal(main.findViewById(R.id.btnOptions), tapOptionsThenOk(2));
        // Clearing row 2 also clears row 0, while rows 1, 3 and 4 stay set.
        assertEquals(Arrays.asList(false, true, false, true, true), selected(BaseActivity.searchOptionList));

        // Starting from false, true, false, true, true, the first tap on "all" sets every option
        // and the second clears every one.
        tapModal(main.findViewById(R.id.btnOptions), tapOptionsThenOk(0, 0));
        assertEquals(Arrays.asList(false, false, false, false, false), selected(BaseActivity.searchOptionList));
    }

    @Test
    public void okSavesTheChoicesAndTheyAreBackAfterANewStart() throws Exception {
        MainActivity main = startMain();
        // From the defaults, row 1 turns off and row 4 turns on. The preference key of row 1 is
        // its label, "Mã số".
        tapModal(main.findViewById(R.id.btnOptions), tapOptionsThenOk(1, 4));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("Mã số", true));

        // With both statics nulled, the saved preferences are the only place the choices can come
        // back from.
        BaseActivity.dbAdapter = null;
        BaseActivity.searchOptionList = null;
        main = startMain();
        final List<Boolean> shownInDialog = new ArrayList<Boolean>();
        final StringBuilder title = new StringBuilder();
        tapModal(main.findViewById(R.id.btnOptions), new Runnable() {
            @Override
            public void run() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                title.append(((TextView) dialog.findViewById(R.id.tvTitle)).getText());
                ListView lv = dialog.findViewById(R.id.lvOptions);
                for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                    CheckBox box = lv.getAdapter().getView(i, null, lv).findViewById(R.id.cbxSelectedOption);
                    shownInDialog.add(box.isChecked());
                }
                // Back closes the dialog without OK, so reading the boxes changes nothing.
                dialog.onBackPressed();
            }
        });
        assertEquals("Tìm theo", title.toString());
        assertEquals(Arrays.asList(false, false, true, false, true), shownInDialog);

        // a dialog given no list builds its own, with the saved choices too
        SearchOptionsDialog dialog = new SearchOptionsDialog(main, null);
        dialog.show();
        dialog.setupSearchOptions();
        assertEquals(Arrays.asList(false, false, true, false, true), selected(dialog.getOptionList()));
    }

    @Test
    public void genreAndVolChoicesNarrowTheListAndAllLiftsTheFilter() throws Exception {
        MainActivity main = startMain();
        // genres in ascending order after "all": Bolero, Nhạc Trịnh, Tiền chiến, Trữ tình
        tapModal(main.findViewById(R.id.btnGenre), tapOptionsThenOk(1));
        // Row 1 is Bolero, the first genre after "all", and it leaves two songs.
        assertEquals(Arrays.asList("53002", "53003"), shownCodes(main));
        // layoutBtnGenre opens the same dialog, and row 0 lifts the filter back to all 12 songs.
        tapModal(main.findViewById(R.id.layoutBtnGenre), tapOptionsThenOk(0));
        assertEquals(12, shownCodes(main).size());

        // vols in descending order after "all": 03, 02, 01
        tapModal(main.findViewById(R.id.btnVol), tapOptionsThenOk(2));
        // Under the descending order, row 2 is vol 02, which holds these four songs.
        assertEquals(Arrays.asList("53002", "53005", "52120", "51250"), shownCodes(main));
        tapModal(main.findViewById(R.id.layoutBtnVol), tapOptionsThenOk(0));
        assertEquals(12, shownCodes(main).size());
    }
}
