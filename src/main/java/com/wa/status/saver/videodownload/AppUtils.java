package com.wa.status.saver.videodownload;

import android.app.Activity;
import android.app.Application;

import com.wa.status.saver.videodownload.data.Report;

/**
 * The application class named in the manifest. It starts the reports and holds the running
 * MainActivity, which MainActivity.onCreate sets.
 */
public class AppUtils extends Application {

    public static Activity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        Report.init(this);
    }
}
