package com.jalveto;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.jalveto.alert.NativeAlert;
import com.jalveto.download.NativeDownload;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The start, outside the test run (see README): Android (Robolectric) launches the app, then this
 * does only what Unity's scripts and DownloadManager do, with values from -Dheader, -Dmessage,
 * -Dfile (a local .xz file, served as https://localhost/packs/NAME), -Ddesc and -Dalert, and
 * prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        InStoreActivity activity = Robolectric.buildActivity(InStoreActivity.class).setup().get();
        ShadowAudioManager.AudioFocusRequest focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        System.out.println("audio focus requested: stream " + focus.streamType + ", duration hint " + focus.durationHint);

        NativeAlert.SetActivity(activity);
        NativeAlert.ShowInescapableAlert(System.getProperty("header"), System.getProperty("message"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: title \"" + shadowOf(dialog).getTitle() + "\", message \"" + shadowOf(dialog).getMessage() + "\"");

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric's first id is 0, which the real DownloadManager never returns.
        manager.enqueue(new DownloadManager.Request(Uri.parse("https://localhost/unused")));
        // DownloadManager takes only HTTP(S) URLs: the game would name its server; here the
        // download is the local file, delivered below.
        File file = new File(System.getProperty("file"));
        String url = "https://localhost/packs/" + file.getName();
        NativeDownload.startDownload(url, System.getProperty("desc"), System.getProperty("alert"));
        print(url);

        // DownloadManager: half the file is in, then all of it, then the completion broadcast.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(1));
        request.setTotalSize(file.length());
        request.setBytesSoFar(file.length() / 2);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        Thread.sleep(500);
        print(url);
        Files.copy(file.toPath(), new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        request.setBytesSoFar(file.length());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();
        for (int tries = 0; tries < 100 && NativeDownload.getStatus(url) != NativeDownload.STATUS_INSTALLED; tries++) {
            print(url);
            Thread.sleep(50);
        }
        print(url);

        String name = file.getName();
        File installed = new File(activity.getExternalFilesDir(null), name.substring(0, name.lastIndexOf(".xz")));
        System.out.println("installed: " + installed + " (" + installed.length() + " bytes)");
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        System.out.println("notification: title \"" + notification.extras.getString(Notification.EXTRA_TITLE)
                + "\", text \"" + notification.extras.getString(Notification.EXTRA_TEXT) + "\"");
    }

    private static final String[] STATUS = {"NONE", "QUEUED", "DOWNLOADING", "DOWNLOADED", "INSTALLING", "INSTALLED"};
    private static String last;

    private static void print(String url) {
        String line = "status: " + STATUS[NativeDownload.getStatus(url)] + ", progress " + NativeDownload.getProgress(url);
        if (!line.equals(last)) {
            System.out.println(line);
        }
        last = line;
    }
}
