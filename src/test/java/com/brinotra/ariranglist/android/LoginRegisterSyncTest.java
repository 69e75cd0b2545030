/*
 * Tests registration, login and favourites sync against a song server started for each test on a
 * loopback port, with no vol files. The dialogs are modal, so each step goes through tapModal or
 * runModal: the work inside the dialog is posted to the main looper first and runs within the
 * dialog's nested loop. answered tells when a dialog's status line has moved past the loading
 * text, and logIn and register fill in and submit the forms. Accounts and liked songs are also set
 * up directly through ProtocolManager, which talks to the same server.
 */
package com.brinotra.ariranglist.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.TextView;

import com.brinotra.ariranglist.android.server.ProtocolManager;
import com.brinotra.ariranglist.android.util.Constants;
import com.brinotra.ariranglist.android.util.SimpleCrypto;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import songserver.SongServer;

public class LoginRegisterSyncTest extends AppTestBase {
    private SongServer server;

    @Before
    public void startServer() throws Exception {
        // Started before any main screen, so restoreSettings reads the URL that serveSongs saved.
        server = serveSongs("no-vols");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static String status(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.txtProgressBar)).getText().toString();
    }

    static Callable<Boolean> answered(final Dialog dialog) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String status = status(dialog);
                // An empty status or the loading text means no answer yet; anything else is the
                // form's or the server's answer.
                return status.length() > 0 && !status.equals(dialog.getContext().getString(R.string.contents_loading));
            }
        };
    }

    /**
     * In the open login dialog: logs in, keeping the dialog in opened; a refused login is closed
     * with Exit once its answer shows, an accepted one closes itself.
     */
    static Runnable logIn(final String user, final String password, final Dialog[] opened) {
        return new Runnable() {
            @Override
            public void run() {
                // Runs inside the nested loop, where the latest dialog is the login dialog just
                // opened.
                final Dialog dialog = ShadowDialog.getLatestDialog();
                opened[0] = dialog;
                ((TextView) dialog.findViewById(R.id.edtUserName)).setText(user);
                ((TextView) dialog.findViewById(R.id.edtPassword)).setText(password);
                dialog.findViewById(R.id.btnLogin).performClick();
                // when(...).run() checks at once and otherwise posts itself again, so the login
                // thread's posts run meanwhile. Only a successful login closes the dialog by
                // itself, so any other answer is closed with Exit.
                when(answered(dialog), new Runnable() {
                    @Override
                    public void run() {
                        if (!status(dialog).equals(dialog.getContext().getString(R.string.msg_success))) {
                            dialog.findViewById(R.id.btnExit).performClick();
                        }
                    }
                }).run();
            }
        };
    }

    static String register(final MainActivity main, String user, String password, String confirm) throws Exception {
        // Inside the login dialog, tvNotUserYet ends it, and the dialog shown next must be the
        // register dialog.
        tapModal(main.findViewById(R.id.btnSync), new Runnable() {
            @Override
            public void run() {
                ShadowDialog.getLatestDialog().findViewById(R.id.tvNotUserYet).performClick();
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RegisterDialog);
        ((TextView) dialog.findViewById(R.id.edtUserName)).setText(user);
        ((TextView) dialog.findViewById(R.id.edtPassword)).setText(password);
        ((TextView) dialog.findViewById(R.id.edtConfirmPassword)).setText(confirm);
        ((TextView) dialog.findViewById(R.id.edtFullName)).setText("Nguyễn Văn An");
        dialog.findViewById(R.id.radioMale).performClick();
        ((DatePicker) dialog.findViewById(R.id.datePickBirthday)).updateDate(1990, 2, 15);
        assertEquals("1990-2-15", ((TextView) dialog.findViewById(R.id.edtBirthday)).getText().toString());
        dialog.findViewById(R.id.btnRegister).performClick();
        // The answer arrives from another thread, so the main looper is idled until the status
        // changes.
        idleUntil(answered(dialog));
        return status(dialog);
    }

    static String loginResponse(String user, String password) throws Exception {
        return ProtocolManager.doLogin(user, SimpleCrypto.encrypt(Constants.CRYPT_KEY, password)).responseCode;
    }

    @Test
    public void registerChecksTheFormThenTheServerThenOpensTheLogin() throws Exception {
        MainActivity main = startMain();
        // An account made directly on the server, for the case of a name already taken.
        ProtocolManager.doRegister("an@example.com", SimpleCrypto.encrypt(Constants.CRYPT_KEY, "pw0"), "An", "M", "");
        // The form checks come first: a name without @ and unequal passwords each get their own
        // message.
        assertEquals(main.getString(R.string.msg_invalid_email), register(main, "binh.example.com", "pw1", "pw1"));
        assertEquals(main.getString(R.string.msg_not_match_password), register(main, "binh@example.com", "pw1", "pw2"));
        assertEquals("201", loginResponse("binh@example.com", "pw1"));
        assertEquals(main.getString(R.string.msg_register_invalid_username), register(main, "an@example.com", "pw1", "pw1"));
        assertEquals("202", loginResponse("an@example.com", "pw1"));

        assertEquals(main.getString(R.string.msg_success), register(main, "binh@example.com", "pw1", "pw1"));
        assertEquals("100", loginResponse("binh@example.com", "pw1"));
        Dialog registerDialog = ShadowDialog.getLatestDialog();
        // the dialog says so for 3 s, then closes and opens the login dialog
        Thread.sleep(3500);
        final StringBuilder shown = new StringBuilder();
        // Idling runs the delayed close, which opens the login dialog as a modal; inDialog records
        // its class and leaves with Exit.
        runModal(new Runnable() {
            @Override
            public void run() {
                idle();
            }
        }, new Runnable() {
            @Override
            public void run() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                shown.append(dialog.getClass().getSimpleName());
                dialog.findViewById(R.id.btnExit).performClick();
            }
        });
        assertEquals("LoginDialog", shown.toString());
        assertFalse(registerDialog.isShowing());
    }

    @Test
    public void loginShowsWhyItIsRefused() throws Exception {
        MainActivity main = startMain();
        ProtocolManager.doRegister("chi@example.com", SimpleCrypto.encrypt(Constants.CRYPT_KEY, "right"), "Chi", "F", "");

        Dialog[] login = new Dialog[1];
        // An unknown name, a wrong password and a stopped server each give their own status, tried
        // through both sync views.
        tapModal(main.findViewById(R.id.btnSync), logIn("nobody@example.com", "right", login));
        assertEquals(main.getString(R.string.msg_login_invalid_username), status(login[0]));

        tapModal(main.findViewById(R.id.layoutBtnSync), logIn("chi@example.com", "wrong", login));
        assertEquals(main.getString(R.string.msg_login_invalid_password), status(login[0]));

        server.stop();
        tapModal(main.findViewById(R.id.btnSync), logIn("chi@example.com", "right", login));
        assertEquals(main.getString(R.string.msg_error_server), status(login[0]));
        // No refused login leaves protocolLogin set.
        assertNull(BaseActivity.protocolLogin);
    }

    @Test
    public void loginKeepsTheLoginAndSyncsTheFavourites() throws Exception {
        MainActivity main = startMain();
        ProtocolManager.doRegister("dung@example.com", SimpleCrypto.encrypt(Constants.CRYPT_KEY, "pw"), "Dũng", "M", "");
        // The server holds likes for 53001 and 53004 before the login, while the device already
        // likes three other songs.
        ProtocolManager.doSaveLikeSong("dung@example.com", "53001,53004");

        Dialog[] login = new Dialog[1];
        tapModal(main.findViewById(R.id.btnSync), logIn("dung@example.com", "pw", login));
        assertEquals(main.getString(R.string.msg_success), status(login[0]));
        // After a successful login the sync runs on its own thread and ends with a toast, so the
        // looper is idled until one appears.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(main.getString(R.string.msg_sync_like_songs), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(PreferencesActivity.KEY_SYNC_LIKE_SONGS, false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString(PreferencesActivity.KEY_PROTOCOL_LOGIN, "")
                .contains("dung@example.com"));

        main.findViewById(R.id.btnFavoriteList).performClick();
        // Both the device and the server end with the union: the three local likes plus the two
        // from the server.
        HashSet<String> liked = new HashSet<String>(Arrays.asList("51234", "12580", "53005", "53001", "53004"));
        assertEquals(liked, new HashSet<String>(shownCodes(main)));
        assertEquals(liked, new HashSet<String>(Arrays.asList(
                ProtocolManager.doGetLikeSong("dung@example.com").likeSongsObj.codeList.split(","))));

        // a new start restores the login, and the sync button syncs at once
        BaseActivity.protocolLogin = null;
        ShadowToast.reset();
        startMain().findViewById(R.id.btnSync).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(main.getString(R.string.msg_sync_like_songs), ShadowToast.getTextOfLatestToast());
    }
}
