/*
 * Replacement for tech.gujin:toast-util, which no registry here serves: shows the text with
 * android.widget.Toast.
 */
package tech.gujin.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void show(String text) {
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
    }
}
