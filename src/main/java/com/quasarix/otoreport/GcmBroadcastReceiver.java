package com.quasarix.otoreport;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for the app. It passes off the work of processing the GCM
 * message to an {@code IntentService}, while ensuring that the device does not
 * go back to sleep in the transition. The {@code IntentService} calls
 * {@code WakefulBroadcastReceiver.completeWakefulIntent()} when it is ready to
 * release the wake lock.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    /**
     * Sends the broadcast on to GCMNotificationIntentService in this package. A wake lock is held
     * until the service calls completeWakefulIntent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that GCMNotificationIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GCMNotificationIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Marks the ordered broadcast as handled successfully.
        setResultCode(Activity.RESULT_OK);
    }
}
