/*
 * Drives the full-screen preview under Robolectric. Each test creates status files, starts the
 * main screen, taps a card in a grid and then acts on the page that the preview shows. openPreview
 * returns the view of the MediaFragment whose user-visible hint is set, so later lookups by id
 * search that page rather than the whole activity. Taps inside a page go through tapIn, which
 * idles the main looper so posted work has run before the asserts. The delete test checks the
 * confirmation dialog's title and message before pressing one of its buttons.
 */
package com.wa.status.saver.videodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.wa.status.saver.videodownload.views.MediaFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

/** Jobs 5 to 8: the full-screen preview, and sharing, saving and deleting from it. */
public class PreviewTest extends AppTest {

    /**
     * idleFor moves the main looper's clock 100 ms ahead, so work posted with a delay up to that
     * long also runs before the pages are searched. A test fails here when no page is visible.
     */
    private View openPreview(androidx.recyclerview.widget.RecyclerView grid, String path) {
        card(grid, path).findViewById(R.id.status_image).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // A ViewPager can keep neighbouring pages attached, so several MediaFragments may
            // exist at once, and the visible hint picks the one on screen.
            if (fragment instanceof MediaFragment && fragment.getUserVisibleHint()) return fragment.getView();
        }
        throw new AssertionError("no page shown");
    }

    private void tapIn(View page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    /**
     * Uses the last dialog Robolectric recorded and checks that it is showing with the delete
     * title and warning text, so a button pressed on the returned dialog acts on that prompt.
     */
    private AlertDialog deleteDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("DELETE", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Cannot be restored after deletion",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void tappingACardOpensThePreviewAtThatStatus() {
        // The video gets 10 and the image 20, and the grid lists the video first, so the image
        // sits at index 1 and the pager must open there.
        String video = status("b.mp4", 10);
        String image = status("a.jpg", 20);
        start();
        View page = openPreview(recent().recyclerView, image);
        assertEquals(View.VISIBLE, visibility(R.id.id_main_preview));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.id_media_view)).getCurrentItem());
        assertEquals(View.VISIBLE, page.findViewById(R.id.id_media_iv).getVisibility());
        // An image page keeps the video overlay INVISIBLE, not GONE, so it still takes layout
        // space.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.id_media_vv_add).getVisibility());
        tap(R.id.id_media_back);
        assertEquals(View.GONE, visibility(R.id.id_main_preview));

        page = openPreview(recent().recyclerView, video);
        assertEquals(View.VISIBLE, page.findViewById(R.id.id_media_vv).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.id_media_vv_bar).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.id_media_vv_pause).getVisibility());
        // Pausing swaps the controls: play becomes visible and pause becomes INVISIBLE.
        tapIn(page, R.id.id_media_vv_pause);
        assertEquals(View.VISIBLE, page.findViewById(R.id.id_media_vv_play).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.id_media_vv_pause).getVisibility());
    }

    @Test
    public void aDragOfAThirdOfTheHeightClosesThePreview() {
        String image = status("a.jpg", 20);
        start();
        openPreview(recent().recyclerView, image);
        // The preview closes only when a drag on this view passes a third of its height. Half a
        // third snaps back to y 0 and leaves the preview open, while a third plus 5 pixels closes
        // it.
        View move = activity.findViewById(R.id.id_move);
        float x = move.getWidth() - 10;
        float third = move.getHeight() / 3f;
        // With a zero height, both drags would cross the threshold and the snap-back case would
        // prove nothing.
        assertTrue(third > 0);
        drag(move, x, 20, 20 + third / 2);
        assertEquals(View.VISIBLE, visibility(R.id.id_main_preview));
        assertEquals(0f, move.getY(), 0f);
        drag(move, x, 20, 20 + third + 5);
        assertEquals(View.GONE, visibility(R.id.id_main_preview));
    }

    /**
     * Sends down, move and up at one x, timed now, now plus 10 and now plus 20 ms. Dispatching to
     * the view itself means no parent can intercept the gesture.
     */
    private void drag(View view, float x, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void shareOpensTheChooserWithAProviderUri() {
        String image = status("a.jpg", 20);
        start();
        tapIn(openPreview(recent().recyclerView, image), R.id.id_share_btn);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent, which carries the MIME type and the stream.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content URI under the app's provider authority, not a file path.
        assertEquals("com.wa.status.saver.videodownload.provider", uri.getAuthority());
    }

    @Test
    public void downloadInThePreviewSavesAndOffersDelete() {
        String video = status("a.mp4", 20);
        start();
        View page = openPreview(recent().recyclerView, video);
        tapIn(page, R.id.id_donwload_btn);
        assertTrue(new File(cameraDir, "a.mp4").exists());
        // Saving writes one stored row besides the copy, and the page then swaps its download
        // button for delete.
        assertEquals(1, rows().size());
        assertEquals(View.GONE, page.findViewById(R.id.id_donwload_btn).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.id_delete_btn).getVisibility());
    }

    @Test
    public void deleteInThePreviewAsksThenRemovesTheSavedStatus() {
        String image = status("a.jpg", 20);
        start();
        // The status is saved from Recent first and reopened from the Saved grid, where the delete
        // button is tested.
        View page = openPreview(recent().recyclerView, image);
        tapIn(page, R.id.id_donwload_btn);
        tap(R.id.id_media_back);
        tap(R.id.id_saved_button);
        page = openPreview(saved().recyclerView, image);

        tapIn(page, R.id.id_delete_btn);
        // The negative button cancels, so the Saved card, the row and the copied file all stay.
        deleteDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Collections.singletonList(image), shown(saved().recyclerView));
        assertEquals(1, rows().size());
        assertTrue(new File(cameraDir, "a.jpg").exists());

        tapIn(page, R.id.id_delete_btn);
        // The positive button removes the card, the row and the copy, and the same page offers
        // download again.
        deleteDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, shown(saved().recyclerView).size());
        assertEquals(0, rows().size());
        assertFalse(new File(cameraDir, "a.jpg").exists());
        assertEquals(View.VISIBLE, page.findViewById(R.id.id_donwload_btn).getVisibility());
    }
}
