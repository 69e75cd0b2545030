/*
 * Copies files from the app's asset bundle into a folder on the file system and skips any file
 * that already exists there. transferSpecFileToPrivateFS copies one asset named at the top level.
 * transferFileToPrivateFS also creates a single level of subfolder taken from the asset path.
 * prepareVideo lists an asset folder and passes each entry to transferFileToPrivateFS, and both
 * transfer methods hand their streams to copy, which moves the bytes.
 */
package com.brinotra.ariranglist.android.util;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IO {
	public static void transferSpecFileToPrivateFS(File folderPrivateFS, String folderAssetName, Resources res) throws IOException {
		AssetManager as = res.getAssets();

		// mkdir creates only the last path level, so if a parent is missing the folder stays
		// absent, and the exists check below then logs instead of copying.
		if (!folderPrivateFS.exists()) {
			folderPrivateFS.mkdir();
		}
		if (folderPrivateFS.exists()) {
			File file = new File(folderPrivateFS, folderAssetName);
			if (!file.exists()) {
				copy(as.open(folderAssetName), new FileOutputStream(file));
				Log.d("IO", "Copied to private FS: " + file.getAbsolutePath());
			} else {
				Log.d("IO", "Copied to private FS already: " + file.getAbsolutePath());
			}
		} else {
			Log.d("IO", "Not exist: " + folderPrivateFS.getAbsolutePath());
		}
	}

	public static void transferFileToPrivateFS(File folderPrivateFS, String folderAssetName, Resources res) throws IOException {
		AssetManager as = res.getAssets();

		if (!folderPrivateFS.exists()) {
			folderPrivateFS.mkdir();
		}
		// create sub-directory if necessary
		int idx = folderAssetName.lastIndexOf("\\");
		// A backslash is searched for first, and a forward slash only when the name has none; for
		// example, "media/a.mp4" gives idx 5 and the subfolder "media".
		if (idx == -1) {
			idx = folderAssetName.lastIndexOf("/");
		}
		// idx > 0 also skips a separator at index 0; mkdir creates only that one folder, so a
		// deeper path needs its parents to exist already.
		if (idx > 0) {
			String folderName = folderAssetName.substring(0, idx);
			File subFolder = new File(folderPrivateFS, folderName);
			if (!subFolder.exists()) {
				subFolder.mkdir();
			}
		}
		if (folderPrivateFS.exists()) {
			File file = new File(folderPrivateFS, folderAssetName);
			// An existing file is never overwritten, so an asset changed under the same name is
			// not copied again.
			if (!file.exists()) {
				copy(as.open(folderAssetName), new FileOutputStream(file));
				Log.d("IO", "Copied to private FS: " + file.getAbsolutePath());
			}
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {

		// 0xFFFF gives a 65535-byte buffer, so a large asset is moved in chunks of at most that
		// size.
		byte[] buffer = new byte[0xFFFF];
		for (int len; (len = in.read(buffer)) != -1;)
			out.write(buffer, 0, len);
		in.close();
		out.close();

	}

	public static void prepareVideo(File mediaFolderPrivateFS, String mediaName, Resources res) {
		AssetManager as = res.getAssets();
		String[] files;
		try {
			// An IOException from listing or copying ends the loop quietly; files copied before
			// the failure are kept.
			files = as.list(mediaName);
			for (int i = 0; i < files.length; i++) {
				transferFileToPrivateFS(mediaFolderPrivateFS, mediaName + "/" + files[i], res);
			}

		} catch (IOException e) {
		}
	}

}
