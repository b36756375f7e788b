/*
 * Exercises saving one status from its card's download button. Each test creates status files,
 * starts the screen and checks the copy in cameraDir, the stored rows, the toast, the Saved grid
 * and the card's state icon. tapDownload idles after the click so the save and its screen updates
 * finish before any assert. The restart test ends the process and starts again to show that the
 * Saved list comes back from storage.
 */
package com.wa.status.saver.videodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.wa.status.saver.videodownload.data.StatusMgr;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** Jobs 4 and 11: saving one status from its card, and the saved list across restarts. */
public class SaveTest extends AppTest {

    private void tapDownload(String path) {
        card(recent().recyclerView, path).findViewById(R.id.id_card_download).performClick();
        idle();
    }

    @Test
    public void downloadButtonSavesTheStatusIntoTheGallery() {
        String a = status("a.jpg", 10);
        start();
        tapDownload(a);
        assertTrue(new File(cameraDir, "a.jpg").exists());
        // A row joins the source path, the copy's path and 0 with '|'. For a.jpg that is a, then
        // cameraDir/a.jpg, then 0.
        assertEquals(Collections.singletonList(a + "|" + new File(cameraDir, "a.jpg").getPath() + "|0"), rows());
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(a), shown(saved().recyclerView));
        ImageView state = card(recent().recyclerView, a).findViewById(R.id.id_card_download_state);
        assertEquals(R.drawable.card_downloaded, shadowOf(state.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSavedStatusIsCopiedOnce() {
        String a = status("a.jpg", 10);
        start();
        tapDownload(a);
        // After the copy is deleted, a second tap neither copies the file again nor adds a row, so
        // the existing row decides, not the file.
        new File(cameraDir, "a.jpg").delete();
        tapDownload(a);
        assertFalse(new File(cameraDir, "a.jpg").exists());
        assertEquals(1, rows().size());
        assertEquals(Collections.singletonList(a), shown(saved().recyclerView));
    }

    @Test
    public void otherFileTypesAndAMissingCameraFolderFailAndChangeNothing() {
        String text = status("note.txt", 10);
        String a = status("a.mp4", 10);
        start();
        // A .txt status gets no card, so the save is called directly on StatusMgr.
        StatusMgr.getInstance().saveStatusPath(text);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());

        // With the camera folder gone the copy cannot be written. No row is stored, and the card's
        // icon stays card_download.
        cameraDir.delete();
        tapDownload(a);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().size());
        assertEquals(0, shown(saved().recyclerView).size());
        ImageView state = card(recent().recyclerView, a).findViewById(R.id.id_card_download_state);
        assertEquals(R.drawable.card_download, shadowOf(state.getDrawable()).getCreatedFromResId());
        // Saved together, the failure shows too.
        card(recent().recyclerView, a).findViewById(R.id.status_image).performLongClick();
        tap(R.id.id_nav_download);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedListIsKeptAcrossRestartsNewestFirst() throws Exception {
        // a gets 30 and b gets 20, but a is saved last. Saved lists a before b, so its order
        // follows save order and not these numbers.
        String a = status("a.jpg", 30);
        String b = status("b.mp4", 20);
        start();
        tapDownload(b);
        tapDownload(a);
        // The process ends between the two starts, so the list must come from storage.
        leaveApp();
        newProcess();
        start();
        assertEquals(Arrays.asList(a, b), shown(saved().recyclerView));
    }
}
