/*
 * Gathers app-wide settings in one place: the server and page addresses, database file names and
 * location, folders on external storage, and search tuning values.
 */
package com.brinotra.ariranglist.android.util;

public class Constants {
	public static final String DEFAULT_SERVER_URL = "https://list.server.example:8080/gateway/client-gate";
	public static final String DATABASE_NAME = "klist.db";
	public static final String ENCRYPTED_DATABASE_NAME = "klist.dat";
	/**
	 * This field and the next three are not final, so any code may change them at runtime, and
	 * every reader sees that shared value.
	 */
	public static String DATABASE_PATH = "/data/data/com.brinotra.ariranglist.android/files/db";
	public static boolean ENCRYPTED_FILE = true;
	public static boolean CONVERT_ASSETS_SRC_FILE_TO_ENCRYPTED_DATABASE = false;// TRUE to copy
	public static String DATABASE_VERSION = "";
	public static final String CRYPT_KEY = "YOUR_16_BYTE_KEY";
	public static final String REQUESTED_SONG_KEY = "SONG";
	public static final String DATA_FOLDER_PATH = "/sdcard/ariranglist/data";
	public static final int DELAYED_SEARCH_TIME = 1200;
	/**
	 * The result limit is stored as a String, so a caller that needs a number must parse it.
	 */
	public static final String DEFAULT_LITMIT_SEARCHED_SONGS_NUMBER = "20";
	public static final String CACHED_IMAGE_FOLDER_PATH = "/sdcard/ariranglist/cached/images";
	public static final String ABOUT_URL = "http://company.example/thongtin/index.html";
	public static final String AD_URL = "http://company.example/quangcao/index.html";
}
