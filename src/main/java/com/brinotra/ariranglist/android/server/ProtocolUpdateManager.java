/*
 * Runs a chain of database updates: checkUpdate asks the server what is new, and each vol in the
 * reply is then downloaded, decrypted and copied into the app database, one vol at a time. The UI
 * thread, the downloader's listener and a copy thread share the instance fields.
 * protocolLastUpdate holds the reply and updateVolObjListIndex points past the vol last started.
 * After each copy the stored update preference is rewritten and startDownloadFile moves on to the
 * next vol, until the list ends or the user cancels; doneProgress then hides the dialog and clears
 * the data folder. The context must be an Activity, because every UI hop casts it.
 */
package com.brinotra.ariranglist.android.server;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.brinotra.ariranglist.android.BaseActivity;
import com.brinotra.ariranglist.android.PreferencesActivity;
import com.brinotra.ariranglist.android.R;
import com.brinotra.ariranglist.android.SongProgressDialog;
import com.brinotra.ariranglist.android.model.Protocol;
import com.brinotra.ariranglist.android.model.ProtocolUpdate;
import com.brinotra.ariranglist.android.model.ProtocolUpdateVol;
import com.brinotra.ariranglist.android.util.Constants;
import com.brinotra.ariranglist.android.util.DownloadFileFromURL;
import com.brinotra.ariranglist.android.util.SimpleCrypto;
import com.brinotra.ariranglist.android.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class ProtocolUpdateManager  {
	private static final String TAG = ProtocolUpdateManager.class.getSimpleName();
	protected Context context;
	/**
	 * Holds the server reply from the last checkUpdate. Its updateVolObjList is the queue that
	 * startDownloadFile walks through.
	 */
	public Protocol protocolLastUpdate = null;
	protected SongProgressDialog pDownloadFileProgressDialog = null;
	/**
	 * The listener's onStart sets this field and downloadFileName, and onCreateDialog reads both,
	 * so they always describe the file currently downloading.
	 */
	protected int downloadFileTotalSize = 0;
	protected String downloadFileName = "";
	/**
	 * Index of the next vol to start. While a vol is downloading, the index is already one past
	 * it, which is why onFinish reads index-1.
	 */
	protected int updateVolObjListIndex = 0;
	protected DownloadFileRunnable updateVolRunnable = null;
	
	public ProtocolUpdateManager(Context ac) {
		this.context = ac;
	}
	
	/**
	 * Only doneProgress sets this flag and nothing here clears it. After the first doneProgress,
	 * the copy thread therefore stops the chain instead of starting another vol.
	 */
	protected boolean doneUpdate = false;
	
	public boolean isDoneUpdate() {
		return doneUpdate;
	}

	/**
	 * Asks the server for the vols newer than the last update and downloads them, or tells the
	 * user that there is nothing new. Runs off the UI thread.
	 */
	public void checkUpdate() {
		// get last update
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// The preference holds the XML of the last applied update. An empty value makes
		// getLastUpdateDate use its default timestamp.
		String lastUpdateDate = ProtocolManager.getLastUpdateDate(sharedPreferences.getString(PreferencesActivity.KEY_UPDATE, ""));

		// This is a blocking network call, and the cast fails if the manager was built with a
		// context that is not an Activity.
		Protocol protocolUpdate = ProtocolManager.doUpdate((Activity) context, lastUpdateDate);

		protocolLastUpdate = protocolUpdate;

		// A null reply, from a network or parse failure, is handled the same way as a reply saying
		// there is nothing new.
		if (protocolUpdate != null && !ResponseCode.UPDATE_RES_NOTHING.equalsIgnoreCase(protocolUpdate.responseCode)) {
			// download file
			startDownloadFile();
		} else {
			// a toast needs a looper, so show it on the UI thread
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.msg_update_res_nothing, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	public void startDownloadFile() {
		// The chain ends through doneProgress when there is no reply, no list, or the index has
		// passed the last vol. For example, with 3 vols the first three calls start vols 0, 1 and
		// 2, and the fourth call ends the run.
		if(protocolLastUpdate!=null && 
				protocolLastUpdate.updateObj!=null && 
				protocolLastUpdate.updateObj.updateVolObjList!=null &&
				updateVolObjListIndex < protocolLastUpdate.updateObj.updateVolObjList.size()
				) {
			updateVolRunnable = new DownloadFileRunnable(protocolLastUpdate.updateObj.updateVolObjList.get(updateVolObjListIndex).url);
			((Activity) context).runOnUiThread(updateVolRunnable);			
			Log.d(TAG, "startDownloadFile updateVolObjListIndex: "+updateVolObjListIndex);
			// The index is increased right after posting, before the download has actually
			// started. onFinish relies on this and uses index-1.
			updateVolObjListIndex++;
		}else{
			doneProgress();
		}
	}
	
	public final class DownloadFileRunnable implements Runnable {
		String url;
		DownloadFileFromURL downloader = null;
        public DownloadFileRunnable(String u) {
        	url = u;
        }

        public void run() {
        	int index = url.lastIndexOf("/");
        	// The file name is the text after the last slash; for example, a/b/vol12.dat gives
        	// vol12.dat. A URL whose last slash is at position 0, or that has no slash, gives an
        	// empty name.
        	String fileName = index>0 ? url.substring(index+1) : "";
        	
        	downloader = new DownloadFileFromURL(mDownloadFileFromURLListener);
			downloader.execute(url, fileName);
        }
        
        public void stop() {
        	// Must be called after run, because downloader is only assigned there.
        	downloader.cancel(true);
        }
        
    }
	
	/**
	 * Only progress_bar_type builds a dialog; any other id returns null. On first use the dialog
	 * is created, positioned and shown, otherwise the existing one is shown again. In both cases
	 * its message and maximum are then set from the current file.
	 */
	protected Dialog onCreateDialog(int id) {
    	
        switch (id) {
        case progress_bar_type: 
        	
            if(pDownloadFileProgressDialog==null) {            	            	
            	pDownloadFileProgressDialog = new SongProgressDialog(context);
            	pDownloadFileProgressDialog.updateVolRunnable = updateVolRunnable;
            	
            	WindowManager.LayoutParams wmlp = pDownloadFileProgressDialog.getWindow().getAttributes();
                
                // WINDOW POSITION
            	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            	DisplayMetrics metrics = new DisplayMetrics();
            	Display display = wm.getDefaultDisplay();
            	display.getMetrics(metrics);
            	int screenW = metrics.widthPixels;
            	int screenH = metrics.heightPixels;

            	DisplayMetrics dialogMetrics = new DisplayMetrics();
            	pDownloadFileProgressDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dialogMetrics);
            	// wmlp.width is the requested layout width here, not a measured size, so this x is
            	// only provisional. It is computed again after show, using display metrics read
            	// from the dialog's window.
            	wmlp.x = (screenW-wmlp.width) / 2;  // new position x
            	wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            	pDownloadFileProgressDialog.setCancelable(true);
                // Back key will dismiss the dialog!
                pDownloadFileProgressDialog.getWindow().setAttributes(wmlp);
            	Log.d(TAG, "New ProgressDialog x: "+wmlp.x+" y: "+wmlp.y+" w: "+wmlp.width+" w2: "+dialogMetrics.widthPixels+" h: "+wmlp.height+" h2: "+dialogMetrics.heightPixels+" screenW: "+screenW+" screenH: "+screenH);
            	pDownloadFileProgressDialog.show();
            	
            	pDownloadFileProgressDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dialogMetrics);
            	wmlp = pDownloadFileProgressDialog.getWindow().getAttributes();
            	wmlp.x  = (screenW - dialogMetrics.widthPixels) / 2;
            	
            	int delta = Utils.convertDPtoPixel(context, 140f);
            	// The vertical position is a fixed 140 dp, converted to pixels for this screen.
            	wmlp.y = delta;
                pDownloadFileProgressDialog.getWindow().setAttributes(wmlp);
            	Log.d(TAG, "New ProgressDialog 2 x: "+wmlp.x+" y: "+wmlp.y+" w: "+wmlp.width+" w2: "+dialogMetrics.widthPixels+" h: "+wmlp.height+" h2: "+dialogMetrics.heightPixels+" delta: "+delta);
            } else {
            	Log.d(TAG, "New ProgressDialog already");
            	pDownloadFileProgressDialog.show();
            }
            
            String msgPrefix = context.getText(R.string.msg_wait_download_file).toString();
            String fileName = downloadFileName;   
            // Only the last extension is removed for display, so vol.2.db becomes vol.2. A name
            // that starts with its only dot (pos 0) is left unchanged before it replaces the
            // [file_name] placeholder.
            int pos = fileName.lastIndexOf(".");
            if(pos>0){
            	fileName = fileName.substring(0,pos);
            }
            msgPrefix = msgPrefix.replace("[file_name]", fileName);
            pDownloadFileProgressDialog.setMessage(msgPrefix);
            pDownloadFileProgressDialog.setIndeterminate(false);
            // The maximum is the file size reported at onStart, so onProgress values must use the
            // same unit for the bar to fill correctly.
            pDownloadFileProgressDialog.setMax(downloadFileTotalSize);
            
            return pDownloadFileProgressDialog;
        default:
            return null;
        }
    }
	
	/**
	 * Requires an existing dialog, because pDownloadFileProgressDialog is used without a null
	 * check.
	 */
	protected void onProgressUpdate(String fileStr) {
        pDownloadFileProgressDialog.setMessage(fileStr);
        pDownloadFileProgressDialog.show();
	}
	
	 public static final int progress_bar_type = 0; 
	/**
	 * Receives the callbacks from DownloadFileFromURL. onStart and onFinish switch to the UI
	 * thread explicitly, but onProgress updates the dialog directly.
	 */
	DownloadFileFromURL.OnDownloadFileFromURLListener mDownloadFileFromURLListener = new DownloadFileFromURL.OnDownloadFileFromURLListener() {

		@Override
		public void onStart(String downloadFileName, int fileSize) {
			// The size and name are stored before the UI hop, so onCreateDialog reads the values
			// for this file.
			downloadFileTotalSize = fileSize;
			ProtocolUpdateManager.this.downloadFileName = downloadFileName;
			
			// Handler for update to UI thread
			((Activity) context).runOnUiThread(new Runnable() {
	            public void run() {
	            	// Dismissing the old dialog first means each vol gets a new dialog, with its
	            	// message and maximum taken from this file.
	            	dismissDownloadFileProgressDialog();
	            	onCreateDialog(progress_bar_type);
	            }
	        });
			
		}

		@Override
		public void onProgress(int value) {
			try {
				if(pDownloadFileProgressDialog!=null){
					// A user cancel seen during download ends the whole run. The download itself
					// is not cancelled from here.
					if(pDownloadFileProgressDialog.isCanceled()){
						doneProgress();
					} else {
						pDownloadFileProgressDialog.setProgress(value);
						pDownloadFileProgressDialog.show();
					}					
				}				
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void onFinish(final String filePath) {
			Log.i(TAG, "Donwnloaded file " + filePath);
			
			// Handler for update to UI thread
			try {
				((Activity) context).runOnUiThread(new Runnable() {
		            public void run() {
		            	String msgPrefix = context.getText(R.string.msg_wait_update_db).toString();
		            	String fileName = downloadFileName;
		            	int pos = fileName.lastIndexOf(".");
		            	if(pos>0){
		            		fileName = fileName.substring(0,pos);
		            	}
		            	msgPrefix = msgPrefix.replace("[file_name]", fileName);
		            	onProgressUpdate(msgPrefix);
		            }
		        });
			} catch (Exception e){
				e.printStackTrace();
			}

			
			try {
				// The decrypted file always goes to the same cache path. This relies on vols being
				// processed one at a time.
				final String decryptedFileName = context.getCacheDir() + File.separator + Constants.DATABASE_NAME;
				// index-1 is the vol whose download just finished, because startDownloadFile
				// increased the index when it started that vol.
				SimpleCrypto.decryptFile(filePath, decryptedFileName, protocolLastUpdate.updateObj.updateVolObjList.get(updateVolObjListIndex-1).decryptKey);

				// delete the downloaded encrypted file
				File rmFile = new File(filePath);
				rmFile.delete();
				// The database is opened here if it is not open yet, before the copy thread uses
				// it.
				if(BaseActivity.getDB() == null) {
					BaseActivity.initDB(context);
				}
	            class CopyDBRunnable implements Runnable {
	            	String dbPath;
	            	public CopyDBRunnable(String path) {
	            		dbPath = path;
	            	}
	                @Override
	                public void run() {
	                    try{
	                    	// The copy runs on its own thread. A false result or any exception
	                    	// ends the run through doneProgress.
	                    	if(BaseActivity.getDB().copyToEncryptedDB(dbPath)){
	                    		// delete decrypted sqlite database file
	        					File rmFile = new File(dbPath);
	        					rmFile.delete();	        			  
	        					// When the index has passed the last vol, the whole server reply
	        					// is stored. The next checkUpdate then reads the lastUpdateDate of
	        					// the final vol.
	        					if(protocolLastUpdate!=null && protocolLastUpdate.updateObj!=null && 
	        							protocolLastUpdate.updateObj.updateVolObjList!=null && updateVolObjListIndex >= protocolLastUpdate.updateObj.updateVolObjList.size()) {
		        					String xmlData = ProtocolManager.serialize(protocolLastUpdate);
									SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
									SharedPreferences.Editor editor = customSharedPreference.edit();
									editor.putString(PreferencesActivity.KEY_UPDATE, xmlData);
									editor.commit();
									Log.d(TAG, "Updated done: "+xmlData);
									doneProgress();
	        					} else {
	        						// Otherwise a protocol holding only the vol just copied is
	        						// stored, so the next check starts from that vol's date if the
	        						// chain stops here. For example, after vol 0 of 3 the stored
	        						// list contains that one vol.
	        						Protocol protocolLastUpdateItem = new Protocol();
	        						protocolLastUpdateItem.updateObj = new ProtocolUpdate();
	        						protocolLastUpdateItem.updateObj.updateVolObjList = new ArrayList<ProtocolUpdateVol>();
	        						protocolLastUpdateItem.updateObj.updateVolObjList.add(protocolLastUpdate.updateObj.updateVolObjList.get(updateVolObjListIndex-1));
	        						String xmlData = ProtocolManager.serialize(protocolLastUpdateItem);
									SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
									SharedPreferences.Editor editor = customSharedPreference.edit();
									editor.putString(PreferencesActivity.KEY_UPDATE, xmlData);
									editor.commit();
									Log.d(TAG, "Updated: "+xmlData);
									// A cancel, or an earlier call to doneProgress, ends the run
									// here instead of downloading the next vol.
									if(doneUpdate || pDownloadFileProgressDialog.isCanceled()){
										doneProgress();
									}else {
										startDownloadFile();
									}
	        						
	        					}
	                    	} else {
	                    		doneProgress();
	                    	}   
	                    }
	                    catch(Exception e){
	                    	Log.d(TAG, "CopyDBRunnable Exception ");
	                    	doneProgress();
	                    }
	                }
	            }

				Thread copyDBThread = new Thread(new CopyDBRunnable(decryptedFileName));
				copyDBThread.start();
	            
				
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	doneProgress();
	        }
		}

		@Override
		public void onCancel() {
			// A cancelled download ends the whole chain, not just the current vol.
			doneProgress();
		}
	};
	
	/**
	 * Does nothing when there is no dialog. Setting the field to null makes the next
	 * onCreateDialog build a new dialog.
	 */
	public void dismissDownloadFileProgressDialog(){
		if(pDownloadFileProgressDialog!=null){
			Log.d(TAG, "DownloadFileProgressDialog dismiss");
			pDownloadFileProgressDialog.hide();
			pDownloadFileProgressDialog.dismiss();
			pDownloadFileProgressDialog = null;
		}
	}
	public void doneProgress() {
		// The flag is set before the UI hop, so a copy thread that checks doneUpdate sees it
		// straight away.
		doneUpdate = true;
		// the copy thread ends here too, and the dialog belongs to the UI thread
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				dismissDownloadFileProgressDialog();
			}
		});
		// Runs on whichever thread called doneProgress, which can be the copy thread. The dialog
		// dismissal above is only queued, so this deletion can happen before it.
		Utils.deleteDirectory(Constants.DATA_FOLDER_PATH);
	}

}
