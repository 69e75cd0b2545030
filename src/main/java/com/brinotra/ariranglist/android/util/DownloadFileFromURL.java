package com.brinotra.ariranglist.android.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Saves path[0] into DATA_FOLDER_PATH as path[1], or as "temp.dat" when there is no non-empty
 * second argument. Returns the saved path, or null on an error or a short read.
 */
public class DownloadFileFromURL extends AsyncTask<String, String, String> {

	private static final String TAG = DownloadFileFromURL.class.getSimpleName();
	private OnDownloadFileFromURLListener downloadFileFromURLListener = null;
	private String filePath = "";

	public DownloadFileFromURL(OnDownloadFileFromURLListener downloadFileFromURLListener) {
		this.downloadFileFromURLListener = downloadFileFromURLListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... path) {
		int count;
		try {
			URL url;
			String fileName = "temp.dat";
			if (path.length > 1 && path[1].length() > 0) {
				fileName = path[1];
			}
			url = new URL(path[0]); // path[0] là địa chỉ URL
			URLConnection conection = url.openConnection();
			Log.d(TAG, "Read timout: " + conection.getReadTimeout());
			conection.setReadTimeout(10000);/*
											 * Trở về 0 nếu không time out time nhưng kết nối có thể bị treo*
											 * 
											 * Câu lệnh này giúp xác định thời gian chờ khi đọc dữ liệu từ network. const: 10000ms ~ 10s
											 */
			// the timeout is set before connecting, so that it holds for the socket that reads
			conection.connect();
			// This is -1 when the server sends no length. The short-read check below then never
			// fires, since total is never below -1.
			int lenghtOfFile = conection.getContentLength();
			if (downloadFileFromURLListener != null) {
				downloadFileFromURLListener.onStart(fileName, lenghtOfFile);
			}
			InputStream input = new BufferedInputStream(conection.getInputStream(), 8192);

			File f = new File(Constants.DATA_FOLDER_PATH);
			if (!f.exists()) {
				f.mkdirs();
			}

			filePath = Constants.DATA_FOLDER_PATH + "/" + fileName;
			// Tạo file để lưu dữ liệu dưới dạng byte
			OutputStream output = new FileOutputStream(filePath);

			byte data[] = new byte[1024];
			long total = 0;

			while ((count = input.read(data)) != -1) {
				total = total + count;
				// Progress is the running byte count, e.g. 3072 after three full 1024-byte reads.
				// It travels as a string and is parsed back in onProgressUpdate.
				publishProgress("" + (int) total);
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();
			// A stream that ends before the announced length counts as a failure. The partial file
			// stays on disk and onPostExecute skips onFinish.
			if (total < lenghtOfFile) {
				Log.d(TAG, "Not finish donloading file: " + total + " lenghtOfFile: " + lenghtOfFile);
				if (downloadFileFromURLListener != null) {
					downloadFileFromURLListener.onCancel();
				}
				return null;
			}
			Log.d(TAG, "Finish donloading file");
			return filePath;
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
			if (downloadFileFromURLListener != null) {
				downloadFileFromURLListener.onCancel();
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		if (downloadFileFromURLListener != null) {
			downloadFileFromURLListener.onProgress(Integer.parseInt(progress[0]));
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// result is null when the download failed or ended short; onCancel has told the listener
		if (downloadFileFromURLListener != null && result != null) {
			// This passes the field rather than result; on success both hold the same path.
			downloadFileFromURLListener.onFinish(filePath);
		}
	}

	public interface OnDownloadFileFromURLListener {
		public abstract void onStart(String fileName, int totalSize);

		public abstract void onProgress(int progress);

		public abstract void onFinish(String filePath);

		public abstract void onCancel();
	}

}
