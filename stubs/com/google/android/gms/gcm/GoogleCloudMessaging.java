/*
 * Stand-in for Google's GCM client, which no registry here serves: getInstance and getMessageType,
 * the type that a received message carries in its "message_type" extra, "gcm" for an ordinary message.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
