/*
 * Static helpers for an Android app. They cover reading streams into strings, writing files,
 * copying assets, building cache paths and deleting directories by file age. They also cover MD5
 * hashing, app and device identifiers, date reformatting, bitmap download and scaling, screen,
 * process and network checks, and Apsalar event logging with optional toasts. Most methods stand
 * alone, with a few chains: getTextFromAssets reads through convertStreamToString,
 * loadBitmapFromRemoteServer decodes the stream getStreamFromRemoteServer opens, and
 * copyFileOrDirFromAssets recurses and hands leaf files to copyFileFromAssests. log shows its text
 * via showToastText, which runs a ToastText on the UI thread. The only shared mutable state is the
 * static mToast, replaced on every toast.
 */
package com.brinotra.ariranglist.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.apsalar.sdk.Apsalar;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils {

	/**
	 * Log tag for the helpers that log under the class name; a few methods log under literal tags
	 * instead.
	 */
	private static final String TAG = Utils.class.getSimpleName();
	/**
	 * Most recent toast, reassigned by each ToastText.run on the UI thread.
	 */
	private static Toast mToast;
	
	/**
	 * Decodes the whole stream as UTF-8 in 1024-char chunks and closes the stream in the finally
	 * block, even when reading fails. A null stream yields an empty string rather than an
	 * exception.
	 */
	public static String convertStreamToString(java.io.InputStream is) throws IOException {
		if (is != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			return writer.toString();
		} else {
			return "";
		}
	}

	/**
	 * Uses the platform default charset, and readLine drops line terminators, so lines are joined
	 * with no separator: "a\nb" becomes "ab". On an IOException the text read so far is returned.
	 */
	public static String convertStreamToText(InputStream in) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Convenience overload that always creates missing parent directories.
	 */
	public static long writeToFile(String filename, InputStream data) throws IOException {
		return writeToFile(filename, data, true);
	}

	/**
	 * Copies the stream to the file in 32 KB blocks and returns the byte count. Both streams go
	 * through close in the finally block. Any failure inside the copy, including one from opening
	 * the output file, is rethrown as an IOException whose message carries the original exception
	 * text.
	 */
	public static long writeToFile(String filename, InputStream data, boolean createDirectories) throws IOException {
		long numWrittenBytes;
		if (filename == null)
			throw new IOException("FileUtils.WriteToFile" + ": filename is null");
		if (data == null)
			throw new IOException("FileUtils.WriteToFile" + ": InputStream is null");

		File outFile = new File(filename);
		if (outFile.exists()) {
			// (a) check if existing file is a directory
			if (outFile.isDirectory()) {
				throw new IOException("FileUtils.WriteToFile" + ": file '" + filename + "' is " + "directory");
			}
			// (b) check if file is writable
			else if (!outFile.canWrite()) {
				throw new IOException("FileUtils.WriteToFile" + ": file '" + filename + "' is " + "not writable");
			}
		}

		// create (parent) directories
		if (createDirectories && outFile.getParentFile() != null) {
			// The mkdirs result is not checked; if the directories still don't exist, the
			// FileOutputStream constructor fails and is reported through the catch below.
			outFile.getParentFile().mkdirs();
		}

		// init
		numWrittenBytes = 0;
		BufferedOutputStream outStream = null;

		try {
			outStream = new BufferedOutputStream(new FileOutputStream(outFile));
			byte[] buf = new byte[32768];
			int len;
			while ((len = data.read(buf)) != -1) {
				outStream.write(buf, 0, len);
				numWrittenBytes += len;
			}
		} catch (Exception e) {
			throw new IOException("FileUtils.WriteToFile failed, got: " + e.toString());
		} finally {
			close(data, outStream);
		}
		return numWrittenBytes;
	}

	/**
	 * close the output stream
	 */
	protected static void close(InputStream inStream, OutputStream outStream) throws IOException {

		if (outStream != null)
			outStream.close();
	}

	/**
	 * A zero-length file counts as absent, so a file left empty by an interrupted write is
	 * reported as missing.
	 */
	public static boolean checkFileExistent(String filePath) {
		File file = new File(filePath);
		if (file.exists() && file.length() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Builds the absolute path of a cached image under the external storage root, creating the
	 * cache folder first so callers can write to the returned path directly.
	 */
	public static String convertCachedImagePath(String aCachedImagePath) {
		// The folder path begins with "/sdcard", so this path is nested under the external storage
		// root, not equal to it.
		String pathFile = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constants.CACHED_IMAGE_FOLDER_PATH;
		File folderRoot = new File(pathFile);
		if (!folderRoot.exists())
			folderRoot.mkdirs();

		return pathFile + File.separator + aCachedImagePath;
	}
	
	/**
	 * Zero days means every file is deleted, regardless of age.
	 */
	public static boolean deleteDirectory(String path) {
		return deleteDirectory(new File(path), 0);
	}
	
	public static boolean deleteDirectory(String path, long days) {
		return deleteDirectory(new File(path), days);
	}
	
	/**
	 * Deletes files older than the given number of days, recursing into subdirectories, then tries
	 * to delete the directory itself. File.delete removes a directory only when it is empty, so
	 * the result is false whenever newer files survive. A path that doesn't exist returns false. A
	 * path whose listing is null, such as a plain file, returns true without deleting anything.
	 */
	public static boolean deleteDirectory(File path, long days) {
		if (path.exists()) {
			File[] files = path.listFiles();

			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i], days);
				} else {
					Date file = new Date(files[i].lastModified());
					Date currentDate = new Date();
					// days is a long, so the product is computed in long arithmetic. For 7 days
					// the cutoff is now minus 604,800,000 ms, and only files modified before that
					// are removed.
					Date deleteDate = new Date(currentDate.getTime() - days*24*60*60*1000);
					if(0 == days || deleteDate.getTime() > file.getTime()) {
						files[i].delete();
					}
				}
			}
		}
		return (path.delete());
	}

	/**
	 * The text is encoded with the platform default charset. BigInteger.toString(16) omits leading
	 * zeros, so a digest whose top nibble is zero gives 31 hex characters instead of 32.
	 */
	public static String getMd5Digest(String text) {
		MessageDigest md5 = null;
		String result = null;

		try {
			md5 = MessageDigest.getInstance("MD5");
			byte[] hash = md5.digest(text.getBytes());
			BigInteger bi = new BigInteger(1, hash);
			result = bi.toString(16);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		return result;
	}

	/**
	 * Linear scan of the running app processes for an exact process-name match; a null name
	 * short-circuits to false.
	 */
	public static boolean isNamedProcessRunning(Activity activity, String processName) {
		if (processName == null)
			return false;

		ActivityManager manager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		for (RunningAppProcessInfo process : processes) {
			if (processName.equals(process.processName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an empty string when the APK path doesn't contain the package name and no process
	 * with that name is running. Otherwise it returns "package.md5.icon", where md5 hashes the
	 * first block read from the APK. If the file can't be read, md5Str stays empty and the result
	 * looks like "package..icon".
	 */
	public static String getUniqueApp(Activity activity) {
		if (!activity.getApplicationInfo().publicSourceDir.contains(activity.getApplicationInfo().packageName)
				&& !isNamedProcessRunning(activity, activity.getApplicationInfo().packageName))
			return "";

		String appName = activity.getApplicationInfo().packageName;
		Log.i(activity.getClass().getSimpleName(), "getApplicationInfo app name:" + appName);
		Log.i(activity.getClass().getSimpleName(), "getApplicationInfo icon:" + activity.getApplicationInfo().icon);

		String theApp = "";
		MessageDigest md5 = null;
		String md5Str = "";
		try {
			Log.i(activity.getClass().getSimpleName(), "getApplicationInfo publicSourceDir:" + activity.getApplicationInfo().publicSourceDir);
			FileInputStream fs = new FileInputStream(activity.getApplicationInfo().publicSourceDir);
			byte[] data = new byte[1024];
			int read = fs.read(data);
			fs.close();
			if (read > 0) {
				md5 = MessageDigest.getInstance("MD5");
				// The digest covers the whole 1024-byte buffer, so when fewer bytes were read the
				// trailing zero bytes are part of the hash.
				byte[] hash = md5.digest(data);
				BigInteger bi = new BigInteger(1, hash);
				md5Str = bi.toString(16);
			}

		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i(activity.getClass().getSimpleName(), "getApplicationInfo md5:" + md5Str);

		theApp = activity.getApplicationInfo().packageName + "." + md5Str + "." + activity.getApplicationInfo().icon;

		return theApp;
	}

	public static boolean isSDCardPresent() {
		// Only MEDIA_MOUNTED counts; a read-only mount reports a different state and so returns
		// false.
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	public static float megabytesAvailable() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both factors are widened to long before multiplying, so large volumes don't overflow
		// int. For example, 4096-byte blocks × 1,048,576 blocks = 4,294,967,296 bytes, which
		// divides to 4096 MB.
		float megAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks() / 1048576f;
		return megAvailable;
	}

	/**
	 * Parses with the legacy Date(String) constructor and formats with the given pattern; any
	 * failure returns the input string unchanged.
	 */
	public static String ConvertDate(String dateStr, String dateFormat) {
		try {
			return new SimpleDateFormat(dateFormat).format(new Date(dateStr));
		} catch (Exception e) {
			e.printStackTrace();
			return dateStr;
		}
	}

	/**
	 * Reparses the text from one SimpleDateFormat pattern into another in the default locale;
	 * unparseable input comes back unchanged.
	 */
	public static String convertDate(String dateStr, String fromFormat, String toFromat) {

		try {
			Date date = new SimpleDateFormat(fromFormat).parse(dateStr);
			return new SimpleDateFormat(toFromat).format(date);
		} catch (Exception e) {
			e.printStackTrace();
			return dateStr;
		}
	}

	public static String convertDateToFull(String dateStr, String fromFormat) {
		try {
			Date date = new SimpleDateFormat(fromFormat).parse(dateStr);
			// getTimeInstance formats only the time of day, in FULL style for the default locale,
			// so the date part of the parsed value is not in the output.
			return DateFormat.getTimeInstance(DateFormat.FULL).format(date);
		} catch (Exception e) {
			e.printStackTrace();
			return dateStr;
		}
	}

	/**
	 * Scales the bitmap down so that its longer side is at most maxSize.
	 */
	public static final Bitmap resizeBitmap(Bitmap bitmap, int maxSize) {
	    // The longer side is clamped to maxSize and the other side scaled by the same ratio. For
	    // 1600×900 with maxSize 800, height becomes 900*800/1600 = 450 and width 800. Multiplying
	    // before dividing keeps the integer result accurate.
	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
	    int scaled = 0;
	    if (width > height)
	    {
	      if (width > maxSize) {
	        height = height * maxSize / width;
	        width = maxSize;
	        scaled = 1;
	      }
	    }
	    else
	    {
	      if (height > maxSize) {
	        width = width * maxSize / height;
	        height = maxSize;
	        scaled = 1;
	      }
	    }
	    Bitmap resultBitmap = bitmap;
	    // A bitmap already within bounds is returned as the same instance, not a copy.
	    if (scaled != 0) {
	      resultBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
	    }
	    return resultBitmap;
	  }
	
	/**
	 * Opens the URL content as a stream and decodes it. Malformed URLs and I/O errors are logged
	 * and yield null, and a stream that isn't a decodable image also gives null from decodeStream.
	 */
	public static final Bitmap getBitMapFromUrl(String src) {
	    try {
            URL aURL = new URL(src);
            InputStream is = (InputStream) aURL.getContent();
	        Bitmap b = BitmapFactory.decodeStream(is);
	        is.close();
	        return b;
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Any exception while decoding, including a null stream from the helper below, is logged and
	 * turned into a null bitmap.
	 */
	public static Bitmap loadBitmapFromRemoteServer(String url) 
	{
	  Bitmap bitmap;
      try {
          bitmap = BitmapFactory.decodeStream(getStreamFromRemoteServer(url));
      } catch (Exception e) {
          e.printStackTrace();
          bitmap = null;
      }
      return bitmap;
    }
	
	/**
	 * Returns the open response stream, which the caller must close. On a malformed URL, imageUrl
	 * is left null, so openConnection throws and the generic catch returns null.
	 */
	public static InputStream getStreamFromRemoteServer(String url) 
	{
		URL imageUrl;
        try {
            imageUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            imageUrl = null;
        }
		HttpURLConnection httpConn;
		try {
			httpConn = (HttpURLConnection) imageUrl.openConnection();
	        httpConn.setDoInput(true);
	        httpConn.connect();
	        return httpConn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
	          e.printStackTrace();
	    }
		return null;		
	}

	/**
	 * Wrapping the entity in BufferedHttpEntity reads the body into memory first, so the returned
	 * stream stays readable after the connection manager is shut down on the next line. On any
	 * failure, null is returned.
	 */
	public static InputStream getImageFromNetwork(String img) {
		InputStream content = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(new HttpGet(img));
			HttpEntity entity = response.getEntity();
			content = new BufferedHttpEntity(entity).getContent();
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return content;
	}

	/**
	 * Returns the manifest versionName, or an empty string if the package lookup fails.
	 */
	public static final String getAppVersion(Context ctx) {
		String aVersion = "";
		try {
			aVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return aVersion;
	}
	
	/**
	 * Combines ANDROID_ID with telephony identifiers into a UUID-shaped string, using fixed
	 * placeholder text for any value that is null or unavailable.
	 */
	public static final String createUID(Context context) {
        String androidId="androidId_Null";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception ex) {
            Log.e("AppConfig", ex.getMessage());
        }
        if (androidId==null) { androidId="androidId_Null"; }
        // devideId
        String tmDeviceId="DeviceId_Null";
        String tmSerialNumber="SerialNumber_NoSim";
        String strImsi="";
        try {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            tmDeviceId= tManager.getDeviceId();
	        tmSerialNumber = tManager.getSimSerialNumber();
	        strImsi = tManager.getSubscriberId();
        }   catch (Exception ex){
            Log.e("AppConfig", ex.getMessage());
        }
        if (tmDeviceId==null) { tmDeviceId="DeviceId_Null"; }
        if (tmSerialNumber==null) { tmSerialNumber="SerialNumber_NoSim"; }
        if (strImsi==null) { strImsi = "IMSI number null"; }
        // UID = [ANDROID_ID].hashCode() + ([DeviceID]+[SerialNumber]+[IMSI]).hashCode()
        
        Log.d(TAG, "UID androidId=" + androidId + ", tmDeviceId="+ tmDeviceId + ", tmSerialNumber="+tmSerialNumber + ", imsi="+strImsi);
        
        // The three hash codes are summed as longs and shifted into the high 32 bits, so the low
        // 32 bits of the least-significant half are always zero. The UUID text therefore always
        // ends in eight zeros.
        long tm_imsi =  ((long) tmDeviceId.hashCode() + (long)tmSerialNumber.hashCode() + (long) strImsi.hashCode()) << 32;
        String uid = new UUID((long) androidId.hashCode(), tm_imsi).toString();
        // A negative androidId hash sign-extends to a most-significant half starting with
        // 0xffffffff, so the string begins "ffffffff-"; that prefix is stripped. The 4-character
        // groups can't contain this pattern, so only the first group is ever removed.
        uid = uid.replace("ffffffff-", "");
        Log.d(TAG, "UID=" + uid);
        return uid;
    }
		
	public static final int convertDPtoPixel(Context context, float dp){
		 Resources r = context.getResources();
		 // Adding 0.5 before truncating rounds to the nearest pixel for positive values: 3 dp at
		 // density 1.5 gives 4.5 + 0.5 = 5 px.
		 return (int) (dp * r.getDisplayMetrics().density + 0.5f);
	}
	
	// Font Manager
	/**
	 * Set a font from the assets "fonts" folder to a TextView
	 */
	public static void setFont(Context context, TextView textView, String fontPath) {
		if (null != textView) {
			// A new Typeface is loaded from assets/fonts/ on every call; a null TextView is
			// ignored without touching the assets.
			Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontPath);
			textView.setTypeface(face);
		}
	}

	/*
	 * Kill current application
	 */
	public static void killApp(boolean exitSystem) {

		// true ends the VM with status 0 after enabling finalizers on exit; false kills this app's
		// own process by pid.
		if (exitSystem) {
			System.runFinalizersOnExit(true);
			System.exit(0);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	/**
	 * Reports true for any active network, without checking whether it is actually connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		return (cm.getActiveNetworkInfo() != null);
	}
	
	/**
	 * Checks the orientation of the screen
	 */
	public static boolean checkOrientation(Activity activity) {
		WindowManager w = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		// Widths under 1280 are locked to portrait, except exactly 800 wide in portrait, which
		// gets sensor rotation. Wider displays always get sensor rotation. For example, 800×1280
		// gets sensor and 480×800 gets portrait. The return value reflects the current dimensions:
		// 480×800 returns false.
		if (d.getWidth() < 1280) {
			if ((d.getWidth() == 800) && (d.getWidth() < d.getHeight())) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		return d.getWidth() > d.getHeight();
	}

	/**
	 * Runs the process check on an AsyncTask but immediately blocks on get(), so the calling
	 * thread waits for the result. Any exception, including interruption, returns false.
	 */
	public static boolean isForeground(Context context) {

		try {
			final AsyncTask<Context, Void, Boolean> checkTask = new AsyncTask<Context, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Context... params) {
					final Context context = params[0].getApplicationContext();
					return isAppOnForeground(context);
				}

				private boolean isAppOnForeground(Context context) {
					ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
					if (appProcesses == null) {
						return false;
					}
					final String packageName = context.getPackageName();
					for (RunningAppProcessInfo appProcess : appProcesses) {
						// Only a process whose name equals the package name and whose importance
						// is IMPORTANCE_FOREGROUND counts.
						if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
							return true;
						}
					}
					return false;
				}
			};
			return checkTask.execute(context).get();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	public static void simulateTouchEvent(View view, int actionCode) {
		// Dispatches a synthetic event at view coordinates (0,0) with an event time 100 ms after
		// its down time.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, actionCode, 0, 0, 0));
	}

	public static void copyFileOrDirFromAssets(Context context, String path, String saveDirPath) {

		AssetManager assetManager = context.getAssets();

		String assets[] = null;
		try {
			Log.i(TAG, "copyFileOrDir() " + path);
			assets = assetManager.list(path);
			// AssetManager.list returns an empty array for a file, so an empty listing is treated
			// as a leaf and copied into saveDirPath.
			if (assets.length == 0) {
				File file = new File(saveDirPath);
				if (!file.exists()) {
					file.mkdirs();
				}
				copyFileFromAssests(context, path, saveDirPath);
			} else {
				String fullPath = saveDirPath + "/" + path;
				Log.i(TAG, "path=" + fullPath);
				File dir = new File(fullPath);
				// Subtrees whose path starts with images2, sounds or webkit get no directory and
				// no recursion, so their contents are never copied. With path "" the children are
				// visited; a child named "sounds" is then listed but skipped.
				if (!dir.exists() && (!path.startsWith("images2") && !path.startsWith("sounds") && !path.startsWith("webkit")))
					if (!dir.mkdirs())
						Log.i(TAG, "could not create dir " + fullPath);
				for (int i = 0; i < assets.length; ++i) {
					String p;
					if (path.equals(""))
						p = "";
					else
						p = path + "/";

					if (!path.startsWith("images2") && !path.startsWith("sounds") && !path.startsWith("webkit"))
						copyFileOrDirFromAssets(context, p + assets[i], saveDirPath);
				}
			}
		} catch (IOException ex) {
			Log.e(TAG, "I/O Exception", ex);
		}

	}

	/**
	 * Copies one asset to saveDirPath plus its relative name in 1024-byte blocks. Any failure is
	 * logged and the method returns normally.
	 */
	public static void copyFileFromAssests(Context context, String filename, String saveDirPath) {
		AssetManager assetManager = context.getAssets();

		InputStream in = null;
		OutputStream out = null;
		String newFileName = null;
		try {
			Log.i(TAG, "copyFile() " + filename);
			in = assetManager.open(filename);
			// For example, "img/a.jpg" is written as saveDirPath/img/a with no extension.
			if (filename.endsWith(".jpg")) // the .jpg extension is stripped from the copy
				newFileName = saveDirPath + "/" + filename.substring(0, filename.length() - 4);
			else
				newFileName = saveDirPath + "/" + filename;
			out = new FileOutputStream(newFileName);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
		} catch (Exception e) {
			Log.e("Utils", "Exception in copyFile() of " + newFileName);
			Log.e("Utils", "Exception in copyFile() " + e.toString());
		}

	}

	public static String getTextFromAssets(Context context, String filename) {
		AssetManager assetManager = context.getAssets();

		InputStream in = null;
		String out = "";
		try {
			Log.i("tag", "getTextFromAsset() " + filename);
			in = assetManager.open(filename);

			// convertStreamToString already closes the stream. Any failure leaves the result as an
			// empty string.
			out = convertStreamToString(in);
			in.close();
			in = null;

		} catch (Exception e) {

			Log.e("tag", "Exception in getTextFromAsset() " + e.toString());
		}
		return out;
	}
	
	public static void showToastText(Activity activity, String text) {
		// Posting through runOnUiThread lets this be called from background threads.
		activity.runOnUiThread(new ToastText(activity, text));
	}
	
	public static void log(Activity activity, String evt, String text) {
		log(activity, evt, text, true);
	}
	
	/**
	 * Sends the text as the "text" attribute of an Apsalar event, optionally toasts it, and always
	 * writes it to logcat.
	 */
	public static void log(Activity activity, String evt, String text, boolean toast) {
		Apsalar.event(evt, "text", text);
		if (toast)
			Utils.showToastText(activity, text);
		Log.i(TAG, "log evt: " + evt + " text: " + text);
	}
	
	public static void startLog(Activity activity) {
		// Starts an Apsalar session for this activity and logs the device's ANDROID_ID.
		Apsalar.startSession(activity, "YOUR_APSALAR_API_KEY", "YOUR_APSALAR_SECRET");
		String os_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.i(TAG, "startLog UID: " + os_id);
	}
	
	public static void stopLog() {
		Apsalar.endSession();
		Log.i(TAG, "stopLog");
	}
	
	public static boolean isNumeric(String str)  
	{  
	  try  
	  {  
	    // Anything Double.parseDouble accepts counts as numeric, including "1e3", "NaN" and
	    // "Infinity"; a null argument raises NullPointerException, which is not caught here.
	    Double.parseDouble(str);  
	  }  
	  catch(NumberFormatException nfe)  
	  {  
	    return false;  
	  }  
	  return true;  
	}
	
	/**
	 * Row 0 lists the plain replacement letters; row i (1 to 14) holds the marked characters that
	 * map to row 0's character at index i-1. Row 1 maps to 'a', row 2 to 'A', and row 12 ("đ") to
	 * 'd'.
	 */
	private static String[] VietnameseSigns = new String[] {
        "aAeEoOuUiIdDyY",             
        "áàạảãâấầậẩẫăắằặẳẵ",             
        "ÁÀẠẢÃÂẤẦẬẨẪĂẮẰẶẲẴ",
        "éèẹẻẽêếềệểễ",             
        "ÉÈẸẺẼÊẾỀỆỂỄ",
        "óòọỏõôốồộổỗơớờợởỡ",             
        "ÓÒỌỎÕÔỐỒỘỔỖƠỚỜỢỞỠ",
        "úùụủũưứừựửữ",             
        "ÚÙỤỦŨƯỨỪỰỬỮ",             
        "íìịỉĩ",
        "ÍÌỊỈĨ",             
        "đ",             
        "Đ",             
        "ýỳỵỷỹ",             
        "ÝỲỴỶỸ"

    };
	
	/**
	 * Replaces each marked character with its plain letter by walking every row of the table, so
	 * "Đà" becomes "Da". Characters not in the table are left as they are.
	 */
	public static String getUnmarkAddress(String inString) {
        String Result = inString;
        
        for (int i = 1; i <= VietnameseSigns.length - 1; i++) {                  
            for (int j = 0; j <= VietnameseSigns[i].length() - 1; j++) { 
                   Result = Result.replace(VietnameseSigns[i].charAt(j), VietnameseSigns[0].charAt(i - 1));             
            } 
       } 
        
       return Result;

   }
	
	public static boolean isUserDefined() {
		// Always returns true; nothing is computed.
		return true;
	}
	
	/**
	 * Runnable that creates and shows a short toast, meant to run on the UI thread via
	 * showToastText.
	 */
	public static class ToastText implements Runnable {
	
		Activity activity;
		String text;
		public ToastText(Activity act, String text) {
			this.activity = act;
			this.text = text;
		}
		
		@Override
		public void run() {
			// Replaces the shared mToast reference; a toast already showing is not cancelled.
			mToast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
			mToast.show();
		}
	}
	
}
