/*
 * Drives edit mode on both grids. A long press on a card's image enters it, check boxes and
 * "select all" change the selection, and the bottom bar then downloads on Recent or deletes on
 * Saved. Each test writes status files, starts the app, acts through cards and buttons, and checks
 * what the grids show, the database rows, the gallery files, the toasts and which bars are
 * visible.
 */
package com.wa.status.saver.videodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** Jobs 9 and 10: edit mode, batch download on Recent and batch delete on Saved. */
public class BatchTest extends AppTest {

    /**
     * The long press goes to the card's image view, which is what enters edit mode.
     */
    private void longPress(RecyclerView grid, String path) {
        card(grid, path).findViewById(R.id.status_image).performLongClick();
        idle();
    }

    /**
     * Each click toggles that card's check box.
     */
    private void check(RecyclerView grid, String path) {
        card(grid, path).findViewById(R.id.id_card_check).performClick();
        idle();
    }

    @Test
    public void batchDownloadSavesTheCheckedStatusesSkippingSavedOnes() {
        // Ages 30, 20 and 10 make Recent list c, b and a, newest first.
        String a = status("a.jpg", 30);
        String b = status("b.jpg", 20);
        String c = status("c.mp4", 10);
        start();
        // c is saved on its own first, so the batch must leave an already saved status alone.
        card(recent().recyclerView, c).findViewById(R.id.id_card_download).performClick();
        idle();
        // The count before the batch, so only the batch's toasts are counted below.
        int toasts = ShadowToast.shownToastCount();

        longPress(recent().recyclerView, a);
        assertEquals(View.VISIBLE, visibility(R.id.id_multi_operation));
        assertEquals("1 Selected", text(R.id.id_multi_tv));
        assertEquals(View.VISIBLE, visibility(R.id.id_nav_download));
        assertEquals(View.GONE, visibility(R.id.id_nav_menu));
        // An already saved status offers no check box in edit mode.
        assertEquals(View.GONE, card(recent().recyclerView, c).findViewById(R.id.id_card_check).getVisibility());

        // Select all adds b to the long-pressed a but not the saved c, giving 2; unchecking b
        // gives 1, and checking it again restores 2 before the download.
        tap(R.id.id_nav_all);
        assertEquals("2 Selected", text(R.id.id_multi_tv));
        check(recent().recyclerView, b);
        assertEquals("1 Selected", text(R.id.id_multi_tv));
        check(recent().recyclerView, b);

        tap(R.id.id_nav_download);
        assertEquals(new HashSet<>(Arrays.asList(a, b, c)), new HashSet<>(shown(saved().recyclerView)));
        // Three rows: c's single save plus a and b, with no second row for c.
        assertEquals(3, rows().size());
        assertTrue(new File(cameraDir, "b.jpg").exists());
        // One toast for the whole batch, not one for each file.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(R.id.id_multi_operation));
        assertEquals(View.VISIBLE, visibility(R.id.id_nav_menu));
    }

    @Test
    public void cancelOrTheRecentTabLeavesEditModeWithoutSaving() {
        String a = status("a.jpg", 30);
        start();
        longPress(recent().recyclerView, a);
        tap(R.id.id_nav_cancel);
        assertEquals(View.GONE, visibility(R.id.id_multi_operation));
        assertEquals(View.GONE, card(recent().recyclerView, a).findViewById(R.id.id_card_check).getVisibility());
        assertEquals(0, rows().size());

        // a is saved so it appears on Saved, where edit mode is entered next.
        card(recent().recyclerView, a).findViewById(R.id.id_card_download).performClick();
        tap(R.id.id_saved_button);
        longPress(saved().recyclerView, a);
        // Switching tabs also leaves edit mode, so the Saved card loses its check box.
        tap(R.id.id_recent_button);
        assertEquals(View.GONE, card(saved().recyclerView, a).findViewById(R.id.id_card_check).getVisibility());
    }

    @Test
    public void batchDeleteAsksThenRemovesTheCheckedSavedStatuses() {
        String a = status("a.jpg", 30);
        String b = status("b.mp4", 20);
        start();
        // Both are saved one by one first, so Saved has two cards to select.
        for (String path : Arrays.asList(a, b)) {
            card(recent().recyclerView, path).findViewById(R.id.id_card_download).performClick();
            idle();
        }
        tap(R.id.id_saved_button);
        longPress(saved().recyclerView, a);
        assertEquals("1 Selected", text(R.id.id_multi_tv));
        assertEquals(View.VISIBLE, visibility(R.id.id_nav_delete));
        assertEquals(View.GONE, visibility(R.id.id_nav_download));
        tap(R.id.id_nav_all);
        assertEquals("2 Selected", text(R.id.id_multi_tv));

        tap(R.id.id_nav_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button keeps every file and row, and edit mode stays open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList(b, a), shown(saved().recyclerView));
        assertEquals(2, rows().size());
        assertEquals(View.VISIBLE, visibility(R.id.id_multi_operation));

        tap(R.id.id_nav_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.emptyList(), shown(saved().recyclerView));
        assertEquals(0, rows().size());
        assertFalse(new File(cameraDir, "a.jpg").exists());
        assertFalse(new File(cameraDir, "b.mp4").exists());
        assertEquals(View.GONE, visibility(R.id.id_multi_operation));
    }
}
