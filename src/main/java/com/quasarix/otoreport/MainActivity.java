/*
 * Shows the stored member on the main screen and opens the change-PIN and settings screens. A
 * static reference to the resumed instance is set in onResume and cleared in onPause. This lets
 * refreshRunnable, which runs on the main looper, redraw the member text only while this screen is
 * in front. Starting the activity with the boolean extra "keluar" set to true finishes it at once,
 * before any layout is set.
 */
package com.quasarix.otoreport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.otoreport.kuntarareload.R;
import com.quasarix.otoreport.library.LocalDatabase;

import java.util.HashMap;

public class MainActivity extends Activity {

    /**
     * Holds the resumed instance, or null. It must be cleared in onPause so refreshRunnable never
     * updates a screen that is no longer in front.
     */
    private static MainActivity showing;

    // Posted by the push service on the main looper: refreshes a showing MainActivity
    public static Runnable refreshRunnable = new Runnable() {
        public void run() {
            if (showing != null) {
                showing.showMember();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calling finish() inside onCreate sends the activity straight to onDestroy. So onResume
        // never runs showMember's findViewById on this instance, which has no views.
        if (getIntent().getBooleanExtra("keluar", false)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        findViewById(R.id.btnGantiPin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), GantiPinActivity.class));
            }
        });
        findViewById(R.id.btnPengaturan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), PengaturanActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showing = this;
        showMember();
    }

    @Override
    protected void onPause() {
        super.onPause();
        showing = null;
    }

    /**
     * Reads the first user row. An empty map means no member is stored and selects the
     * belumadamember text; otherwise idmem and pengirim fill the member format string.
     */
    private void showMember() {
        HashMap<String, String> user = LocalDatabase.getInstance(this).getUserDetails();
        ((TextView) findViewById(R.id.member)).setText(user.isEmpty()
                ? getString(R.string.belumadamember)
                : getString(R.string.member, user.get("idmem"), user.get("pengirim")));
    }
}
