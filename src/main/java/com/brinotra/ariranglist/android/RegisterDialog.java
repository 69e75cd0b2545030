/*
 * Collects sign-up details, checks that the user name is an email address and that both password
 * fields agree, then sends the registration from a worker thread and shows the server's reply in a
 * status area. Every screen update from that thread is posted to the activity's UI thread as a
 * ProgressBarText, which switches between a loading state and a message state. The birthday field
 * is filled as year-month-day, either by the inline picker or by a pop-up date picker. After a
 * success code the dialog waits, closes and hands over to the login dialog.
 */
package com.brinotra.ariranglist.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brinotra.ariranglist.android.model.Protocol;
import com.brinotra.ariranglist.android.server.ProtocolManager;
import com.brinotra.ariranglist.android.server.ResponseCode;
import com.brinotra.ariranglist.android.util.Constants;
import com.brinotra.ariranglist.android.util.SimpleCrypto;
import com.brinotra.ariranglist.android.util.Utils;

import java.util.Calendar;

public class RegisterDialog extends Dialog implements
        android.view.View.OnClickListener {

    private static final String TAG = RegisterDialog.class.getSimpleName();

    /**
     * Kept as given to the constructor and cast to Activity for logging, runOnUiThread and the
     * favorite sync, so the dialog must be built with an Activity.
     */
    public Context mContext;

    private EditText edtUserName;
    private EditText edtPassword;
    private EditText edtConfirmPassword;
    private EditText edtFullName;
    private DatePicker dpBirthday;
    private EditText edtBirthday;
    private RadioGroup radioSexGroup;

    private View layoutStatus;
    private TextView txtProgressBar;
    private View viewProgressBar;
    private View btnRegister;

    /**
     * Written by the registration worker thread and read by that same thread right after, to pick
     * the message and to decide on success; it is null after a failed request.
     */
    public Protocol protocolRegister = null;

    public RegisterDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.log((Activity) mContext, "enterRegister", "Loading", false);

        // The window feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_register);

        findViewById(R.id.btnExit).setOnClickListener(mExitListener);
        findViewById(R.id.btnRegister).setOnClickListener(mRegisterListener);

        edtUserName = (EditText) findViewById(R.id.edtUserName);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        edtConfirmPassword = (EditText) findViewById(R.id.edtConfirmPassword);
        edtFullName = (EditText) findViewById(R.id.edtFullName);
        radioSexGroup = (RadioGroup) findViewById(R.id.radioSex);

        txtProgressBar = (TextView) findViewById(R.id.txtProgressBar);
        layoutStatus = findViewById(R.id.ll_status);
        btnRegister = findViewById(R.id.btnRegister);
        viewProgressBar = findViewById(R.id.ctrProgressBar);

        edtBirthday = (EditText) findViewById(R.id.edtBirthday);
        dpBirthday = (DatePicker) findViewById(R.id.datePickBirthday);

        edtBirthday.setOnClickListener(mPickBirthdayListener);

        // The inline picker starts at today's date, and each change rewrites the birthday field
        // from the picker's own getters.
        final Calendar c = Calendar.getInstance();

        dpBirthday.init(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view,
                            int year,
                            int monthOfYear,
                            int dayOfMonth) {
                        // The month is the picker's zero-based value, so 15 March 2000 is written
                        // as 2000-2-15.
                        edtBirthday.setText(dpBirthday.getYear() + "-"
                                + dpBirthday.getMonth() + "-"
                                + dpBirthday.getDayOfMonth());
                        Log.d(TAG, "Changed to " + edtBirthday.getText().toString());
                    }
                });
    }

    @Override
    public void onClick(View v) {
        this.dismiss();
    }

    @Override
    public void onBackPressed() {
        this.dismiss();
    }

    /**
     * Null gives false; otherwise the whole text must match the platform email pattern, so an
     * empty string or a bare name gives false.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        }

        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Runnable posted to the UI thread. A non-empty text is shown as a message with the spinner
     * hidden and Register enabled again; null or empty shows the loading text and spinner and
     * disables Register, so the button can't be pressed again while a request runs.
     */
    public final class ProgressBarText implements Runnable {
        String text;

        public ProgressBarText(String r) {
            text = r;
        }

        @Override
        public void run() {
            if (text != null && text.length() > 0) {
                txtProgressBar.setText(text);
                btnRegister.setEnabled(true);
                layoutStatus.setVisibility(View.VISIBLE);
                viewProgressBar.setVisibility(View.GONE);

                Log.d(TAG, "Msg: " + text);
            } else {
                btnRegister.setEnabled(false);
                txtProgressBar.setText(R.string.contents_loading);
                layoutStatus.setVisibility(View.VISIBLE);
                viewProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used by the pop-up date picker; its month argument is zero-based too, so the text has the
     * same form as the inline picker's.
     */
    final DatePickerDialog.OnDateSetListener mDateSetBirthdayListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view,
                                  int year,
                                  int monthOfYear,
                                  int dayOfMonth) {

                edtBirthday.setText(year + "-" + monthOfYear + "-" + dayOfMonth);
            }
        };

    /**
     * Copies the inline picker's current date into the birthday field in the same year-month-day
     * form as the picker's change listener.
     */
    View.OnClickListener mPickBirthdayChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            edtBirthday.setText(dpBirthday.getYear() + "-"
                    + dpBirthday.getMonth() + "-"
                    + dpBirthday.getDayOfMonth());
            Log.d(TAG, "Changed to" + edtBirthday.getText().toString());
        }
    };

    /**
     * Opens a pop-up date picker starting at today; the chosen date reaches the birthday field
     * through mDateSetBirthdayListener.
     */
    View.OnClickListener mPickBirthdayListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Calendar mcurrentDate = Calendar.getInstance();
            int mYear = mcurrentDate.get(Calendar.YEAR);
            int mMonth = mcurrentDate.get(Calendar.MONTH);
            int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog mDatePicker = new DatePickerDialog(mContext, mDateSetBirthdayListener, mYear, mMonth, mDay);

            mDatePicker.show();
        }
    };

    View.OnClickListener mRegisterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks run on the UI thread in order: the user name must be an email, then both
            // password fields must be equal. The first failure shows its message and stops, and
            // the request starts only when both pass.
            if (isValidEmail(edtUserName.getText().toString()) == false) {
                ((Activity)mContext).runOnUiThread(new ProgressBarText(
                        mContext.getString(R.string.msg_invalid_email)));
            } else if (!edtPassword.getText().toString().equals(edtConfirmPassword.getText().toString())) {
                ((Activity)mContext).runOnUiThread(new ProgressBarText(
                        mContext.getString(R.string.msg_not_match_password)));
            } else {
                // The network call runs on a new thread so the UI thread is not blocked; the
                // loading state is posted first, which also disables Register.
                Thread t = new Thread() {
                    public void run() {
                        ((Activity)mContext).runOnUiThread(new ProgressBarText(""));

                        try {
                            // Only the male button maps to M; a female choice or no choice at all
                            // gives F.
                            String sex = (radioSexGroup.getCheckedRadioButtonId() == R.id.radioMale) ? "M" : "F";
                            String birthday = edtBirthday.getText().toString();

                            // The password is encrypted with the shared key before it is sent; the
                            // birthday goes as the field's text, which is empty if no date was
                            // picked.
                            protocolRegister = ProtocolManager.doRegister(
                            edtUserName.getText().toString(),
                            SimpleCrypto.encrypt(Constants.CRYPT_KEY, edtPassword.getText().toString()),
                            edtFullName.getText().toString(),
                            sex,
                            birthday
                            );
                        } catch (Exception e) {
                            // A failed request clears the result of an earlier attempt, so the
                            // server error message is shown.
                            e.printStackTrace();
                            protocolRegister = null;
                        }

                        String msg = ProtocolManager.getResponseString(mContext, protocolRegister);

                        // A response code LOGIN_INVALID_USERNAME replaces the generic server message with the
                        // invalid user name message.
                        if (protocolRegister != null && ResponseCode.LOGIN_INVALID_USERNAME.equalsIgnoreCase(protocolRegister.responseCode)) {
                            msg = mContext.getString(R.string.msg_register_invalid_username);
                        }

                        ((Activity) mContext).runOnUiThread(new ProgressBarText(msg));

                        // Code OK is handled as success: the message stays up for 3 seconds,
                        // then this dialog closes and the login dialog opens on the UI thread.
                        if (protocolRegister != null && ResponseCode.OK.equalsIgnoreCase(protocolRegister.responseCode)) {
                            try {
                                Thread.sleep(3000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // LoginDialogShower is posted to the UI thread below because it builds
                            // and shows a dialog and then runs a message loop there.
                            RegisterDialog.this.dismiss();

                            ((Activity) mContext).runOnUiThread(new LoginDialogShower());
                        }
                    }
                };

                t.start();
            }
        }
    };

    /**
     * Opens the login dialog and blocks in showDialog until it returns a result. A result of
     * BUTTON_POSITIVE starts a background sync of the favorite song list, and any exception from
     * that sync is ignored.
     */
    public final class LoginDialogShower implements Runnable {
        public LoginDialogShower() {}

        @Override
        public void run() {
            LoginDialog dlg = new LoginDialog(mContext);
            dlg.show();

            int res = dlg.showDialog();

            if (res == Dialog.BUTTON_POSITIVE) {
                // The sync runs on its own thread so the UI thread is not held while it works.
                Thread t = new Thread() {
                    public void run() {
                        try {
                            MainActivity.checkSyncFavoriteSongList((Activity)mContext);
                        } catch (Exception e) {
                        }
                    }
                };

                t.start();
            }
        }
    }

    /**
     * Exit, like a back press, only dismisses; nothing is sent.
     */
    View.OnClickListener mExitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RegisterDialog.this.dismiss();
        }
    };
}
