package com.quasarix.otoreport;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.otoreport.kuntarareload.R;

// The app-lock settings: gunakanapplock and setpassword in the default shared preferences
public class PengaturanActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppTest writes these preference keys straight into the default shared preferences, so a
        // renamed key must change there too.
        addPreferencesFromResource(R.xml.pengaturan);
    }
}
