/*
 * Handles DownloadManager broadcasts for downloads that NativeDownload knows about. On completion
 * it reads the download's status and passes success or failure to NativeDownload.finishDownload.
 * When that returns an alert text, it posts a notification that opens the app. A click on the
 * system download notification launches the app if NativeDownload.hasDownload accepts the clicked
 * ids.
 */
package com.jalveto.download;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

public class DownloadReceiver extends BroadcastReceiver {
    
    private static final String TAG = "NativeDownload";
    /**
     * Accent color RGB (238, 178, 73) applied to posted notifications.
     */
    private static final int NOTIFICATION_COLOR = Color.rgb(238, 178, 73);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // A missing extra yields 0, which the next check rejects like an untracked id.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if(id == 0 || !NativeDownload.hasDownload(context, id)) {
                return;
            }
            
            // Status 0 matches no case below. If the column lookup throws, no finish call is made
            // and no notification is posted.
            int status = 0;
            String alert = null;
            DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cur = mgr.query(new DownloadManager.Query().setFilterById(id));
            if(cur != null) {
                try {
                    // An empty cursor means DownloadManager no longer has the row, and this is
                    // treated as a failure.
                    if(cur.moveToFirst()) {
                        status = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    } else {
                        status = DownloadManager.STATUS_FAILED;
                    }
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "onReceive", e);
                } finally {
                    // The cursor is closed in finally, even when the column lookup throws.
                    cur.close();
                }              
            }
            Log.d(TAG, "onReceive: " + id + ", " + status);
            // Other statuses, such as pending, running or paused, leave alert null, so nothing
            // more happens.
            switch(status) {
            case DownloadManager.STATUS_SUCCESSFUL:
                alert = NativeDownload.finishDownload(context, id, true);
                break;
            case DownloadManager.STATUS_FAILED:
                alert = NativeDownload.finishDownload(context, id, false);
                break;
            }
            if(alert != null) {
                postNotification(context, id, alert);
            }
        } else if(action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
            if(NativeDownload.hasDownload(context, ids)) {
                // launch the app
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if(launchIntent != null) {
                    context.startActivity(launchIntent);
                }
            }
        }
    }
    
    /**
     * The title comes from the app label, and both icons are looked up by drawable name.
     * getIdentifier returns 0 when a name is not found.
     */
    private void postNotification(Context context, long noteid, String alert) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification here share one
        // PendingIntent, which is updated on each post.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(context.getApplicationInfo().labelRes);
        int smallIcon = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()));
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        Notification noteinfo = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(alert)
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setColor(NOTIFICATION_COLOR)
                .setAutoCancel(true)
                .build();
        // The download id is narrowed to int as the notification id, so the low 32 bits are used.
        // A second alert for the same id replaces the earlier notification.
        nm.notify((int) noteid, noteinfo);
    }

}
