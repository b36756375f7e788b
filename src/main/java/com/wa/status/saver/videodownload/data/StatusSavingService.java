package com.wa.status.saver.videodownload.data;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.wa.status.saver.videodownload.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Lists the messaging app's status files off the main thread and hands them to MainActivity's
 * FetchStatusReceiver.
 */
public class StatusSavingService extends IntentService {

    private static final String[] WA_FOLDERS = {
            "WhatsApp/Media/.Statuses",
            "Android/media/com.whatsapp/WhatsApp/Media/.Statuses"};
    private static final String[] WAB_FOLDERS = {
            "WhatsApp Business/Media/.Statuses",
            "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses"};

    /**
     * The paths of the last fetch; null before the first one, which counts every shown path as new.
     */
    private static HashSet<String> lastFetchedPaths;
    private static int lastNewCount;

    public StatusSavingService() {
        super("StatusSavingService");
    }

    /**
     * Only starts the service: the broadcast comes from the service's own thread, never from here.
     */
    public static void performFetch(Context context) {
        context.startService(new Intent(context, StatusSavingService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean includeWab = getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getBoolean(MainActivity.INCLUDE_WAB_PREF, false);
        List<File> files = new ArrayList<>();
        listStatuses(WA_FOLDERS, files);
        if (includeWab) {
            listStatuses(WAB_FOLDERS, files);
        }
        // Newest first.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        ArrayList<String> paths = new ArrayList<>();
        int newCount = 0;
        for (File file : files) {
            paths.add(file.getAbsolutePath());
            // Only what Recent shows (.jpg and .mp4, as FetchStatusReceiver keeps) counts as new.
            boolean shown = file.getName().endsWith(".jpg") || file.getName().endsWith(".mp4");
            if (shown && (lastFetchedPaths == null || !lastFetchedPaths.contains(file.getAbsolutePath()))) {
                newCount++;
            }
        }
        HashSet<String> fetched = new HashSet<>(paths);
        // A fetch that finds the very same files (the app's start fetches twice: on create and on
        // coming to the foreground) keeps the count of the fetch that last found a change.
        if (fetched.equals(lastFetchedPaths)) {
            newCount = lastNewCount;
        }
        lastFetchedPaths = fetched;
        lastNewCount = newCount;

        Intent result = new Intent(MainActivity.FetchStatusReceiver.PROCESS_FETCH);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        // Left out when nothing was found, so the activity shows that there is no status.
        if (paths.size() > 0) {
            result.putStringArrayListExtra("fetched-statuses", paths);
        }
        result.putExtra("new-statuses-COUNT", newCount);
        sendBroadcast(result);
    }

    private void listStatuses(String[] folders, List<File> files) {
        for (String folder : folders) {
            File[] list = new File(Environment.getExternalStorageDirectory(), folder).listFiles();
            if (list == null) continue;
            for (File file : list) {
                // Hidden files such as .nomedia are no statuses.
                if (file.isFile() && !file.getName().startsWith(".")) {
                    files.add(file);
                }
            }
        }
    }
}
