/*
 * Shows a checklist of search fields, genres or volumes, restores each entry's selected state from
 * the default shared preferences and writes every state back when OK is pressed. The list comes
 * from the constructor or, when that is null, is built by a setup method after onCreate.
 * showDialog shows the dialog and blocks the calling thread in a nested message loop. endDialog,
 * reached from OK or a back press, dismisses, stores BUTTON_POSITIVE or BUTTON_NEGATIVE and sends
 * a message whose handler throws to leave that loop, so showDialog returns the stored code.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.ariranglist.android.adapter.OptionArrayAdapter;
import com.brinotra.ariranglist.android.model.OptionObject;
import com.brinotra.ariranglist.android.util.Utils;

import java.util.ArrayList;

public class SearchOptionsDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = SearchOptionsDialog.class.getSimpleName();
    public Context mContext;
    private ListView optionListView = null;
    private ArrayList<OptionObject> optionList = null;
    /**
     * Created in showDialog and used by endDialog to end the nested loop, so endDialog needs
     * showDialog to have run first.
     */
    private Handler mHandler = null;
    /**
     * Holds BUTTON_POSITIVE or BUTTON_NEGATIVE once endDialog has run, and the int default 0
     * before that.
     */
    private int dialogResult;

    /**
     * These are labels and, for the search list, also preference keys; OPTION_ALL and
     * OPTION_SEARCH_CODE are static and replaced by string resources in onCreate, so the change
     * carries over to every later instance.
     */
    public static String OPTION_ALL = "Tất cả";
    public static String OPTION_SEARCH_CODE = "Mã số";
    public static String OPTION_SEARCH_TITLE = "Tên bài hát";
    public static String OPTION_SEARCH_WRITER = "Tác giả";
    public static String OPTION_SEARCH_SINGER = "Ca sĩ";
    public static String OPTION_SEARCH_LYRIC = "Lời bài hát";

    public static String OPTION_GENRE_TRUTINH = "Trử tình";

    public SearchOptionsDialog(Context context, ArrayList<OptionObject> optList) {
        super(context);
        mContext = context;
        optionList = optList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_search_options);

        findViewById(R.id.btnOK).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvTitle)).setText("Theo Vols");
        findViewById(R.id.layoutHeader).setBackgroundResource(R.drawable.bg);
        findViewById(R.id.layoutBottom).setBackgroundResource(R.drawable.bg);

        optionListView = (ListView) findViewById(R.id.lvOptions);

        // A list passed to the constructor gets its saved states now; a null list is left for a
        // setup method to build.
        if (optionList != null) {
            applySavedChoices();
        }

        // The adapter is set even for a null list, and a setup method replaces it once a list is
        // built.
        OptionArrayAdapter adapter = new OptionArrayAdapter(mContext, R.id.txtLoadingList, optionList);
        optionListView.setAdapter(adapter);

        // These run after the list above is set up, so a search list given to the constructor
        // keeps the earlier labels, while one built later by setupSearchOptions uses the resource
        // strings and stores the code option under the resource text as key.
        OPTION_ALL = mContext.getString(R.string.msg_option_all);
        OPTION_SEARCH_CODE = mContext.getString(R.string.msg_option_search_code);
    }

    public ArrayList<OptionObject> getOptionList() {
        return optionList;
    }

    public void setOptionList(ArrayList<OptionObject> optList) {
        this.optionList = optList;
    }

    /**
     * The setup methods must be called after onCreate, because they use views found there. Each
     * one builds its default list only when no list was given, with the saved choices.
     */
    public void setupSearchOptions() {
        ((TextView) findViewById(R.id.tvTitle))
                .setText(R.string.msg_option_search_title);
        ((ImageView) findViewById(R.id.ivTitle))
                .setBackgroundResource(R.drawable.ic_options);

        Utils.log((Activity)mContext, "enterSearchOptions", "Loading",  false);

        if (optionList == null) {
            prepareSearchOptionList();
            applySavedChoices();
        }

        // The adapter is replaced so the list view shows the list now held in optionList.
        OptionArrayAdapter adapter = new OptionArrayAdapter(mContext, R.id.txtLoadingList, optionList);
        optionListView.setAdapter(adapter);
    }

    public void setupGenreOptions() {
        ((TextView) findViewById(R.id.tvTitle))
                .setText(R.string.msg_option_genre_title);
        ((ImageView) findViewById(R.id.ivTitle))
                .setBackgroundResource(R.drawable.ic_category);

        Utils.log((Activity)mContext, "enterGenreOptions", "Loading",  false);

        if (optionList == null) {
            prepareGenreOptionList();
            applySavedChoices();
        }

        OptionArrayAdapter adapter = new OptionArrayAdapter(mContext, R.id.txtLoadingList, optionList);
        optionListView.setAdapter(adapter);
    }

    public void setupVolOptions() {
        ((TextView) findViewById(R.id.tvTitle))
                .setText("Vol");
        ((ImageView) findViewById(R.id.ivTitle))
                .setBackgroundResource(R.drawable.ic_vol);
        Utils.log((Activity)mContext, "enterVolOption", "Loading", false);

        if (optionList == null) {
            prepareVolOptionList();
            applySavedChoices();
        }

        OptionArrayAdapter adapter = new OptionArrayAdapter(mContext, R.id.txtLoadingList, optionList);
        optionListView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Each option's selected flag is stored under its key so the next applySavedChoices
        // restores it; commit writes before the dialog ends.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edits = prefs.edit();

        for (int i = 0; i < optionList.size(); i ++) {
            edits.putBoolean(optionList.get(i).key, optionList.get(i).selected);
        }

        edits.commit();

        // BUTTON_POSITIVE means OK and BUTTON_NEGATIVE means back pressed; showDialog returns this
        // code.
        endDialog(Dialog.BUTTON_POSITIVE);
    }

    @Override
    public void onBackPressed() {
        endDialog(Dialog.BUTTON_NEGATIVE);
    }

    public int getDialogResult() {
        return dialogResult;
    }

    public void setDialogResult(int dialogResult) {
        this.dialogResult = dialogResult;
    }

    public void endDialog(int status) {
        // The result is stored before the message is sent, so it is already set when the handler
        // throws and showDialog returns it.
        this.dismiss();
        this.setDialogResult(status);
        Message m = mHandler.obtainMessage();
        mHandler.sendMessage(m);
    }

    public int showDialog() {
        // The no-argument Handler binds to the calling thread's Looper, so showDialog must be
        // called on a thread with a Looper, such as the UI thread. Its handler throws on purpose:
        // the exception leaves Looper.loop below and so ends the nested loop.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "handleMessage " + msg.toString());
                throw new RuntimeException();
            }
        };

        super.show();

        try {
            // Runs the thread's message queue in place, so the dialog still gets its events while
            // this call blocks; the catch takes the handler's exception so the method returns
            // normally.
            Looper.loop();
        } catch(RuntimeException e2) {
        }

        return this.getDialogResult();
    }

    /**
     * Only keys present in preferences override an option; the others keep their built-in default.
     * Example: with AllSearch stored as true, the All entry becomes selected even though it is
     * built unselected.
     */
    private void applySavedChoices() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        for (OptionObject option : optionList) {
            if (prefs.contains(option.key)) {
                option.selected = prefs.getBoolean(option.key, false);
            }
        }
    }

    /**
     * Builds five entries: All off, code and title on, writer and lyric off. The All entry uses
     * the fixed key AllSearch and the others use their label as key; every index is 1.
     */
    private void prepareSearchOptionList() {
        optionList = new ArrayList<OptionObject>();

        OptionObject option = new OptionObject();
        option.selected = false;
        option.name = OPTION_ALL;
        option.key = "AllSearch";
        option.index = 1;
        optionList.add(option);

        option = new OptionObject();
        option.selected = true;
        option.name = OPTION_SEARCH_CODE;
        option.key = OPTION_SEARCH_CODE;
        option.index = 1;
        optionList.add(option);

        option = new OptionObject();
        option.selected = true;
        option.name = OPTION_SEARCH_TITLE;
        option.key = OPTION_SEARCH_TITLE;
        option.index = 1;
        optionList.add(option);

        option = new OptionObject();
        option.selected = false;
        option.name = OPTION_SEARCH_WRITER;
        option.key = OPTION_SEARCH_WRITER;
        option.index = 1;
        optionList.add(option);

        option = new OptionObject();
        option.selected = false;
        option.name = OPTION_SEARCH_LYRIC;
        option.key = OPTION_SEARCH_LYRIC;
        option.index = 1;
        optionList.add(option);
    }

    /**
     * Builds six entries, all selected and with index 1; the first label comes from the
     * contents_all resource.
     */
    private void prepareGenreOptionList() {
        optionList = new ArrayList<OptionObject>();

        OptionObject option;

        option = new OptionObject();
        option.selected = true;
        option.name = mContext.getText(R.string.contents_all).toString();
        option.index = 1;
        optionList.add(option);

        option = new OptionObject();
        option.selected = true;
        option.name = OPTION_GENRE_TRUTINH;
        option.index = 1;
        optionList.add(option);

        option = new OptionObject();
        option.selected = true;
        option.name = "Nh\u00c3\u201e\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a1\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ba\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a1c Tr\u00c3\u201e\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a1\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ba\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00bb";
        option.index = 1;
        optionList.add(option);

        option = new OptionObject();
        option.selected = true;
        option.name = "Ti\u00c3\u201e\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a1\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00bb\u00c3\u0192\u00c2\u00af\u00c3\u201a\u00c2\u00bf\u00c3\u201a\u00c2\u00bdn Chi\u00c3\u201e\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a1\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ba\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00bfn";
        option.index = 1;
        optionList.add(option);

        option = new OptionObject();
        option.selected = true;
        option.name = "Nh\u00c3\u201e\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a1\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ba\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a1c Dance";
        option.index = 1;
        optionList.add(option);

        option = new OptionObject();
        option.selected = true;
        option.name = "Nh\u00c3\u201e\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a1\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ba\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a1c V\u00c3\u201e\u00e2\u20ac\u0161\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a0ng";
        option.index = 1;
        optionList.add(option);
    }

    /**
     * Builds six entries, all selected and with index 1.
     */
    private void prepareVolOptionList() {
        optionList = new ArrayList<OptionObject>();

        OptionObject option;

        option = new OptionObject();
        option.selected = true;
        option.name = "T\u00c3\u201e\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a1\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ba\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a5t C\u00c3\u201e\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a1\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ba\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a3";
        option.index = 1;
        optionList.add(option);

        option = new OptionObject();
        option.selected = true;
        option.name = "Vol 1";
        option.index = 1;
        optionList.add(option);
        option = new OptionObject();
        option.selected = true;
        option.name = "Vol 2";
        option.index = 1;
        optionList.add(option);
        option = new OptionObject();
        option.selected = true;
        option.name = "Vol 3";
        option.index = 1;
        optionList.add(option);
        option = new OptionObject();
        option.selected = true;
        option.name = "Vol 4";
        option.index = 1;
        optionList.add(option);
        option = new OptionObject();
        option.selected = true;
        option.name = "Vol 55";
        option.index = 1;
        optionList.add(option);
    }
}
