/*
 * Single-line edit text that turns every text change into a delayed search request. Each change
 * stores the text as the latest token and reschedules one shared runnable on the main looper. The
 * registered SearchHandler therefore gets only the text present once typing pauses, and
 * getLastToken returns that same stored value.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class SearchText extends AppCompatEditText {
    public interface SearchHandler {
        public void DoSearch(String token);
    }
    SearchHandler searchHandler;
    public void setSearchHandler(SearchHandler handler) {
        this.searchHandler = handler;
    }

    public SearchText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        search(text.toString());
    }


    Handler handler = null;
    /**
     * Reads lastToken when it runs rather than capturing it at post time, so it reports the newest
     * text.
     */
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (searchHandler != null)
                searchHandler.DoSearch(lastToken);
        }
    };

    boolean searchDelay = false;

    String lastToken = "";
    public String getLastToken() {
        return lastToken;
    }

    // Debounces typing: only the last token entered within 500 ms is searched.
    void search(final String token) {
        if(handler==null) {
            handler = new Handler(Looper.getMainLooper() /*UI thread*/);
        }
        this.lastToken = token;
        // Removing before reposting keeps at most one search pending: typing "a", "ab", "abc" 100
        // ms apart gives a single DoSearch("abc") 500 ms after the last change.
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 500);
    }


}
