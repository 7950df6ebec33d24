/*
 * Displays the single stored news row as one padded text view, with the title, a blank line, then
 * the body.
 */
package com.quasarix.otoreport;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.quasarix.otoreport.library.LocalDatabase;

import java.util.HashMap;

// Shows the news that the push service keeps
public class HistoryInboxActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HashMap<String, String> news = LocalDatabase.getInstance(this).getNews();
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        // If the news table held no row, both lookups return null and the concatenation prints the
        // word null.
        text.setText(news.get("judul") + "\n\n" + news.get("isi"));
        setContentView(text);
    }
}
