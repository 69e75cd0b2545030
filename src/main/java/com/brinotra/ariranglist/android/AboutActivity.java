/*
 * Shows a static about screen: on creation it loads the about layout, makes the splash area
 * consume touches, wires the back button to the normal back action, and fills the window title,
 * title view and body text from string resources, with the body parsed as HTML.
 */
package com.brinotra.ariranglist.android;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brinotra.ariranglist.android.util.Utils;

public class AboutActivity extends Activity implements View.OnTouchListener
{
    private static final String TAG = AboutActivity.class.getSimpleName();
    private boolean mPressed = false;
    private boolean flag = true;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        View view = findViewById(R.id.layoutSplash);
       
        if (view != null)
        {
        	// With this listener attached, every touch on the splash layout goes to onTouch below,
        	// which consumes it.
        	view.setOnTouchListener(this);
        }

        Utils.log(this, "enterAbout", "Loading", false);

        findViewById(R.id.btnBack2).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack2).setOnClickListener(mBackListener);

        // Concatenating with an empty string turns the CharSequence resource into a plain String,
        // dropping any styling, so the same text can feed both the window title and the title
        // view.
        String about = "" + getText(R.string.contents_about);

        setTitle(about);
        ((TextView) findViewById(R.id.title)).setText(about);

        // The detail resource holds HTML markup, and fromHtml turns it into styled spans so the
        // tags render as formatting rather than as literal text.
        Spanned text = Html.fromHtml(getString(R.string.contents_about_detail));

        ((TextView) findViewById(R.id.text_loading)).setText(text);
    }

    /**
     * Delegating to onBackPressed makes the on-screen button behave exactly like the system back
     * key.
     */
    View.OnClickListener mBackListener = new View.OnClickListener()
    {
        public void onClick(View aView)
        {
            AboutActivity.this.onBackPressed();
        }
    };

    @Override
    public boolean onTouch(View arg0, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP && mPressed)
        {
            mPressed = false;
        }

        // Returning true marks every event as handled, so nothing beneath the splash layout
        // receives it.
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
