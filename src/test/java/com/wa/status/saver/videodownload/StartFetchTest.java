/*
 * Covers start-up: the main screen's layout, the storage-permission prompt, the fetch that fills
 * the Recent grid from the status folder, refetching on return to the foreground, blocked paths
 * and the grid's column count. The fetch is a started service. Some tests assert right after
 * start(), while others first drain started services with runServices(), and some count started
 * services to show how often a fetch was asked for. Several tests end the process with
 * newProcess() and start again, so what survives comes from the database or the saved instance
 * state.
 */
package com.wa.status.saver.videodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Jobs 1, 2 and 16: the main screen, the fetch of recent statuses and the grid's columns. */
public class StartFetchTest extends AppTest {

    @Test
    public void startShowsTheMainScreen() {
        start();
        assertEquals(View.VISIBLE, visibility(R.id.toolbar));
        assertEquals(View.VISIBLE, visibility(R.id.id_nav_menu));
        assertEquals(View.VISIBLE, visibility(R.id.id_nav_go_wa));
        assertEquals(View.GONE, visibility(R.id.id_nav_go_wab));
        assertTrue(((CheckBox) activity.findViewById(R.id.id_recent_button)).isChecked());
        assertEquals(View.VISIBLE, visibility(R.id.id_recent_bottom_line));
        assertEquals(View.INVISIBLE, visibility(R.id.id_saved_bottom_line));
        assertEquals(View.GONE, visibility(R.id.id_main_preview));
        // The pager holds two pages, the Recent and Saved grids that recent() and saved() reach.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.id_viewpager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, visibility(R.id.id_statusbar_placeholder));
        assertTrue(activity.findViewById(R.id.id_drawer_left) != null);
        // The application class started the reports.
        assertTrue(ShadowLog.getLogsForTag("UMConfigure").size() > 0);
    }

    @Test
    public void withoutPermissionItAsksAndADenialStartsAgainUnlessItIsForGood() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The first pass denies with no rationale, which is a denial for good. The second allows
        // asking again and makes the app restart itself.
        for (boolean askAgain : new boolean[]{false, true}) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, askAgain);
            start();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // While permission is missing, no fetch service is started.
            assertEquals(null, shadowOf(app).getNextStartedService());
            // The result is sent by hand with request code 100, the code this activity's handler
            // is expected to answer.
            activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_DENIED});
        }
        // The denial for good left its screen as it was.
        assertFalse(controllers.get(0).get().isFinishing());
        // Only the second denial shows the toast, starts a new MainActivity and finishes the
        // current screen.
        assertEquals("No read external storage permission", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScreenRestoredInANewProcessShowsTheStatusesAndFetchesOnceOnReturn() throws Exception {
        String a = status("a.jpg", 10);
        start();
        // A preview is opened before the state is saved, so the restored screen starts from a
        // shown preview.
        card(recent().recyclerView, a).findViewById(R.id.status_image).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        newProcess();
        // The new process starts from the saved Bundle, and the grid must still list a and open
        // its preview on a tap.
        start(state);
        assertEquals(Arrays.asList(a), shown(recent().recyclerView));
        card(recent().recyclerView, a).findViewById(R.id.status_image).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.id_main_preview));

        controller.pause().stop();
        // Two seconds pass while stopped, as in the foreground refetch test.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.restart().resume();
        assertNotNull(shadowOf(app).getNextStartedService());
        // Returning starts exactly one service, because the second poll finds none.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void grantingThePermissionFetches() {
        String a = status("a.jpg", 10);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        runServices();
        assertEquals(Arrays.asList(a), shown(recent().recyclerView));
    }

    @Test
    public void fetchFillsRecentWithImagesAndVideosNewestFirst() throws Exception {
        String older = status("old.mp4", 60);
        String newer = status("new.jpg", 10);
        // A text file, a .nomedia file and a folder sit beside the media but must not become
        // cards.
        status("note.txt", 5);
        status(".nomedia", 1);
        new File(statusDir, "folder").mkdir();
        start();
        // new.jpg with 10 comes before old.mp4 with 60.
        assertEquals(Arrays.asList(newer, older), shown(recent().recyclerView));
        // note.txt is no card, so the bubble counts the two cards only.
        assertEquals("2", text(R.id.id_news_bubble));
        assertEquals(View.VISIBLE, visibility(R.id.id_news_bubble));
        assertEquals(View.INVISIBLE, recent().getView().findViewById(R.id.id_empty_bg).getVisibility());
    }

    @Test
    public void noStatusShowsTheEmptyImage() {
        start();
        // With an empty status folder, the toast says so, the empty image shows and the bubble
        // hides.
        assertEquals("No status at the moment", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, recent().getView().findViewById(R.id.id_empty_bg).getVisibility());
        assertEquals(View.INVISIBLE, visibility(R.id.id_news_bubble));
    }

    @Test
    public void comingBackToTheForegroundFetchesAgainAndCountsOnlyNewStatuses() throws Exception {
        // a is fetched at start, and b appears only while the app is stopped.
        String a = status("a.jpg", 60);
        start();
        controller.pause().stop();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String b = status("b.jpg", 10);
        controller.restart().resume();
        runServices();
        assertEquals(Arrays.asList(b, a), shown(recent().recyclerView));
        // The grid shows b then a, but the bubble reads 1 because it counts only b, which the
        // earlier fetch had not seen.
        assertEquals("1", text(R.id.id_news_bubble));
    }

    @Test
    public void blockedPathsAreDroppedFromRecent() throws Exception {
        String a = status("a.jpg", 20);
        String b = status("b.jpg", 10);
        start();
        leaveApp();
        try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                app.getDatabasePath("status.db").getPath(), null, 0)) {
            // A row for b with block set to 1 is written straight into status.db while the app is
            // away, and b's file stays in the folder.
            db.execSQL("INSERT INTO status (path, album, block) VALUES (?, '', 1)", new Object[]{b});
        }
        newProcess();
        start();
        // After a fresh process, the fetch leaves b out although its file still exists.
        assertEquals(Arrays.asList(a), shown(recent().recyclerView));
    }

    @Test
    public void gridHasThreeColumnsInPortraitAndFiveInLandscape() {
        String a = status("a.jpg", 10);
        start();
        // Portrait gives 3 columns.
        assertEquals(3, ((GridLayoutManager) recent().recyclerView.getLayoutManager()).getSpanCount());
        // Turning the phone keeps the same main screen and its statuses.
        RuntimeEnvironment.setQualifiers("land");
        controller.configurationChange(app.getResources().getConfiguration());
        // assertSame proves the configuration change kept the same activity instead of recreating
        // it.
        assertSame(activity, controller.get());
        assertEquals(Arrays.asList(a), shown(recent().recyclerView));
        // Started in landscape: 5 columns.
        start();
        assertEquals(5, ((GridLayoutManager) recent().recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(5, ((GridLayoutManager) saved().recyclerView.getLayoutManager()).getSpanCount());
    }
}
