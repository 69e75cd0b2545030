/*
 * Shows a title, a progress bar and a percent-and-count text for a long-running job, and keeps the
 * screen on while it is shown. Callers set the maximum and push values through setProgress. A back
 * press closes the dialog, marks it canceled and stops both updateVolRunnable and the database
 * copy.
 */
package com.brinotra.ariranglist.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinotra.ariranglist.android.db.DBAdapterEx;
import com.brinotra.ariranglist.android.server.ProtocolUpdateManager;

public class SongProgressDialog extends Dialog {
    private final static String TAG = SongProgressDialog.class.getSimpleName();
    public Context mContext;
    protected TextView txtTitle;
    protected TextView txtProgressBar;
    protected ProgressBar ctrProgressBar;
    /**
     * Set only by a back press and read through isCanceled.
     */
    protected boolean canceled = false;
    public ProtocolUpdateManager.DownloadFileRunnable updateVolRunnable;

    public SongProgressDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_song_progress);

        ctrProgressBar = (ProgressBar) findViewById(R.id.ctrProgressBar);
        txtTitle = (TextView) findViewById(R.id.tvTitle);
        txtProgressBar = (TextView) findViewById(R.id.txtProgressBar);
        txtProgressBar.setText("0%");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed() {
        dismiss();

        canceled = true;
        Log.d(TAG, "onBackPressed");

        // updateVolRunnable must be assigned before the user can press back, as it is stopped here
        // directly.
        updateVolRunnable.stop();
        DBAdapterEx.stopCopingDB();
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setMax(int value) {
        ctrProgressBar.setMax(value);
    }

    public void setProgressDrawable(Drawable normalProgressDrawable) {
        ctrProgressBar.setProgressDrawable(normalProgressDrawable);
    }

    public void setMessage(String msg) {
        txtTitle.setText(msg);
    }

    public void setProgress(int value) {
        ctrProgressBar.setProgress(value);
        // The percent is an integer and truncates: value 37 of max 200 gives 3700 / 200 = 18,
        // shown as 18% - 37/200. The maximum must be non-zero, since it is the divisor.
        int percent = (value * 100) / ctrProgressBar.getMax();
        txtProgressBar.setText(percent + "% - " + value + "/" + ctrProgressBar.getMax());
    }

    public void setIndeterminate(boolean b) {
        ctrProgressBar.setIndeterminate(b);
    }
}
