/*
 * Keeps the app's record of saved and blocked status files, with a Room table as the lasting store
 * and in-memory sets and a list mirroring it for fast lookups. Saving copies a .jpg or .mp4 file
 * into the camera folder, notifies the media scanner, stores the copy's path as the album and
 * broadcasts a saved event. Deleting removes the record and the copy's media entry. All state
 * lives in one lazily built singleton whose database is opened through AppUtils.mainActivity,
 * which must be set before the first getInstance call.
 */
package com.wa.status.saver.videodownload.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import androidx.room.Room;

import com.wa.status.saver.videodownload.AppUtils;
import com.wa.status.saver.videodownload.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tech.gujin.toast.ToastUtil;

public class StatusMgr {
    /**
     * Created on the first getInstance call and kept in this static field afterwards.
     */
    private static StatusMgr instance;
    /**
     * allowMainThreadQueries lets every DAO call below run synchronously on whatever thread calls
     * into this class, including the UI thread.
     */
    private AppDatabase db = Room.databaseBuilder(AppUtils.mainActivity.getApplicationContext(), AppDatabase.class, "status.db").allowMainThreadQueries().build();

    /**
     * Paths stored with block set; loaded once at construction and afterwards only read by
     * filterRecentStatusPaths.
     */
    private HashSet<String> blockStatusPaths;

    /**
     * Holds the same paths as savedStatusPaths and is updated alongside it, so membership checks
     * avoid a list scan.
     */
    public HashSet<String> savedStatusPathsSet;
    /**
     * Newest first, because each new save is inserted at index 0.
     */
    public ArrayList<String> savedStatusPaths;

    /**
     * Paths whose copy is in progress; every exit of a save removes the entry again, whether it
     * succeeds, is skipped or fails.
     */
    public HashSet<String> downloadingStatusPaths;

    public static StatusMgr getInstance() {
        if (instance == null) {
            instance = new StatusMgr();
        }
        return instance;
    }

    private StatusMgr() {
        blockStatusPaths = new HashSet<>();
        List<Status> blockStatuses = db.statusDao().getStatus(true);
        if (blockStatuses != null && blockStatuses.size() > 0) {
            for (Status status : blockStatuses) {
                blockStatusPaths.add(status.path);
            }
        }

        savedStatusPaths = new ArrayList<>();
        savedStatusPathsSet = new HashSet<>();
        List<Status> statuses = db.statusDao().getStatus(false);
        if (statuses != null && statuses.size() > 0) {
            for (Status status : statuses) {
                // Inserting at 0 reverses the query order: rows A, B, C give [C, B, A].
                savedStatusPaths.add(0, status.path);
                savedStatusPathsSet.add(status.path);
            }
        }

        downloadingStatusPaths = new HashSet<>();
    }

    /**
     * Keeps the input order and drops only blocked paths; an empty input gives an empty list.
     */
    public ArrayList<String> filterRecentStatusPaths(ArrayList<String> paths) {
        ArrayList<String> ret = new ArrayList<>();

        for (String path : paths) {
            if (blockStatusPaths.contains(path)) continue;
            ret.add(path);
        }

        return ret;
    }

    public boolean didSavedStatusPath(String path) {
        return savedStatusPathsSet.contains(path);
    }

    public void saveStatusPath(String path) {
        // Classified by substring, so a path containing .mp4 anywhere counts as video.
        String type = (path.contains(".mp4")) ? "video" : "picture";
        String source = (path.contains("Business")) ? "WAB" : "WA";
        HashMap<String, String> map = new HashMap<>();
        map.put("type", type);
        map.put("source", source);
        // The event is reported before the duplicate check, so a path that is already saved still
        // logs a download.
        Report.report(AppUtils.mainActivity, "download_btn", map);

        if (savedStatusPathsSet.contains(path)) return;

        // The filename is the text after the last slash: /x/y/a.jpg gives a.jpg, and a path with
        // no slash gives pos -1, which keeps the whole string.
        int pos = path.lastIndexOf("/");
        String filename = path.substring(pos + 1);

        downloadingStatusPaths.add(path);
        File file = new File(path);

        try {
            String album = "";
            // Only .jpg and .mp4 are copied; any other ending shows a failure toast without
            // touching the saved lists.
            if (path.endsWith(".jpg")) {
                album = saveAlbumFilename(file, filename);
            } else if (path.endsWith(".mp4")) {
                album = saveAlbumFilename(file, filename);
            } else {
                downloadingStatusPaths.remove(path);

                ToastUtil.show("Download failed");
                return;
            }

            // In-memory state and the database row change only after the copy succeeded, so a
            // failed copy leaves the path unsaved and open to a retry.
            downloadingStatusPaths.remove(path);
            savedStatusPathsSet.add(path);
            savedStatusPaths.add(0, path);
            db.statusDao().insertStatus(new Status(path, album, false));

            ToastUtil.show("Download completed");
            sendSavedBroadCast();
        } catch (Exception e) {
            e.printStackTrace();

            downloadingStatusPaths.remove(path);

            ToastUtil.show("Download failed");
        }
    }

    /**
     * Batch form of saveStatusPath: it reports no analytics event and, unlike the single form,
     * carries on with the remaining paths after a failure.
     */
    public void saveStatusPaths(Set<String> paths) {
        boolean failed = false;
        for (String path : paths) {
            // Saved paths and unsupported endings are skipped silently; a failed copy is logged
            // and turns the batch's toast into a failure.
            if (savedStatusPathsSet.contains(path)) continue;

            int pos = path.lastIndexOf("/");
            String filename = path.substring(pos + 1);

            downloadingStatusPaths.add(path);
            File file = new File(path);

            try {
                String album;
                if (path.endsWith(".jpg")) {
                    album = saveAlbumFilename(file, filename);
                } else if (path.endsWith(".mp4")) {
                    album = saveAlbumFilename(file, filename);
                } else {
                    downloadingStatusPaths.remove(path);
                    continue;
                }

                downloadingStatusPaths.remove(path);
                savedStatusPathsSet.add(path);
                savedStatusPaths.add(0, path);
                db.statusDao().insertStatus(new Status(path, album, false));
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;

                downloadingStatusPaths.remove(path);
            }
        }

        // One broadcast and one toast cover the whole batch, including an empty set.
        sendSavedBroadCast();

        ToastUtil.show(failed ? "Download failed" : "Download completed");
    }

    public void deleteStatusPaths(Set<String> paths) {
        for (String path : paths) {
            // Paths that are not currently saved are ignored, so deleting the same path twice has
            // no further effect.
            if (!savedStatusPathsSet.contains(path)) continue;

            savedStatusPaths.remove(path);
            savedStatusPathsSet.remove(path);

            // The row is read before it is deleted because its album holds the path of the copy
            // that must also be removed.
            Status status = db.statusDao().findStatus(false, path);
            if (status != null) {
                db.statusDao().deleteStatus(false, path);
                // An empty album means no copy path was recorded, so only the row is removed.
                if (status.album.length() > 0) {
                    deleteImage(status.album);
                }
            }
        }

        // One broadcast after the loop, sent even when nothing was deleted.
        sendSavedBroadCast();
    }

    /**
     * Looks up the copy by its file path in the DATA column, first among images and then among
     * videos, and deletes the first matching entry through its content URI.
     */
    private void deleteImage(String path) {
        ContentResolver resolver = AppUtils.mainActivity.getContentResolver();

        // image files
        Cursor cursor = MediaStore.Images.Media.query(resolver
                , MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                , new String[]{BaseColumns._ID}
                , MediaStore.Images.ImageColumns.DATA + "=?"
                , new String[]{path}, null);

        // moveToFirst is false when no image row has this path, which sends the lookup on to the
        // video table.
        if (cursor.moveToFirst()) {
            // record exist, delete it
            long id = cursor.getLong(0);
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            AppUtils.mainActivity.getContentResolver().delete(uri, null, null);
        } else {
            cursor.close();
            // video files
            cursor = MediaStore.Images.Media.query(resolver
                    , MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    , new String[]{BaseColumns._ID}
                    , MediaStore.Video.VideoColumns.DATA + "=?"
                    , new String[]{path}, null);
            if (cursor.moveToFirst()) {
                // record exist, delete it
                long id = cursor.getLong(0);
                Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                AppUtils.mainActivity.getContentResolver().delete(uri, null, null);
            }
        }
        cursor.close();

        // Notify the media library with the new deletion
        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The scan request for the now-deleted path lets the media library drop any entry it still
        // holds for it.
        Uri contentUri = Uri.fromFile(new File(path));
        mediaScanIntent.setData(contentUri);
        AppUtils.mainActivity.sendBroadcast(mediaScanIntent);
    }

    /**
     * Copies in 1 KB chunks until read reports no more bytes. The output is closed before the
     * input, and each close runs even if the copy throws. An existing target file is overwritten.
     */
    private void copy(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The copy keeps the source filename inside DCIM/Camera on external storage, so a file with
     * the same name there is replaced. The returned path is what callers store as the row's album.
     */
    private String saveAlbumFilename(File originalFile, String filename) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_DCIM
                + File.separator + "Camera" + File.separator);
        File save = new File(dir, filename);
        copy(originalFile, save);

        // Notify the media library with the new insertion
        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(save);
        mediaScanIntent.setData(contentUri);
        AppUtils.mainActivity.sendBroadcast(mediaScanIntent);
        return save.getPath();
    }

    /**
     * Sends the action defined by MainActivity.SavedStatusReceiver, with the default category, so
     * receivers for it can refresh after the saved list changes.
     */
    private void sendSavedBroadCast() {
        Intent intent = new Intent();
        intent.setAction(MainActivity.SavedStatusReceiver.PROCESS_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        AppUtils.mainActivity.sendBroadcast(intent);
    }
}
