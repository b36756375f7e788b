/*
 * Checks the drawer and app-wide behaviour through MainActivity. The business toggle adds the
 * business folders to the fetch, and the buttons that open the messaging app start only an
 * installed one. The drawer entries open the help and feedback screens, and the back key unwinds
 * drawer, preview and edit mode in that order. Taps are also written to the analytics log tags.
 * Drawer tests let frames pass with settle so the sliding drawer finishes opening or closing
 * before its state is checked.
 */
package com.wa.status.saver.videodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Jobs 3 and 12 to 15, and 17: the drawer, the messaging app, the back key and the reports. */
public class DrawerAndAppTest extends AppTest {

    /**
     * The root layout is the DrawerLayout.
     */
    private DrawerLayout drawer() {
        return activity.findViewById(R.id.id_main_content);
    }

    /** Frames pass: the device draws, which moves the sliding drawer on. */
    private void settle() {
        // Sixty 16 ms frames, about one second, each advancing the drawer's scroller before the
        // looper moves on.
        for (int frame = 0; frame < 60; frame++) {
            drawer().computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void businessToggleIncludesTheBusinessStatuses() {
        // One file in the plain folder and one in each of the two business folders, aged 30, 20
        // and 10 seconds.
        File storage = Environment.getExternalStorageDirectory();
        String wa = status("wa.jpg", 30);
        String wab = status(new File(storage, "WhatsApp Business/Media/.Statuses"), "wab.jpg", 20);
        String w4b = status(new File(storage, "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses"), "w4b.mp4", 10);
        start();
        assertEquals(Arrays.asList(wa), shown(recent().recyclerView));

        // runServices then runs any fetch the toggle started, and the preference lands in the
        // activity's own preferences file, the one the fetch reads.
        tap(R.id.id_drawer_wab);
        runServices();
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("include_wab", false));
        assertEquals(View.VISIBLE, visibility(R.id.id_nav_go_wab));
        assertTrue(activity.findViewById(R.id.id_include_wab).isEnabled());
        // Newest first: w4b at 10 seconds, wab at 20, wa at 30.
        assertEquals(Arrays.asList(w4b, wab, wa), shown(recent().recyclerView));

        tap(R.id.id_drawer_wab);
        runServices();
        assertEquals(View.GONE, visibility(R.id.id_nav_go_wab));
        assertFalse(activity.findViewById(R.id.id_include_wab).isEnabled());
        assertEquals(Arrays.asList(wa), shown(recent().recyclerView));
    }

    @Test
    public void openAppButtonsStartTheInstalledMessagingAppOnly() {
        // Only com.whatsapp gets a launcher activity, so the business button finds nothing to
        // start and no activity is recorded.
        ComponentName home = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, launcher);
        start();
        tap(R.id.id_nav_go_wa);
        assertEquals(home, shadowOf(activity).getNextStartedActivity().getComponent());
        tap(R.id.id_nav_go_wab);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void helpAndFeedbackOpenTheirScreensAndCloseTheDrawer() {
        start();
        // Parallel arrays: each entry is tapped with the drawer open, then the drawer must close
        // and the matching screen must start.
        int[] entries = {R.id.id_drawer_help, R.id.id_drawer_feedback};
        Class<?>[] screens = {HelpActivity.class, FeedbackActivity.class};
        for (int i = 0; i < entries.length; i++) {
            tap(R.id.id_nav_menu);
            settle();
            assertTrue(drawer().isDrawerOpen(Gravity.LEFT));
            tap(entries[i]);
            settle();
            assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private void back() {
        // Both down and up are sent, as the activity acts on back only after a full press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    @Test
    public void backClosesDrawerThenPreviewThenEditModeThenLeaves() {
        String a = status("a.jpg", 10);
        start();
        // The click opens a preview and the long click enters edit mode; with the drawer opened
        // too, each back press peels one layer, and only the fourth finishes the activity.
        card(recent().recyclerView, a).findViewById(R.id.status_image).performClick();
        card(recent().recyclerView, a).findViewById(R.id.status_image).performLongClick();
        tap(R.id.id_nav_menu);
        settle();
        back();
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
        assertEquals(View.VISIBLE, visibility(R.id.id_main_preview));
        back();
        assertEquals(View.GONE, visibility(R.id.id_main_preview));
        assertEquals(View.VISIBLE, visibility(R.id.id_multi_operation));
        back();
        assertEquals(View.GONE, visibility(R.id.id_multi_operation));
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapsAreReportedToTheAnalyticsStandIns() {
        String a = status("a.jpg", 10);
        start();
        assertTrue(logged("MobclickAgent", "onResume MainActivity"));
        // A download tap logs the event with the status type and its source app.
        card(recent().recyclerView, a).findViewById(R.id.id_card_download).performClick();
        assertTrue(logged("MobclickAgent", "onEvent download_btn"));
        assertTrue(logged("MobclickAgent", "type=picture"));
        assertTrue(logged("MobclickAgent", "source=WA"));
        assertTrue(logged("FirebaseAnalytics", "logEvent download_btn"));
        tap(R.id.id_nav_go_wa);
        assertTrue(logged("MobclickAgent", "onEvent wa_btn"));
        // Pausing the activity must log the matching onPause.
        controller.pause();
        assertTrue(logged("MobclickAgent", "onPause MainActivity"));
    }

    private boolean logged(String tag, String text) {
        // True when any line logged under the tag contains the text as a substring.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }
}
