/*
 * Shows one song's details, lets the user stream its audio, mark it as a favorite and jump to the
 * main list screens, with a web banner above the content. The song comes from the launching
 * intent, onCreate wires the views and listeners, onResume loads the banner, and onPause stops and
 * releases the player. The play listener and onPause share the single player field, and a
 * background thread prepares each new player while holding its own reference to it. Favorite taps
 * write to the database and the inherited in-memory list, and the list buttons set the inherited
 * next-screen mode before starting MainActivity.
 */
package com.brinotra.ariranglist.android;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brinotra.ariranglist.android.model.SongObject;
import com.brinotra.ariranglist.android.util.Constants;
import com.brinotra.ariranglist.android.util.Utils;

public class DetailedSongActivity extends BaseActivity {
	private static final String TAG = DetailedSongActivity.class.getSimpleName();
	private WebView viewAds;
	private View viewLoading;
	private SongObject song = null;
	private boolean loadedAdsOK = false;
	MediaPlayer mp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set first because setupAds, called just after, looks up the banner web
		// view in it.
		setContentView(R.layout.activity_detailed_song);
		super.onCreate(savedInstanceState);
		setupAds();

		Utils.log(this, "enterDetailedSong",
				"Loading", false);
		initDB(this);

		// Every line below dereferences song, so the launching intent must carry a SongObject
		// under REQUESTED_SONG_KEY.
		song = (SongObject) getIntent().getSerializableExtra(Constants.REQUESTED_SONG_KEY);

		viewLoading = findViewById(R.id.progressbar_loading);

		((TextView) findViewById(R.id.txtSongNumber)).setText(song.code);
		((TextView) findViewById(R.id.txtSongTitle)).setText(song.title);
		((TextView) findViewById(R.id.txtSongLyric)).setText(song.lyric);
		((TextView) findViewById(R.id.txtSongWriter)).setText(song.writer);
		((TextView) findViewById(R.id.txtSongSinger)).setText(song.singer);
		((TextView) findViewById(R.id.txtSongVol)).setText(song.vol);
		((TextView) findViewById(R.id.txtSongGenre)).setText(song.genre);

        {
			// The play button appears only for a non-empty url: a null or "" url hides it with
			// GONE, so it takes no layout space.
			findViewById(R.id.btnPlayMusic).setVisibility(song.url != null && song.url.length() > 0 ? View.VISIBLE : View.GONE);
			findViewById(R.id.btnPlayMusic).setOnClickListener(mPlayMusicListener);
		}

		CheckBox cbxFavorite = (CheckBox) findViewById(R.id.cbxFavorite);
		cbxFavorite.setOnClickListener(mFavoriteListener);
		// setChecked does not fire the click listener, so restoring the saved state here writes
		// nothing to the database.
		cbxFavorite.setChecked(song.like);

		findViewById(R.id.btnBack).setOnClickListener(mBackListener);

		findViewById(R.id.btnBack2).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack2).setOnClickListener(mBackListener);

		findViewById(R.id.btnList).setOnClickListener(mSongListListener);
		findViewById(R.id.layoutBtnList).setOnClickListener(mSongListListener);

		findViewById(R.id.btnFavoriteList).setOnClickListener(mFavoriteSongListListener);
		findViewById(R.id.layoutBtnFavoriteList).setOnClickListener(mFavoriteSongListListener);

		setTitle(getText(R.string.app_name) + " - " + getText(R.string.contents_detailed_song));
	}

	@Override
	protected void onResume() {
		super.onResume();

		Utils.log(this, "enterDetailedSong", "Screen: "
				+ curScreenMode, false);

		// Setting loadedAdsOK back to true on each resume lets a reload succeed after an earlier
		// error had hidden the banner.
		if (viewAds != null) {
			loadedAdsOK = true;
			viewAds.loadUrl("http://karaoke-info.example/quangcao/index.html");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Utils.log(this, "exitDetailedSong", "Screen: "
				+ curScreenMode, false);

		// The player is stopped only while playing but released either way, and the field is
		// nulled so the next play tap builds a new one.
		try {
			if (mp != null && mp.isPlaying()) {
				mp.stop();
			}
			if (mp != null) {
				mp.release();
			}
			mp = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void setupAds() {
		try {
			viewAds = (WebView) findViewById(R.id.viewAds);

			// getScale yields 100, so the page starts at 100 percent zoom.
			viewAds.setInitialScale(getScale());

			viewAds.setPadding(0, 0, 0, 0);

			viewAds.setScrollbarFadingEnabled(false);

			// Enable JavaScript
			viewAds.getSettings().setJavaScriptEnabled(true);
			viewAds.getSettings().setLoadWithOverviewMode(true);
			viewAds.getSettings().setUseWideViewPort(true);
			viewAds.setVerticalScrollBarEnabled(false);
			viewAds.setHorizontalScrollBarEnabled(false);
			viewAds.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

			viewAds.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					// Activities and WebViews measure progress with different
					// scales.
					DetailedSongActivity.this.setProgress(progress * 1000);

					// The page reports 0 to 100 and the activity's progress runs to 10000, so 50
					// becomes 5000. At 100 the banner shows only if no load error has cleared
					// loadedAdsOK.
					if (progress == 100) {
						Log.d(TAG, "Loaded ad");
						if (loadedAdsOK)
							viewAds.setVisibility(View.VISIBLE);
					}
				}
			});

			viewAds.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					Log.e(TAG, "Oh no! " + description);
					viewAds.setVisibility(View.GONE);

					// Clearing the flag stops a later progress of 100 from making the hidden
					// banner visible again.
					loadedAdsOK = false;
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					startActivity(intent);

					Log.d(TAG, "Loading ad " + url);

					return true;
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private int getScale() {

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getWidth();

		Double val = 1d;
		// The result is 1 × 100 = 100 whatever the display size.
		val = val * 100d;

		Log.d(TAG, "getScale " + val);

		return val.intValue();
	}

	View.OnClickListener mPlayMusicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (song.url != null && song.url.length() > 0) {
				Log.d(TAG, "Play url: " + song.url);

				try {
					// The spinner stays up until onPrepared or the failure path hides it.
					viewLoading.setVisibility(View.VISIBLE);

					// stop and release before create
					if (mp != null) {
						if (mp.isPlaying()) {
							mp.stop();
						}
						mp.release();
					}
					// Any earlier player is fully released before a new one is made, so repeated
					// taps never leave two players sounding.
					mp = null;

					// create mp
					if (mp == null) {
						mp = new MediaPlayer();
						mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mp.start();
								viewLoading.setVisibility(View.GONE);
							}
						});
					}

					// preparing in background to avoid blocking; the thread keeps to its own player,
					// which a later tap or leaving the screen may release
					final MediaPlayer player = mp;
					// prepare blocks, so it runs off the UI thread. The spinner is hidden through
					// runOnUiThread because views may only be touched on the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								player.setDataSource(song.url);
								player.prepare();
							} catch (Exception ex) {
								ex.printStackTrace();
								// The field is cleared only if it still holds this player, so a
								// newer player from a later tap is kept.
								if (mp == player) {
									mp = null;
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										viewLoading.setVisibility(View.GONE);
									}
								});
							}
						}
					}).start();
				} catch (Exception ex) {
					ex.printStackTrace();
					mp = null;
				}
			} else {
				// Hard code
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + "B4ynC9QoLu4"));
			}
		}
	};

	View.OnClickListener mFavoriteListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			CheckBox cbx = (CheckBox) view;

			song.like = cbx.isChecked();

			dbAdapter.updateFavoriteSong(song.code, cbx.isChecked());

			// Every entry whose code matches, ignoring case, takes the new like state, so list
			// screens show it without reloading.
			for (int i = 0; i < curSongList.size(); i++) {
				if (curSongList.get(i).code.equalsIgnoreCase(song.code)) {
					curSongList.get(i).like = song.like;
				}
			}
			
			newScreenMode = curScreenMode;
		}
	};

	View.OnClickListener mBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onBackPressed();
		}
	};
	
	View.OnClickListener mSongListListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The mode is set before the activity starts. SINGLE_TOP reuses a MainActivity already
			// at the top of the task instead of stacking a new one.
			newScreenMode = SCREEN_MODE.SCREEN_SONG_LIST;
			
			Intent myIntent = new Intent(DetailedSongActivity.this, MainActivity.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			BaseActivity.lastActivity = DetailedSongActivity.this;
			startActivity(myIntent);
		}
	};
	
	View.OnClickListener mFavoriteSongListListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			newScreenMode = SCREEN_MODE.SCREEN_FAVORITE_SONG_LIST;

			Intent myIntent = new Intent(DetailedSongActivity.this, MainActivity.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			BaseActivity.lastActivity = DetailedSongActivity.this;
			startActivity(myIntent);
		}
	};
}
