/*
 * Keeps the app's song database as a SQLCipher file under Constants.DATABASE_PATH and runs the
 * searches against it. On construction the file is built from a bundled asset if it is missing;
 * the asset is decrypted or renamed, and its rows can be copied into a keyed database. The stored
 * version is then checked, and a mismatched file is rebuilt. Search calls turn the keyword and the
 * selected options into a SQL condition with buildSQLQueryConditionString, then run it in
 * getSongList. The two static flags and the genreOption and volOption fields carry state between
 * those two methods, so the builder must run before the query is put together.
 */
package com.brinotra.ariranglist.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brinotra.ariranglist.android.BaseActivity;
import com.brinotra.ariranglist.android.PreferencesActivity;
import com.brinotra.ariranglist.android.R;
import com.brinotra.ariranglist.android.SearchOptionsDialog;
import com.brinotra.ariranglist.android.model.OptionObject;
import com.brinotra.ariranglist.android.model.SongObject;
import com.brinotra.ariranglist.android.util.Constants;
import com.brinotra.ariranglist.android.util.SimpleCrypto;
import com.brinotra.ariranglist.android.util.Utils;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Holds one shared connection in mDB, which the constructor opens read-write. The query methods
 * open it read-only only if it is still null.
 */
public class DBAdapterEx {

	private static final String TAG = DBAdapterEx.class.getSimpleName();

	// key for the encrypted database and the encrypted assets file
	private static final String DATABASE_KEY = "YOUR_DATABASE_KEY";

	// database
	private SQLiteDatabase mDB;
	private String tmpdbPath; // plain database file "klist.db"
	private String desdbPath; // use encrypt name "klist.db.dat"

	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_SONGS = "tbl_songs";
	private static final String TABLE_VERSION = "tbl_version";

	/**
	 * Written by buildSQLQueryConditionString and read right after by getSongList to pick the
	 * query shape. Because they are static, every instance shares them, so a search on one
	 * instance changes what a search on another reads.
	 */
	static boolean bHasSearchTitle = false;
	static boolean bHasSearchCode = false;

	private static final String FIELD_CODE = "code";
	private static final String FIELD_TITLE = "title";
	private static final String FIELD_TITLE_UNMARK = "title_unmark";
	private static final String FIELD_TITLE_SHORT = "title_short";
	private static final String FIELD_LYRICS = "lyrics";
	private static final String FIELD_LYRICS_UNMARK = "lyrics_unmark";
	private static final String FIELD_LYRICS_SHORT = "lyrics_short";
	private static final String FIELD_WRITER = "writer";
	private static final String FIELD_WRITER_UNMARK = "writer_unmark";
	private static final String FIELD_WRITER_SHORT = "writer_short";
	private static final String FIELD_GENRE = "genre";
	private static final String FIELD_GENRE_UNMARK = "genre_unmark";
	private static final String FIELD_GENRE_SHORT = "genre_short";
	private static final String FIELD_SINGER = "singer";
	private static final String FIELD_SINGER_UNMARK = "singer_unmark";
	private static final String FIELD_SINGER_SHORT = "singer_short";
	private static final String FIELD_URL = "url";
	private static final String FIELD_VOL = "vol";
	private static final String FIELD_RATE = "rate";
	private static final String FIELD_LIKE_YN = "like_yn";
	private static final String FIELD_STATUS = "status";
	private static final String FIELD_LAST_UPDATE_DATE = "last_update_date";
	private static final String FIELD_VERSION = "version";
	public static String LITMIT_SEARCHED_SONGS_NUMBER = Constants.DEFAULT_LITMIT_SEARCHED_SONGS_NUMBER;
	private final Context mContext;

	/**
	 * Volatile so that stopCopingDB(), called from another thread, is seen by the copy loop in
	 * copyToEncryptedDB on its next pass.
	 */
	static volatile boolean stopCopingDB = false;


	/**
	 * Builds both paths first, because updateNewDB and open depend on them. It rebuilds the file
	 * if absent, opens it read-write, and rebuilds again when the stored version differs from
	 * Constants.DATABASE_VERSION. Any failure is only printed, so mDB may be left null or closed.
	 */
	public DBAdapterEx(Context context) {
		this.mContext = context;

		try {
			// SQLCipher's native libraries have to be loaded before any openDatabase call below.
			SQLiteDatabase.loadLibs(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// for making encrypted db file
		tmpdbPath = Constants.DATABASE_PATH + File.separator + Constants.DATABASE_NAME;
		// A key with any characters gives a separate target name. Otherwise the target and the
		// plain temp path are the same file, and the equalsIgnoreCase checks in updateNewDB then
		// skip the copy and the temp-file delete.
		if (DATABASE_KEY.length() > 0) {
			desdbPath = Constants.DATABASE_PATH + File.separator + "klist.db.dat";
		} else {
			desdbPath = Constants.DATABASE_PATH + File.separator + Constants.DATABASE_NAME;
		}

		boolean dbFileExist = new File(desdbPath).exists();

		Log.i(TAG, "path_db [" + desdbPath + "] exist: " + dbFileExist);

		// Only the target file is checked here. Whether it opens and matches the version is tested
		// after open.
		if (!dbFileExist) {
			updateNewDB();
		} else {
			Log.d("DBAdapter", "DB existed");
		}

		try {
			// mDB is still null unless updateNewDB opened it, and updateNewDB as shown never does,
			// so this opens read-write.
			if(mDB == null) {
				open(false);
			}
			// -- check db version
			String dbVersion = getVersionTable(mDB);
			Log.i(TAG, "dbVersion; " + dbVersion);
			// An empty result also counts as a mismatch, so a file without tbl_version is deleted
			// and rebuilt. The database must be closed before its file is deleted, and is opened
			// again once rebuilt.
			if (!Constants.DATABASE_VERSION.equals(dbVersion)) {
				close();
				// -- remove old DB
				new File(desdbPath).delete();

				Log.i(TAG, "Re-update new db");

				updateNewDB();
				open(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the stored update time and the like-sync flag so later sync logic starts fresh for
	 * the new file. It then copies the asset into DATABASE_PATH and turns it into the file at
	 * desdbPath. Last, it deletes the temp plain file and the asset-named copy. Errors inside the
	 * conversion are swallowed, so cleanup still runs; errors elsewhere are printed.
	 */
	public void updateNewDB() {
		try {
			// -- to reset update, we can reset the update time to blank
			SharedPreferences.Editor mEditPrefs = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			mEditPrefs.putString(PreferencesActivity.KEY_UPDATE, "");
			mEditPrefs.putBoolean(PreferencesActivity.KEY_SYNC_LIKE_SONGS, false);
			mEditPrefs.commit();

			// -- copy assets file
			if (Constants.ENCRYPTED_FILE) {
				// The copy lands in DATABASE_PATH under the asset's own name. The steps below look
				// for it there.
				Utils.copyFileOrDirFromAssets(mContext, Constants.ENCRYPTED_DATABASE_NAME, Constants.DATABASE_PATH);
			} else {
				Utils.copyFileOrDirFromAssets(mContext, Constants.DATABASE_NAME, Constants.DATABASE_PATH);
			}

			try {
				// With conversion on, the asset becomes a plain database at tmpdbPath, by
				// decrypting with DATABASE_KEY or by renaming. Its rows are then copied into the
				// keyed file when the two paths differ.
				if (Constants.CONVERT_ASSETS_SRC_FILE_TO_ENCRYPTED_DATABASE) {
					if (Constants.ENCRYPTED_FILE) {
						Log.i(TAG, "decryptFile ...");
						SimpleCrypto.decryptFile(Constants.DATABASE_PATH + File.separator
								+ Constants.ENCRYPTED_DATABASE_NAME, tmpdbPath, DATABASE_KEY);
					} else {
						Log.i(TAG, "renameFile ...");
						new File(Constants.DATABASE_PATH + File.separator + Constants.ENCRYPTED_DATABASE_NAME)
								.renameTo(new File(tmpdbPath));
					}

					// When the paths are equal, the plain file at tmpdbPath is already the target
					// and nothing is copied.
					if (!tmpdbPath.equalsIgnoreCase(desdbPath)) {
						Log.i(TAG, "copyToEncryptedDB ...");

						copyToEncryptedDB(tmpdbPath);

						Log.i(TAG, "copyToEncryptedDB finish");
					}
				} else if (!tmpdbPath.equalsIgnoreCase(desdbPath)) {
					// Without conversion, the copied asset file is renamed straight to desdbPath,
					// so it is used as it is, with no row copy.
					Log.i(TAG, "renameFile, not decryptFile");
					File src = new File(Constants.DATABASE_PATH + File.separator + Constants.ENCRYPTED_DATABASE_NAME);

					if (Constants.ENCRYPTED_FILE) {
						src = new File(Constants.DATABASE_PATH + File.separator + Constants.ENCRYPTED_DATABASE_NAME);
					} else {
						src = new File(Constants.DATABASE_PATH + File.separator + Constants.DATABASE_NAME);
					}
					src.renameTo(new File(desdbPath));
				}
			} catch (Exception e) {

			}

			// The temp plain file is removed only when it is not also the target, since deleting
			// it then would remove the live database.
			if (!tmpdbPath.equalsIgnoreCase(desdbPath)) {
				new File(tmpdbPath).delete();
			}
			// Drops the asset-named copy. After a rename or decrypt it may already be gone, in
			// which case delete just returns false.
			new File(Constants.DATABASE_PATH + File.separator + Constants.ENCRYPTED_DATABASE_NAME).delete();

			Log.d("DBAdapter", "DB encrypted");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the field definitions with ", " inside parentheses. For example, table "t" with fields
	 * {"a INT", "b TEXT"} gives "create table t (a INT, b TEXT);". Each field string must already
	 * hold its column type.
	 */
	public void createTable(SQLiteDatabase mDB, String tableName, String[] fields)
	{
		String createStringSQL = "create table " + tableName + " (";
		for (int i = 0; i < fields.length; i++) {
			if (i == 0)
				createStringSQL += fields[i];
			else
				createStringSQL += (", " + fields[i]);
		}
		createStringSQL += ");";

		mDB.execSQL(createStringSQL);
	}

	/**
	 * Creates tbl_songs with code as the primary key, so each code appears once. copyToEncryptedDB
	 * relies on this when it chooses between insert and update.
	 */
	public void createSongsTable(SQLiteDatabase mDB)
	{
		try {
			mDB.execSQL(""
					+ "CREATE TABLE `tbl_songs` (code CHAR(8) PRIMARY KEY NOT NULL ,title VARCHAR(100)  NOT NULL "
					+ ",title_unmark VARCHAR(100)  NULL DEFAULT NULL,title_short VARCHAR(100)  NULL DEFAULT NULL"
					+ ",lyrics TEXT  NULL ,lyrics_unmark VARCHAR(200)  NULL DEFAULT NULL,lyrics_short VARCHAR(200)  NULL DEFAULT NULL,writer VARCHAR(100)  NULL DEFAULT NULL"
					+ ",writer_unmark VARCHAR(100)  NULL DEFAULT NULL,writer_short VARCHAR(100)  NULL DEFAULT NULL,singer VARCHAR(100)  NULL DEFAULT NULL"
					+ ",singer_unmark VARCHAR(100)  NULL DEFAULT NULL,singer_short VARCHAR(100)  NULL DEFAULT NULL,genre VARCHAR(50)  NULL DEFAULT NULL"
					+ ",genre_unmark VARCHAR(50)  NULL DEFAULT NULL,genre_short VARCHAR(50)  NULL DEFAULT NULL,vol CHAR(32)  NULL DEFAULT NULL"
					+ ",url VARCHAR(254)  NULL DEFAULT NULL,rate INT  NULL DEFAULT NULL,like_yn CHAR(1)  NULL DEFAULT 'Y'"
					+ ",status SMALLINT  NOT NULL DEFAULT 0,last_update_date DATETIME  NULL DEFAULT NULL)");
			// This runs only if the CREATE TABLE above succeeded. When the table already exists,
			// the exception skips the index too.
			mDB.execSQL("CREATE  INDEX \"title\" ON \"tbl_songs\" (\"title_unmark\" ASC)");

			Log.i(TAG, "Created tbl_songs completely");
		} catch (SQLiteException e) {
			Log.i(TAG, "Created tbl_songs already");
		}
	}

	/**
	 * Writes one row holding Constants.DATABASE_VERSION, which the constructor later compares. If
	 * the table already exists, the CREATE throws, so the INSERT is skipped and no second row is
	 * added.
	 */
	public void createVersionTable(SQLiteDatabase mDB)
	{
		try {
			mDB.execSQL("CREATE TABLE \"tbl_version\" (\"version\" VARCHAR(50))");
			mDB.execSQL("INSERT INTO \"tbl_version\" VALUES('" + Constants.DATABASE_VERSION
					+ "');");
			Log.i(TAG, "Created tbl_version completely");
		} catch (SQLiteException e) {
			Log.w(TAG, "Created tbl_version already");
		}
	}

	/**
	 * Returns the version column of the first row, or "" when the table is missing or empty. The
	 * constructor treats both of those as a version mismatch.
	 */
	public String getVersionTable(SQLiteDatabase mDB)
	{
		String dbVersion = "";
		Cursor cursor = null;
		// Table tbl_version does not exist, make a new database.
		try {
			cursor = mDB.query(TABLE_VERSION, new String[]{FIELD_VERSION}, null, null, null, null,
					null, null);

			// moveToFirst must come before getString. Only the first row is read if there are
			// several.
			if (cursor.getCount() > 0) {
				int colIndx = cursor.getColumnIndex(FIELD_VERSION);
				cursor.moveToFirst();
				Log.w(TAG, "tbl_version colIndx: " + colIndx);
				dbVersion = cursor.getString(colIndx);
			}
		} catch (SQLiteException e) {
			Log.w(TAG, "Not exist tbl_version");
		}
		if (cursor != null)
			cursor.close();

		return dbVersion;
	}


	/**
	 * Tests whether desdbPath opens read-only with DATABASE_KEY. A missing file or a wrong key
	 * both give false, and the probe connection is closed either way.
	 */
	public boolean databaseExist() {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(desdbPath, DATABASE_KEY, null,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			db.close();
			return true;
		} catch (SQLiteException e) {
			e.printStackTrace();
			if (db != null)
				db.close();
			return false;
		}
	}

	/**
	 * Open the Karaoke Database, read-only or read-write.
	 *
	 * @return true if the database was opened
	 * @throws SQLException
	 *             if the database could not be opened
	 */
	public boolean open(boolean readonly) throws SQLException {
		// Replaces mDB with a new connection without closing any earlier one.
		// NO_LOCALIZED_COLLATORS skips the locale collation setup. Callers open read-write for
		// updateFavoriteSong to work.
		if (readonly) {
			mDB = SQLiteDatabase.openDatabase(desdbPath, DATABASE_KEY, null,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} else {
			mDB = SQLiteDatabase.openDatabase(desdbPath, DATABASE_KEY, null,
					SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}

		Log.d(TAG, "DB opened");

		return mDB != null;
	}

	/**
	 * Closes mDB but leaves the reference set, so later null checks in the query methods will not
	 * reopen it.
	 */
	public void close() {
		if(mDB != null) {
			mDB.close();
		}
	}

	/**
	 * Requests that a running copyToEncryptedDB stop. The copy resets the flag on its next start.
	 */
	public static void stopCopingDB() {
		stopCopingDB = true;
	}

	/**
	 * Copies every tbl_songs row from the plain database at srcPath into the keyed database at
	 * desdbPath, creating its tables first. Returns false if opening or querying throws, or if a
	 * stop was requested. A failed row only logs and the loop goes on.
	 */
	public boolean copyToEncryptedDB(String srcPath) {
		boolean result = true;
		stopCopingDB = false;
		SQLiteDatabase srcDB = null;
		SQLiteDatabase desDB = null;

		try {
			// The source is opened read-only with an empty key, so it is read as a plain file.
			srcDB = SQLiteDatabase.openDatabase(srcPath, "",
					null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			desDB = SQLiteDatabase.openOrCreateDatabase(desdbPath, DATABASE_KEY, null);

			// -- Copy tbl_songs
			String[] fields = new String[]{FIELD_CODE, FIELD_TITLE, FIELD_TITLE_UNMARK,
					FIELD_TITLE_SHORT, FIELD_LYRICS, FIELD_LYRICS_UNMARK, FIELD_LYRICS_SHORT,
					FIELD_WRITER, FIELD_WRITER_UNMARK, FIELD_WRITER_SHORT, FIELD_SINGER,
					FIELD_SINGER_UNMARK, FIELD_SINGER_SHORT, FIELD_GENRE, FIELD_GENRE_UNMARK,
					FIELD_GENRE_SHORT, FIELD_VOL, FIELD_URL, FIELD_RATE, FIELD_LIKE_YN,
					FIELD_STATUS, FIELD_LAST_UPDATE_DATE};

			String[] fieldsafter = new String[]{FIELD_CODE};

			// The column order of fields fixes the indexes used below: 0 is code, 16 is vol, 19 is
			// like_yn, 20 is status and 21 is last_update_date.
			Cursor c = srcDB.query(TABLE_SONGS, fields, null, null, null, null, null);

			// Create table
			createSongsTable(desDB);
			// These run after the source query but before any insert. If the tables already exist,
			// they do nothing and the rows are merged into them.
			createVersionTable(desDB);

			int count = c.getCount();
			Log.i(TAG, "normalDB count: " + count);
			c.moveToFirst();
			// The loop counts rows down instead of checking the cursor position. It also checks
			// the stop flag before each row, so a stop leaves the rows copied so far in place.
			while (count > 0 && !stopCopingDB) {
				try {
					ContentValues cv = new ContentValues();

					cv.put(FIELD_CODE, c.getString(0));
					cv.put(FIELD_TITLE, c.getString(1));
					cv.put(FIELD_TITLE_UNMARK, c.getString(2));
					cv.put(FIELD_TITLE_SHORT, c.getString(3));
					cv.put(FIELD_LYRICS, c.getString(4));
					cv.put(FIELD_LYRICS_UNMARK, c.getString(5));
					cv.put(FIELD_LYRICS_SHORT, c.getString(6));
					cv.put(FIELD_WRITER, c.getString(7));
					cv.put(FIELD_WRITER_UNMARK, c.getString(8));
					cv.put(FIELD_WRITER_SHORT, c.getString(9));
					cv.put(FIELD_SINGER, c.getString(10));
					cv.put(FIELD_SINGER_UNMARK, c.getString(11));
					cv.put(FIELD_SINGER_SHORT, c.getString(12));
					cv.put(FIELD_GENRE, c.getString(13));
					cv.put(FIELD_GENRE_UNMARK, c.getString(14));
					cv.put(FIELD_GENRE_SHORT, c.getString(15));

					// pad single-digit volumes with a leading zero
					String newVol = c.getString(16);
					int len = newVol.length();
					if (len == 1)
						newVol = "0" + newVol;

					cv.put(FIELD_VOL, newVol);
					cv.put(FIELD_URL, c.getString(17));
					cv.put(FIELD_RATE, c.getString(18));

					cv.put(FIELD_STATUS, c.getString(20));
					cv.put(FIELD_LAST_UPDATE_DATE, c.getString(21));

					// -- check old song codes
					String whereString = FIELD_CODE + "=?";
					String[] whereArgs = new String[]{c.getString(0)};
					// Looks up the code in the target to decide between insert and update. An
					// update keeps the user's existing like_yn, since cv holds no like_yn on that
					// path.
					Cursor d = desDB.query(TABLE_SONGS, fieldsafter, whereString, whereArgs, null, null, null);
					try {
						if (d.getCount() <= 0) {
							// like_yn is only taken over for new songs
							cv.put(FIELD_LIKE_YN, c.getString(19));

							desDB.insert(TABLE_SONGS, null, cv);
						} else {
							// song existed
							desDB.update(TABLE_SONGS, cv, whereString, whereArgs);
							Log.i(TAG, "Updated " + c.getString(0) + " url: " + c.getString(17));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Closed on both the insert and the update path, so each row's lookup cursor
					// is released before the next row.
					d.close();
				} catch (SQLiteException e) {
					Log.i(TAG, "Exception: " + e.toString());
				}

				c.moveToNext();
				count--;
			}
			c.close();

		} catch (SQLiteException e) {
			Log.d(TAG, "copyToEncryptedDB exception: " + e.toString());
			result = false;
		}
		if (srcDB != null)
			srcDB.close();
		if (desDB != null)
			desDB.close();

		// A stop request makes the result false even when no exception happened, so the caller can
		// tell a partial copy from a full one.
		if (stopCopingDB) {
			result = false;
		}

		return result;
	}

	/**
	 * Filled by buildSQLQueryConditionString with the genre and vol OR-clauses on their own, so
	 * getSongList can add them to its prefix SELECT. The method's parameters of the same names
	 * hide these fields, so inside it only the this. form reaches them.
	 */
	String genreOption = "";
	String volOption = "";

	/**
	 * Receives a keyword that is already unmarked and quote-doubled. Selected search options give
	 * OR-ed parts. The code and title parts leave out prefix matches, because getSongList lists
	 * those separately. Genre, vol and favorite filters are then AND-ed on. starIndex and limit do
	 * not enter the condition.
	 */
	private String buildSQLQueryConditionString(String keyword,
			ArrayList<OptionObject> searchOption, ArrayList<OptionObject> genreOption,
			ArrayList<OptionObject> volOption, BaseActivity.SCREEN_MODE mode, int starIndex,
			int limit) {
		// -- by title_unmark
		bHasSearchTitle = false;
		bHasSearchCode = false;
		String condition = "";
		this.genreOption = "";
		this.volOption = "";

		// With an empty keyword, only the genre, vol and favorite filters can make up the
		// condition. An empty result means no filter at all.
		if (keyword.length() > 0) {
			if (searchOption != null) {
				condition = "";
				for (int i = 0; i < searchOption.size(); i++) {
					OptionObject op = searchOption.get(i);
					if (op.selected == true) {
						if (condition.length() > 0) {
							condition += " or ";
						}
						// The code option counts only for a numeric keyword. For "12", it matches
						// codes containing 12 but not starting with 12.
						if (op.key.equalsIgnoreCase(SearchOptionsDialog.OPTION_SEARCH_CODE)
								&& Utils.isNumeric(keyword)) {
							condition += "(code like '%" + keyword + "%')";
							condition += " AND code NOT IN (SELECT code FROM "
									+ TABLE_SONGS + " WHERE (code like '" + keyword + "%'))";
							bHasSearchCode = true;
						} else if (op.key
								.equalsIgnoreCase(SearchOptionsDialog.OPTION_SEARCH_TITLE)) {
							condition += "(title_unmark like '%" + keyword
									+ "%' or title_short like '%" + keyword + "%')";
							// Titles whose unmarked or short form starts with the keyword are left
							// out here, so only matches further inside the title remain.
							condition += " AND title_unmark NOT IN (SELECT title_unmark FROM "
									+ TABLE_SONGS + " WHERE  (title_unmark like '" + keyword
									+ "%' or title_short like '" + keyword + "%'))";
							bHasSearchTitle = true;
						} else if (op.key
								.equalsIgnoreCase(SearchOptionsDialog.OPTION_SEARCH_WRITER)) {
							condition += "writer_short like '%" + keyword
									+ "%' or writer_unmark like '%" + keyword + "%'";
						} else if (op.key
								.equalsIgnoreCase(SearchOptionsDialog.OPTION_SEARCH_LYRIC)) {
							condition += "lyrics_unmark like '%" + keyword + "%'";
						}
					}
				}
			}
			// If nothing was selected, or only code was selected with a non-numeric keyword, title
			// search is the fallback. A numeric keyword also matches codes here.
			if (condition.length() == 0) {
				bHasSearchTitle = true;
				if (Utils.isNumeric(keyword)) {
					condition += "(code like '%" + keyword + "%') or (title_unmark like '%"
							+ keyword + "%')";
					condition += " AND title_unmark NOT IN (SELECT title_unmark FROM " + TABLE_SONGS
							+ " WHERE  title_unmark like '" + keyword
							+ "%' or title_short like '" + keyword + "%')";
				} else {
					condition += "(title_unmark like '%" + keyword + "%')";
					condition += " AND title_unmark NOT IN (SELECT title_unmark FROM " + TABLE_SONGS
							+ " WHERE  title_unmark like '" + keyword
							+ "%' or title_short like '" + keyword + "%')";
				}
			}
		}
		// -- find in genre option
		if (genreOption != null && genreOption.size() > 0) {
			// Element 0 is the "all" entry that getGenreOptionList adds. When it is selected, no
			// genre filter applies, and the loop starts at 1 to skip it. Selected keys "Pop" and
			// "Rock" give "((genre like '%Pop%') AND genre <> '') or ((genre like '%Rock%') AND
			// genre <> '')".
			if (genreOption.get(0).selected == false) {
				for (int i = 1; i < genreOption.size(); i++) {
					OptionObject op = genreOption.get(i);
					if (op.selected == true && op.key.length() > 0) {
						if (this.genreOption.length() > 0) {
							this.genreOption += " or ";
						}
						this.genreOption += "((genre like '%" + op.key.replace("'", "''")
								+ "%') AND genre <> '')";
					}
				}
			}
		}
		// -- find in vol option
		if (volOption != null && volOption.size() > 0) {
			if (volOption.get(0).selected == false) {
				for (int i = 1; i < volOption.size(); i++) {
					OptionObject op = volOption.get(i);
					if (op.selected == true && op.key.length() > 0) {
						if (this.volOption.length() > 0) {
							this.volOption += " or ";
						}
						this.volOption += "vol like '%" + op.key.replace("'", "''") + "%'";
					}
				}
			}
		}
		// Each filter is wrapped in its own parentheses before AND-ing, so the OR-ed parts inside
		// stay grouped.
		if (this.genreOption.length() > 0) {
			if (condition.length() > 0) {
				condition = "(" + condition + ") AND (" + this.genreOption + ")";
			} else {
				condition = this.genreOption;
			}
		}
		if (this.volOption.length() > 0) {
			if (condition.length() > 0) {
				condition = "(" + condition + ") AND (" + this.volOption + ")";
			} else {
				condition = this.volOption;
			}
		}
		// The favorite list mode limits the results to liked songs, either alone or on top of the
		// other filters.
		if (mode == BaseActivity.SCREEN_MODE.SCREEN_FAVORITE_SONG_LIST) {
			if (condition.length() > 0) {
				condition = "(" + condition + ") AND (like_yn = 'Y')";
			} else {
				condition = "like_yn = 'Y'";
			}
		}
		return condition;
	}

	/**
	 * get song object
	 *
	 * @param keyword
	 *            text keyword search
	 * @param searchOption
	 *            array option by text search
	 * @param genreOption
	 *            array option by genre
	 * @return ArrayList of song object
	 */
	public ArrayList<SongObject> getSongList(String keyword, ArrayList<OptionObject> searchOption,
			ArrayList<OptionObject> genreOption, ArrayList<OptionObject> volOption, BaseActivity.SCREEN_MODE mode,
			int starIndex, int limit) {
		// Returns the songs for one page of results. If the query throws, it returns whatever was
		// collected before that, possibly an empty list, and never null.
		ArrayList<SongObject> mArySongs = new ArrayList<SongObject>();

		try {
			if(mDB == null) {
				open(true);
			}
			// quotes are doubled so the keyword stays inside the SQL string literals
			String ktitle = Utils.getUnmarkAddress(keyword).replace("'", "''");

			String[] fields = new String[]{FIELD_CODE, FIELD_TITLE, FIELD_TITLE_UNMARK,
					FIELD_TITLE_SHORT, FIELD_LYRICS, FIELD_LYRICS_UNMARK, FIELD_LYRICS_SHORT,
					FIELD_WRITER, FIELD_WRITER_UNMARK, FIELD_WRITER_SHORT, FIELD_SINGER,
					FIELD_SINGER_UNMARK, FIELD_SINGER_SHORT, FIELD_GENRE, FIELD_GENRE_UNMARK,
					FIELD_GENRE_SHORT, FIELD_VOL, FIELD_URL, FIELD_RATE, FIELD_LIKE_YN,
					FIELD_STATUS, FIELD_LAST_UPDATE_DATE};

			Cursor c = null;
			String condition = buildSQLQueryConditionString(ktitle, searchOption, genreOption,
					volOption, mode, starIndex, limit);
			// Prefix matches come from the first SELECT, with the same genre, vol and favorite
			// filters as the condition. The second SELECT leaves out every code that the first
			// one lists, so UNION ALL lists each song once, with prefix hits ahead of substring
			// hits. For a keyword "12", code "1234" comes from the first part and "5120" from the
			// second.
			if (bHasSearchCode) {
				// prefix matches first, then the remaining matches. With the title option on too,
				// a title that starts with the keyword is a prefix match as well, since the
				// condition leaves such titles out.
				String prefix = "(code like '" + ktitle + "%')";
				String[] args = null;
				if (bHasSearchTitle) {
					// The prefix text is used twice in the query, and each copy has two
					// placeholders. That is why args holds four copies of the unmarked keyword
					// plus "%".
					prefix = "(" + prefix + " or title_unmark like ? or title_short like ?)";
					String start = Utils.getUnmarkAddress(keyword) + "%";
					args = new String[]{start, start, start, start};
				}
				String query = "SELECT * FROM " + TABLE_SONGS + " WHERE " + prefix + " ";
				if (this.genreOption.length() > 0) {
					query += " AND (" + this.genreOption + ") ";
				}
				if (this.volOption.length() > 0) {
					query += " AND (" + this.volOption + ") ";
				}
				if (mode == BaseActivity.SCREEN_MODE.SCREEN_FAVORITE_SONG_LIST) {
					query += " AND (like_yn = 'Y') ";
				}
				query += "UNION ALL SELECT * FROM " + TABLE_SONGS + " WHERE (" + condition
						+ ") AND code NOT IN (SELECT code FROM " + TABLE_SONGS + " WHERE " + prefix + ")";
				// With limit above 0, starIndex and limit give SQLite's offset form. starIndex 20
				// and limit 20 return result rows 21 to 40 of the union.
				if (limit > 0) {
					query += " limit " + starIndex + ", " + limit;
				}
				c = mDB.rawQuery(query, args);
			} else if (bHasSearchTitle) {
				// The title prefix is also left out of the second SELECT by code, so a song that
				// matches both ways appears only once.
				String prefix = "(title_unmark like '" + ktitle + "%' or title_short like '" + ktitle
						+ "%')";
				String query = "SELECT * FROM " + TABLE_SONGS + " WHERE " + prefix + " ";
				if (this.genreOption.length() > 0) {
					query += " AND (" + this.genreOption + ") ";
				}
				if (this.volOption.length() > 0) {
					query += " AND (" + this.volOption + ") ";
				}
				if (mode == BaseActivity.SCREEN_MODE.SCREEN_FAVORITE_SONG_LIST) {
					query += " AND (like_yn = 'Y') ";
				}
				query += "UNION ALL SELECT * FROM " + TABLE_SONGS + " WHERE (" + condition
						+ ") AND code NOT IN (SELECT code FROM " + TABLE_SONGS + " WHERE " + prefix + ")";
				if (limit > 0) {
					query += " limit " + starIndex + ", " + limit;
				}
				c = mDB.rawQuery(query, null);
			} else {
				// With neither flag set, for example a writer-only or lyrics-only search, or an
				// empty keyword, this is a single query sorted by title_unmark.
				c = mDB.query(TABLE_SONGS, fields, condition, null, null, null,
						FIELD_TITLE_UNMARK + " ASC", (limit > 0 ? starIndex + ", " + limit : ""));
			}

			// Each row's columns are looked up by name, because the UNION queries use SELECT * and
			// not the fields order.
			int count = c.getCount();
			c.moveToFirst();
			while (count > 0) {
				SongObject stObj = new SongObject();
				stObj.code = c.getString(c.getColumnIndex(FIELD_CODE));
				stObj.title = c.getString(c.getColumnIndex(FIELD_TITLE));
				stObj.lyric = c.getString(c.getColumnIndex(FIELD_LYRICS));
				stObj.like = c.getString(c.getColumnIndex(FIELD_LIKE_YN)).equalsIgnoreCase("Y");
				stObj.writer = c.getString(c.getColumnIndex(FIELD_WRITER));
				stObj.singer = c.getString(c.getColumnIndex(FIELD_SINGER));
				stObj.vol = c.getString(c.getColumnIndex(FIELD_VOL));
				stObj.url = c.getString(c.getColumnIndex(FIELD_URL));
				stObj.genre = c.getString(c.getColumnIndex(FIELD_GENRE));

				c.moveToNext();
				mArySongs.add(stObj);
				count--;
				// Stops at limit rows even if the cursor holds more.
				if (limit > 0 && mArySongs.size() >= limit) {
					break;
				}
			}
			c.close();
		} catch (Exception ex) {
			Log.d(TAG, "getSongList exception: " + ex.toString());
		}

		return mArySongs;
	}

	/**
	 * Builds the genre choices: an unselected "all" entry at index 0, then each distinct non-empty
	 * genre in ascending order. It returns null if opening the database throws before the list is
	 * created.
	 */
	public ArrayList<OptionObject> getGenreOptionList() {
		ArrayList<OptionObject> mArrOptions = null;

		try {
			if(mDB == null) {
				open(true);
			}
			mArrOptions = new ArrayList<OptionObject>();

			// -- first item
			OptionObject op = new OptionObject();
			op.selected = false;
			op.name = mContext.getText(R.string.contents_all).toString();
			op.key = "AllGenre";
			op.index = 0;
			mArrOptions.add(op);

			String[] fields = new String[]{FIELD_GENRE};
			// true asks for DISTINCT, so each genre appears once whatever the number of songs.
			Cursor c = mDB.query(true, TABLE_SONGS, fields, null, null, null, null, FIELD_GENRE
					+ " ASC", null);

			int count = c.getCount();
			c.moveToFirst();

			while (count > 0) {
				op = new OptionObject();
				op.selected = false;
				// index counts down from the row count. With three genres, they get 3, 2 and 1 in
				// list order.
				op.index = count;
				op.name = c.getString(c.getColumnIndex(FIELD_GENRE));
				op.key = c.getString(c.getColumnIndex(FIELD_GENRE));

				c.moveToNext();

				// An empty genre string is left out of the list but still counted in count, so the
				// indexes of the entries kept do not change.
				if (op.name.length() > 0) {
					mArrOptions.add(op);
				} else {
					Log.w(TAG, "Genre is empty");
				}
				count--;
			}
			c.close();
		} catch (Exception ex) {
			Log.d(TAG, "getGenreOptionList exception: " + ex.toString());
		}

		return mArrOptions;
	}

	/**
	 * Works like getGenreOptionList over distinct vol values, shown as "Vol " plus the value with
	 * the newest first. Its "AllVol" entry at index 0 is the one buildSQLQueryConditionString
	 * skips.
	 */
	public ArrayList<OptionObject> getVolOptionList() {
		ArrayList<OptionObject> mArrOptions = null;

		try {
			if(mDB == null) {
				open(true);
			}
			mArrOptions = new ArrayList<OptionObject>();

			// -- first item
			OptionObject op = new OptionObject();
			op.selected = false;
			op.name = mContext.getText(R.string.contents_all).toString();
			op.key = "AllVol";
			op.index = 0;
			mArrOptions.add(op);

			String[] fields = new String[]{FIELD_VOL};
			// Descending text order works on vol values because copyToEncryptedDB pads single
			// digits. "05" then sorts below "10", where "5" would sort above it.
			Cursor c = mDB.query(true, TABLE_SONGS, fields, null, null, null, null, FIELD_VOL
					+ " DESC", null);

			int count = c.getCount();
			c.moveToFirst();

			while (count > 0) {
				op = new OptionObject();
				op.selected = false;
				op.index = count;
				op.name = "Vol " + c.getString(c.getColumnIndex(FIELD_VOL));
				op.key = c.getString(c.getColumnIndex(FIELD_VOL));

				c.moveToNext();

				if (op.name.length() > 0) {
					mArrOptions.add(op);
				} else {
					Log.w(TAG, "Vol is empty");
				}
				count--;
			}
			c.close();
		} catch (Exception ex) {
			Log.d(TAG, "getVolOptionList exception: " + ex.toString());
		}

		return mArrOptions;
	}

	/**
	 * get a option for search
	 *
	 * @return ArrayList<OptionObject> search options
	 */
	public ArrayList<OptionObject> getSearchOptionList() {
		// Code and title start selected, so a default search takes the bHasSearchCode path in
		// getSongList for a numeric keyword.
		ArrayList<OptionObject> mArrOptions = new ArrayList<OptionObject>();

		// -- first item
		OptionObject op = new OptionObject();
		op.selected = false;
		op.name = SearchOptionsDialog.OPTION_ALL;
		op.key = "AllSearch";
		op.index = 1;
		mArrOptions.add(op);

		op = new OptionObject();
		op.selected = true;
		op.name = SearchOptionsDialog.OPTION_SEARCH_CODE;
		op.key = SearchOptionsDialog.OPTION_SEARCH_CODE;
		op.index = 1;
		mArrOptions.add(op);

		op = new OptionObject();
		op.selected = true;
		op.name = SearchOptionsDialog.OPTION_SEARCH_TITLE;
		op.key = SearchOptionsDialog.OPTION_SEARCH_TITLE;
		op.index = 1;
		mArrOptions.add(op);

		op = new OptionObject();
		op.selected = false;
		op.name = SearchOptionsDialog.OPTION_SEARCH_WRITER;
		op.key = SearchOptionsDialog.OPTION_SEARCH_WRITER;
		op.index = 1;
		mArrOptions.add(op);

		op = new OptionObject();
		op.selected = false;
		op.name = SearchOptionsDialog.OPTION_SEARCH_LYRIC;
		op.key = SearchOptionsDialog.OPTION_SEARCH_LYRIC;
		op.index = 1;
		mArrOptions.add(op);

		return mArrOptions;
	}

	/**
	 * update favorite a song by song code
	 *
	 * @param key
	 *            song's code
	 */
	public void updateFavoriteSong(String key, boolean like) {
		// Uses mDB as it is and never opens it. It needs the read-write connection from the
		// constructor, and a read-only or null mDB only leads to a printed exception.
		try {
			if (key != null && key.length() > 0) {
				ContentValues values = new ContentValues();
				values.put(FIELD_LIKE_YN, like ? "Y" : "N");
				if (!"TV_GETLIKE_SONG".equals(key)) // Skip update for key "TV_GETLIKE_SONG"
					mDB.update(TABLE_SONGS, values, FIELD_CODE + "=?", new String[]{key});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Its create and upgrade hooks are empty. Schema creation and rebuilding are done by the outer
	 * class instead.
	 */
	private static class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			Log.d("DbHeplper", "Db path: " + name);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	}
}
