/*
 * Stand-in for the old Android support library's WakefulBroadcastReceiver, which no registry here serves:
 * startWakefulService starts the service holding a partial wake lock, and completeWakefulIntent,
 * given the service's intent, releases it.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    private static final String WAKE_LOCK_KEY = "wakefulbroadcastreceiver.wakelock";

    private static final HashMap<Integer, PowerManager.WakeLock> held = new HashMap<Integer, PowerManager.WakeLock>();

    private static int lastKey = 0;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (held) {
            int key = ++lastKey;
            intent.putExtra(WAKE_LOCK_KEY, key);
            ComponentName service = context.startService(intent);
            if (service != null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Unlike the support library, which makes its lock not reference-counted, this
                // stub keeps the framework's reference-counted default.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "otoreport:" + key);
                wakeLock.acquire(60 * 1000);
                held.put(key, wakeLock);
            }
            return service;
        }
    }

    public static boolean completeWakefulIntent(Intent intent) {
        synchronized (held) {
            PowerManager.WakeLock wakeLock = held.remove(intent.getIntExtra(WAKE_LOCK_KEY, 0));
            if (wakeLock == null) {
                return false;
            }
            wakeLock.release();
            return true;
        }
    }
}
