/*
 * Blocks the caller until the user logs in or cancels, then returns BUTTON_POSITIVE or
 * BUTTON_NEGATIVE. showDialog runs a nested message loop, and endDialog posts a message whose
 * handler throws, which unwinds the loop and lets showDialog return the stored result. The login
 * itself runs on a worker thread that reports status through ProgressBarText and, on an OK
 * response, stores the session in BaseActivity and in shared preferences. The context must be an
 * Activity, since it is cast for logging and for runOnUiThread.
 */
package com.brinotra.ariranglist.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.brinotra.ariranglist.android.model.Protocol;
import com.brinotra.ariranglist.android.server.ProtocolManager;
import com.brinotra.ariranglist.android.server.ResponseCode;
import com.brinotra.ariranglist.android.util.Constants;
import com.brinotra.ariranglist.android.util.SimpleCrypto;
import com.brinotra.ariranglist.android.util.Utils;

public class LoginDialog extends Dialog implements View.OnClickListener {

	private static final String TAG = LoginDialog.class.getSimpleName();

	public Protocol protocolLogin = null;

	private View layoutStatus;
	private TextView txtProgressBar;
	private EditText edtUserName;
	private EditText edtPassword;

	private View btnLogin;
	private View viewProgressBar;

	public Context mContext;

	public LoginDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.log((Activity) mContext, "enterLogin",
				"Loading", false);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_login);

		findViewById(R.id.btnExit).setOnClickListener(mExitListener);	
		findViewById(R.id.tvNotUserYet).setOnClickListener(mNotUserYetListener);

		findViewById(R.id.btnLogin).setOnClickListener(mLoginListener);

		edtUserName = (EditText) findViewById(R.id.edtUserName);
		edtPassword = (EditText) findViewById(R.id.edtPassword);

		txtProgressBar = (TextView) findViewById(R.id.txtProgressBar);
		layoutStatus = findViewById(R.id.ll_status);

		btnLogin = findViewById(R.id.btnLogin);
		viewProgressBar = findViewById(R.id.ctrProgressBar);
	}

	private Handler mHandler;

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so the call must come from a
	 * looper thread. endDialog needs mHandler, which only this method creates.
	 */
	public int showDialog() {
		// Set up a handler that will process messages coming in from the
		// dialog's thread
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, "handleMessage " + msg.toString());
				// Break out of the nested loop in showDialog
				throw new RuntimeException();
			}
		};

		// Create the dialog
		super.show();

		// Any RuntimeException thrown on this looper ends the loop, not only the one from
		// mHandler.
		try {
			// Run a nested message loop until endDialog breaks out of it
			Looper.loop();
		} catch (RuntimeException e2) {
			// All's well
		}

		// At this point the dialog has been dismissed; return its result
		return dialogResult;
	}

	@Override
	public void onClick(View view) {
		// Any click routed to the dialog itself counts as a cancel.
		endDialog(Dialog.BUTTON_NEGATIVE);
	}

	@Override
	public void onBackPressed() {
		endDialog(Dialog.BUTTON_NEGATIVE);
	}

	/**
	 * It stays 0 until endDialog sets it.
	 */
	private int dialogResult;

	public int getDialogResult() {
		return dialogResult;
	}

	public void setDialogResult(int dialogResult) {
		this.dialogResult = dialogResult;
	}

	android.view.View.OnClickListener mLoginListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The network call runs off the UI thread, and every view change is posted back
			// through runOnUiThread.
			new Thread() {
				@Override
				public void run() {
					// Clear previous message
					((Activity) mContext)
							.runOnUiThread(new ProgressBarText(""));

					try {
						// The password is encrypted with CRYPT_KEY before sending. Any failure,
						// including in the encryption, leaves protocolLogin null, and
						// getResponseString builds the status text from that.
						protocolLogin = ProtocolManager.doLogin(
								edtUserName.getText().toString(),
								SimpleCrypto.encrypt(Constants.CRYPT_KEY,
										edtPassword.getText().toString()));
					} catch (Exception ex) {
						ex.printStackTrace();
						protocolLogin = null;
					}

					final String message = ProtocolManager.getResponseString(
							mContext, protocolLogin);

					((Activity) mContext).runOnUiThread(new ProgressBarText(
							message));

					// Only a responseCode equal to OK, ignoring case, counts as a login. Any other
					// result just shows its message and re-enables the button.
					if (protocolLogin != null
							&& ResponseCode.OK
									.equalsIgnoreCase(protocolLogin.responseCode)) {
						BaseActivity.protocolLogin = protocolLogin;

						try {
							// The session is saved under KEY_PROTOCOL_LOGIN. If saving fails it is
							// only logged, and the login still succeeds for this run.
							String loginInfo = ProtocolManager
									.serialize(protocolLogin);

							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				            SharedPreferences.Editor editor = prefs.edit();
				            editor.putString(PreferencesActivity.KEY_PROTOCOL_LOGIN, loginInfo);
				            editor.commit();
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						endDialog(Dialog.BUTTON_POSITIVE);
					}
				}
			}.start();
		}
	};

	android.view.View.OnClickListener mExitListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			endDialog(Dialog.BUTTON_NEGATIVE);
		}
	};
	
	android.view.View.OnClickListener mNotUserYetListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// This dialog is closed before the register dialog opens. show does not block, so
			// showDialog returns BUTTON_NEGATIVE.
			endDialog(Dialog.BUTTON_NEGATIVE);
			Dialog dialog = new RegisterDialog(mContext);
			dialog.show();
		}
	};

	/**
	 * It may be called from the worker thread. The result is set before the message is sent, so
	 * showDialog, which resumes on its own thread, returns it.
	 */
	public void endDialog(int result) {
		// No longer need the dialog
		dismiss();

		// Set the result so that the activity that called the dialog will know
		// the result
		setDialogResult(result);

		// This message will be handled by the handler, which ends the nested loop.
		Message m = mHandler.obtainMessage();
		mHandler.sendMessage(m);
	}

	/**
	 * Must run on the UI thread. Null or empty text puts the dialog in the loading state with the
	 * button disabled. Any other text shows that message, re-enables the button and hides the
	 * spinner.
	 */
	public final class ProgressBarText implements Runnable {
		String text = "";

		public ProgressBarText(String str) {
			super();
			text = str;
		}

		@Override
		public void run() {
			if (text != null && text.length() > 0) {
				txtProgressBar.setText(text);

				btnLogin.setEnabled(true);
				viewProgressBar.setVisibility(View.GONE);
			} else {
				btnLogin.setEnabled(false);
				txtProgressBar.setText(R.string.contents_loading);

				layoutStatus.setVisibility(View.VISIBLE);
				viewProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}
}
