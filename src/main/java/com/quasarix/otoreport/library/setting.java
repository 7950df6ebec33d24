/*
 * Constructing an instance loads the alamatserver string resource into the static serverUrl that
 * ServerRequest reads.
 */
package com.quasarix.otoreport.library;

import android.content.Context;

import com.otoreport.kuntarareload.R;

public class setting {

    public static String serverUrl;

    public setting(Context context) {
        serverUrl = context.getString(R.string.alamatserver);
    }
}
