/*
 * Base class for the app's screens, with state shared across all of them kept in static fields:
 * option and song lists, the login protocol, screen modes, the last activity and a single database
 * adapter. Each instance builds its own ProtocolUpdateManager. onCreate installs a custom title
 * bar and keeps the screen on. Every onResume starts a background thread that waits, initializes
 * the protocol layer and logging, opens the database and, when the network is up, asks the server
 * for updates since the stored time and waits until they are downloaded. setTitle mirrors the
 * title into the custom bar.
 */
package com.brinotra.ariranglist.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brinotra.ariranglist.android.db.DBAdapterEx;
import com.brinotra.ariranglist.android.model.OptionObject;
import com.brinotra.ariranglist.android.model.Protocol;
import com.brinotra.ariranglist.android.model.SongObject;
import com.brinotra.ariranglist.android.server.ProtocolManager;
import com.brinotra.ariranglist.android.server.ResponseCode;
import com.brinotra.ariranglist.android.server.ProtocolUpdateManager;
import com.brinotra.ariranglist.android.util.Constants;
import com.brinotra.ariranglist.android.util.Utils;

import java.util.ArrayList;

public class BaseActivity extends Activity
{
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Static, so the selected screen persists across activity instances; it starts on the song
     * list.
     */
    protected static SCREEN_MODE curScreenMode = SCREEN_MODE.SCREEN_SONG_LIST;

    protected static ArrayList<OptionObject> searchOptionList;
    protected static ArrayList<OptionObject> genreOptionList;
    protected static ArrayList<OptionObject> volOptionList;
    protected static ArrayList<SongObject> allSongList;
    protected static ArrayList<SongObject> curSongList;
    protected static Protocol protocolLogin;
    protected static SCREEN_MODE newScreenMode = SCREEN_MODE.SCREEN_UNKNOWN;
    protected static BaseActivity lastActivity;
    /**
     * One adapter shared by every activity, created lazily by initDB.
     */
    protected static DBAdapterEx dbAdapter;
    protected ProtocolUpdateManager protocolUpdateManager = null;
    Thread waitTime;

    public enum SCREEN_MODE
    {
        SCREEN_UNKNOWN, SCREEN_SONG_LIST, SCREEN_FAVORITE_SONG_LIST
    }

    /**
     * Read in onCreate, so a subclass must set it to false before that point to keep the default
     * title bar.
     */
    protected boolean changeTitle = true;

    public BaseActivity()
    {
        // Each activity instance gets its own manager, created before any lifecycle callback runs.
        this.protocolUpdateManager = new ProtocolUpdateManager(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (changeTitle)
        {
            // Swaps the window title for the title_bar layout, whose title view setTitle fills
            // later.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

            Log.e(TAG, "Set custom title bar");
        }

        super.onCreate(savedInstanceState);

        // Keeps the display awake while any of these screens is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A new thread is built on every resume, so resuming several times within the delay leaves
        // several of these threads running at once; initDB's null check keeps them sharing one
        // adapter.
        waitTime = new Thread()
        {
            public void run()
            {
                // Initialize Manager Class
                try
                {
                    // Waits 45 seconds before any initialization; an interrupt during this sleep
                    // skips all the work below and goes straight to the finally block.
                    Thread.sleep(45000);

                        ProtocolManager.initialize();

                    Utils.startLog(BaseActivity.this);
                    Utils.log(BaseActivity.this, "startApp", "Loading", false);
                    BaseActivity.initDB(BaseActivity.this);
                    Protocol protocol;

                    // The update check runs only when the asset-conversion flag is off.
                    if (!Constants.CONVERT_ASSETS_SRC_FILE_TO_ENCRYPTED_DATABASE)
                    {
                        if (ProtocolManager.isNetworkAvailable(BaseActivity.this))
                        {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
                            // The default is empty when no update time has been stored yet;
                            // getLastUpdateDate receives that stored value and produces the time
                            // sent with doUpdate.
                            String listUpdateTime = prefs.getString(PreferencesActivity.KEY_UPDATE, "");
                            String time = ProtocolManager.getLastUpdateDate(listUpdateTime);

                            protocol = ProtocolManager.doUpdate(BaseActivity.this, time);

                            // The manager receives the response before startDownloadFile is
                            // called, and the download is started even when the response is null.
                            protocolUpdateManager.protocolLastUpdate = protocol;
                            protocolUpdateManager.startDownloadFile();

                            // A null response or the nothing-to-update code means no waiting;
                            // otherwise the thread polls every 100 ms until the manager reports
                            // that the update is done.
                            if (protocol == null || ResponseCode.UPDATE_RES_NOTHING.equalsIgnoreCase(protocol.responseCode))
                            {
                                Log.i(TAG, "Dn't have update");
                            }
                            else
                            {
                                while(!protocolUpdateManager.isDoneUpdate())
                                {
                                    sleep(100);
                                }
                            }
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Clears the field on every exit path, including interruption.
                    waitTime = null;
                }
            }
        };

        if (waitTime != null)
        {
            try
            {
                waitTime.start();
            }
            catch (Exception e)
            {

            }
        }
    }

    public static void initDB(Context context)
    {
        // The adapter is created only once; later calls from any activity reuse it, and the
        // context they pass is ignored.
        if(dbAdapter == null)
        {
            dbAdapter = new DBAdapterEx(context);

            Log.i(TAG, "inited DB");
        }
        else
        {
            Log.i(TAG, "inited DB already");
        }
    }

    /**
     * Returns null until initDB has run, which in this class happens only on the resume thread,
     * after its delay.
     */
    public static DBAdapterEx getDB()
    {
        return dbAdapter;
    }

    @Override
    public void setTitle(CharSequence title)
    {

        // When no view with this id is found, only the framework title is updated.
        TextView text = (TextView) findViewById(R.id.title);

        if (text != null)
        {
            text.setText(title);
        }

        super.setTitle(title);
    }
}
