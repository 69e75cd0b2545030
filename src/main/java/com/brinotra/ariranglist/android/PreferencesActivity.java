/*
 * Settings screen built from the preferences XML. It writes defaults for the server URL and the
 * search limit when they are empty, and shows the last update and the app label and version as
 * summaries. While open, it copies the server URL and the limit into static fields of
 * ProtocolManager and DBAdapterEx on each preference change. The limit entry is checked before it
 * is saved, the update check runs on at most one background thread at a time, and the about entry
 * opens a web page. The change listener is registered in onCreate and removed in onDestroy.
 */
package com.brinotra.ariranglist.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.brinotra.ariranglist.android.db.DBAdapterEx;
import com.brinotra.ariranglist.android.model.ProtocolUpdateVol;
import com.brinotra.ariranglist.android.server.ProtocolManager;
import com.brinotra.ariranglist.android.server.ProtocolUpdateManager;
import com.brinotra.ariranglist.android.util.Constants;
import com.brinotra.ariranglist.android.util.Utils;

/**
 * Class for managing settings.
 */
public final class PreferencesActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = PreferencesActivity.class.getSimpleName();

	/**
	 * LoginDialog stores the serialized login session under this key.
	 */
	public static final String KEY_PROTOCOL_LOGIN = "preferences_protocol_login";
	public static final String KEY_UPDATE = "preferences_update";
	public static final String KEY_ABOUT = "preferences_about";
	public static final String KEY_SYNC_LIKE_SONGS = "preferences_sync_like_songs";

	public static final String KEY_LIMIT_SEARCHED_SONGS_NUMBER = "preferences_limit_searched_songs_number";

	public static final String KEY_SERVER_URL = "preferences_server_url";
	private EditTextPreference serverURL;

	private EditTextPreference limitSearchedSongsNumber;

	/**
	 * updating
	 */
	private Preference lastUpdate;

	/**
	 * about
	 */
	private Preference about;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

    	
		Utils.log(this, "enterSetting",
				"Loading", false);

		PreferenceScreen preferences = getPreferenceScreen();
		// The listener is registered before the default writes below, so those commits already
		// reach onSharedPreferenceChanged and fill the static fields.
		preferences.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// server URL
		serverURL = (EditTextPreference) preferences.findPreference(KEY_SERVER_URL);

		// limitSearchedSongsNumber
		limitSearchedSongsNumber = (EditTextPreference) preferences.findPreference(KEY_LIMIT_SEARCHED_SONGS_NUMBER);

		// update
		lastUpdate = preferences.findPreference(KEY_UPDATE);
		lastUpdate.setOnPreferenceClickListener(mUpdateClickListener);

		// about
		about = preferences.findPreference(KEY_ABOUT);
		about.setOnPreferenceClickListener(mAboutClickListener);

		// limitSearchedSongsNumber
		limitSearchedSongsNumber.setOnPreferenceChangeListener(numberCheckListener);

		SharedPreferences sharedPreferences = preferences.getSharedPreferences();

		// A default URL is written even when the preference entry is missing from the screen,
		// while setText runs only when it exists.
		if (serverURL == null || serverURL.getText() == null || serverURL.getText().length() == 0) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_SERVER_URL, "https://songlist-server.example:8080/tvsongs/client-gate");
            editor.commit();

            if (serverURL != null)
            	serverURL.setText("https://songlist-server.example:8080/tvsongs/client-gate");
		}

		// An empty limit falls back to DEFAULT_LITMIT_SEARCHED_SONGS_NUMBER, both in storage and
		// on the entry.
		if (limitSearchedSongsNumber.getText() == null || limitSearchedSongsNumber.getText().length() == 0) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_LIMIT_SEARCHED_SONGS_NUMBER, Constants.DEFAULT_LITMIT_SEARCHED_SONGS_NUMBER);
            editor.commit();
            limitSearchedSongsNumber.setText(Constants.DEFAULT_LITMIT_SEARCHED_SONGS_NUMBER);
		}
		
		// set update summary
        {
        	// The stored update text is parsed by getLastProtocolUpdateVol. A date "D" with
        	// volName "5" gives "D - Vol: 5", an empty volName drops the suffix, and a null result
        	// leaves only the label and colon.
        	String curUpdate = sharedPreferences.getString(KEY_UPDATE, "");
                	
        	ProtocolUpdateVol protocolUpdateVol = ProtocolManager.getLastProtocolUpdateVol(curUpdate);
        	
        	String dateVol = "";
        	if (protocolUpdateVol != null) {
        		dateVol = protocolUpdateVol.lastUpdateDate;
        		String vol = protocolUpdateVol.volName;
        		if (vol.length() > 0) {
        			dateVol += " - " + "Vol: " + vol;
        		}
        	}
        	
			lastUpdate.setSummary(getText(R.string.contents_last_update) + ": " + dateVol);
		}

	    // set about summary
  		{
  			String aboutText = "";

  			try {
  				PackageManager manager = this.getApplicationContext().getPackageManager();
  			    ApplicationInfo appicationInfo = null;
  			    PackageInfo packageInfo = null;
  			    // If the package is not found, packageInfo stays null, the dereference below
  			    // throws, and the outer catch leaves the summary empty.
  			    try {
  			        appicationInfo = manager.getApplicationInfo(this.getPackageName(), 0);
  			        packageInfo = manager.getPackageInfo(this.getPackageName(), 0);
  			    }
  			    catch (PackageManager.NameNotFoundException e) {
  			    }
  			    CharSequence title = manager.getApplicationLabel(appicationInfo);
  			    aboutText = title + " " + packageInfo.versionName;
  			}
  			catch(Exception e) {
  				e.printStackTrace();
  			}

            about.setSummary(aboutText);
  		}

        disableLastCheckedPref();

	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * on setting change listener
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// server URL
		if (serverURL != null && serverURL.getText() != null
				&& serverURL.getText().length() > 0) {
			// The key is ignored, so any change copies both values again, and an empty value
			// leaves the current static untouched.
			ProtocolManager.SERVER_URL = serverURL.getText().toString();
		}

		// limitSearchedSongsNumber
		if (limitSearchedSongsNumber.getText() != null
				&& limitSearchedSongsNumber.getText().length() > 0) {
			// The limit is stored as the text entered, already checked by numberCheck.
			DBAdapterEx.LITMIT_SEARCHED_SONGS_NUMBER = limitSearchedSongsNumber.getText().toString();
		}

		Log.i(TAG, "onSharedPreferenceChanged url: " + ProtocolManager.SERVER_URL + " limitSearched: " + DBAdapterEx.LITMIT_SEARCHED_SONGS_NUMBER);

		disableLastCheckedPref();
	}

	/**
	 * Only positive whole numbers pass. "15" passes, "0" fails the value check, "-3" and "" fail
	 * the digit test, and "99999999999" overflows parseInt and fails. Returning false after the
	 * toast keeps the old value from being saved.
	 */
	private boolean numberCheck(Object newValue) {

		if (!newValue.toString().equals("")
				&& newValue.toString().matches("\\d*")) {
			try {
				int value = Integer.parseInt(newValue.toString());
				if (value > 0)
					return true;
			} catch (Exception ex) {
			}
		}
		Toast.makeText(
				this,
				newValue
						+ " "
						+ getResources().getString(
								R.string.msg_is_an_invalid_number),
				Toast.LENGTH_SHORT).show();
		return false;
	}

	Preference.OnPreferenceChangeListener numberCheckListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {

			return numberCheck(newValue);
		}
	};

	protected ProtocolUpdateManager protocolUpdateManager;

	private Thread checkUpdateThread = null;

	Preference.OnPreferenceClickListener mUpdateClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// A click while a check is running is ignored, and returning true marks it handled.
			// The running thread clears the field when it ends.
			if (checkUpdateThread != null) {
				return true;
			}

			checkUpdateThread = new Thread() {
				@Override
				public void run() {
					try {
						// protocolUpdateManager keep update songs
						if (protocolUpdateManager == null) {
							// The manager is created lazily and reused on later clicks.
							protocolUpdateManager = new ProtocolUpdateManager(PreferencesActivity.this);
						}

						// Any exception is swallowed, so the thread always reaches the reset and a
						// new check can be started.
						protocolUpdateManager.checkUpdate();
					} catch (Exception ex) {
					}
					
					checkUpdateThread = null;
				}
			};

			checkUpdateThread.start();

			return true;
		}
	};

	Preference.OnPreferenceClickListener mAboutClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The about entry opens the info page in an external viewer.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://karaoke-info.example/thongtin/index.html"));
			startActivity(intent);

			return true;
		}
	};

	private void disableLastCheckedPref() {
	}
}
