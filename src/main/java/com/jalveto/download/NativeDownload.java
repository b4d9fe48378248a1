/*
 * Keeps a persistent queue of download requests that arrive from Unity, hands one URL at a time to
 * Android's DownloadManager, and then decompresses each finished XZ file into the app's external
 * files directory. The queue is stored as a JSON array in SharedPreferences, and an entry's id
 * stays 0 until it has been enqueued. Background threads poll DownloadManager and run the
 * decompression, and they publish state into two concurrent maps that getStatus and getProgress
 * read. finishDownload removes a task that has ended, starts the next queued task and begins the
 * install.
 */
package com.jalveto.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.util.Log;
import android.util.Pair;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tukaani.xz.XZInputStream;

/**
 * Used only through static methods, most of which take the current Unity activity as their
 * context.
 */
public abstract class NativeDownload {

    private static final String TAG = "NativeDownload";

    /**
     * Codes returned by getStatus; a paused DownloadManager download is also reported as
     * STATUS_QUEUED.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_QUEUED = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_DOWNLOADED = 3;
    public static final int STATUS_INSTALLING = 4;
    public static final int STATUS_INSTALLED = 5;

    /**
     * Cached result of getExternalFilesDir(null), filled lazily by whichever of isSpaceAvailable,
     * getDownloadPath or getInstallPath runs first; both the downloaded and the decompressed files
     * live here.
     */
    private static File mExternalFilesDir;

    /**
     * Keyed by DownloadManager id, it holds a status code and a fraction from 0 to 1 while a
     * monitor thread polls that id; a present key is what blocks a second monitor.
     */
    private static final ConcurrentHashMap<Long, Pair<Integer, Float>> mDownloadProgress = new ConcurrentHashMap<>();
    /**
     * Keyed by URL, an entry exists only from the start of an install until its thread ends, so
     * getStatus treats its presence as STATUS_INSTALLING.
     */
    private static final ConcurrentHashMap<String, Float> mInstallProgress = new ConcurrentHashMap<>();
    /**
     * Install threads take this lock, so only one decompression runs at a time even when several
     * installs have been started.
     */
    private static final Object mInstallLock = new Object();

    private static SharedPreferences mSharedPreferences;

    /**
     * Adds the URL to the stored queue unless an entry with the same URL exists, then lets
     * checkDownloadQueue start it if it is at the head. Synchronized like the other queue changers
     * so a read-modify-write of the list is not interleaved.
     */
    public static synchronized void startDownload(String url, String desc, String alert) {

        final Context context = UnityPlayer.currentActivity;

        try {

            List<DownloadTask> tasks = getDownloads(context);

            for (DownloadTask task : tasks) {
                if (task.url.equals(url)) {
                    return;
                }
            }

            // An id of 0 marks a task that has not yet been handed to DownloadManager.
            tasks.add(new DownloadTask(0, url, desc, alert));
            updateDownloads(context, tasks);

            checkDownloadQueue(context);

        } catch (Exception e) {
            Log.e(TAG, "startDownload", e);
        }
    }

    /**
     * Called after startDownload, finishDownload and the cancellation of an active download, so
     * that the next entry starts once the head is gone.
     */
    private static void checkDownloadQueue(Context context) {

        List<DownloadTask> tasks = getDownloads(context);

        // Only the head of the queue is looked at; it is enqueued if not started yet
        for (DownloadTask task : tasks) {

            // A head with a non-zero id is still active, so nothing new is started.
            if (task.id != 0) break;

            // The app's label becomes the notification title.
            String name = context.getString(context.getApplicationInfo().labelRes);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(task.url));

            request.setTitle(name);
            request.setDescription(task.desc);
            // Saved under the URL's last path segment, the same name getDownloadPath builds, so a
            // URL ending in /a/pack.xz lands as pack.xz in the external files directory.
            request.setDestinationInExternalFilesDir(context, null, Uri.parse(task.url).getLastPathSegment());

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

            request.setVisibleInDownloadsUi(false);

            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            // The id is written into the same list and persisted at once, so finishDownload and
            // hasDownload can later find the task by id.
            task.id = manager.enqueue(request);

            updateDownloads(context, tasks);

            monitorDownload(context, task.id);
            break;
        }
    }

    /**
     * putIfAbsent both claims the id and seeds DOWNLOADING at 0, so only one polling thread exists
     * per id and getStatus has a value at once. The thread polls every 200 ms and removes its
     * entry when it ends.
     */
    private static void monitorDownload(final Context context, final long id) {

        if (mDownloadProgress.putIfAbsent(id, new Pair<>(STATUS_DOWNLOADING, 0.0f)) == null) {

            final Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    boolean stop = false;

                    while (!stop) {

                        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));

                        if (cursor != null) {

                            try {

                                // An empty cursor means DownloadManager no longer has this id, for
                                // example after cancelDownload removed it, and that ends polling.
                                stop = !cursor.moveToFirst();

                                if (!stop) {

                                    try {

                                        final int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                                        final long bytesSoFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                        final long totalSize = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                        // Fraction of bytes received: 2,500,000 of 10,000,000
                                        // gives 0.25.
                                        final float progress = ((float) bytesSoFar) / totalSize;

                                        switch (status) {

                                            case DownloadManager.STATUS_PENDING:

                                                mDownloadProgress.put(id, new Pair<>(STATUS_DOWNLOADING, 0.0f));
                                                break;

                                            case DownloadManager.STATUS_RUNNING:

                                                mDownloadProgress.put(id, new Pair<>(STATUS_DOWNLOADING, progress));
                                                break;

                                            case DownloadManager.STATUS_PAUSED:

                                                // A paused download is shown as queued, keeping its
                                                // last fraction.
                                                mDownloadProgress.put(id, new Pair<>(STATUS_QUEUED, progress));
                                                break;

                                            case DownloadManager.STATUS_SUCCESSFUL:

                                                // A successful download is finished by
                                                // DownloadReceiver; polling goes on at 1.0 until that
                                                // has dropped the task, or the row disappears.
                                                mDownloadProgress.put(id, new Pair<>(STATUS_DOWNLOADING, 1.0f));

                                                stop = !hasDownload(context, id);
                                                break;

                                            case DownloadManager.STATUS_FAILED:

                                                final int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));

                                                Log.e(TAG, "monitorDownload: " + id + " failed with reason " + reason);

                                                // Passing false drops the task and starts the next
                                                // one without installing.
                                                finishDownload(context, id, false);

                                                stop = true;
                                                break;
                                        }

                                    } catch (IllegalArgumentException e) {

                                        Log.e(TAG, "monitorDownload", e);

                                        stop = true;
                                    }
                                }

                            } finally {

                                // Closed in finally so each poll releases its cursor even when a
                                // column lookup throws.
                                cursor.close();
                            }

                        } else {

                            stop = true;
                        }

                        if (!stop) {

                            try {

                                Thread.sleep(200);

                            } catch (InterruptedException ignored) {
                            }
                        }
                    }

                    // Once the entry is gone, a later getStatus call can start a new monitor for
                    // the same id if its task is still queued.
                    mDownloadProgress.remove(id);
                }
            });

            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Looks up the task by DownloadManager id, removes it and advances the queue even when the id
     * is unknown. Only when result is true and the task was found does it start the install and
     * return the task's alert text; otherwise it returns null.
     */
    public static synchronized String finishDownload(Context context, long id, boolean result) {

        DownloadTask task = getDownload(context, id);

        if (task != null) {

            removeDownload(context, task.url);
        }

        checkDownloadQueue(context);

        // The install starts after the queue advances, so the next download can run while this
        // file decompresses.
        if (result && task != null) {

            startInstall(context, task.url);
        }

        return result && task != null ? task.alert : null;
    }

    public static void startInstall(String url) {

        final Context context = UnityPlayer.currentActivity;

        try {

            startInstall(context, url);

        } catch (Exception e) {

            Log.e(TAG, "startInstall", e);
        }
    }

    /**
     * putIfAbsent marks the URL as installing before the thread starts, so a repeat call during an
     * install is ignored and getStatus reports INSTALLING at once.
     */
    private static void startInstall(final Context context, final String url) {

        if (mInstallProgress.putIfAbsent(url, 0.0f) == null) {

            final File downloadPath = getDownloadPath(context, url);
            final File installPath = getInstallPath(context, url);

            final Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    // While waiting here behind another install, this URL still reports installing
                    // at 0.
                    synchronized (mInstallLock) {

                        // Any earlier output is removed so the file is written from scratch.
                        installPath.delete();

                        boolean result = false;

                        final long totalSize = downloadPath.length();

                        try (FileOutputStream fos = new FileOutputStream(installPath);
                            FileInputStream fis = new FileInputStream(downloadPath);
                            BufferedInputStream bis = new BufferedInputStream(fis);
                            XZInputStream xzis = new XZInputStream(bis)) {

                            final byte[] buffer = new byte[8192];

                            float lastProgress = 0.0f;

                            for (int len; (len = xzis.read(buffer)) != -1; ) {

                                fos.write(buffer, 0, len);

                                // Progress is measured on the compressed input: file length minus
                                // what the raw file stream says is still unread, which counts
                                // bytes already pulled into the buffer.
                                long remainingSize = fis.available();
                                long currentSize = totalSize - remainingSize;

                                float currentProgress = ((float) currentSize) / totalSize;

                                // Publishes only after a gain of at least 0.1 percent, so from
                                // 0.250 the next write happens at 0.251 or above.
                                if (currentProgress >= lastProgress + 0.001f) {

                                    lastProgress = currentProgress;

                                    mInstallProgress.put(url, currentProgress);
                                }
                            }

                            result = true;

                        } catch (IOException e) {

                            Log.e(TAG, "startInstall", e);
                        }

                        // On success only the .xz file goes; on failure both go, so getStatus no
                        // longer reports DOWNLOADED or a partial INSTALLED for this URL.
                        if (result) {

                            downloadPath.delete();

                        } else {

                            downloadPath.delete();
                            installPath.delete();
                        }

                        // Removed last, after the files are settled, so getStatus moves from
                        // INSTALLING straight to the final file-based status.
                        mInstallProgress.remove(url);
                    }
                }
            });

            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * A queued entry (id 0) is only dropped from the list. An active one is also removed from
     * DownloadManager, after which its monitor's query comes back empty and stops, and the queue
     * advances.
     */
    public static synchronized void cancelDownload(String url) {

        final Context context = UnityPlayer.currentActivity;

        try {

            DownloadTask task = getDownload(context, url);

            if (task != null) {

                if (task.id == 0) {

                    removeDownload(context, task.url);

                    Log.e(TAG, "==== Cancel Queued Download");

                } else {

                    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                    manager.remove(task.id);

                    removeDownload(context, task.url);

                    checkDownloadQueue(context);

                    Log.e(TAG, "==== Cancel Active Download");
                }
            }

        } catch (Exception e) {

            Log.e(TAG, "cancelDownload", e);
        }
    }

    /**
     * Deletes only a fully installed file; anything queued, downloading, downloaded or installing
     * is left as is, and a failed delete is only logged.
     */
    public static void deleteDownload(String url) {

        final Context context = UnityPlayer.currentActivity;

        try {

            int status = getStatus(url);

            if (status == STATUS_INSTALLED) {

                File file = getInstallPath(context, url);

                if (!file.delete()) {

                    Log.e(TAG, "deleteDownload: " + file.getPath());
                }
            }

        } catch (Exception e) {

            Log.e(TAG, "deleteDownload", e);
        }
    }

    /**
     * Drops every stored task and removes each active one from DownloadManager without starting
     * anything new. removeDownload reads and writes its own copy of the list, so the list being
     * iterated does not change.
     */
    public static synchronized void resetSession() {

        final Context context = UnityPlayer.currentActivity;

        try {

            List<DownloadTask> tasks = getDownloads(context);

            for (DownloadTask task : tasks) {

                if (task.id == 0) {

                    removeDownload(context, task.url);

                } else {

                    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                    manager.remove(task.id);

                    removeDownload(context, task.url);
                }
            }

        } catch (Exception e) {

            Log.e(TAG, "resetSession", e);
        }
    }

    /**
     * Checks in order: a running install, then the stored queue, then files on disk. An enqueued
     * task with no monitor entry, as after a restart, gets a monitor started and falls through to
     * the file checks this once; later calls see the monitor's status.
     */
    public static int getStatus(String url) {

        final Context context = UnityPlayer.currentActivity;

        int status = STATUS_NONE;

        try {

            if (mInstallProgress.containsKey(url)) {

                status = STATUS_INSTALLING;

            } else {

                DownloadTask task = getDownload(context, url);

                if (task != null) {

                    if (task.id == 0) {

                        // Returns early, skipping the file checks.
                        return STATUS_QUEUED;

                    } else {

                        Pair<Integer, Float> progress = mDownloadProgress.get(task.id);

                        if (progress != null) {

                            status = progress.first;

                        } else {

                            monitorDownload(context, task.id);
                        }
                    }
                }

                // A present .xz file means the download is waiting to be installed; otherwise a
                // present decompressed file means it is installed.
                if (status == STATUS_NONE) {

                    File file = getDownloadPath(context, url);

                    if (file.exists()) {

                        status = STATUS_DOWNLOADED;

                    } else {

                        file = getInstallPath(context, url);

                        if (file.exists()) {

                            status = STATUS_INSTALLED;
                        }
                    }
                }
            }

        } catch (Exception e) {

            Log.e(TAG, "getStatus", e);
        }

        return status;
    }

    /**
     * Install progress takes priority, then the monitor's fraction for an enqueued task; queued,
     * unknown and finished URLs give 0.
     */
    public static float getProgress(String url) {

        final Context context = UnityPlayer.currentActivity;

        float progress = 0;

        try {

            Float currentProgress = mInstallProgress.get(url);

            if (currentProgress != null) {

                progress = currentProgress;

            } else {

                DownloadTask task = getDownload(context, url);

                if (task != null) {

                    if (task.id != 0) {

                        Pair<Integer, Float> pair = mDownloadProgress.get(task.id);

                        if (pair != null) {

                            progress = pair.second;
                        }
                    }
                }
            }

        } catch (Exception e) {

            Log.e(TAG, "getProgress", e);
        }

        return progress;
    }

    /**
     * Free bytes are available blocks times block size, so 1,000 blocks of 4,096 bytes give
     * 4,096,000, which is enough for a size of 4,000,000. False when there is no external
     * directory or on any exception.
     */
    public static boolean isSpaceAvailable(int size) {

        final Context context = UnityPlayer.currentActivity;

        boolean result = false;

        try {

            if (mExternalFilesDir == null) {

                mExternalFilesDir = context.getExternalFilesDir(null);
            }

            if (mExternalFilesDir != null) {

                StatFs stat = new StatFs(mExternalFilesDir.getPath());

                long blockSize = stat.getBlockSize();
                long blocks = stat.getAvailableBlocks();
                long availableBytes = blocks * blockSize;

                Log.d(TAG, "isSpaceAvailable: " + availableBytes);

                result = availableBytes >= size;
            }

        } catch (Exception e) {

            Log.e(TAG, "isSpaceAvailable", e);
        }

        return result;
    }

    /**
     * Returns null when the external files directory is unavailable; the name matches the
     * DownloadManager destination.
     */
    private static File getDownloadPath(Context context, String url) {

        File file = null;

        if (mExternalFilesDir == null) {

            mExternalFilesDir = context.getExternalFilesDir(null);
        }

        if (mExternalFilesDir != null) {

            Uri uri = Uri.parse(url);
            String lastPathSegment = uri.getLastPathSegment();

            file = new File(mExternalFilesDir, lastPathSegment);
        }

        return file;
    }

    /**
     * Cuts the name at its last ".xz", so pack.xz becomes pack.
     */
    private static File getInstallPath(Context context, String url) {

        File file = null;

        if (mExternalFilesDir == null) {

            mExternalFilesDir = context.getExternalFilesDir(null);
        }

        if (mExternalFilesDir != null) {

            Uri uri = Uri.parse(url);
            String lastPathSegment = uri.getLastPathSegment();
            int index = lastPathSegment.lastIndexOf(".xz");

            lastPathSegment = lastPathSegment.substring(0, index);

            file = new File(mExternalFilesDir, lastPathSegment);
        }

        return file;
    }

    private static SharedPreferences getPreferences(Context context) {

        if (mSharedPreferences == null) {

            mSharedPreferences = context.getSharedPreferences("trigger-download", Context.MODE_PRIVATE);
        }

        return mSharedPreferences;
    }

    /**
     * Each call parses a fresh list from the stored JSON, so callers that change it must write it
     * back with updateDownloads. A missing key gives an empty list, and a parse error keeps only
     * the entries read before it.
     */
    private static List<DownloadTask> getDownloads(Context context) {

        SharedPreferences preferences = getPreferences(context);

        String tasks = preferences.getString("download-tasks", new JSONArray().toString());

        List<DownloadTask> result = new ArrayList<>();

        try {

            JSONArray array = new JSONArray(tasks);

            for (int index = 0, size = array.length(); index < size; index++) {

                JSONObject object = array.getJSONObject(index);

                result.add(new DownloadTask(object));
            }

        } catch (JSONException ignored) {
        }

        return result;
    }

    /**
     * Replaces the stored array as a whole; apply() updates the in-memory preferences at once, so
     * the next getDownloads already sees the change.
     */
    private static void updateDownloads(Context context, List<DownloadTask> tasks) {

        JSONArray array = new JSONArray();

        try {

            for (DownloadTask task : tasks) {

                array.put(task.toJSONObject());
            }

        } catch (JSONException ignored) {
        }

        String text = array.toString();

        SharedPreferences preferences = getPreferences(context);

        preferences.edit().putString("download-tasks", text).apply();
    }

    private static DownloadTask getDownload(Context context, long id) {

        List<DownloadTask> tasks = getDownloads(context);

        for (DownloadTask task : tasks) {

            if (task.id == id) {

                return task;
            }
        }

        return null;
    }

    private static DownloadTask getDownload(Context context, String url) {

        List<DownloadTask> tasks = getDownloads(context);

        for (DownloadTask task : tasks) {

            if (task.url.equals(url)) {

                return task;
            }
        }

        return null;
    }

    /**
     * Removes the first entry with that URL, persists the list and returns the entry, or returns
     * null when no entry matches.
     */
    private static DownloadTask removeDownload(Context context, String url) {

        List<DownloadTask> tasks = getDownloads(context);

        for (DownloadTask task : tasks) {

            if (task.url.equals(url)) {

                // Returning right after the removal keeps the for-each loop from going on over the
                // changed list.
                tasks.remove(task);

                updateDownloads(context, tasks);

                return task;
            }
        }

        return null;
    }

    /**
     * True if any stored task has any of the given ids; with no ids it returns false. The monitor
     * thread uses it to learn when a successful task has been dropped.
     */
    public static boolean hasDownload(Context context, long... ids) {

        List<DownloadTask> tasks = getDownloads(context);

        for (DownloadTask task : tasks) {

            for (long id : ids) {

                if (id == task.id) {

                    return true;
                }
            }
        }

        return false;
    }
}
