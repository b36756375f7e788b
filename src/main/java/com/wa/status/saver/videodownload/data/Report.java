/*
 * Forwards lifecycle and analytics events to two trackers. MobclickAgent receives every event, and
 * Firebase Analytics receives only the events from the parameterised report overloads. init must
 * run before those overloads, because it sets the shared Firebase instance they log through.
 */
package com.wa.status.saver.videodownload.data;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

public class Report {
    /**
     * Set only by init and null until then.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static void init(Application application) {
        UMConfigure.init(application, UMConfigure.DEVICE_TYPE_PHONE, "");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(application.getApplicationContext());
    }

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    /**
     * Sent to MobclickAgent only; Firebase gets no copy of this event.
     */
    public static void report(Context context, String event_id) {
        MobclickAgent.onEvent(context, event_id);
    }

    public static void report(Context context, String event_id, String param) {
        MobclickAgent.onEvent(context, event_id, param);

        // An empty param logs the event with no parameters; otherwise the text is sent under the
        // key content.
        if (param.length() > 0) {
            Bundle bundle = new Bundle();
            bundle.putString("content", param);

            mFirebaseAnalytics.logEvent(event_id, bundle);
        } else {
            mFirebaseAnalytics.logEvent(event_id, null);
        }
    }

    public static void report(Context context, String event_id, Map<String, String> map) {
        MobclickAgent.onEvent(context, event_id, map);

        // Each map entry becomes a string parameter with the same key, so a download's type and
        // source become two Firebase parameters. An empty map logs the event with no parameters.
        if (map.size() > 0) {
            Bundle bundle = new Bundle();
            for (String key : map.keySet()) {
                bundle.putString(key, map.get(key));
            }

            mFirebaseAnalytics.logEvent(event_id, bundle);
        } else {
            mFirebaseAnalytics.logEvent(event_id, null);
        }
    }
}
