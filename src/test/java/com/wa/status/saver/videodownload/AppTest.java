/*
 * Base for Robolectric tests of the whole app. Before each test it clears the app's cached static
 * state and installs the startup provider plus a media-store provider that maps gallery rows to
 * files. It also grants the storage permissions and creates the status and camera folders. Tests
 * write status files first, then call start, which launches MainActivity and runs each queued
 * fetch service so its broadcast lands. Helpers then read grids, views and database rows, and
 * leaveApp winds down every activity started.
 */
package com.wa.status.saver.videodownload;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.wa.status.saver.videodownload.data.StatusMgr;
import com.wa.status.saver.videodownload.data.StatusSavingService;
import com.wa.status.saver.videodownload.views.RecentFragment;
import com.wa.status.saver.videodownload.views.SavedFragment;
import com.wa.status.saver.videodownload.views.StatusAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host: a fresh process, the manifest's providers, the permission granted at the
 * prompt, the device's folders and media store, and the services that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected File statusDir;
    protected File cameraDir;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Every controller that start created, so leaveApp can wind down all of them when a test
     * starts the activity more than once.
     */
    protected final List<ActivityController<MainActivity>> controllers = new ArrayList<>();

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before the providers, so AppInitializer's singleton is cleared before
        // InitializationProvider runs its initializers again.
        newProcess();
        Robolectric.setupContentProvider(InitializationProvider.class);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        File storage = Environment.getExternalStorageDirectory();
        // The same path as the first folder the fetch service lists, so files written here show on
        // Recent.
        statusDir = new File(storage, "WhatsApp/Media/.Statuses");
        statusDir.mkdirs();
        cameraDir = new File(storage, "DCIM/Camera");
        cameraDir.mkdirs();
    }

    /** The user leaves the app, so the process-wide lifecycle is stopped for the next test. */
    @After
    public void leaveApp() {
        // The state is read once, before any step, so a resumed activity is paused, stopped and
        // destroyed in turn, while one only created is just destroyed.
        for (ActivityController<MainActivity> started : controllers) {
            Lifecycle.State state = started.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) started.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) started.stop();
            if (state.isAtLeast(Lifecycle.State.CREATED)) started.destroy();
        }
        // Lets main-looper work posted with delays of up to a second run before the next test
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A new process: the app's static state starts over, the files stay. */
    protected void newProcess() throws Exception {
        // A null lastFetchedPaths makes the next fetch count every shown file as new, as on a real
        // first launch.
        setStatic(StatusMgr.class, "instance", null);
        setStatic(StatusSavingService.class, "lastFetchedPaths", null);
        setStatic(StatusSavingService.class, "lastNewCount", 0);
        setStatic(AppInitializer.class, "sInstance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField also finds private fields; setAccessible lets them be written, and the
        // null target works because each field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The file holds its own name's bytes. Its modification time is set back by ageSeconds, so
     * with a.jpg at 30 and b.jpg at 20 the fetch lists b before a. The returned absolute path is
     * the form the fetch broadcasts.
     */
    protected String status(File dir, String name, long ageSeconds) {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        file.setLastModified(System.currentTimeMillis() - ageSeconds * 1000);
        return file.getAbsolutePath();
    }

    protected String status(String name, long ageSeconds) {
        return status(statusDir, name, ageSeconds);
    }

    protected MainActivity start() {
        return start(null);
    }

    /**
     * Starts MainActivity from the manifest's launcher entry, from the state that Android kept
     * when there is one, and runs the fetch it starts.
     */
    protected MainActivity start(Bundle state) {
        // Taken from the manifest's launcher entry, so the app must declare MainActivity as its
        // launcher for this to work.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch);
        // setup drives the activity to resumed and visible; with a bundle it also restores that
        // saved state.
        if (state == null) controller.setup(); else controller.setup(state);
        activity = controller.get();
        controllers.add(controller);
        runServices();
        return activity;
    }

    protected void runServices() {
        Intent service;
        // Each queued start is run as StatusSavingService until none remain. The final idle then
        // delivers the fetch broadcast on the main looper.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(StatusSavingService.class, service).create().handleIntent();
        }
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void tap(int id) {
        // The idle lets work that the click posted finish before the caller checks anything.
        activity.findViewById(id).performClick();
        idle();
    }

    protected RecentFragment recent() {
        return fragment(RecentFragment.class);
    }

    protected SavedFragment saved() {
        return fragment(SavedFragment.class);
    }

    private <T> T fragment(Class<T> type) {
        // The first added fragment of the type is returned.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The paths that a grid shows, read off its cards. */
    protected List<String> shown(RecyclerView grid) {
        // A frame passes, so the grid lays out its cards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> paths = new ArrayList<>();
        // Only attached children are read, so cards scrolled out of view are not listed; each
        // card's tag holds its path, in layout order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            paths.add((String) grid.getChildAt(i).getTag());
        }
        return paths;
    }

    protected View card(RecyclerView grid, String path) {
        // Called for its layout side effect, so the children searched below exist.
        shown(grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (path.equals(grid.getChildAt(i).getTag())) return grid.getChildAt(i);
        }
        throw new AssertionError(path + " not shown");
    }

    protected StatusAdapter adapter(RecyclerView grid) {
        return (StatusAdapter) grid.getAdapter();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Rows of status.db, as "path|album|block", in row order. */
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Opened read-only straight from the file. A database not yet created gives an empty list,
        // and ORDER BY id gives insertion order.
        File db = app.getDatabasePath("status.db");
        if (!db.exists()) return rows;
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = sql.rawQuery("SELECT path, album, block FROM status ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                // A null album prints as "null" and block as 0 or 1, for example
                // "/x/a.jpg|null|0".
                rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getInt(2));
            }
        }
        return rows;
    }

    /** The device's media store: a row for each gallery file, deleting the row deletes the file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * A row's _id is the path's index here; a path is added once, so repeated queries for it
         * return the same id.
         */
        private final List<String> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            // Images and videos are told apart by the URI path: a .jpg queried on a video URI, or
            // a missing file, yields an empty cursor. The first selection argument is taken as the
            // file path.
            boolean image = uri.getPath().contains("images");
            String path = args[0];
            if (new File(path).exists() && image == path.endsWith(".jpg")) {
                if (!files.contains(path)) files.add(path);
                cursor.addRow(new Object[]{files.indexOf(path)});
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The last URI segment is read back as the list index and the file itself is removed;
            // 1 means the file was deleted, 0 that it was not.
            String path = files.get(Integer.parseInt(uri.getLastPathSegment()));
            return new File(path).delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
