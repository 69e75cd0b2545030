/*
 * Shows the song list from the local database and runs the query again when typing pauses, the
 * list mode changes or an options dialog ends with OK. onCreate restores saved settings into
 * shared statics of ProtocolManager, DBAdapterEx and BaseActivity. It then loads each option list
 * only if it is still null, wires the buttons and runs the first search through showScreen. Every
 * search goes through searchSongs, which stores its result in the shared curSongList that a row
 * tap reads by position. Sync runs checkSyncFavoriteSongList on a new thread, after a modal login
 * dialog when no login is held; that method merges the server's likes into the database and sends
 * the whole liked set back.
 */
package com.brinotra.ariranglist.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.ariranglist.android.adapter.SongArrayAdapter;
import com.brinotra.ariranglist.android.db.DBAdapterEx;
import com.brinotra.ariranglist.android.model.Protocol;
import com.brinotra.ariranglist.android.model.SongObject;
import com.brinotra.ariranglist.android.server.ProtocolManager;
import com.brinotra.ariranglist.android.server.ResponseCode;
import com.brinotra.ariranglist.android.util.Constants;
import com.brinotra.ariranglist.android.util.Utils;
import com.brinotra.ariranglist.android.view.HistoryEditText;

import java.util.ArrayList;

/**
 * Main screen: the song list, searched by the text in edtSearch and filtered by the search, genre
 * and vol options.
 */
public class MainActivity extends BaseActivity {
	private HistoryEditText edtSearch;
	private ListView lvSongs;
	private TextView txtLoadingList;
	/**
	 * One Handler serves every keystroke, so each edit can cancel the search that the previous
	 * edit queued.
	 */
	private final Handler searchHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);
		super.onCreate(savedInstanceState);

		Utils.log(this, "enterMain", "Loading", false);
		// dbAdapter is needed below to load the option lists, so the database is set up first.
		initDB(this);
		restoreSettings();

		// The option lists are static and outlive this activity, so a recreated main screen keeps
		// the options already chosen; only a null list is read from the database.
		if (searchOptionList == null) {
			searchOptionList = dbAdapter.getSearchOptionList();
		}
		if (genreOptionList == null) {
			genreOptionList = dbAdapter.getGenreOptionList();
		}
		if (volOptionList == null) {
			volOptionList = dbAdapter.getVolOptionList();
		}

		txtLoadingList = (TextView) findViewById(R.id.txtLoadingList);
		lvSongs = (ListView) findViewById(R.id.lvSongs);
		lvSongs.setOnItemClickListener(mSongClickListener);

		edtSearch = (HistoryEditText) findViewById(R.id.edtSearch);
		edtSearch.setOnKeyListener(edtSearch.new OnKeyExListener());
		edtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// the search waits until typing has paused
				searchHandler.removeCallbacks(mSearchRunnable);
				// Cancelling before posting restarts the delay on each edit, so a burst of typing
				// quicker than DELAYED_SEARCH_TIME gives one search, made with the final text.
				searchHandler.postDelayed(mSearchRunnable, Constants.DELAYED_SEARCH_TIME);
			}
		});

		// Each command has a button and its surrounding layout, both bound to one listener, so a
		// tap on either acts the same.
		findViewById(R.id.btnList).setOnClickListener(mSongListListener);
		findViewById(R.id.layoutBtnList).setOnClickListener(mSongListListener);
		findViewById(R.id.btnFavoriteList).setOnClickListener(mFavoriteSongListListener);
		findViewById(R.id.layoutBtnFavoriteList).setOnClickListener(mFavoriteSongListListener);

		// One listener serves the three option dialogs and tells them apart by the tapped view's
		// id; btnOptions matches neither genre nor vol and gets the search options.
		findViewById(R.id.btnOptions).setOnClickListener(mOptionsListener);
		findViewById(R.id.btnGenre).setOnClickListener(mOptionsListener);
		findViewById(R.id.layoutBtnGenre).setOnClickListener(mOptionsListener);
		findViewById(R.id.btnVol).setOnClickListener(mOptionsListener);
		findViewById(R.id.layoutBtnVol).setOnClickListener(mOptionsListener);

		findViewById(R.id.btnAbout).setOnClickListener(mAboutListener);
		findViewById(R.id.layoutBtnAbout).setOnClickListener(mAboutListener);
		findViewById(R.id.btnSync).setOnClickListener(mSyncListener);
		findViewById(R.id.layoutBtnSync).setOnClickListener(mSyncListener);
		findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openOptionsMenu();
			}
		});

		// The first search, made with the restored mode and an empty search box.
		showScreen();
	}

	/**
	 * The settings saved by PreferencesActivity, read again on a new start.
	 */
	private void restoreSettings() {
		// Each stored value is applied only when it is non-empty, so a key never saved (read as
		// "") leaves the code's default in place.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String serverURL = prefs.getString(PreferencesActivity.KEY_SERVER_URL, "");
		if (serverURL.length() > 0) {
			ProtocolManager.SERVER_URL = serverURL;
		}
		String limit = prefs.getString(PreferencesActivity.KEY_LIMIT_SEARCHED_SONGS_NUMBER, "");
		if (limit.length() > 0) {
			// The limit is kept as a string; searchSongs parses it on each search.
			DBAdapterEx.LITMIT_SEARCHED_SONGS_NUMBER = limit;
		}
		String login = prefs.getString(PreferencesActivity.KEY_PROTOCOL_LOGIN, "");
		if (login.length() > 0) {
			try {
				// The saved login string is turned back into protocolLogin; a failure is only
				// printed and leaves protocolLogin as it was.
				protocolLogin = ProtocolManager.serialize(login);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, PreferencesActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.action_update) {
			// The update check runs on its own thread, so the menu tap returns at once.
			new Thread() {
				@Override
				public void run() {
					protocolUpdateManager.checkUpdate();
				}
			}.start();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Another screen can ask for a mode through the shared newScreenMode. It is used once here
		// and reset to SCREEN_UNKNOWN, so a later resume keeps the current mode and does not
		// search again.
		if (newScreenMode != SCREEN_MODE.SCREEN_UNKNOWN) {
			curScreenMode = newScreenMode;
			newScreenMode = SCREEN_MODE.SCREEN_UNKNOWN;
			showScreen();
		}

		// The screen left in lastActivity is finished once this one is in front again. It is then
		// cleared, so it is not finished twice or kept.
		if (lastActivity != null) {
			lastActivity.finish();
			lastActivity = null;
		}
	}

	/**
	 * Sets the title of the current mode and searches again.
	 */
	void showScreen() {
		// Any mode other than the favourites list gets the plain song-list title.
		int contents = curScreenMode == SCREEN_MODE.SCREEN_FAVORITE_SONG_LIST ? R.string.contents_favorite_song_list
				: R.string.contents_song_list;
		setTitle(getText(R.string.app_name) + " - " + getText(contents));
		searchSongs();
	}

	void searchSongs() {
		// Searches from offset 0, with the limit parsed from LITMIT_SEARCHED_SONGS_NUMBER each
		// time. With the limit set to "5", a mode holding 12 songs shows 5 rows.
		curSongList = dbAdapter.getSongList(edtSearch.getText().toString(), searchOptionList, genreOptionList,
				volOptionList, curScreenMode, 0, Integer.parseInt(DBAdapterEx.LITMIT_SEARCHED_SONGS_NUMBER));

		// A new adapter is built on each search, so the rows always match curSongList, which the
		// row tap indexes.
		lvSongs.setAdapter(new SongArrayAdapter(this, R.layout.song_list_row, curSongList));

		// On an empty result, txtLoadingList is reused for the no-song message; otherwise it is
		// hidden.
		if (curSongList.isEmpty()) {
			txtLoadingList.setText(R.string.msg_no_song);
			txtLoadingList.setVisibility(View.VISIBLE);
		} else {
			txtLoadingList.setVisibility(View.GONE);
		}
	}

	/**
	 * A single instance, so removeCallbacks in the text watcher finds the run still pending.
	 */
	private final Runnable mSearchRunnable = new Runnable() {
		@Override
		public void run() {
			searchSongs();
		}
	};

	private final View.OnClickListener mSongListListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Switching mode redoes the title and the search, keeping the current text and
			// options.
			curScreenMode = SCREEN_MODE.SCREEN_SONG_LIST;
			showScreen();
		}
	};

	private final View.OnClickListener mFavoriteSongListListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			curScreenMode = SCREEN_MODE.SCREEN_FAVORITE_SONG_LIST;
			showScreen();
		}
	};

	/**
	 * Opens the search, genre or vol options of the tapped button as a modal dialog; OK searches
	 * again with the changed options.
	 */
	private final View.OnClickListener mOptionsListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			boolean genre = id == R.id.btnGenre || id == R.id.layoutBtnGenre;
			boolean vol = id == R.id.btnVol || id == R.id.layoutBtnVol;
			SearchOptionsDialog dlg = new SearchOptionsDialog(MainActivity.this,
					genre ? genreOptionList : vol ? volOptionList : searchOptionList);
			dlg.show();
			if (genre) {
				dlg.setupGenreOptions();
			} else if (vol) {
				dlg.setupVolOptions();
			} else {
				dlg.setupSearchOptions();
			}
			// showDialog returns only when the dialog ends, giving the pressed button; only
			// BUTTON_POSITIVE runs the search again.
			if (dlg.showDialog() == Dialog.BUTTON_POSITIVE) {
				searchSongs();
			}
		}
	};

	private final View.OnClickListener mAboutListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			startActivity(new Intent(MainActivity.this, AboutActivity.class));
		}
	};

	/**
	 * Syncs the favourites with the server, after the login dialog when not logged in yet.
	 */
	private final View.OnClickListener mSyncListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// protocolLogin may come from restoreSettings, so after a restart a saved login syncs
			// at once with no dialog.
			if (ProtocolManager.isLogined(protocolLogin)) {
				startSyncFavoriteSongList();
			} else {
				LoginDialog dlg = new LoginDialog(MainActivity.this);
				dlg.show();
				// The sync starts only when the login dialog ends with BUTTON_POSITIVE.
				if (dlg.showDialog() == Dialog.BUTTON_POSITIVE) {
					startSyncFavoriteSongList();
				}
			}
		}
	};

	private void startSyncFavoriteSongList() {
		// The sync makes server requests, so it runs on a new thread and not on the UI thread.
		new Thread() {
			@Override
			public void run() {
				checkSyncFavoriteSongList(MainActivity.this);
			}
		}.start();
	}

	private final AdapterView.OnItemClickListener mSongClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(MainActivity.this, DetailedSongActivity.class);
			// position indexes curSongList, the list the current adapter was built from.
			intent.putExtra(Constants.REQUESTED_SONG_KEY, curSongList.get(position));
			startActivity(intent);
		}
	};

	/**
	 * Brings the server's liked songs of the logged-in user into the database, then sends the
	 * codes of every liked song back. Runs off the UI thread; the user is told the result.
	 */
	public static void checkSyncFavoriteSongList(Activity activity) {
		initDB(activity);
		// protocolLogin must be set before this runs; both callers get here only with a login held
		// or just accepted.
		String loginName = protocolLogin.loginObj.loginName;
		boolean synced = false;

		Protocol protocolGetLike = ProtocolManager.doGetLikeSong(loginName);
		// Nothing is written or sent unless the get answers OK; otherwise synced stays false and
		// the error message is shown.
		if (protocolGetLike != null && ResponseCode.OK.equalsIgnoreCase(protocolGetLike.responseCode)) {
			if (protocolGetLike.likeSongsObj != null && protocolGetLike.likeSongsObj.codeList != null) {
				// The server sends one comma-separated string, and each trimmed code is marked
				// liked, so "53001, 53004" marks 53001 and 53004. Local likes are never cleared
				// here, so the result is the union of both sides.
				for (String code : protocolGetLike.likeSongsObj.codeList.split(",")) {
					dbAdapter.updateFavoriteSong(code.trim(), true);
				}
			}

			// Read after the merge, so it includes the codes just marked.
			ArrayList<SongObject> likedSongs = dbAdapter.getSongList("", null, null, null,
					SCREEN_MODE.SCREEN_FAVORITE_SONG_LIST, 0, 0);
			StringBuilder codeList = new StringBuilder();
			for (SongObject song : likedSongs) {
				// Commas go between codes only: songs A, B and C give "A,B,C".
				if (codeList.length() > 0) {
					codeList.append(",");
				}
				codeList.append(song.code);
			}

			Protocol protocolSaveLike = ProtocolManager.doSaveLikeSong(loginName, codeList.toString());
			// synced holds only when both the get and the save answered OK.
			synced = protocolSaveLike != null && ResponseCode.OK.equalsIgnoreCase(protocolSaveLike.responseCode);
		}

		if (synced) {
			// A successful sync is recorded under KEY_SYNC_LIKE_SONGS; a failed one leaves that
			// flag as it was.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			editor.putBoolean(PreferencesActivity.KEY_SYNC_LIKE_SONGS, true);
			editor.commit();
		}

		Utils.showToastText(activity, activity.getString(synced ? R.string.msg_sync_like_songs
				: R.string.msg_error_sync_like_songs));
	}
}
