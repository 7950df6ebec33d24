/*
 * Receives push messages through the wake lock started by GcmBroadcastReceiver and turns each one
 * into a status-bar notification, a rewrite of the locally stored user and news data, or both.
 * onHandleIntent runs on the IntentService worker thread and sorts messages by GCM type and by the
 * title extra. It calls showNotification, which posts at once when isAppInForeground returns false
 * and after a two-second timer otherwise. title, message and context are instance fields so that
 * the timer task can read them after showNotification returns.
 */
package com.quasarix.otoreport;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.otoreport.kuntarareload.R;

import com.quasarix.otoreport.library.LocalDatabase;

import java.util.Timer;
import java.util.TimerTask;

public class GCMNotificationIntentService extends IntentService{

    private String title;

    private String message;

    private Context context;

    /**
     * Extras key for the title; onHandleIntent also compares its value with "validasi" to pick the
     * branch that replaces the stored user.
     */
    public static String titleKey = "t" ;

    public static String messageKey = "m" ;
    /**
     * Extras key whose value "news" makes an ordinary message also overwrite the stored news row.
     */
    public static String typeKey = "ty";




    public GCMNotificationIntentService() {
        super("GcmIntentService");
    }


    private void showNotification(String title, String message) {

        context = this;

        // Copied into fields because the anonymous TimerTask in the foreground branch reads them
        // on the timer thread after this method has returned.
        this.title = title;
        this.message = message;

        if(!isAppInForeground()) {

            Intent notifyIntent = new Intent(this, HistoryInboxActivity.class);
            // FLAG_ONE_SHOT lets the PendingIntent open HistoryInboxActivity once, and the fixed
            // id 9001 makes each new message replace the previous notification.
            PendingIntent pi = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_ONE_SHOT);
            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.ic_launcher);


            mBuilder.setContentIntent(pi);
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setAutoCancel(true);
            mNM.notify(9001, mBuilder.build());
        }else{
            // App is in the foreground: post the notification after a short delay
            final Timer timer = new Timer();
            TimerTask doAsynchronousTask =  new TimerTask() {
                @Override
                public void run() {
                    Intent notifyIntent = new Intent(context, HistoryInboxActivity.class);
                    PendingIntent pi = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_ONE_SHOT);
                    NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setSmallIcon(R.mipmap.ic_launcher);


                    mBuilder.setContentIntent(pi);
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    mBuilder.setAutoCancel(true);
                    mNM.notify(9001, mBuilder.build());
                    timer.cancel();
                }
            };
            // The schedule would repeat every 2000 ms, but run cancels the timer on its first
            // execution, so the notification is posted once, two seconds after scheduling.
            timer.scheduleAtFixedRate(doAsynchronousTask, 2000, 2000);
        }

    }

    protected boolean isAppInForeground() {

        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName;

        // On Lollipop and later the first entry of getRunningAppProcesses is compared with this
        // package; earlier versions use the top activity of the most recent task. An empty list in
        // either case counts as background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(am.getRunningAppProcesses().isEmpty()){
                return false;
            }else {
                packageName = am.getRunningAppProcesses().get(0).processName;
            }
        } else {
            if(am.getRunningTasks(1).isEmpty()){
                return false;
            } else {
                packageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
            }
        }

        if (packageName.equalsIgnoreCase(this.getPackageName())) {
            return true;
        } else {
            return false;
        }

    }

    // Escapes single quotes so the value can be placed inside an SQL string literal
    private static String escapeSql(String value) {
        // String.valueOf turns a null extra into the text "null" instead of throwing, and each
        // quote is doubled, so a'b becomes a''b.
        return String.valueOf(value).replace("'", "''");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        context = this;

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any other message type is ignored.
             */
            if ("send_error".equals(messageType)) {
                // The title extra is joined with "", so a missing title shows as "null", and the
                // body shows the whole bundle's toString.
                showNotification(extras.get(titleKey)+"", "Send error: " + extras.toString());
            } else if ("gcm".equals(messageType)) {
                String gcmtext = intent.getStringExtra(GCMNotificationIntentService.titleKey);
                if("validasi".equals(gcmtext)) {
                    LocalDatabase db = LocalDatabase.getInstance(this);
                    db.deleteUsers();
                    // deleteUsers runs first so that the kd, pg, rg and ca extras replace the
                    // stored user instead of being added next to it.
                    db.addUser(intent.getStringExtra("kd"), intent.getStringExtra("pg"), intent.getStringExtra("rg"), intent.getStringExtra("ca"));
                     // Overwrites judul and isi of the news row whose _id is '1' with the jd and
                     // is extras, escaped so that quotes stay inside the SQL literals.
                     db.update("news","judul='"+escapeSql(intent.getStringExtra("jd"))+"', isi='"+escapeSql(intent.getStringExtra("is"))+"'","_id='1'");
                    // The worker thread is not the UI thread, so MainActivity.refreshRunnable is
                    // posted to the main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(MainActivity.refreshRunnable);

                }else{
                    // Ordinary messages are shown first; the news row is rewritten afterwards only
                    // when the type extra equals "news".
                    showNotification(extras.getString(titleKey),extras.getString(messageKey));
                    if("news".equals(extras.get(typeKey))){
                        LocalDatabase db = LocalDatabase.getInstance(getApplicationContext());
                        db.update("news","judul='"+escapeSql(extras.getString(titleKey))+"', isi='"+escapeSql(extras.getString(messageKey))+"'","_id='1'");
                    }
                }
            } else if ("deleted_messages".equals(messageType)) {
                showNotification(extras.get(titleKey)+"", "Deleted messages on server: " + extras.toString());
            }
        }
        // Releases the wake lock taken by startWakefulService in GcmBroadcastReceiver; it is
        // reached for empty extras and unmatched message types too.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

}
