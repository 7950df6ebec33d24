/*
 * Robolectric tests of push handling. push sends a broadcast with the receive action, runs the
 * receiver on the main looper, then builds and runs the service it started on the service's own
 * looper. The tests cover a "validasi" push replacing the member and refreshing MainActivity
 * through the main looper. They check that notification 9001 is posted at once while another
 * process is in front and only after a delay otherwise. They also cover news stored for
 * HistoryInboxActivity and the send_error and deleted_messages message types.
 */
package com.quasarix.otoreport;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.otoreport.kuntarareload.R;
import com.quasarix.otoreport.library.LocalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

// Through GcmBroadcastReceiver and GCMNotificationIntentService
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    {
        // Each test instance drops the cached helper so the database is rebuilt for this test's
        // application.
        ReflectionHelpers.setStaticField(LocalDatabase.class, "instance", null);
    }

    // The host's part: the broadcast, then the service that the receiver started
    private void push(String... extras) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments are key, value pairs: push("t", "Saldo", "m", "Saldo masuk") puts t=Saldo and
        // m=Saldo masuk. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        app.sendOrderedBroadcast(message, null);
        // Ordered broadcasts are delivered on the main looper, so idling it runs the receiver.
        shadowOf(getMainLooper()).idle();
        // The receiver's started intent is passed on unchanged, so any extras it carries reach the
        // service. startCommand(0, 1) queues that intent for the worker.
        IntentService service = Robolectric.buildService(GCMNotificationIntentService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // mServiceLooper is IntentService's private looper for its worker thread; idling it runs
        // the queued intent before push returns.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle(); // its worker thread
    }

    // Another app's process runs in front of this one
    private void inBackground() {
        // Replaces the process list with one entry that is not this app's process.
        ActivityManager.RunningAppProcessInfo launcher = new ActivityManager.RunningAppProcessInfo();
        launcher.processName = "com.android.launcher3";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(launcher));
    }

    private Notification notification() {
        // Returns null while no notification with id 9001 has been posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9001);
    }

    @Test
    public void validasiReplacesTheMemberAndRefreshesMain() {
        LocalDatabase db = LocalDatabase.getInstance(app);
        db.addUser("M001", "0811", "R1", "C1");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The body includes an apostrophe, and the next assertion expects it back unchanged in the
        // news row.
        push("t", "validasi", "kd", "M002", "pg", "0822", "rg", "R2", "ca", "C2", "jd", "Promo", "is", "Pulsa d'Jaya");
        assertEquals("Pulsa d'Jaya", db.getNews().get("isi"));
        TextView member = (TextView) main.findViewById(R.id.member);
        // The refresh is posted to the main looper and has not run yet, so the old member still
        // shows.
        assertTrue(member.getText().toString().contains("M001")); // the refresh waits for the main looper
        shadowOf(getMainLooper()).idle();
        assertTrue(member.getText().toString().contains("M002"));
        // The wake lock taken when the service started is expected to be released once the service
        // finishes.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void messageInTheBackgroundNotifiesAtOnce() {
        inBackground();
        // Carries only the message extra; a notification is still expected.
        push("m", "Tanpa judul"); // no title, no type
        assertEquals("Tanpa judul", notification().extras.getString(Notification.EXTRA_TEXT));
        push("t", "Saldo", "m", "Saldo masuk", "ty", "info");
        assertEquals("Saldo masuk", notification().extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification is expected to open HistoryInboxActivity.
        assertEquals(HistoryInboxActivity.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messageInTheForegroundNotifiesAfterTheDelay() throws InterruptedException {
        long start = System.currentTimeMillis();
        // Without inBackground the app counts as in front, so no notification is expected right
        // away.
        push("t", "Saldo", "m", "Saldo masuk", "ty", "info");
        assertNull(notification());
        // Polls for up to 5000 ms and only sleeps, never idling a looper. The notification must
        // therefore come from another thread, no sooner than 2000 ms after start.
        while (notification() == null && System.currentTimeMillis() - start < 5000) {
            Thread.sleep(20);
        }
        assertNotNull(notification());
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }

    @Test
    public void newsIsNotifiedAndShownInTheInbox() {
        inBackground();
        // The title is expected as the notification title, and both texts are stored for the
        // inbox.
        push("t", "Info", "m", "Promo pulsa", "ty", "news");
        assertEquals("Info", notification().extras.getString(Notification.EXTRA_TITLE));
        HistoryInboxActivity inbox = Robolectric.setupActivity(HistoryInboxActivity.class);
        // The inbox's only content is the TextView passed to setContentView.
        TextView text = (TextView) ((ViewGroup) inbox.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Info\n\nPromo pulsa", text.getText().toString());
    }

    @Test
    public void sendErrorAndDeletedMessagesAreNotified() {
        inBackground();
        // GoogleCloudMessaging.getMessageType reads this extra, and each type is expected to
        // produce its own text prefix.
        push("message_type", "send_error", "t", "Gangguan");
        assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).startsWith("Send error: "));
        push("message_type", "deleted_messages", "t", "Gangguan");
        assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).startsWith("Deleted messages on server: "));
    }
}
