/*
 * Tests for NativeDownload, a static queue that hands one URL at a time to DownloadManager. It
 * follows the running download on a monitor thread, decompresses a finished .xz file into the
 * external files directory, posts a notification and then starts the next URL.
 * ShadowDownloadManager stands in for the system service. Tests set status and byte counts on its
 * requests and send completion or click broadcasts, idling the main looper so the receivers run.
 * Monitoring and installing happen off the test thread, so tests poll with await and read
 * NativeDownload's private static maps by reflection. setUp and stopThreads clear the static state
 * between tests.
 */
package com.jalveto.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.jalveto.InStoreActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeDownloadTest {

    /**
     * The last path segment names the file: A downloads to a.bin.xz in the files directory and
     * installs as a.bin.
     */
    private static final String A = "https://localhost/packs/a.bin.xz";
    private static final String B = "https://localhost/packs/b.bin.xz";
    private static final String C = "https://localhost/packs/c.bin.xz";
    /**
     * Installed files are compared byte for byte with this after decompression.
     */
    private static final byte[] CONTENT = "level data".getBytes(StandardCharsets.UTF_8);

    private InStoreActivity activity;
    private DownloadManager manager;
    private File dir;

    @Before
    public void setUp() {
        // NativeDownload's caches outlive a test; the next test has a new app.
        ReflectionHelpers.setStaticField(NativeDownload.class, "mExternalFilesDir", null);
        ReflectionHelpers.setStaticField(NativeDownload.class, "mSharedPreferences", null);
        activity = Robolectric.buildActivity(InStoreActivity.class).setup().get();
        manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric's first id is 0, which NativeDownload reads as "not enqueued yet".
        manager.enqueue(new DownloadManager.Request(Uri.parse("https://localhost/unused")));
        dir = activity.getExternalFilesDir(null);
    }

    @After
    public void stopThreads() {
        // Monitors stop when their row is gone; Robolectric's next test reuses these ids.
        for (long id = 0; id < 10; id++) {
            // Ids 0 to 9 cover the dummy, every id the tests enqueue, and the unlisted id 7.
            manager.remove(id);
        }
        // Both maps empty means every monitor and install thread has ended, so none touches the
        // next test's app.
        await(() -> staticMap("mDownloadProgress").isEmpty() && staticMap("mInstallProgress").isEmpty());
    }

    @Test
    public void queueHandsTheHeadToDownloadManagerOneAtATime() {
        NativeDownload.startDownload(A, "Pack A", "A is ready");
        NativeDownload.startDownload(B, "Pack B", "B is ready");
        // Adding A again is not a second task: the count below stays 2, the dummy plus A.
        NativeDownload.startDownload(A, "Pack A again", "A again");

        ShadowDownloadManager.ShadowRequest request = request(1);
        // The title is fixed, the description is the second argument, and the destination is the
        // files directory plus the URL's last segment.
        assertEquals("In Store", request.getTitle().toString());
        assertEquals("Pack A", request.getDescription().toString());
        assertEquals(new File(dir, "a.bin.xz").getPath(), request.getDestination().getPath());
        assertEquals(2, shadowOf(manager).getRequestCount());
        assertEquals(NativeDownload.STATUS_QUEUED, NativeDownload.getStatus(B));
        // A URL never added reads NONE, while B waits behind A as QUEUED.
        assertEquals(NativeDownload.STATUS_NONE, NativeDownload.getStatus(C));
    }

    @Test
    public void statusAndProgressFollowDownloadManager() {
        NativeDownload.startDownload(A, "Pack A", "A is ready");

        // Progress is bytes so far over total size: 50 / 200 gives 0.25, seen only once the
        // monitor has polled.
        request(1).setTotalSize(200);
        request(1).setBytesSoFar(50);
        request(1).setStatus(DownloadManager.STATUS_RUNNING);
        await(() -> NativeDownload.getProgress(A) == 0.25f);
        assertEquals(NativeDownload.STATUS_DOWNLOADING, NativeDownload.getStatus(A));

        // A paused download reads as QUEUED again.
        request(1).setStatus(DownloadManager.STATUS_PAUSED);
        await(() -> NativeDownload.getStatus(A) == NativeDownload.STATUS_QUEUED);
    }

    @Test
    public void successfulDownloadIsInstalledAndNotifiedAndTheNextStarts() throws Exception {
        NativeDownload.startDownload(A, "Pack A", "A is ready");
        NativeDownload.startDownload(B, "Pack B", "B is ready");
        // This puts the compressed bytes where DownloadManager would have written them.
        Files.write(new File(request(1).getDestination().getPath()).toPath(), xz(CONTENT));
        request(1).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // Holding mInstallLock here stalls an install that needs it, so INSTALLING can be read
        // before decompression ends. The receiver runs on this same thread, so the reentrant lock
        // does not block it.
        synchronized (ReflectionHelpers.getStaticField(NativeDownload.class, "mInstallLock")) {
            complete(1);
            assertEquals(NativeDownload.STATUS_INSTALLING, NativeDownload.getStatus(A));
        }
        await(() -> NativeDownload.getStatus(A) == NativeDownload.STATUS_INSTALLED);
        // Its row stays in DownloadManager, but its monitor ends once the task is finished.
        await(() -> !staticMap("mDownloadProgress").containsKey(1L));

        // After installing, the output drops the ".xz" suffix and the downloaded file is deleted.
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(dir, "a.bin").toPath()));
        assertFalse(new File(dir, "a.bin.xz").exists());
        // B is handed over as id 2 only after A finishes.
        assertEquals("Pack B", request(2).getDescription().toString());
        Notification notification = notificationManager().getNotification(1);
        assertEquals("In Store", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification text is the third argument given to startDownload.
        assertEquals("A is ready", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void failedDownloadIsDroppedAndTheNextStarts() {
        NativeDownload.startDownload(A, "Pack A", "A is ready");
        NativeDownload.startDownload(B, "Pack B", "B is ready");
        NativeDownload.startDownload(C, "Pack C", "C is ready");

        // Id 7 was never enqueued, so its completion is ignored and B stays queued.
        complete(7);
        assertEquals(NativeDownload.STATUS_QUEUED, NativeDownload.getStatus(B));

        // A completed id that DownloadManager no longer lists counts as failed.
        manager.remove(1);
        complete(1);
        // A is dropped, not retried, and B goes to DownloadManager as id 2.
        assertEquals(NativeDownload.STATUS_NONE, NativeDownload.getStatus(A));
        assertEquals("Pack B", request(2).getDescription().toString());

        // The monitor thread finishes a failure it sees by itself.
        request(2).setStatus(DownloadManager.STATUS_FAILED);
        // After row 1 was removed, the dummy and B leave 2 rows, so 3 means C has been enqueued.
        await(() -> shadowOf(manager).getRequestCount() == 3);
        assertEquals(NativeDownload.STATUS_NONE, NativeDownload.getStatus(B));
        assertEquals("Pack C", request(3).getDescription().toString());

        // Failures post no notification and install nothing.
        assertEquals(0, notificationManager().size());
        assertFalse(new File(dir, "a.bin").exists());
    }

    @Test
    public void clickedNotificationOfAListedDownloadLaunchesTheApp() {
        NativeDownload.startDownload(A, "Pack A", "A is ready");

        // Id 5 is not listed in DownloadManager, so the click starts no activity; id 1 (A)
        // launches InStoreActivity.
        click(5);
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        click(1);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(InStoreActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startInstallDecompressesADownloadedFile() throws Exception {
        File installed = install("a.bin.xz", xz(CONTENT));
        assertArrayEquals(CONTENT, Files.readAllBytes(installed.toPath()));

        // Data that is not xz fails to install: both files are gone and the URL reads NONE.
        install("c.bin.xz", CONTENT);
        assertEquals(NativeDownload.STATUS_NONE, NativeDownload.getStatus(C));
        assertFalse(new File(dir, "c.bin").exists());
        assertFalse(new File(dir, "c.bin.xz").exists());
    }

    @Test
    public void cancelDropsTheTaskAndTheQueueGoesOn() {
        NativeDownload.startDownload(A, "Pack A", "A is ready");
        NativeDownload.startDownload(B, "Pack B", "B is ready");
        NativeDownload.startDownload(C, "Pack C", "C is ready");

        // Cancelling a queued task never touches DownloadManager: still only the dummy and A.
        NativeDownload.cancelDownload(B);
        assertEquals(NativeDownload.STATUS_NONE, NativeDownload.getStatus(B));
        assertEquals(2, shadowOf(manager).getRequestCount());

        // Cancelling the head removes its row, and C, not the cancelled B, goes next as id 2.
        NativeDownload.cancelDownload(A);
        assertNull(shadowOf(manager).getRequest(1));
        assertEquals(NativeDownload.STATUS_NONE, NativeDownload.getStatus(A));
        assertEquals("Pack C", request(2).getDescription().toString());
    }

    @Test
    public void deleteRemovesOnlyInstalledContent() throws Exception {
        File installed = install("a.bin.xz", xz(CONTENT));

        // An INSTALLED URL has its decompressed file removed.
        NativeDownload.deleteDownload(A);
        assertFalse(installed.exists());

        // b.bin is there, but b.bin.xz makes B read as DOWNLOADED.
        Files.write(new File(dir, "b.bin").toPath(), CONTENT);
        Files.write(new File(dir, "b.bin.xz").toPath(), xz(CONTENT));
        // A DOWNLOADED URL is not deleted, even though its decompressed file exists.
        NativeDownload.deleteDownload(B);
        assertTrue(new File(dir, "b.bin").exists());
    }

    @Test
    public void resetSessionDropsEveryTask() {
        NativeDownload.startDownload(A, "Pack A", "A is ready");
        NativeDownload.startDownload(B, "Pack B", "B is ready");

        // Resetting removes the head's DownloadManager row as well as every queued task.
        NativeDownload.resetSession();

        assertNull(shadowOf(manager).getRequest(1));
        assertEquals(NativeDownload.STATUS_NONE, NativeDownload.getStatus(A));
        assertEquals(NativeDownload.STATUS_NONE, NativeDownload.getStatus(B));
    }

    @Test
    public void spaceIsAvailableUpToTheFreeBytes() {
        // The directory gets 100 blocks, with 10 free and 10 available.
        ShadowStatFs.registerStats(dir, 100, 10, 10);

        assertTrue(NativeDownload.isSpaceAvailable(10 * ShadowStatFs.BLOCK_SIZE));
        // The limit is exactly 10 blocks: one byte more is refused.
        assertFalse(NativeDownload.isSpaceAvailable(10 * ShadowStatFs.BLOCK_SIZE + 1));
    }

    /**
     * Writing the file directly makes the URL read DOWNLOADED without DownloadManager. The helper
     * then installs it, waits until the URL leaves mInstallProgress, and returns the name minus
     * its three-character ".xz".
     */
    private File install(String name, byte[] data) throws Exception {
        String url = "https://localhost/packs/" + name;
        Files.write(new File(dir, name).toPath(), data);
        assertEquals(NativeDownload.STATUS_DOWNLOADED, NativeDownload.getStatus(url));
        NativeDownload.startInstall(url);
        await(() -> !staticMap("mInstallProgress").containsKey(url));
        return new File(dir, name.substring(0, name.length() - 3));
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        // A missing row fails here with the id, rather than with a NullPointerException later.
        assertNotNull("request " + id, request);
        return shadowOf(request);
    }

    private void complete(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper runs the registered receiver before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private org.robolectric.shadows.ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static byte[] xz(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream writes the xz footer, so toByteArray is read only after the try
        // block.
        try (XZOutputStream xz = new XZOutputStream(out, new LZMA2Options())) {
            xz.write(data);
        }
        return out.toByteArray();
    }

    private static Map<?, ?> staticMap(String name) {
        return ReflectionHelpers.getStaticField(NativeDownload.class, name);
    }

    /**
     * Polls every 20 ms and fails with "timed out" after 5 seconds, for state that other threads
     * change.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
