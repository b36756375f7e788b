package com.wa.status.saver.videodownload;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.startup.InitializationProvider;

import com.wa.status.saver.videodownload.data.StatusSavingService;
import com.wa.status.saver.videodownload.views.RecentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app the way a device would, with Robolectric as the host:
 * mvn test -Dtest=StartApp -Dstatuses=FOLDER
 * The status files of FOLDER become the messaging app's statuses; the screen goes to
 * target/screen.png and the paths that the Recent grid shows are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the manifest's providers, the user's answer at the permission prompt
        // and the status files on the device.
        Robolectric.setupContentProvider(InitializationProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        File statusDir = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        statusDir.mkdirs();
        File[] given = new File(System.getProperty("statuses", "statuses")).listFiles();
        if (given != null) {
            for (File file : given) {
                Files.copy(file.toPath(), new File(statusDir, file.getName()).toPath(),
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The device runs each service that the app started.
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(StatusSavingService.class, service).create().handleIntent();
        }
        // Time passes while the pictures load in the background.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RecentFragment) {
                System.out.println("Recent: " + ((RecentFragment) fragment).listAdapter.statusPaths);
            }
        }
    }
}
