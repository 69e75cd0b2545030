package com.brinotra.ariranglist.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.LinkedList;

/**
 * Single-line field that remembers entered strings and offers them back as autocomplete
 * suggestions.
 */
public class HistoryEditText extends AutoCompleteTextView {

    ArrayAdapter<String> adapter;
    Context context;

    public HistoryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setMaxLines(1);
        this.context = context;
        // The context field must be assigned first because setupAdapter builds the adapter from
        // it.
        setupAdapter();
    }


    /**
     * Installs a fresh empty adapter, so calling it again drops every remembered entry.
     */
    public void setupAdapter() {

        LinkedList<String> mStrings = new LinkedList<String>();
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mStrings);
        setAdapter(adapter);
    }


    // Adds the current text to the suggestions unless it is already there (ignoring case).
    public void updateText() {
        String candidate = this.getText().toString();
        boolean isSame = false;

        // A case-insensitive linear scan, so with "Seoul" stored, "seoul" is not added again.
        for(int i=0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equalsIgnoreCase(candidate)) {
                isSame = true;
                break;
            }
        }

        if (!isSame) {
            adapter.add(candidate);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Takes effect only when registered on the field with setOnKeyListener.
     */
    public class OnKeyExListener implements OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    updateText();
                    // Consuming Enter's key-down records the text and stops its default handling;
                    // all other events return false.
                    return true;

                }
            }
            return false;
        }

    }
}
